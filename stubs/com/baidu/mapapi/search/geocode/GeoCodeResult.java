// Stand-in for the Baidu map SDK (com.baidu.mapapi): an address-to-point result (never searched for here).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
