package cn.gartezo.app.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * toast弹窗通知类
 */
public final class ToastHelper {

    public Toast toast;
    public final Activity activity;

    public Context context;

    public boolean toastShown;
    public Handler handler;
    /**
     * Clears toastShown and cancels any toast that is showing.
     */
    public Runnable resetTask = new Runnable() {
        public void run() {
            toastShown = false;
            if (toast != null) {
                toast.cancel();
            }
        }
    };

    public ToastHelper(Context context, Activity activity) {
        super();
        this.context = context;
        this.activity = activity;
        // Bound to the main looper, so posted tasks run on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
    }
}
