/*
 * Takes a single location fix, stores it as the app's current location, copies it into shared
 * request headers and, for a logged-in user, posts it to the server, then stops itself. Each start
 * re-reads the settings. When auto upload is on, it arms a one-shot alarm whose broadcast action
 * names AutoUploadCoordinateAlarmReceiver, which starts the service again, so the cycle repeats at
 * the configured interval until the setting is turned off. The LocationClient is built in
 * onCreate, started in onStartCommand and stopped in onDestroy, and its listener drives everything
 * after the fix.
 */
package cn.gartezo.app.module.baidu_lbs.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import cn.gartezo.app.MyApplication;
import cn.gartezo.app.common.GeoHash;
import cn.gartezo.app.common.SportPreferences;
import cn.gartezo.app.common.http.ApiUrl;
import cn.gartezo.app.common.http.DeviceHeaders;
import cn.gartezo.app.model.Coordinate;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class AutoUploadCoordinateService extends Service{
    private LocationClient locationClient = null;
    private AlarmManager alarmManager;
    /**
     * Built once with request code 0 and the same action, so set replaces any earlier alarm for it
     * and cancel matches it.
     */
    private PendingIntent alarmIntent;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(".module.baidu_lbs.location.AutoUploadCoordinateAlarmReceiver");
        alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        locationClient = new LocationClient(MyApplication.getInstance());
        locationClient.registerLocationListener(new CoordinateLocationListener());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Auto upload counts as enabled only when the stored value is exactly 1.
        int autoUploadValue = SportPreferences.getIntPreference("gartezo_setting", "auto_upload_coordinate");
        boolean autoUpload = autoUploadValue == 1;
        int uploadFreq = SportPreferences.getIntPreference("gartezo_setting", "upload_coordinate_freq");
        if(autoUpload){
            // uploadFreq is in minutes, so a value of 15 gives 15 * 60 * 1000 = 900000 ms after
            // the current elapsed-realtime clock. With ELAPSED_REALTIME the alarm is not delivered
            // by waking the device.
            long triggerAtTime = SystemClock.elapsedRealtime() + uploadFreq * 60 * 1000;   //uploadFreq是分钟为单位，转为毫秒
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime, alarmIntent);
        }else{
            // Turning the setting off cancels a pending alarm, so no further restarts are
            // scheduled, but the fix for this start is still taken.
            alarmManager.cancel(alarmIntent);
        }

        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");   //设置返回值的坐标类型
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);   //设置定位模式

        //设置返回的定位结果包含地址信息
        option.setIsNeedAddress(true);

        //设置定位超时时间
        option.setTimeOut(0);

        locationClient.setLocOption(option);
        // The fix arrives asynchronously in CoordinateLocationListener, which stops the service
        // once it is handled.
        locationClient.start();

        // Not sticky: if the system kills the service it is not recreated, and only a pending
        // alarm starts it again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the location client once stopSelf has ended the service.
        locationClient.stop();
        locationClient = null;
    }

    private final class CoordinateLocationListener implements BDLocationListener {
        @Override
        public final void onReceiveLocation(BDLocation location) {
            // A null location skips the upload but still stops the service.
            if (location == null) {
                AutoUploadCoordinateService.this.stopSelf();
            } else {
                try {
                    final double longitude = location.getLongitude();
                    final double latitude = location.getLatitude();
                    final String geoHashStr = GeoHash.getInstance().encode(location.getLatitude(), location.getLongitude());
                    // Each optional text field of the fix is replaced by an empty string when
                    // null, so neither the request parameters nor the headers carry null.
                    String addressStr = "";
                    if (location.getAddrStr() == null)
                        addressStr = "";
                    else
                        addressStr = location.getAddrStr();
                    String province = "";
                    if (location.getProvince() == null)
                        province = "";
                    else
                        province = location.getProvince();
                    String city = "";
                    if (location.getCity() == null)
                        city = "";
                    else
                        city = location.getCity();
                    String direct = "";
                    if (location.getDistrict() == null)
                        direct = "";
                    else
                        direct = location.getDistrict();
                    String cityCode = "";
                    if (location.getCityCode() == null)
                        cityCode = "";
                    else
                        cityCode = location.getCityCode();
                    // Stored on the application object, where other code can read the latest fix
                    // without its own location request.
                    MyApplication.getInstance().currentLocation = new Coordinate("", longitude, latitude, geoHashStr, addressStr, "", province, city, direct);

                    if (MyApplication.getInstance().loggedIn) {   //如果已经登录，那么第一时间把经纬度提交给服务器
                        Map<String, String> params = new HashMap<>();
                        params.put("longitude", String.valueOf(longitude));
                        params.put("latitude", String.valueOf(latitude));
                        params.put("geoHashStr", geoHashStr);
                        params.put("address", addressStr);
                        params.put("province", province);
                        params.put("city", city);
                        params.put("cityCode", cityCode);
                        params.put("direct", direct);
                        OkHttpUtils.post()
                                .url(ApiUrl.toApiUrl("/user/saveUserLatestCoordinate"))
                                .params(params)
                                .headers(DeviceHeaders.headers)
                                .build()
                                .execute(new Callback<Object>() {
                                    @Override
                                    public Object parseNetworkResponse(Response response, int id) throws Exception {
                                        return null;
                                    }

                                    @Override
                                    public void onError(Call call, Exception e, int id) {
                                        AutoUploadCoordinateService.this.stopSelf();
                                    }

                                    @Override
                                    public void onResponse(Object response, int id) {
                                        AutoUploadCoordinateService.this.stopSelf();
                                    }
                                });
                    }

                    //更新http通信中附带的头信息
                    DeviceHeaders.putHeader("longitude", String.valueOf(longitude));
                    DeviceHeaders.putHeader("longitude", String.valueOf(longitude));
                    DeviceHeaders.putHeader("latitude", String.valueOf(latitude));
                    DeviceHeaders.putHeader("geoHashStr", geoHashStr);
                    // Text fields are URL-encoded as UTF-8 because header values sent through
                    // OkHttp must be ASCII. Numeric values, the geohash and the city code go in
                    // unchanged.
                    DeviceHeaders.putHeader("address", URLEncoder.encode(addressStr, "UTF-8"));
                    DeviceHeaders.putHeader("province", URLEncoder.encode(province, "UTF-8"));
                    DeviceHeaders.putHeader("city", URLEncoder.encode(city, "UTF-8"));
                    DeviceHeaders.putHeader("cityCode", cityCode);
                    DeviceHeaders.putHeader("direct", URLEncoder.encode(direct, "UTF-8"));
                }catch (Exception e){
                    // A failure in geohash encoding, request setup or URL encoding is only logged,
                    // and the finally block still stops the service.
                    e.printStackTrace();
                }finally {
                    // Stops the service once the fix has been handled, whether or not an upload
                    // was started or succeeded.
                    AutoUploadCoordinateService.this.stopSelf();
                }
            }
        }
    }
}
