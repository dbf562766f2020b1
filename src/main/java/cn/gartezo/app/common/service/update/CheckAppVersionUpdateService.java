/*
 * Finds out whether a newer app build exists and either starts a silent background download or
 * shows an update dialog. Version info comes either from a JSON string in the "data" extra or from
 * a POST to /checkVersionUpdate/<channel>, with the channel read from manifest metadata. Both
 * paths feed handleVersionInfo, which compares the server versionCode with the installed one.
 * Automatic checks are throttled by a timestamp in the "gartezo" preferences, and only the network
 * path writes that timestamp. Downloading is handed to DownloadAndInstallApkService, and this
 * service stops itself on every path.
 */
package cn.gartezo.app.common.service.update;

import android.util.Log;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.Md5Utils;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ApiUrl;
import cn.gartezo.app.common.http.DeviceHeaders;
import cn.gartezo.app.common.http.JsonCallback;
import cn.gartezo.app.common.view.NoticeDialog;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.util.Date;

import okhttp3.Call;

import org.json.JSONObject;

public class CheckAppVersionUpdateService extends Service {


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The extra defaults to true, so an intent without it is throttled and fails quietly.
        final boolean autoCheck = intent.getBooleanExtra("autoCheck", true);

        if(autoCheck) { //自动检测，不是手动检测
            long last = MyApplication.getInstance().getSharedPreferences("gartezo", Context.MODE_PRIVATE).getLong("last_time_check_update", -1);
            // The window is 30 * 60 * 1000 = 1,800,000 ms. With no stored time, last is -1, the
            // sum is 1,799,999, and the check goes ahead.
            if ((last + 30 * 60 * 1000) > System.currentTimeMillis()) { //半小时内不再检测
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        String data = intent.getStringExtra("data");
        try {
            if (StringUtils.isNotEmpty(data)) {
                // Pre-supplied data skips the network call and the status-code check, and leaves
                // the last-check timestamp unchanged.
                handleVersionInfo(new JSONObject(data), autoCheck);
                stopSelf();
            } else {
                // GET_META_DATA is needed for metaData to be filled in; if the bundle is absent,
                // the resulting exception ends in the outer catch.
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                String channel = appInfo.metaData.getString("UMENG_CHANNEL"); //获取所在的分发渠道
                OkHttpUtils
                        .post()
                        .url(ApiUrl.toApiUrl("/checkVersionUpdate") + "/" + channel)
                        .headers(DeviceHeaders.headers)
                        .build()
                        .execute(new JsonCallback() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                // Manual checks tell the user about the failure; automatic ones
                                // end silently.
                                if (!autoCheck) {
                                    ToastUtils.showShortToast("检查失败，请重试");
                                }
                                stopSelf();
                            }

                            @Override
                            public void onResponse(Object response, int id) {
                                JSONObject body = (JSONObject) response;
                                try {
                                    JSONObject status = body.getJSONObject("status");
                                    int code = status.optInt("code");
                                    // Only status code 30001 carries update data; any other code
                                    // just records the check time.
                                    if (code == 30001) { //可以更新
                                        JSONObject data = body.getJSONObject("data");
                                        handleVersionInfo(data, autoCheck);
                                    }
                                    // The timestamp is written for any response whose status
                                    // object parses, whether or not an update was offered, which
                                    // starts the 30-minute throttle.
                                    long now= System.currentTimeMillis();
                                    SharedPreferences.Editor editor = MyApplication.getInstance().getSharedPreferences("gartezo", Context.MODE_PRIVATE).edit();
                                    editor.putLong("last_time_check_update", now);
                                    // commit writes synchronously, so the value is stored before
                                    // stopSelf runs.
                                    editor.commit();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                stopSelf();
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Reads versionCode, which is 0 when absent, and acts only if it is higher than the installed
     * versionCode. It then picks between a silent download and a dialog. The package lookup can
     * throw NameNotFoundException; both callers catch it.
     */
    private void handleVersionInfo(final JSONObject data, final boolean autoCheck) throws PackageManager.NameNotFoundException {
        final int versionCode = data.optInt("versionCode");
        PackageManager packageManager = MyApplication.getInstance().getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(MyApplication.getInstance().getPackageName(), 0);
        if (versionCode > packageInfo.versionCode) {
            Date updateTime = DateUtils.toDate(data.optLong("updateTime"));
            final String versionName = data.optString("versionName");
            String description = data.optString("description");
            final String downloadUrl = data.optString("downloadUrl");
            final String md5 = data.optString("md5");
            String apkSize = data.optString("apkSizeStr");
            // A silent pre-download happens only on Wi-Fi during an automatic check. It passes
            // autoInstall false and silent mode true, so no progress is shown and the finished
            // package is offered by a tap-to-install notification.
            if(in.srain.cube.util.NetworkStatusManager.getInstance().isWifi() && autoCheck){
                startDownloadService(versionCode, versionName, downloadUrl, md5,false, true);
            }else {
                ActivityStack.getInstance();
                // The dialog attaches to the top activity when there is one; otherwise it uses the
                // application context, and its window type is changed to a system alert before
                // showing.
                final Activity topActivity = ActivityStack.getTopActivity();
                // 没有前台界面时以系统弹窗显示
                NoticeDialog noticeDialog = new NoticeDialog(topActivity != null ? topActivity : getApplicationContext());
                noticeDialog.setTitleText("发现新版本！");
                // The message lists the version name, the update date formatted as MM月dd日, the
                // size string and the description.
                noticeDialog.setMessage("最新版本：" + versionName
                        + "\n" + "更新时间：" + DateUtils.format2(updateTime, "MM月dd日")
                        + "\n" + "更新大小：" + apkSize
                        + "\n" + "更新详情：" + "\n"
                        + description);
                noticeDialog.setOkButton("立即更新", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On Wi-Fi, tapping update downloads with visible progress and opens the
                        // installer when done.
                        if(in.srain.cube.util.NetworkStatusManager.getInstance().isWifi()){
                            startDownloadService(versionCode, versionName, downloadUrl, md5,true, false);
                        }else{
                            String apkFileName = ApkFileUtils.buildApkFileName(versionName, versionCode);
                            // Off Wi-Fi, an already downloaded package is reused to save mobile
                            // data. A digest mismatch deletes it, so the next attempt downloads
                            // afresh.
                            if(ApkFileUtils.apkFileExists(apkFileName)){ //存在，直接安装
                                File apkFile = new File(ApkFileUtils.apkDirectory,apkFileName);
                                String fileMd5 = Md5Utils.md5OfFile(apkFile);
                                // The comparison ignores case, so upper- and lower-case hex
                                // digests match.
                                if(!md5.equalsIgnoreCase(fileMd5)){
                                    ToastUtils.showShortToast("安装包校验失败，无法安装，请重试");
                                    apkFile.delete();
                                }else{
                                    Uri uri = Uri.fromFile(apkFile);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // NEW_TASK is required because the activity is started from a
                                    // service context.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                    startActivity(intent);
                                }
                            }else{ //不存在，需要下载，询问用户是否继续
                                // With no local package, a second dialog asks before spending
                                // mobile data.
                                NoticeDialog confirmDialog = new NoticeDialog(topActivity != null ? topActivity : getApplicationContext());
                                confirmDialog.setTitleText("提示");
                                confirmDialog.setMessage("当前为非WIFI网络，确认继续下载？");
                                confirmDialog.setOkButton("确定下载", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startDownloadService(versionCode, versionName, downloadUrl, md5,true, false);
                                    }
                                });
                                confirmDialog.setCancelButton("取消", null);
                                if (topActivity == null) {
                                    // A system-alert window is needed here because the dialog has
                                    // no activity window to attach to.
                                    confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                }
                                confirmDialog.show();
                            }
                        }
                    }
                });
                noticeDialog.setCancelButton("取消", null);
                if (topActivity == null) {
                    noticeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
                noticeDialog.show();
            }
        } else { //已经是最新版本，无需更新
            Log.d("gartezo", "已经是最新版本，无需更新");
        }
    }

    /**
     * Passes every update detail as intent extras under the keys DownloadAndInstallApkService
     * reads. A start that arrives while a download is running is not downloaded again there.
     */
    private void startDownloadService(int versionCode, String versionName, String downloadUrl, String md5, boolean autoInstall, boolean isSilentMode){
        Intent intent = new Intent(getApplicationContext(), DownloadAndInstallApkService.class);
        intent.putExtra("autoInstall",autoInstall);
        intent.putExtra("isSilentMode",isSilentMode);
        intent.putExtra("downloadUrl", downloadUrl);
        intent.putExtra("versionName", versionName);
        intent.putExtra("versionCode", versionCode);
        intent.putExtra("md5",md5);
        startService(intent);
    }
}
