// Stand-in for the Baidu location SDK (com.baidu.location): the location device. It has no position
// of its own: the fix it reports is the one set with LocationClient.setMockLocation(...), or else
// the one given by the System properties baidu.location.latitude and baidu.location.longitude
// (with optional baidu.location.radius, .address, .province, .city, .cityCode, .district).
// With neither set there is no fix and the listeners get null. Fixes are delivered on the main
// thread after start() (once, or every scanSpan ms when scanSpan >= 1000) and after requestLocation().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {

    private static volatile BDLocation mockLocation;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private boolean pending;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            pending = false;
            if (!started) {
                return;
            }
            BDLocation fix = currentFix();
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                listener.onReceiveLocation(fix == null ? null : new BDLocation(fix));
            }
            if (option.getScanSpan() >= 1000 && started) {
                pending = true;
                handler.postDelayed(this, option.getScanSpan());
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    /** Sets the device's position (null: no fix). For tests and the start command. */
    public static void setMockLocation(BDLocation location) {
        mockLocation = location;
    }

    /** The position the device reports now, or null without one. */
    public static BDLocation currentFix() {
        BDLocation mock = mockLocation;
        if (mock != null) {
            return new BDLocation(mock);
        }
        String lat = System.getProperty("baidu.location.latitude");
        String lng = System.getProperty("baidu.location.longitude");
        if (lat == null || lng == null) {
            return null;
        }
        try {
            BDLocation location = new BDLocation();
            location.setLatitude(Double.parseDouble(lat.trim()));
            location.setLongitude(Double.parseDouble(lng.trim()));
            location.setRadius(Float.parseFloat(System.getProperty("baidu.location.radius", "30").trim()));
            location.setAddrStr(System.getProperty("baidu.location.address"));
            location.setProvince(System.getProperty("baidu.location.province"));
            location.setCity(System.getProperty("baidu.location.city"));
            location.setCityCode(System.getProperty("baidu.location.cityCode"));
            location.setDistrict(System.getProperty("baidu.location.district"));
            return location;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option != null ? option : new LocationClientOption();
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void start() {
        if (!started) {
            started = true;
            schedule();
        }
    }

    public void stop() {
        started = false;
        pending = false;
        handler.removeCallbacks(deliver);
    }

    public boolean isStarted() {
        return started;
    }

    /** Asks for a fix now; 0 when it will be delivered, 1 when the client is not started. */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        schedule();
        return 0;
    }

    private void schedule() {
        if (!pending) {
            pending = true;
            handler.post(deliver);
        }
    }
}
