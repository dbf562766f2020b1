/*
 * Shows and hides a full-window loading popup with a fading logo and a rotating ring.
 * createLoading builds a LoadingWindow for an activity that is not finishing. showLoading sets the
 * popup's message and posts showAtLocation plus start onto the activity's root content view.
 * dismissSafely posts dismiss to the popup's own content view, while dismiss calls it directly.
 * The two animations are fields of the LoadingHelper instance: the first LoadingWindow built
 * through that instance loads them, and later windows reuse them.
 */
package cn.gartezo.app.common;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.gartezo.app.R;

/**
 * 加载辅助类
 *
 */
public final class LoadingHelper {
    Animation fadeAnim;
    Animation rotateAnim;

    public static void showLoading(final Activity activity, final LoadingWindow loading,
                                   String loadingMessage) {
        // Skips null or finishing activities, whose window can no longer host a popup.
        if (activity != null && !activity.isFinishing()) {
            if (loading != null) {
                View contentView = loading.getContentView();
                if (contentView != null) {
                    TextView tv = (TextView) contentView
                            .findViewById(R.id.tv_title_name);
                    // Only a non-empty message replaces the text; otherwise the layout's own text
                    // stays.
                    if (tv != null && StringUtils.isNotEmpty(loadingMessage)) {
                        tv.setText(loadingMessage);
                    }
                }
            }
            if (loading != null && !loading.isShowing()) {
                // Anchors on the first child of android.R.id.content; showing is posted through
                // that view, and any exception there is printed rather than thrown.
                final View view = ((ViewGroup) activity
                        .findViewById(android.R.id.content)).getChildAt(0);
                view.post(new Runnable() {
                    public void run() {
                        try {
                            loading.showAtLocation(view, Gravity.CENTER, 0, 0);
                            loading.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    public static void dismissSafely(final PopupWindow loading) {
        if (loading != null) {
            // Posts dismiss to the popup's content view and prints any exception; dismiss below
            // calls it at once on the current thread.
            loading.getContentView().post(new Runnable() {
                public void run() {
                    if (loading != null) {
                        try {
                            loading.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    public static void dismiss(final PopupWindow loading) {
        if (loading != null) {
            loading.dismiss();
        }
    }

    public final LoadingWindow createLoading(Activity activity,
                                              PopupWindow.OnDismissListener onDismissListener,
                                             boolean includeText) {
        LoadingWindow loading = null;
        if (activity != null && !activity.isFinishing()) {
            loading = new LoadingWindow(activity, includeText);
            loading.setBackgroundDrawable(new ColorDrawable(0));
            loading.setTouchable(true);
            loading.setOnDismissListener(onDismissListener);
            // Focusable, so the popup takes key input such as Back while it is shown.
            loading.setFocusable(true);
        }
        return loading;
    }

    public final class LoadingWindow extends PopupWindow {
        ImageView logo = null;
        ImageView round = null;

        public LoadingWindow(Activity activity, boolean includeText) {
            // includeText picks the full-screen layout, otherwise the plain one; either fills the
            // parent and is created non-focusable until createLoading sets focus.
            super(includeText ? activity.getLayoutInflater().inflate(
                    R.layout.common_loading_full_screen, null) : activity
                    .getLayoutInflater().inflate(R.layout.common_loading,
                            null),
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
            logo = (ImageView) getContentView()
                    .findViewById(R.id.loading_logo);
            round = (ImageView) getContentView().findViewById(
                    R.id.loading_round);

            // The animations are cached on the enclosing helper, so each LoadingHelper loads them
            // only once.
            if (fadeAnim == null) {
                fadeAnim = AnimationUtils.loadAnimation(activity,
                        R.anim.loading_alpha);
            }

            if (rotateAnim == null) {
                rotateAnim = AnimationUtils.loadAnimation(activity,
                        R.anim.loading_rotate);
            }
        }

        // 启动加载动画
        public void start() {
            rotateAnim.setStartTime(500);
            // setAnimation only attaches the rotation to the ring, which runs it on its next draw,
            // while the logo fade starts right away.
            this.round.setAnimation(rotateAnim);
            this.logo.startAnimation(fadeAnim);
        }
    }
}
