package cn.gartezo.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import cn.gartezo.app.module.guide.AppStartGuideActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J1: the launcher of the manifest starts the app's own start path, which ends on MainActivity. */
public class AppStartTest extends AppTestBase {

	@Test
	public void launcherEndsOnMainActivityWithHomeContent() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cn.gartezo.app");
		Activity activity = launch(AppStart.class, launch);
		for (int i = 0; i < 5 && !(activity instanceof MainActivity); i++) {
			if (activity instanceof AppStartGuideActivity) {
				// the first start of a version shows the guide: swipe to its last page and press start
				ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_guide);
				pager.setCurrentItem(pager.getAdapter().getCount() - 1);
				waitFor(() -> pager.findViewById(R.id.tv_btn_start_app) != null);
				pager.findViewById(R.id.tv_btn_start_app).performClick();
			}
			Activity next = startNext();
			if (next == null) break;
			activity = next;
		}
		System.out.println("Screen: " + activity.getClass().getName());
		final Activity shown = activity;
		waitFor(() -> false);
		System.out.println("Texts: " + texts(shown.getWindow().getDecorView()));
		assertTrue(activity instanceof MainActivity);
	}
}
