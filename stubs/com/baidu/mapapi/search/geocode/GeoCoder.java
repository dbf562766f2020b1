// Stand-in for the Baidu map SDK (com.baidu.mapapi): reverse geocoding without the Baidu servers.
// The address of a point is that of the nearest known place within 1000 m: the places given to
// PoiSearch.setPlaces / addPlace, and the device's own fix with its address (LocationClient's
// setting). With none, the result is RESULT_NOT_FOUND. Results come on the main thread.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiSearch;

public class GeoCoder {

    private static final double MAX_DISTANCE = 1000d;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (destroyed || option == null || option.mLocation == null) {
            return false;
        }
        LatLng point = option.mLocation;
        String address = null;
        double best = MAX_DISTANCE;
        for (PoiInfo place : PoiSearch.getPlaces()) {
            if (place.location != null && place.address != null) {
                double d = LatLng.distance(point, place.location);
                if (d <= best) {
                    best = d;
                    address = place.address;
                }
            }
        }
        BDLocation fix = LocationClient.currentFix();
        if (fix != null && fix.getAddrStr() != null) {
            double d = LatLng.distance(point, new LatLng(fix.getLatitude(), fix.getLongitude()));
            if (d <= best) {
                address = fix.getAddrStr();
            }
        }
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(address, point);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
