package cn.gartezo.app.module.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.view.ViewGroup;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.module.login.LoginActivity;

import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

/** J51-J69: the Me tab and the user's own pages, and another user's page. */
public class UserJobsTest extends AppTestBase {

	/**
	 * setup() with a clock thread letting time pass: a PtrFrameLayout that auto-refreshes re-posts
	 * its scroll until the clock moves, which setup()'s idling of the frozen main looper never sees.
	 */
	static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		AtomicBoolean done = new AtomicBoolean();
		Thread clock = new Thread(() -> {
			while (!done.get()) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(16));
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		clock.setDaemon(true);
		clock.start();
		try {
			return Robolectric.buildActivity(cls, intent).setup().get();
		} finally {
			done.set(true);
		}
	}

	/**
	 * startNext() through launch(): starts the activity the app started (waiting for it), or fails.
	 * The intent goes through a Parcel, as between activities on a device, so its extras are copies.
	 */
	static Activity next() throws Exception {
		Intent[] next = new Intent[1];
		assertTrue(waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
		Parcel parcel = Parcel.obtain();
		next[0].writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return launch(Class.forName(copy.getComponent().getClassName()).asSubclass(Activity.class), copy);
	}

	/** Starts MainActivity and selects the Me tab (the fifth cell of the bottom menu). */
	static MainActivity openMeTab() throws Exception {
		MainActivity main = launch(MainActivity.class, null);
		((ViewGroup) main.findViewById(R.id.main_bottom_menu)).getChildAt(4).performClick();
		return main;
	}

	/** Taps the Me tab's grid cell with the label and starts the screen it opens. */
	static Activity openMeMenu(MainActivity main, String label) throws Exception {
		GridView grid = (GridView) main.findViewById(R.id.gv_menu);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (label.equals(((MenuItem) grid.getAdapter().getItem(i)).title)) {
				grid.performItemClick(null, i, i);
			}
		}
		return next();
	}

