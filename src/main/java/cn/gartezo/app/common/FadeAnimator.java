/*
 * Runs show and hide animations on views. showAnimated makes the view visible and then plays the
 * animation. hideAnimated plays the animation and sets the view GONE when it ends, through
 * HideOnEndListener. fadeOut is a 500 ms alpha fade from 1 to 0 that uses this hide path.
 */
package cn.gartezo.app.common;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * 渐变动画辅助类
 *
 */
public final class FadeAnimator {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static FadeAnimator fadeAnimator;

    public final int first = 1, second = 2, none = -1;
    public final int zero = 0, one = 1, two = 2, three = 3, four = 4, five = 5, six = 6, seven = 7;

    public FadeAnimator() {

    }

    ;

    public static FadeAnimator getInstance() {
        if (fadeAnimator == null)
            fadeAnimator = new FadeAnimator();
        return fadeAnimator;
    }

    private static void applyTiming(Animation a, long duration) {
        a.setDuration(duration);
        // Resetting the start offset to 0 makes a reused Animation start at once.
        a.setStartOffset(0);
    }

    public static void showAnimated(View target, Animation anim, long duration) {
        applyTiming(anim, duration);
        // Visibility is set before the animation starts so it plays on a visible view.
        target.setVisibility(View.VISIBLE);
        target.startAnimation(anim);
    }

    public final void hideAnimated(View target, Animation anim, long duration) {
        applyTiming(anim, duration);
        anim.setAnimationListener(new HideOnEndListener(target));
        target.startAnimation(anim);
    }

    public final void fadeOut(View target) {
        hideAnimated(target, new AlphaAnimation(1, 0), 500);
    }

    private final class HideOnEndListener implements Animation.AnimationListener {

        private View target;

        public HideOnEndListener(View target) {
            this.target = target;
        }

        public final void onAnimationStart(Animation a) {

        }

        public final void onAnimationEnd(Animation a) {
            target.setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation a) {

        }
    }
}
