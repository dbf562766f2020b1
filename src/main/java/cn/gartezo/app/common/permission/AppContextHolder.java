/*
 * Holds the application context obtained from whatever context is passed in, rather than that
 * context itself.
 */
package cn.gartezo.app.common.permission;

import android.content.Context;

public final class AppContextHolder {
    final Context appContext;

    public AppContextHolder(Context context) {
        super();
        this.appContext = context.getApplicationContext();
    }
}
