// Stand-in for Umeng share (com.umeng.socialize): isInstall asks the package manager for the
// platform's client app (WeChat com.tencent.mm, QQ com.tencent.mobileqq). There is no QQ/WeChat
// account here, so doOauthVerify and getPlatformInfo report onCancel, unless a test has set the
// account data of that platform with setAuthDataForTest (then onComplete with that data).
// Callbacks come on the main thread.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {

    private static UMShareAPI instance;
    private static final Map<SHARE_MEDIA, Map<String, String>> testAuthData = new HashMap<SHARE_MEDIA, Map<String, String>>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /** For tests only: the data an authorisation on this platform returns (null: cancelled). */
    public static void setAuthDataForTest(SHARE_MEDIA platform, Map<String, String> data) {
        synchronized (testAuthData) {
            if (data == null) {
                testAuthData.remove(platform);
            } else {
                testAuthData.put(platform, new HashMap<String, String>(data));
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        String pkg = platform.getClientPackage();
        if (pkg == null) {
            return true;
        }
        try {
            activity.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, UMAuthListener.ACTION_AUTHORIZE, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, UMAuthListener.ACTION_GET_PROFILE, listener);
    }

    private void answer(final SHARE_MEDIA platform, final int action, final UMAuthListener listener) {
        final Map<String, String> data;
        synchronized (testAuthData) {
            Map<String, String> set = testAuthData.get(platform);
            data = set == null ? null : new HashMap<String, String>(set);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (data != null) {
                    listener.onComplete(platform, action, data);
                } else {
                    listener.onCancel(platform, action);
                }
            }
        });
    }
}
