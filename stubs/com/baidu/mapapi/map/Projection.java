// Stand-in for the Baidu map SDK (com.baidu.mapapi): converts between screen pixels of the MapView
// and map coordinates. The view's centre is the map's target; at zoom level z one pixel spans
// 2^(18 - z) metres.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {

    private static final double METRES_PER_DEGREE = 111320d;

    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    static double metresPerPixel(float zoom) {
        return Math.pow(2, 18 - zoom);
    }

    public LatLng fromScreenLocation(Point point) {
        MapStatus status = map.getMapStatus();
        LatLng center = status.target != null ? status.target : new LatLng(0, 0);
        double mpp = metresPerPixel(status.zoom);
        double dx = point.x - map.getViewWidth() / 2d;
        double dy = point.y - map.getViewHeight() / 2d;
        double lat = center.latitude - dy * mpp / METRES_PER_DEGREE;
        double cos = Math.max(0.01, Math.cos(Math.toRadians(center.latitude)));
        double lng = center.longitude + dx * mpp / (METRES_PER_DEGREE * cos);
        return new LatLng(lat, lng);
    }

    public Point toScreenLocation(LatLng latLng) {
        MapStatus status = map.getMapStatus();
        LatLng center = status.target != null ? status.target : new LatLng(0, 0);
        double mpp = metresPerPixel(status.zoom);
        double cos = Math.max(0.01, Math.cos(Math.toRadians(center.latitude)));
        double x = map.getViewWidth() / 2d + (latLng.longitude - center.longitude) * METRES_PER_DEGREE * cos / mpp;
        double y = map.getViewHeight() / 2d - (latLng.latitude - center.latitude) * METRES_PER_DEGREE / mpp;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }
}
