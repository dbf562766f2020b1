/*
 * Draws three squares in a row, with one in dark orange and the rest light orange, and moves the
 * dark one left to right. A repeating 900 ms linear animator sweeps progress from 0 to 3 and
 * redraws on each update. Attaching starts the animator and detaching cancels it.
 */
package cn.gartezo.app.common.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Loading animation: three blocks that light up in turn. It runs while the view is attached,
 * until stopAnim.
 */
public class LVBlock extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ValueAnimator animator;
	private float progress = 0f;

	public LVBlock(Context context) {
		super(context);
	}

	public LVBlock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LVBlock(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void startAnim() {
		// Cancels any running animator first, so repeated starts never leave two of them driving
		// progress.
		stopAnim();
		animator = ValueAnimator.ofFloat(0f, 3f);
		animator.setDuration(900);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	public void stopAnim() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startAnim();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnim();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Side is the smaller of a quarter of the width and half the height, with four equal gaps,
		// e.g. 200×40 gives side 20 and gap 35.
		float size = Math.min(getWidth() / 4f, getHeight() / 2f);
		float gap = (getWidth() - 3 * size) / 4f;
		float top = (getHeight() - size) / 2f;
		// The truncated progress picks the block: 0–0.99 lights block 0, 1–1.99 block 1 and 2–2.99
		// block 2, so each shows for 300 ms; the modulo maps the end value 3 back to 0.
		int lit = (int) progress % 3;
		for (int i = 0; i < 3; i++) {
			paint.setColor(i == lit ? Color.parseColor("#fc8902") : Color.parseColor("#fed3a3"));
			float left = gap + i * (size + gap);
			canvas.drawRect(left, top, left + size, top + size, paint);
		}
	}
}
