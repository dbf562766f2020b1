/*
 * Runs the settings screen: onCreate binds the views, shows the version name and wires the update
 * check, cache clearing, about, feedback and share buttons, then uses the login flag to show
 * either the logout and push panels or the login panel. onData and onNoNetwork switch on the
 * second string given to each request to finish the matching action. Cache size is measured on a
 * background thread on each onResume and after clearing, kept in cacheSize and read by the
 * clearing thread to decide whether to clean. Push state lives in pushEnabled, which
 * updatePushState draws and which the toggle flips through the server.
 */
package cn.gartezo.app.module.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.LogoutTask;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.CacheUtil;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.Paths;
import cn.gartezo.app.common.SportPreferences;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.db.DatabaseManager;
import cn.gartezo.app.common.http.ApiUrl;
import cn.gartezo.app.common.http.DeviceHeaders;
import cn.gartezo.app.common.http.MemoryCookieJar;
import cn.gartezo.app.common.service.update.CheckAppVersionUpdateService;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.LogoutEvent;

import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.hyphenate.chat.EMClient;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Cookie;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity {
    @Override
    public final String getPageName() {
        return "SettingActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBarView = titleBar;
        setContentFromLayout(R.layout.setting);
        titleBarView.setTitle(R.string.setting);
        debugSettingsStub = (ViewStub) findViewById(R.id.vs_debug_settings);
        clearCacheButton = (RelativeLayout) findViewById(R.id.rl_btn_clear_cache);
        cacheSizeText = (TextView) findViewById(R.id.tv_cache_size);
        pushPanel = (LinearLayout) findViewById(R.id.ll_push_panel);
        pushButton = (RelativeLayout) findViewById(R.id.rl_btn_push);
        pushStateText = (TextView) findViewById(R.id.tv_push_state);
        feedbackButton = (RelativeLayout) findViewById(R.id.rl_feedback);
        loginPanel = (LinearLayout) findViewById(R.id.ll_login_panel);
        loginButton = (RelativeLayout) findViewById(R.id.rl_login);
        logoutPanel = (LinearLayout) findViewById(R.id.ll_logout_panel);
        logoutButton = (RelativeLayout) findViewById(R.id.rl_logout);
        checkUpdateButton = (RelativeLayout) findViewById(R.id.rl_check_update);
        currentVersionText = (TextView) findViewById(R.id.tv_current_version);
        aboutButton = (RelativeLayout) findViewById(R.id.rl_about);
        shareAppButton = (RelativeLayout) findViewById(R.id.rl_share_app);
        PackageInfo packageInfo = MyApplication.getInstance().getPackageInfo();
        if (packageInfo != null) {
            // Without package info the label keeps the layout's text; otherwise it reads V plus
            // versionName, e.g. V2.1 for versionName 2.1.
            currentVersionText.setText((new StringBuilder()).append("V").append(packageInfo.versionName).toString());
        }
        checkUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    // The channel comes from the manifest meta-data UMENG_CHANNEL and is appended
                    // to the path, e.g. channel abc gives /checkVersionUpdate/abc, while the
                    // second string stays /checkVersionUpdate so onData matches for any channel. A
                    // failed lookup throws before the popup is shown, so nothing is left open.
                    String channel = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
                    showLoadingPopup("正在检测更新", false);
                    sendGetRequest((new StringBuilder()).append("/checkVersionUpdate/").append(channel).toString(), "/checkVersionUpdate", null, false);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
        clearCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                (new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        // cacheSize is the volatile total written by refreshCacheSize's thread;
                        // until the first measurement finishes it is 0, which takes the no-cleanup
                        // branch.
                        if (cacheSize > 128L) {
                            // 待清理的缓存大于128字节时才进行清理
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    ToastUtils.showShortToast("清理中");
                                }
                            });
                            // This runs on a worker thread, so every toast and label update is
                            // posted with runOnUiThread. One try covers all clearing steps: a
                            // failure skips the steps after it, yet the refresh and success toast
                            // below still run.
                            try {
                                CacheUtil.deleteCache(Paths.file, false);
                                CacheUtil.deleteCache(Paths.imageCache, false);
                                CacheUtil.deleteCache(Paths.temp, false);
                                ImagePipelineFactory.getInstance().getImagePipeline().clearDiskCaches();
                                // Each cache dir is checked for null because getExternalCacheDir
                                // can return null, for example when external storage is
                                // unavailable.
                                if (getExternalCacheDir() != null) {
                                    CacheUtil.deleteCache(getExternalCacheDir().getPath(), false);
                                }
                                if (getCacheDir() != null) {
                                    CacheUtil.deleteCache(getCacheDir().getPath(), true);
                                }
                                CookieSyncManager.createInstance(context);
                                CookieManager.getInstance().removeAllCookie();
                                WebViewDatabase.getInstance(context).clearUsernamePassword();
                                WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();
                                WebViewDatabase.getInstance(context).clearFormData();
                                WebStorage.getInstance().deleteAllData();
                                WebIconDatabase.getInstance().removeAllIcons();
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    // refreshCacheSize measures again on its own thread, so the
                                    // label changes a moment after this toast.
                                    refreshCacheSize();
                                    ToastUtils.showShortToast("清理成功");
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    ToastUtils.showShortToast("无需清理");
                                }
                            });
                        }
                    }
                })).start();
            }
        });
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent(context, AboutActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent(context, FeedbackActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        shareAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent(context, ShareAppActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // The branch is chosen once here; logging in or out elsewhere does not redraw these panels
        // until the activity is created again.
        if (MyApplication.getInstance().loggedIn) {
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    MyApplication myApplication = MyApplication.getInstance();
                    // In-memory user fields are reset first, then the stored login and Hx login
                    // info are removed and the database is closed.
                    myApplication.loggedIn = false;
                    myApplication.userId = "";
                    myApplication.nickName = "";
                    myApplication.avatarUrl = "";
                    DatabaseManager databaseManager = new DatabaseManager(myApplication);
                    databaseManager.clearLoginInfo();
                    databaseManager.clearHxLoginInfo();
                    databaseManager.db.close();
                    // Subscribers hear about the logout before the chat client logs out and the
                    // user name maps are emptied.
                    EventBus.getDefault().post(new LogoutEvent());
                    EMClient.getInstance().logout(true);
                    myApplication.userNameById.clear();
                    myApplication.usersByName.clear();
                    PostFormBuilder builder = OkHttpUtils.post();
                    builder.url(ApiUrl.toApiUrl("/user/logout"));
                    // A copy: the token header added below must not go into the shared headers.
                    builder.headers(new HashMap<String, String>(DeviceHeaders.headers));
                    // The call reads the cookie jar only when it runs, after the token is removed
                    // below, so the token goes with it as a header.
                    Cookie token = myApplication.cookieStore.getCookie("token");
                    // With no token cookie the request goes without a Cookie header.
                    if (token != null) {
                        builder.addHeader("Cookie", "token=" + token.value());
                    }
                    // Sent with a null callback, so the reply is never read and logout carries on
                    // whatever it returns.
                    builder.build().execute(null);
                    MemoryCookieJar cookieJar = myApplication.cookieStore;
                    // Holds the jar's lock while iterating. Only the first cookie named token is
                    // removed, and the loop breaks right after remove, so the iterator is never
                    // advanced over the changed list.
                    synchronized (cookieJar) {
                        Cookie cookie;
                        for (Iterator<Cookie> iterator = cookieJar.cookies.iterator(); iterator.hasNext(); ) {
                            cookie = iterator.next();
                            if (cookie.name().equals("token")) {
                                cookieJar.cookies.remove(cookie);
                                break;
                            }
                        }
                    }

                    // The same cookie clearing is done for the com.tencent.smtt WebView, with a
                    // sync so the removal is written out.
                    com.tencent.smtt.sdk.CookieSyncManager.createInstance(MyApplication.getInstance());
                    com.tencent.smtt.sdk.CookieManager.getInstance().removeAllCookie();
                    com.tencent.smtt.sdk.CookieSyncManager.getInstance().sync();
                    (new Thread(new LogoutTask(myApplication))).start();
                    // The login screen is opened before the activity returned by
                    // ActivityStack.peek is finished.
                    IntentFactory.openLogin(context);
                    ActivityStack.getInstance();
                    ActivityStack.finishActivity(ActivityStack.peek());
                }
            });
            pushPanel.setVisibility(View.VISIBLE);
            loginPanel.setVisibility(View.GONE);
            logoutPanel.setVisibility(View.VISIBLE);
            // updatePushState below re-enables the toggle right away, so it is clickable while the
            // server state is still being fetched.
            pushButton.setEnabled(false);
            try {
                // Shows the cached push_on preference first; a missing or non-numeric value makes
                // parseInt throw and counts as off. Only 1 means on.
                pushEnabled = Integer.parseInt(SportPreferences.getStringPreference("gartezo_setting", "push_on")) == 1;
            } catch (Exception exception) {
                pushEnabled = false;
            }
            updatePushState();
            Map<String, String> params = new HashMap<>();
            // The server's answer arrives in onData, which overwrites pushEnabled and saves it
            // back to push_on.
            params.put("cid", MyApplication.getPushClientId());
            sendFallbackRequest("/user/getUserOpenPushState", "/user/getUserOpenPushState", params, null, false);
        } else {
            pushPanel.setVisibility(View.GONE);
            loginPanel.setVisibility(View.VISIBLE);
            logoutPanel.setVisibility(View.GONE);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Opens login, then finishes the activity ActivityStack.peek returns.
                    IntentFactory.openLogin(context);
                    ActivityStack.getInstance();
                    ActivityStack.finishActivity(ActivityStack.peek());
                }
            });
        }
    }

    private CustomTitleBar titleBarView;
    private ViewStub debugSettingsStub;
    private RelativeLayout clearCacheButton;
    private TextView cacheSizeText;
    private LinearLayout pushPanel;
    private RelativeLayout pushButton;
    private TextView pushStateText;
    private RelativeLayout feedbackButton;
    private LinearLayout loginPanel;
    private RelativeLayout loginButton;
    private LinearLayout logoutPanel;
    private RelativeLayout logoutButton;
    private RelativeLayout checkUpdateButton;
    private TextView currentVersionText;
    private RelativeLayout aboutButton;
    private RelativeLayout shareAppButton;
    /**
     * In the logged-in branch onCreate replaces this default before first use.
     */
    private boolean pushEnabled = true;

    @Override
    protected void onResume() {
        super.onResume();
        // Remeasures on every resume, so the label reflects cache written while the screen was
        // away.
        refreshCacheSize();
    }

    /**
     * volatile because it is written on the measuring thread and read on the UI and clearing
     * threads.
     */
    private volatile long cacheSize = 0L;

    private void refreshCacheSize() {
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                // Total of four sources: Paths.cache, Paths.temp, the external cache dir and the
                // internal cache dir.
                long size = CacheUtil.calculateSize(new File(Paths.cache));
                size = size + CacheUtil.calculateSize(new File(Paths.temp));
                size = size + CacheUtil.calculateSize(getExternalCacheDir());
                size = size + CacheUtil.calculateSize(getCacheDir());
                cacheSize = size;
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // The UI update reads cacheSize after the assignment above, so it shows
                        // this run's total unless another refresh finished in between.
                        cacheSizeText.setText(convertStorage(cacheSize));
                    }
                });
            }
        })).start();
    }

    // Formats a byte count as KB, MB, GB or TB with two decimals
    private static String convertStorage(long size) {
        // Each unit divides by 1024 and the first result below 1 picks the unit above it: 1536
        // bytes gives 1.5 KB and prints 1.50KB; 1023 bytes gives 0KB; exactly 1024 gives 1.00KB.
        double kiloByte = size / 1024.0;
        if (kiloByte < 1.0) {
            return "0KB";
        }
        double megaByte = kiloByte / 1024.0;
        if (megaByte < 1.0) {
            // Building the BigDecimal from Double.toString rounds the double's shortest decimal
            // form, HALF_UP at two places.
            return new BigDecimal(Double.toString(kiloByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }
        double gigaByte = megaByte / 1024.0;
        if (gigaByte < 1.0) {
            // E.g. 5242880 bytes is 5120 KB, then 5 MB, and prints 5.00MB.
            return new BigDecimal(Double.toString(megaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }
        double teraByte = gigaByte / 1024.0;
        if (teraByte < 1.0) {
            return new BigDecimal(Double.toString(gigaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
        }
        return new BigDecimal(teraByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
    }

    /**
     * Re-registers the toggle's listener, redraws the state text from pushEnabled and enables the
     * button. The listener reads pushEnabled at click time and asks for the opposite state, 0 when
     * on and 1 when off, disabling the button until onData or onNoNetwork enables it again.
     */
    private void updatePushState() {
        pushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                pushButton.setEnabled(false);
                Map<String, String> params = new HashMap<>();
                params.put("cid", MyApplication.getPushClientId());
                if (pushEnabled) {
                    params.put("state", "0");
                } else {
                    params.put("state", "1");
                }
                sendFallbackRequest("/user/updateOpenPushState", "/user/updateOpenPushState", params, null, false);

            }
        });
        if (pushEnabled) {
            pushStateText.setText("已开启");
        } else {
            pushStateText.setText("已关闭");
        }
        pushButton.setEnabled(true);
    }

    @Override
    public final void onData(String url, ApiResult apiResult, JSONArray jsonArray, Paging paging) throws JSONException {
        // Dispatches on the request string; strings not listed are ignored.
        switch (url) {
            case "/checkVersionUpdate":
                LoadingHelper.dismiss(loadingPopup);
                switch (apiResult.code) {
                    case 30001:
                        // Only the first object of the reply array is used.
                        JSONObject json = jsonArray.getJSONObject(0);
                        try {
                            // optInt gives 0 when versionCode is missing, so an installed app with
                            // a positive versionCode gets the up-to-date toast.
                            int versionCode = json.optInt("versionCode");
                            int apkVersionCode = MyApplication.getInstance().getPackageManager().getPackageInfo(MyApplication.getInstance().getPackageName(), 0).versionCode;
                            // Only a strictly higher server versionCode starts
                            // CheckAppVersionUpdateService, passing the first reply object as data
                            // and autoCheck false; an equal code counts as up to date.
                            if (versionCode > apkVersionCode) {
                                Intent intent = new Intent(context, CheckAppVersionUpdateService.class);
                                intent.putExtra("data", jsonArray.getJSONObject(0).toString());
                                intent.putExtra("autoCheck", false);
                                startService(intent);
                            } else {
                                ToastUtils.showShortToast("已是最新版");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            case "/user/getUserOpenPushState":
                // Only code 30001 is handled; any other code leaves the cached state shown, with
                // no toast.
                switch (apiResult.code) {
                    case 30001:
                        JSONObject json = jsonArray.getJSONObject(0);
                        pushEnabled = (json.optInt("state") == 1);
                        updatePushState();
                        // The state goes to the field, the text, MyApplication.pushEnabled and
                        // push_on as 1 or 0, the same format onCreate parses.
                        MyApplication.getInstance().pushEnabled = pushEnabled;
                        SportPreferences.putStringPreference("gartezo_setting", "push_on", (pushEnabled ? "1" : "0"));
                        break;
                }
                break;
            case "/user/updateOpenPushState":
                // Re-enabled before the code is checked, so any reply unlocks the toggle.
                pushButton.setEnabled(true);
                switch (apiResult.code) {
                    case 30001:
                        JSONObject json = jsonArray.getJSONObject(0);
                        // The state echoed by the server is applied, not the one requested.
                        pushEnabled = (json.optInt("state") == 1);
                        updatePushState();
                        MyApplication.getInstance().pushEnabled = pushEnabled;
                        SportPreferences.putStringPreference("gartezo_setting", "push_on", (pushEnabled ? "1" : "0"));
                        break;
                    case 20007:
                        // Code 20007 opens the login screen without a toast; the toggle keeps its
                        // old state.
                        IntentFactory.openLogin(context);
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            default:
                break;
        }

    }

    @Override
    public final void onNoNetwork(String url) {
        // Only the update check and the push toggle need cleanup; a failed state fetch keeps the
        // cached value from onCreate.
        switch (url) {
            case "/checkVersionUpdate":
                LoadingHelper.dismiss(loadingPopup);
                break;
            case "/user/updateOpenPushState":
                pushButton.setEnabled(true);
                break;
            default:
                break;
        }
    }
}
