/*
 * Downloads an update package into the APK directory and installs it once its MD5 matches the
 * expected value. onStartCommand reads the mode flags, and if a file with the same version name
 * and code already exists it goes straight to installApk. Otherwise it downloads the file with
 * OkHttpUtils while updating a progress notification. The downloading flag stops a second start
 * from launching a parallel download. installApk either opens the system installer or posts a
 * tap-to-install notification. Progress and ready notifications share id 999, so the second
 * replaces the first.
 */
package cn.gartezo.app.common.service.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import cn.gartezo.app.R;
import cn.gartezo.app.common.Md5Utils;
import cn.gartezo.app.common.ToastUtils;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;

import okhttp3.Call;

public class DownloadAndInstallApkService extends Service {
    private NotificationManager notificationManager;

    /**
     * True from the start of a download until its callback runs; while set, new starts do not
     * begin another download.
     */
    private boolean downloading = false;
    private boolean autoInstall;
    private boolean silentMode;
    /**
     * Last percentage shown, so the notification is rebuilt only when the whole-number percent
     * changes.
     */
    private int lastProgress = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both flags default to true and are overwritten on every start, even one ignored during a
        // running download, so the running download's callbacks see the latest values.
        autoInstall = intent.getBooleanExtra("autoInstall",true);
        silentMode = intent.getBooleanExtra("isSilentMode",true);
        final String md5 = intent.getStringExtra("md5");
        if(!downloading) {
            downloading = true;
            String downloadUrl = intent.getStringExtra("downloadUrl");
            int versionCode = intent.getIntExtra("versionCode", -1);
            final String apkFileName = ApkFileUtils.buildApkFileName(intent.getStringExtra("versionName"), versionCode);
            if (ApkFileUtils.apkFileExists(apkFileName)) { //如果已经存在安装包，直接安装
                installApk(new File(ApkFileUtils.apkDirectory, apkFileName), md5, autoInstall);
                // installApk runs synchronously here, so the flag can be cleared at once.
                downloading = false;
            } else { // 下载，显示通知（可隐藏）
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder.setContentTitle("正在下载最新版马蹄运动");
                builder.setSmallIcon(R.drawable.ic_stat_download);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
                builder.setAutoCancel(false);
                // Ongoing and not auto-cancelled, so the user cannot dismiss the progress
                // notification while the download runs.
                builder.setOngoing(true);
                builder.setPriority(Notification.PRIORITY_MAX);
                builder.setTicker("正在下载最新版马蹄运动");

                OkHttpUtils
                        .get()
                        .url(downloadUrl)
                        .build()
                        .execute(new FileCallBack(ApkFileUtils.apkDirectory, apkFileName) {
                            @Override
                            public void inProgress(float progress, long total, int id) {
                                if (!silentMode) {
                                    // progress is a 0–1 fraction; e.g. 0.437 becomes 43, and
                                    // further callbacks still at 43 are skipped to avoid flooding
                                    // the notification manager.
                                    int percent = (int) (progress * 100);
                                    if (percent != lastProgress) {
                                        builder.setContentText("已下载 " + percent + " %");
                                        builder.setProgress(100, percent, false);
                                        notificationManager.notify(999, builder.build());
                                        lastProgress = percent;
                                    }
                                }
                            }

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                downloading = false;
                                // This clears the progress notification; in silent mode none was
                                // shown and the failure is not reported.
                                notificationManager.cancel(999);
                                if (!silentMode) {
                                    ToastUtils.showShortToast("安装包下载失败，请重试");
                                }
                            }

                            @Override
                            public void onResponse(File response, int id) {
                                File file = (File) response;
                                downloading = false;
                                notificationManager.cancel(999);
                                installApk(file, md5, autoInstall);
                            }
                        });
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * The file's MD5 is compared case-insensitively. On mismatch the file is deleted, so the
     * existence check will not reuse a bad package next time.
     */
    private void installApk(File apkFile, String md5, boolean autoInstall){
        String fileMd5 = Md5Utils.md5OfFile(apkFile);
        if(!md5.equalsIgnoreCase(fileMd5)){
            ToastUtils.showShortToast("安装包校验失败，无法安装，请重试");
            apkFile.delete();
            return;
        }
        Uri uri = Uri.fromFile(apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        if(autoInstall) { //自动安装
            startActivity(intent);
        }else{ //通知显示，点击安装
            final NotificationCompat.Builder builder1 = new NotificationCompat.Builder(this);
            builder1.setContentTitle("已准备好最新版的马蹄运动");
            builder1.setContentText("点击安装");
            builder1.setSmallIcon(R.drawable.ic_stat_download);
            builder1.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            builder1.setPriority(Notification.PRIORITY_MAX);
            builder1.setTicker("已准备好最新版的马蹄运动");
            builder1.setAutoCancel(true);
            builder1.setOngoing(false);
            // The uptime serves as a varying request code for the PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes the extras if an existing one matches.
            builder1.setContentIntent(PendingIntent.getActivity(getApplicationContext(), (int) SystemClock.uptimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
            notificationManager.notify(999, builder1.build());
        }
    }
}
