package cn.gartezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Runs the app under Robolectric against the API replacement started on a free localhost port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static ApiServer server;

	@BeforeClass
	public static void startServer() {
		if (server == null) {
			server = ApiServer.start(0);
			System.setProperty("gartezo.server", server.baseUrl());
		}
	}

	/** Lets the main looper and the request threads run until the condition holds (or 10 s pass). */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (System.currentTimeMillis() < end) {
			for (int i = 0; i < 50 && !looper.isIdle(); i++) {
				looper.runOneTask();
			}
			if (condition.call()) {
				return true;
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			Thread.sleep(10);
		}
		return false;
	}

	/** Waits until a visible view of the activity shows the text. */
	public static boolean waitForText(final Activity activity, final String text) throws Exception {
		return waitFor(() -> texts(activity.getWindow().getDecorView()).toString().contains(text));
	}

	/** The texts of the visible TextViews under the view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/**
	 * Puts a user with this phone and password "123456" on the server (once) and logs in as that
	 * user through the app's own LoginActivity; returns the user id.
	 */
	public static String loginUserThroughLoginActivity(String phone) throws Exception {
		if (!server.store().users.containsKey("u" + phone)) {
			server.store().users.put("u" + phone, new org.json.JSONObject().put("userId", "u" + phone).put("telephone", phone)
					.put("password", "123456").put("nickName", "用户" + phone.substring(7)).put("userName", phone)
					.put("registerDate", System.currentTimeMillis()).put("gender", 0).put("followSportIds", new org.json.JSONArray()));
		}
		Activity login = Robolectric.buildActivity(cn.gartezo.app.module.login.LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.et_login_username)).setText(phone);
		((TextView) login.findViewById(R.id.et_login_password)).setText("123456");
		login.findViewById(R.id.tv_btn_login).performClick();
		if (!waitFor(() -> MyApplication.getInstance().loggedIn)) {
			throw new AssertionError("login failed");
		}
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return "u" + phone;
	}

	/** Starts the activity of the intent the app started last (as Android would), or null. */
	public static Activity startNext() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		try {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next);
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
