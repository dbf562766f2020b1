/*
 * Shows short or long toasts through one shared Toast built on the application context, so a new
 * message replaces the current text instead of queuing another toast. Each show sets bottom
 * gravity with a 200-pixel vertical offset. cancelToast hides the toast but keeps the instance for
 * reuse.
 */
package cn.gartezo.app.common;

import android.view.Gravity;
import android.widget.Toast;

import cn.gartezo.app.MyApplication;

/**
 * 显示Toast类
 */
public final class ToastUtils {

    /**
     * Created lazily on the first show and shared by both durations.
     */
    private static Toast toast = null;

    /**
     * 显示时间短的Toast
     *
     * @param s Toast内容
     */
    public static void showShortToast(String s) {
        if (toast == null) {
            toast = Toast.makeText(MyApplication.getInstance(), s, Toast.LENGTH_SHORT);
        } else {
            toast.setText(s);
            toast.setDuration(Toast.LENGTH_SHORT);
        }

        toast.setGravity(Gravity.BOTTOM, 0, 200);
        toast.show();
    }

    /**
     * 显示时间长的Toast
     *
     * @param s Toast内容
     */
    public static void showLongToast(String s) {
        if (toast == null) {
            toast = Toast.makeText(MyApplication.getInstance(), s, Toast.LENGTH_LONG);
        } else {
            toast.setText(s);
            toast.setDuration(Toast.LENGTH_LONG);
        }

        toast.setGravity(Gravity.BOTTOM, 0, 200);
        toast.show();
    }

    /**
     * 取消显示Toast
     */
    public static void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

}
