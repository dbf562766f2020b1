package cn.gartezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.gartezo.app.common.SportPreferences;
import cn.gartezo.app.common.db.DatabaseManager;
import cn.gartezo.app.common.service.updateWelcomeInfo.UpdateWelcomeInfoService;
import cn.gartezo.app.module.guide.AppStartGuideActivity;
import cn.gartezo.app.module.login.LoginActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J1-J5: the welcome page, the five main tabs and their "+" menus, the guide, the home pages. */
public class MainJobsTest extends AppTestBase {

	private static Activity launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cn.gartezo.app");
		Robolectric.buildActivity(AppStart.class, launch).setup();
		return startNext();
	}

	/** J1: the welcome page the service fetched is shown on the next start, then the app goes on. */
	@Test
	public void welcomePageFetchedByTheServiceIsShownOnTheNextStart() throws Exception {
		Robolectric.buildService(UpdateWelcomeInfoService.class).create().startCommand(0, 1);
		DatabaseManager database = new DatabaseManager(RuntimeEnvironment.getApplication());
		assertTrue(waitFor(() -> database.getWelcomePage() != null));
		database.db.close();

		Activity welcome = launch();
		assertTrue(welcome instanceof AppWelcomePage);
		assertTrue(waitForText(welcome, "跳过"));
		welcome.findViewById(R.id.ll_btn_jump).performClick();
		waitFor(() -> welcome.isFinishing());
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(AppStartGuideActivity.class.getName(), next.getComponent().getClassName());

		// a tap on the ad opens what it links to (the seed's launch page: match M1)
		Activity again = launch();
		again.findViewById(R.id.sdv_pic).performClick();
		assertEquals("cn.gartezo.app.module.activity_and_match.MatchIndexActivity", shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		// Back goes on at once and leaves the welcome page
		Activity third = launch();
		third.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(third.isFinishing());
		assertEquals(AppStartGuideActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
	}

	/** J3: the guide shows on the first start of a version only; its start button opens MainActivity. */
	@Test
	public void guideShowsOnceAVersionAndItsButtonOpensMain() throws Exception {
		Activity guide = launch();
		assertTrue(guide instanceof AppStartGuideActivity);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		waitFor(() -> pager.findViewById(R.id.tv_btn_start_app) != null);
		pager.findViewById(R.id.tv_btn_start_app).performClick();
		assertTrue(startNext() instanceof MainActivity);

		assertFalse(SportPreferences.isFirstStartOfVersion());
		assertTrue(launch() instanceof MainActivity);
	}

	/** J2: the bottom menu switches the five pages; the activity page's "+" menu asks a guest to log in. */
	@Test
	public void bottomMenuSwitchesPagesAndPlusMenuAsksGuestToLogIn() throws Exception {
		MainActivity main = launch(MainActivity.class, null);
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_content);
		ViewGroup menu = (ViewGroup) main.findViewById(R.id.main_bottom_menu);
		for (int page = 4; page >= 0; page--) {
			menu.getChildAt(page).performClick();
			assertEquals(page, pager.getCurrentItem());
		}
		menu.getChildAt(1).performClick();
		View titleBar = main.findViewById(R.id.title_bar_2);
		assertEquals(View.VISIBLE, titleBar.getVisibility());
		titleBar.findViewById(R.id.ibtn_title_bar_right).performClick();
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.ll_create_personal_activity).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** J4 and J5: the recommend page shows the server's sections and matches; the info page its news. */
	@Test
	public void homePagesShowTheServersSectionsAndNews() throws Exception {
		// a touched screen, as on a phone: the list's footer takes no focus and the list stays at its top
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		MainActivity main = launch(MainActivity.class, null);
		assertTrue(waitForText(main, "热门赛事"));
		main.findViewById(R.id.title_bar_1).findViewById(R.id.ll_btn_info).performClick();
		assertTrue(waitForText(main, "城市足球联赛开放报名"));
	}
}
