package cn.gartezo.app.common.view;

import android.view.View;
import android.view.animation.Animation;

/**
 * Start reveals the recommend indicator; end makes the new-tip view GONE so it no longer takes
 * space.
 */
public final class CustomTitleBar$1 implements Animation.AnimationListener {
	final CustomTitleBar titleBar;

	public CustomTitleBar$1(CustomTitleBar bar) {
		titleBar = bar;
	}

	@Override
	public final void onAnimationStart(Animation arg0) {
		titleBar.recommendIndicator.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		titleBar.newTipView.setVisibility(View.GONE);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
}
