/*
 * Implements double-press Back to exit. The first press shows a toast and schedules resetTask on a
 * main-looper handler after 2000 ms. A second press before that cancels the scheduled task, runs
 * it immediately to clear the flag and the toast, and finishes the activity.
 */
package cn.gartezo.app.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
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
     * Clears the pending-exit flag and cancels the toast; runs either on timeout or directly on
     * the second press.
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
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 再按一次退出: the first back press shows a toast, a second one within 2 s finishes the
     * activity. Other keys are not handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            // Returns false for other keys so the caller keeps handling them; Back is always
            // consumed.
            return false;
        }
        if (toastShown) {
            handler.removeCallbacks(resetTask);
            resetTask.run();
            activity.finish();
        } else {
            toastShown = true;
            toast = Toast.makeText(context, "再按一次退出", Toast.LENGTH_SHORT);
            toast.show();
            handler.postDelayed(resetTask, 2000);
        }
        return true;
    }
}
