/*
 * Registers the current user's push client id with the server. Each start reads the user id from
 * the application and the stored client id from preferences. It then posts both to /user/bundleCid
 * with the shared device headers. It stops itself once the request either fails or completes, and
 * it ignores the response body. If either value is empty, nothing is sent and no stop call is
 * made.
 */
package cn.gartezo.app.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.gartezo.app.MyApplication;
import cn.gartezo.app.common.SportPreferences;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.http.ApiUrl;
import cn.gartezo.app.common.http.DeviceHeaders;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class BindClientIdService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not offered.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String userId = MyApplication.getInstance().userId;
        String cid = SportPreferences.getStringPreference("push_client_id","clientId");
        // Both ids must be non-empty; otherwise the request is skipped entirely.
        if(StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(cid)) {

            final Map<String, String> params = new HashMap<>();
            params.put("userId", userId);
            params.put("cid", cid);

            OkHttpUtils
                    .post()
                    .url(ApiUrl.toApiUrl("/user/bundleCid"))
                    .params(params)
                    .headers(DeviceHeaders.headers)
                    .build()
                    .execute(new Callback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                                // stopService with the starting intent stops this same service, so
                                // failure and success end it the same way.
                                stopService(intent);
                        }

                        @Override
                        public void onResponse(Object response, int id) {
                                stopService(intent);
                        }

                        @Override
                        public Object parseNetworkResponse(Response response, int id) throws Exception {
                            // Returning null skips body parsing, so onResponse receives null and
                            // only uses the call as a completion signal.
                            return null;
                        }
                    });
        }
        // NOT_STICKY: if the process is killed, the system does not recreate the service to retry
        // the binding.
        return START_NOT_STICKY;
    }
}
