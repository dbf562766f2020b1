package cn.gartezo.app.common.view;

import android.view.View;
import android.view.animation.Animation;

/**
 * Only the start acts: it shows the info indicator; end and repeat do nothing.
 */
public final class CustomTitleBar$12 implements Animation.AnimationListener {
	final CustomTitleBar titleBar;

	public CustomTitleBar$12(CustomTitleBar bar) {
		titleBar = bar;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
		titleBar.infoIndicator
				.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
	}
}
