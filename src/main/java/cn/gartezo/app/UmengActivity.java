/*
 * Reports each screen of an activity to the Umeng analytics agent: onResume starts the page named
 * by getPageName and the session, and onPause ends both, so each start is matched by an end.
 */
package cn.gartezo.app;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * 页面跟踪: reports each screen to Umeng under getPageName.
 */
public abstract class UmengActivity extends Activity {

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
		return getActivityName();
	}

	public String getActivityName() {
		return getClass().getSimpleName();
	}
}
