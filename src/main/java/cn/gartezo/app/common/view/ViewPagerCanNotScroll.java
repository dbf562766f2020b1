package cn.gartezo.app.common.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that does not follow swipes; pages change only through setCurrentItem (tabs).
 */
public class ViewPagerCanNotScroll extends ViewPager {

	public ViewPagerCanNotScroll(Context context) {
		super(context);
	}

	public ViewPagerCanNotScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
