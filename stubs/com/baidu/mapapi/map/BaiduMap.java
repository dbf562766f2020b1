// Stand-in for the Baidu map SDK (com.baidu.mapapi): the state of a MapView (centre, zoom, the
// user's position) without map tiles. Status changes, from setMapStatus/animateMapStatus or from
// dragging the view, are reported to the OnMapStatusChangeListener on the main thread
// (start, change, finish; an animation finishes after its duration).
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

/**
 * MapStatus here holds only target and zoom, and zoom is never clamped, unlike the Baidu SDK,
 * whose MapStatus also has rotate and overlook and which keeps zoom within the map's levels.
 */
public class BaiduMap {

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MapStatus mapStatus = new MapStatus(new LatLng(0, 0), 12f);
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private MyLocationConfiguration myLocationConfiguration;
    private OnMapStatusChangeListener statusChangeListener;
    private OnMapTouchListener touchListener;
    private Runnable pendingFinish;

    private float lastX;
    private float lastY;
    private boolean dragging;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    int getViewWidth() {
        return mapView.getWidth();
    }

    int getViewHeight() {
        return mapView.getHeight();
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public void setMapStatus(MapStatusUpdate update) {
        changeStatus(update, 0);
    }

    public void animateMapStatus(MapStatusUpdate update) {
        changeStatus(update, 300);
    }

    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        changeStatus(update, durationMs);
    }

    /**
     * No tween runs here: the new status is set at once, and an animation only delays the finish
     * callback by its duration, while the Baidu SDK moves the map gradually.
     */
    private void changeStatus(MapStatusUpdate update, int durationMs) {
        if (pendingFinish != null) {
            handler.removeCallbacks(pendingFinish);
            pendingFinish = null;
        }
        mapStatus = update.applyTo(mapStatus);
        mapView.invalidate();
        final MapStatus status = mapStatus;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (statusChangeListener != null) {
                    statusChangeListener.onMapStatusChangeStart(status);
                    statusChangeListener.onMapStatusChange(status);
                }
            }
        });
        pendingFinish = new Runnable() {
            @Override
            public void run() {
                pendingFinish = null;
                if (statusChangeListener != null) {
                    statusChangeListener.onMapStatusChangeFinish(status);
                }
            }
        };
        handler.postDelayed(pendingFinish, Math.max(0, durationMs));
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
        mapView.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationData(MyLocationData data) {
        this.myLocationData = data;
        mapView.invalidate();
    }

    public MyLocationData getLocationData() {
        return myLocationData;
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        this.myLocationConfiguration = configuration;
        mapView.invalidate();
    }

    public MyLocationConfiguration getLocationConfigeration() {
        return myLocationConfiguration;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        this.statusChangeListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        this.touchListener = listener;
    }

    /** A touch on the MapView: reported, and a drag moves the map's centre with the finger. */
    boolean onTouch(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                if (dx == 0 && dy == 0) {
                    return true;
                }
                if (!dragging) {
                    dragging = true;
                    if (statusChangeListener != null) {
                        statusChangeListener.onMapStatusChangeStart(mapStatus);
                    }
                }
                android.graphics.Point center = new android.graphics.Point(
                        (int) (getViewWidth() / 2f - dx), (int) (getViewHeight() / 2f - dy));
                mapStatus = new MapStatus(getProjection().fromScreenLocation(center), mapStatus.zoom);
                lastX = event.getX();
                lastY = event.getY();
                mapView.invalidate();
                if (statusChangeListener != null) {
                    statusChangeListener.onMapStatusChange(mapStatus);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (statusChangeListener != null) {
                        statusChangeListener.onMapStatusChangeFinish(mapStatus);
                    }
                }
                return true;
        }
        return false;
    }

    void clear() {
        if (pendingFinish != null) {
            handler.removeCallbacks(pendingFinish);
            pendingFinish = null;
        }
        statusChangeListener = null;
        touchListener = null;
    }
}
