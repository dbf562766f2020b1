/*
 * Makes the covered characters hop by animating the baseline shift the span applies whenever the
 * text is measured or drawn. The first measure or draw builds an endlessly repeating animator from
 * the paint's ascent. Each animator update stores the new shift and invalidates the TextView,
 * which redraws and reads the shift back. The TextView is held weakly, and the animation stops
 * itself once the view is collected. After stopAnimation the text rests on its baseline for good,
 * because the animator is kept and never rebuilt.
 */
package cn.gartezo.app.common.view.jump_beans;

import android.animation.ValueAnimator;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * 使所覆盖的文字上下跳动的Span
 * <p>
 * The text jumps up by maxScale of its ascent during the first part of each cycle (duration ms)
 * and rests for the remainder; charIndex * delay staggers the characters of one
 * {@link JumpingBeans}.
 */
final class JumpingBeansSpan extends SuperscriptSpan implements ValueAnimator.AnimatorUpdateListener {

    private final WeakReference<TextView> textView;
    private final int delay;
    private final int loopDuration;
    private final float animatedRange;
    private int shift;
    private ValueAnimator jumpAnimator;

    JumpingBeansSpan(@NonNull TextView textView, int loopDuration, int position, int waveCharOffset,
                     float animatedRange) {
        this.textView = new WeakReference<>(textView);
        // This is the start delay in ms. ValueAnimator applies it only before the first cycle, and
        // all spans share the same duration, so position 3 with an offset of 100 stays 300 ms
        // behind character 0 on every loop.
        this.delay = waveCharOffset * position;
        this.loopDuration = loopDuration;
        this.animatedRange = animatedRange;
    }

    @Override
    public void updateMeasureState(@NonNull TextPaint tp) {
        // Both measure and draw set this shift in place of SuperscriptSpan's own raise, so layout
        // and drawing agree.
        initIfNecessary(tp.ascent());
        tp.baselineShift = shift;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint tp) {
        initIfNecessary(tp.ascent());
        tp.baselineShift = shift;
    }

    private void initIfNecessary(float ascent) {
        if (jumpAnimator != null) {
            return;
        }
        shift = 0;
        // The cast binds before the division, so an ascent of -28.6 gives -28 / 2 = -14. Ascent is
        // negative, so at the peak the text rises by half its ascent.
        int maxShift = (int) ascent / 2;
        jumpAnimator = ValueAnimator.ofInt(0, maxShift);
        jumpAnimator.setDuration(loopDuration);
        jumpAnimator.setStartDelay(delay);
        jumpAnimator.setRepeatCount(ValueAnimator.INFINITE);
        jumpAnimator.setRepeatMode(ValueAnimator.RESTART);
        jumpAnimator.setInterpolator(new JumpInterpolator(animatedRange));
        jumpAnimator.addUpdateListener(this);
        jumpAnimator.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        TextView v = textView.get();
        if (v != null) {
            updateAnimationFor(animation, v);
        } else {
            // the TextView is gone but the animation still runs: stop it
            stopAnimation();
        }
    }

    private void updateAnimationFor(@NonNull ValueAnimator animation, @NonNull TextView v) {
        // While the view has no window the value is dropped and nothing is invalidated, but the
        // animator keeps running.
        if (isAttachedToHierarchy(v)) {
            shift = (int) animation.getAnimatedValue();
            v.invalidate();
        }
    }

    private static boolean isAttachedToHierarchy(View v) {
        return v.getWindowToken() != null;
    }

    void stopAnimation() {
        if (jumpAnimator != null) {
            jumpAnimator.cancel();
            jumpAnimator.removeAllListeners();
            jumpAnimator.removeAllUpdateListeners();
        }
        shift = 0;
        TextView v = textView.get();
        if (v != null) {
            v.invalidate();
        }
    }

    /**
     * Goes up and back down (a sine arch) in the first animatedRange of the cycle, then stays
     * at 0.
     */
    private static final class JumpInterpolator extends LinearInterpolator {
        private final float animRange;

        JumpInterpolator(float animatedRange) {
            animRange = Math.abs(animatedRange);
        }

        @Override
        public float getInterpolation(float input) {
            if (input > animRange) {
                return 0f;
            }
            // The first animRange of the cycle is mapped onto 0..π. For example, animRange 0.5 and
            // input 0.25 give sin(π/2) = 1, the full shift.
            double radians = (input / animRange) * Math.PI;
            return (float) Math.sin(radians);
        }
    }
}
