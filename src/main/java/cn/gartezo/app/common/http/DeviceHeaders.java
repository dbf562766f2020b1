/*
 * Static map of app and device details, sent as headers with every GET and POST that
 * RequestManager issues. It is filled once when the class loads and can be changed later through
 * putHeader.
 */
package cn.gartezo.app.common.http;

import android.os.Build;

import cn.gartezo.app.MyApplication;

import java.util.HashMap;
import java.util.Map;

public final class DeviceHeaders {
    public static final Map<String, String> headers;

    static {
        headers = new HashMap<>();
        // If the package lookup fails, both app version headers are left out, and the rest are
        // still added.
        try {
            headers.put("app_version", MyApplication.getInstance().getPackageManager().getPackageInfo(MyApplication.getInstance().getPackageName(), 0).versionName);
            headers.put("app_version_code", MyApplication.getInstance().getPackageManager().getPackageInfo(MyApplication.getInstance().getPackageName(), 0).versionCode + "");
        } catch (Exception e) {
        }
        headers.put("platform", "android");
        headers.put("platform_version", Build.VERSION.RELEASE);
        // The SDK level is sent as a decimal string, so level 30 becomes "30".
        headers.put("platform_version_code", Build.VERSION.SDK_INT + "");
        headers.put("product_brand", Build.BRAND);
        headers.put("product_model", Build.MODEL);
    }

    /**
     * Any existing value for the key is replaced.
     */
    public static void putHeader(String k, String v) {
        if(headers.containsKey(k)) {
            headers.remove(k);
        }
        headers.put(k, v);
    }

}
