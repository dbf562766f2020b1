/*
 * Periodically fetches the latest launch-page banner and keeps a local copy. Each start schedules
 * the next alarm, then requests the banner. When the returned uid differs from the stored one, the
 * banner is saved to the database and its image is prefetched into Fresco's disk cache. The
 * service stops itself after a response or an error, and the alarm starts it again.
 */
package cn.gartezo.app.common.service.updateWelcomeInfo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import cn.gartezo.app.common.db.DatabaseManager;
import cn.gartezo.app.common.http.ApiUrl;
import cn.gartezo.app.common.http.DeviceHeaders;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.http.JsonCallback;
import cn.gartezo.app.model.Banner;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.Date;

import okhttp3.Call;

import org.json.JSONObject;

public class UpdateWelcomeInfoService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
        * 23点时六小时后再检测，其他时间一小时检测一次
        * */
        final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        final Intent intent2 = new Intent(".common.updateWelcomeInfo.UpdateWelcomeInfoAlarmReceiver");
        // With the same intent and request code 0, each start gets an equal PendingIntent, so
        // set() replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(UpdateWelcomeInfoService.this, 0, intent2, 0);
        // For example, a start at 23:40 fires again six hours later (21600000 ms), around 05:40. A
        // start at 14:10 fires after one hour (3600000 ms). ELAPSED_REALTIME does not wake a
        // sleeping device.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, new Date().getHours() == 23 ? SystemClock.elapsedRealtime() + 21600000 : SystemClock.elapsedRealtime() + 3600000, pendingIntent);
        OkHttpUtils.get().url(ApiUrl.toApiUrl("/launchPage/getLatest")).headers(DeviceHeaders.headers).build().execute(new JsonCallback() {
            @Override
            public void onResponse(Object response, int id) {
                JSONObject res = (JSONObject) response;
                JSONObject object = res.optJSONObject("data");
                if (object != null) {
                    Banner banner = new Banner(object);
                    DatabaseManager databaseManager = new DatabaseManager(UpdateWelcomeInfoService.this);
                    Banner current = databaseManager.getWelcomePage();
                    // A missing stored banner counts as new, so the first fetch always gets saved.
                    if (current == null || !current.uid.equals(banner.uid)) {
                        // 如果接口返回的数据跟本地的不一样，那说明是新数据，那就存到本地，并预先把图片下载到磁盘缓存
                        databaseManager.saveWelcomePage(banner);
                        databaseManager.db.close();
                        ImageRequest request = ImageRequest.fromUri(ImageUrl.toWebp(banner.imageUrl));
                        Fresco.getImagePipeline().prefetchToDiskCache(request, this);
                    }
                }
                // Runs even when data is absent or unchanged, so each start ends here.
                stopSelf();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                stopSelf();
            }
        });
        // If the process is killed, it is not recreated; the next alarm starts it again.
        return START_NOT_STICKY;
    }
}
