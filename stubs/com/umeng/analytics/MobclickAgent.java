// Stand-in for Umeng analytics (com.umeng.analytics): page and session tracking that does nothing
// and records nothing (no analytics service here).
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }
}