	/** Clicks the nearest clickable ancestor of the TextView showing the text (a list row, a grid cell). */
	static void clickText(View root, String text) throws Exception {
		View[] found = new View[1];
		assertTrue("no " + text, waitFor(() -> (found[0] = find(root, text)) != null));
		View v = found[0];
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View v = find(((ViewGroup) view).getChildAt(i), text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	@Test
	public void j51_meTabShowsMyProfileAndMenu() throws Exception {
		String userId = registerAndLogin(newTelephone(), "小赵", "secret1");
		server.store().users.get(userId).put("description", "周末打球");
		MainActivity main = openMeTab();
		assertTrue(waitForText(main, "周末打球"));
		assertTrue(texts(main.findViewById(R.id.gv_menu)).contains("钱包"));
		assertEquals("小赵", ((TextView) main.findViewById(R.id.tv_nickname)).getText().toString());
	}

	@Test
	public void j52_editProfileNicknameAndGender() throws Exception {
		String userId = registerAndLogin(newTelephone(), "小钱", "secret1");
		MainActivity main = openMeTab();
		assertTrue(waitForText(main, "小钱"));
		main.findViewById(R.id.tv_nickname).performClick();
		Activity list = next();
		assertTrue(list instanceof EditUserInfoListActivity);
		((View) list.findViewById(R.id.tv_nick_name).getParent()).performClick();
		Activity text = next();
		((EditText) text.findViewById(R.id.et_edit_text)).setText("钱多多");
		text.findViewById(R.id.btn_title_bar_right).performClick();
		assertTrue(waitFor(() -> "钱多多".equals(server.store().users.get(userId).optString("nickName"))));
		assertTrue(waitFor(() -> "钱多多".equals(((TextView) main.findViewById(R.id.tv_nickname)).getText().toString())));
		assertEquals("钱多多", ((TextView) list.findViewById(R.id.tv_nick_name)).getText().toString());

		list.findViewById(R.id.cb_female).performClick();
		assertTrue(waitFor(() -> server.store().users.get(userId).optInt("gender") == 1));
	}

	@Test
	public void j53_chooseFollowedSports() throws Exception {
		String userId = registerAndLogin(newTelephone(), "小孙", "secret1");
		MainActivity main = openMeTab();
		assertTrue(waitForText(main, "小孙"));
		main.findViewById(R.id.sdv_avatar).performClick();
		Activity list = next();
		list.findViewById(R.id.rl_btn_follow_sport).performClick();
		Activity follow = next();
		clickText(follow.getWindow().getDecorView(), "篮球");
		assertTrue(waitFor(() -> server.store().users.get(userId).getJSONArray("followSportIds").toString().equals("[2]")));
		follow.findViewById(R.id.ibtn_title_bar_left).performClick();
		assertTrue(waitFor(follow::isFinishing));
		assertTrue(waitFor(() -> texts(list.findViewById(R.id.gv_follow_sports)).contains("篮球")));
	}

	/** Installs the QQ client and lets a QQ authorisation answer with a new account of that nickname. */
	static String qqAccount(String nickName) {
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
		Map<String, String> account = new HashMap<>();
		account.put("openid", "qq-" + newTelephone());
		account.put("screen_name", nickName);
		account.put("profile_image_url", "");
		account.put("gender", "男");
		UMShareAPI.setAuthDataForTest(SHARE_MEDIA.QQ, account);
		return account.get("openid");
	}

	@Test
	public void j54_bindPhoneAfterFirstQqLogin() throws Exception {
		qqAccount("企鹅");
		try {
			LoginActivity login = launch(LoginActivity.class, null);
			login.findViewById(R.id.ll_btn_qq_login).performClick();
			Activity bind = next();
			assertTrue(bind instanceof BindTelephoneFirstLoginActivity);
			String userId = MyApplication.getInstance().userId;
			String tel = newTelephone();
			((EditText) bind.findViewById(R.id.et_telephone)).setText(tel);
			((EditText) bind.findViewById(R.id.et_password)).setText("secret1");
			bind.findViewById(R.id.tv_btn_get_validate_code).performClick();
			assertTrue(waitFor(() -> server.store().smsCodes.containsKey(tel)));
			((EditText) bind.findViewById(R.id.et_validate_code)).setText(server.store().smsCodes.get(tel));
			bind.findViewById(R.id.btn_title_bar_right).performClick();
			assertTrue(next() instanceof FollowSportActivity);
			assertEquals(tel, server.store().users.get(userId).optString("telephone"));
			assertEquals("企鹅", server.store().users.get(userId).optString("nickName"));
		} finally {
			UMShareAPI.setAuthDataForTest(SHARE_MEDIA.QQ, null);
		}
	}

	@Test
	public void j55_accountSecurityBindQqAndChangePassword() throws Exception {
		String userId = registerAndLogin(newTelephone(), "小周", "secret1");
		String openId = qqAccount("小周的QQ");
		try {
			Activity account = launch(MyAccountActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyAccountActivity.class));
			assertTrue(waitFor(() -> "去绑定".equals(((TextView) account.findViewById(R.id.tv_bind_qq_state)).getText().toString())));
			assertEquals("解除绑定", ((TextView) account.findViewById(R.id.tv_bind_phone_state)).getText().toString());
			account.findViewById(R.id.ll_btn_bind_qq).performClick();
			assertTrue(waitFor(() -> "解除绑定".equals(((TextView) account.findViewById(R.id.tv_bind_qq_state)).getText().toString())));
			assertEquals(openId, server.store().users.get(userId).optString("qqOpenid"));

			account.findViewById(R.id.ll_btn_change_password).performClick();
			Activity change = next();
			((EditText) change.findViewById(R.id.et_old_password)).setText("secret1");
			((EditText) change.findViewById(R.id.et_new_password)).setText("secret2");
			((EditText) change.findViewById(R.id.et_new_password_again)).setText("secret2");
			change.findViewById(R.id.btn_title_bar_right).performClick();
			assertTrue(waitFor(() -> "secret2".equals(server.store().users.get(userId).optString("password"))));
		} finally {
			UMShareAPI.setAuthDataForTest(SHARE_MEDIA.QQ, null);
		}
	}
}
