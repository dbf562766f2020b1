// Stand-in for the Baidu map SDK (com.baidu.mapapi): the address found for a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

/**
 * Holds only address and point, unlike the Baidu result's fuller detail.
 */
public class ReverseGeoCodeResult extends SearchResult {

    private String address;
    private LatLng location;

    public ReverseGeoCodeResult() {
    }

    ReverseGeoCodeResult(String address, LatLng location) {
        this.address = address;
        this.location = location;
        this.error = address == null ? ERRORNO.RESULT_NOT_FOUND : ERRORNO.NO_ERROR;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLocation() {
        return location;
    }
}
