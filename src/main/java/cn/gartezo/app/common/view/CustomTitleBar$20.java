package cn.gartezo.app.common.view;

import android.view.View;
import android.view.animation.Animation;

/**
 * Start shows the favor indicator. End hides the new tip through setNewTipVisible, which may start
 * another animation.
 */
public final class CustomTitleBar$20 implements Animation.AnimationListener {
	final CustomTitleBar titleBar;

	public CustomTitleBar$20(CustomTitleBar bar) {
		titleBar = bar;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
		titleBar.favorIndicator.setVisibility(
				View.VISIBLE);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		titleBar.setNewTipVisible(false);
	}
}
