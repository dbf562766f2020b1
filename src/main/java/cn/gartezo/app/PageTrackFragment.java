/*
 * Reports page views to the MobclickAgent analytics agent, starting the page named by getPageName
 * on each resume and ending it on each pause, so the name should match across both calls.
 */
package cn.gartezo.app;

import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

/**
 * 页面跟踪
 */
public abstract class PageTrackFragment extends Fragment {
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getPageName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getPageName());
	}

	public abstract String getPageName();
}
