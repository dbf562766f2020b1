// Stand-in for the Baidu location SDK (com.baidu.location): receives the fixes of a LocationClient.
package com.baidu.location;

public interface BDLocationListener {

    /** Called on the main thread; location is null when the device has no fix. */
    void onReceiveLocation(BDLocation location);
}
