/*
 * Same Umeng page tracking for FragmentActivity screens: onResume starts the page named by
 * getPageName and the session, onPause ends both, and the name defaults to the simple class name.
 */
package cn.gartezo.app;

import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

/**
 * 页面跟踪: reports each screen to Umeng under getPageName.
 */
public abstract class UmengFragmentActivity extends FragmentActivity {

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getPageName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getPageName());
		MobclickAgent.onPause(this);
	}

	public String getPageName() {
		return getClass().getSimpleName();
	}
}
