/*
 * Tests the settings screens: version check, clearing the cache, logging out, about, feedback and
 * sharing. openSettings is shared by every test and reaches SettingActivity through the Me tab's
 * title-bar button. The version test briefly raises the seed's versionCode and restores it in a
 * finally block, so later tests see no update. Each check waits on a toast, the store, a view's
 * text or the next started activity.
 */
package cn.gartezo.app.module.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.service.update.CheckAppVersionUpdateService;

import com.umeng.socialize.ShareAction;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J87-J90: settings (cache, log out), about us, feedback and sharing the app. */
public class SettingJobsTest extends AppTestBase {

	@org.junit.Before
	public void pauseFrames() throws Exception {
		isolateFrames();
	}

	/** Opens the settings through the Me tab's gear. */
	static Activity openSettings() throws Exception {
		MainActivity main = startMainActivity();
		main.selectTab(4, false);
		main.findViewById(R.id.title_bar_5).findViewById(R.id.ibtn_title_bar_right).performClick();
		return startNextOf(SettingActivity.class);
	}

	@Test
	public void j87_clearCacheAndLogOut() throws Exception {
		String me = registerAndLogin("设置用户");
		// 4096 zero bytes in the cache directory put the measured size above the 128-byte clearing
		// limit.
		File cached = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "page.cache");
		Files.write(cached.toPath(), new byte[4096]);
		Activity shown = openSettings();
		// the manifest's version; the seed's version is no newer, a higher versionCode shows the update dialog
		assertEquals("V1.0.0", ((android.widget.TextView) shown.findViewById(R.id.tv_current_version)).getText().toString());
		shown.findViewById(R.id.rl_check_update).performClick();
		assertTrue(waitFor(() -> "已是最新版".equals(ShadowToast.getTextOfLatestToast())));
		// Raising versionCode to 2 makes the check find a newer version; the finally block puts it
		// back to 0 even if an assertion fails.
		server.store().seed.getJSONObject("version").put("versionCode", 2);
		org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Clearing earlier services lets peekNextStartedService see only the one started by this
		// tap.
		app.clearStartedServices();
		try {
			shown.findViewById(R.id.rl_check_update).performClick();
			assertTrue(waitFor(() -> app.peekNextStartedService() != null));
			// called directly: the controller's calls idle the main looper, which a running autoRefresh keeps busy
			Intent check = app.getNextStartedService();
			Robolectric.buildService(CheckAppVersionUpdateService.class, check).get().onStartCommand(check, 0, 1);
			// The latest dialog's texts must include the new-version heading.
			assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("发现新版本！"));
		} finally {
			server.store().seed.getJSONObject("version").put("versionCode", 0);
		}
		// the size is measured when the screen opens; with more than 128 bytes the tap clears
		assertTrue(waitFor(() -> ((android.widget.TextView) shown.findViewById(R.id.tv_cache_size)).getText().toString().matches("[1-9].*KB|.*MB")));
		shown.findViewById(R.id.rl_btn_clear_cache).performClick();
		assertTrue(waitFor(() -> !cached.exists()));

		shown.findViewById(R.id.rl_logout).performClick();
		// The login flag is cleared during the tap itself, while removing the token from the store
		// is asynchronous and therefore awaited.
		assertFalse(MyApplication.getInstance().loggedIn);
		assertTrue(waitFor(() -> !server.store().tokens.containsValue(me)));
		assertTrue(startNextOf(cn.gartezo.app.module.login.LoginActivity.class) != null);
	}

	@Test
	public void j88_aboutUs() throws Exception {
		Activity settings = openSettings();
		settings.findViewById(R.id.rl_about).performClick();
		Activity about = startNextOf(AboutActivity.class);
		// The about screen's WebView must have loaded this URL last.
		assertEquals("https://www.app.example/aboutUs.jsp", shadowOf((android.webkit.WebView) about.findViewById(R.id.wv_content)).getLastLoadedUrl());
	}

	@Test
	public void j89_sendFeedback() throws Exception {
		registerAndLogin("反馈用户");
		Activity settings = openSettings();
		settings.findViewById(R.id.rl_feedback).performClick();
		Activity feedback = startNextOf(FeedbackActivity.class);
		((EditText) feedback.findViewById(R.id.et_feedback_content)).setText("希望增加夜间模式");
		((EditText) feedback.findViewById(R.id.et_contact)).setText("13900001111");
		// The title bar's right button sends the feedback, which the store must then contain.
		feedback.findViewById(R.id.btn_title_bar_right).performClick();
		assertTrue(waitFor(() -> server.store().feedback.toString().contains("希望增加夜间模式")));
	}

	@Test
	public void j90_shareApp() throws Exception {
		Activity settings = openSettings();
		settings.findViewById(R.id.rl_share_app).performClick();
		Activity share = startNextOf(ShareAppActivity.class);
		share.findViewById(R.id.ll_btn_share_wx).performClick();
		// the Umeng stand-in reports every share as done; the screen shows nothing more
		assertTrue(waitFor(() -> ShareAction.lastShared != null && "乐跑圈".equals(ShareAction.lastShared.getTitle())));
	}
}
