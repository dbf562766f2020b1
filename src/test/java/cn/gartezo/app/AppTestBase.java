package cn.gartezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import apiserver.ApiServer;

import cn.gartezo.app.common.Paths;
import cn.gartezo.app.module.login.LoginActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app under Robolectric against the API replacement started on a free localhost port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static ApiServer server;

	@BeforeClass
	public static void startServer() {
		if (server == null) {
			// the upload client and the image host share one folder, as the storage service does
			String storage = new File(System.getProperty("java.io.tmpdir"), "gartezo-storage-" + System.nanoTime()).getPath();
			System.setProperty("cloud.storage.dir", storage);
			System.setProperty("gartezo.upload.dir", storage);
			server = ApiServer.start(0);
			System.setProperty("gartezo.server", server.baseUrl());
		}
	}

	/** As on a phone, the app's sounds (SoundToast's raw resources) load as short silent clips. */
	@Before
	public void likeAPhone() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	/**
	 * The app's disk cache lives at a fixed path and RequestManager keys it with the user of the
	 * first Application of the JVM: without this, one test's cached answers show in the next.
	 */
	@Before
	public void clearDiskCache() {
		File[] files = new File(Paths.file).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	private static int phoneSeq = 0;

	/**
	 * Registers a new user on the API replacement (SMS code, /user/add) through the app's own HTTP
	 * client, whose cookie jar keeps the session, and marks the app logged in as that user (as
	 * LoginActivity does). Returns the user id.
	 */
	public static String registerAndLogin(String nickName) throws Exception {
		String tel = String.valueOf(13900000000L + (++phoneSeq) + System.nanoTime() % 100000 * 1000);
		okhttp3.OkHttpClient client = com.zhy.http.okhttp.OkHttpUtils.getInstance().getOkHttpClient();
		String base = server.baseUrl() + "/v1";
		client.newCall(new okhttp3.Request.Builder().url(base + "/user/code/" + tel).build()).execute().close();
		okhttp3.RequestBody form = new okhttp3.FormBody.Builder().add("telephone", tel).add("code", server.store().smsCodes.get(tel))
				.add("password", "secret1").add("nickName", nickName).build();
		try (okhttp3.Response res = client.newCall(new okhttp3.Request.Builder().url(base + "/user/add").post(form).build()).execute()) {
			String userId = new org.json.JSONObject(res.body().string()).getJSONObject("data").getString("userId");
			MyApplication app = MyApplication.getInstance();
			app.loggedIn = true;
			app.userId = userId;
			app.nickName = nickName;
			return userId;
		}
	}

	/** Logs the app in again as a user who registered before (a new session on the replacement). */
	public static void loginAgain(String userId) throws Exception {
		String tel = server.store().users.get(userId).optString("telephone");
		org.json.JSONObject res;
		okhttp3.Request req = new okhttp3.Request.Builder().url(server.baseUrl() + "/v1/user/login")
				.post(new okhttp3.FormBody.Builder().add("uid", tel).add("password", "secret1").build()).build();
		try (okhttp3.Response r = com.zhy.http.okhttp.OkHttpUtils.getInstance().getOkHttpClient().newCall(req).execute()) {
			res = new org.json.JSONObject(r.body().string());
		}
		MyApplication.getInstance().userId = res.getJSONObject("data").getString("userId");
	}

	/** Posts a form to the API replacement as the logged-in user (test input); returns the whole answer. */
	public static org.json.JSONObject postAsUser(String path, String... keyValues) throws Exception {
		okhttp3.FormBody.Builder form = new okhttp3.FormBody.Builder();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			form.add(keyValues[i], keyValues[i + 1]);
		}
		okhttp3.Request request = new okhttp3.Request.Builder().url(server.baseUrl() + "/v1" + path).post(form.build()).build();
		try (okhttp3.Response res = com.zhy.http.okhttp.OkHttpUtils.getInstance().getOkHttpClient().newCall(request).execute()) {
			return new org.json.JSONObject(res.body().string());
		}
	}

	/**
	 * EventBus is static: the screens of a test that stay alive would still get the next test's
	 * events (and act on views long gone), so every subscriber is dropped after each test.
	 */
	@After
	public void unregisterEventSubscribers() throws Exception {
		Field field = EventBus.class.getDeclaredField("typesBySubscriber");
		field.setAccessible(true);
		for (Object subscriber : new ArrayList<>(((Map<?, ?>) field.get(EventBus.getDefault())).keySet())) {
			EventBus.getDefault().unregister(subscriber);
		}
	}

	/**
	 * Frames run only when a test advances the clock, and animators an earlier test left running are
	 * dropped: otherwise they move the clock during an idle (a pending PtrFrameLayout.autoRefresh then
	 * never ends) or keep new animators from getting frames.
	 */
	public static void isolateFrames() throws Exception {
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		Class<?> handlerClass = Class.forName("android.animation.AnimationHandler");
		Object handler = handlerClass.getMethod("getInstance").invoke(null);
		java.lang.reflect.Field callbacks = handlerClass.getDeclaredField("mAnimationCallbacks");
		callbacks.setAccessible(true);
		((java.util.List<?>) callbacks.get(handler)).clear();
		// the same for NineOldAndroids' animators (its frames go through its own handler)
		for (java.lang.reflect.Field f : com.nineoldandroids.animation.ValueAnimator.class.getDeclaredFields()) {
			if (f.getType() == ThreadLocal.class) {
				f.setAccessible(true);
				((ThreadLocal<?>) f.get(null)).remove();
			}
		}
		// the clock starts again at each test, and the Choreographer skips frames older than its last one
		java.lang.reflect.Field lastFrame = android.view.Choreographer.class.getDeclaredField("mLastFrameTimeNanos");
		lastFrame.setAccessible(true);
		lastFrame.setLong(android.view.Choreographer.getInstance(), 0);
	}

	/** Starts MainActivity and lets its pager lay out its pages (as the first frame does on a device). */
	public static MainActivity startMainActivity() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ((ViewGroup) main.findViewById(R.id.vp_content)).getChildCount() > 0);
		return main;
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
		Activity login = launch(cn.gartezo.app.module.login.LoginActivity.class, new Intent());
		((TextView) login.findViewById(R.id.et_login_username)).setText(phone);
		((TextView) login.findViewById(R.id.et_login_password)).setText("123456");
		login.findViewById(R.id.tv_btn_login).performClick();
		if (!waitFor(() -> ("u" + phone).equals(MyApplication.getInstance().userId))) {
			throw new AssertionError("login failed");
		}
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return "u" + phone;
	}

	/**
	 * Builds, starts and shows the activity as setup() does, but without idling the main looper (a
	 * PtrFrameLayout autoRefresh started in onCreate would keep that idle from ending), then lets
	 * waitFor move the clock to the first layout: a delayed first refresh comes after it, as on a device.
	 */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return launch(Robolectric.buildActivity(cls, intent));
	}

	/** launch() for a controller the caller keeps. */
	public static <T extends Activity> T launch(ActivityController<T> controller) {
		T a = controller.create().start().postCreate(null).resume().postResume().get();
		ReflectionHelpers.setField(a, "mDecor", a.getWindow().getDecorView());
		ReflectionHelpers.callInstanceMethod(Activity.class, a, "makeVisible");
		try {
			waitFor(() -> a.getWindow().getDecorView().getWidth() > 0);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return a;
	}

	private static final AtomicInteger phones = new AtomicInteger((int) (Math.random() * 1000000) * 10);

	/** A telephone number no user has yet (the app accepts 139 + 8 digits). */
	public static String newTelephone() {
		return String.format("139%08d", phones.incrementAndGet() % 100000000);
	}

	/**
	 * Registers a new user through the app's own LoginActivity (register panel, SMS code read from
	 * the server's store); the app is then logged in as that user. Returns the new user's id.
	 */
	public static String registerAndLogin(String telephone, String nickName, String password) throws Exception {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		login.findViewById(R.id.tv_btn_to_register).performClick();
		((EditText) login.findViewById(R.id.et_register_username)).setText(nickName);
		((EditText) login.findViewById(R.id.et_register_password)).setText(password);
		((EditText) login.findViewById(R.id.et_register_phone)).setText(telephone);
		login.findViewById(R.id.tv_btn_get_validate_code).performClick();
		if (!waitFor(() -> server.store().smsCodes.containsKey(telephone))) {
			throw new AssertionError("no SMS code sent to " + telephone);
		}
		((EditText) login.findViewById(R.id.et_register_identifying_code)).setText(server.store().smsCodes.get(telephone));
		String before = MyApplication.getInstance().userId;
		login.findViewById(R.id.tv_btn_register).performClick();
		if (!waitFor(() -> MyApplication.getInstance().loggedIn && !java.util.Objects.equals(before, MyApplication.getInstance().userId))) {
			throw new AssertionError("registration of " + telephone + " failed");
		}
		controller.pause().stop().destroy();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return MyApplication.getInstance().userId;
	}

	/** Starts the next activity the app started of the given class (earlier ones are passed over). */
	public static Activity startNextOf(Class<? extends Activity> cls) throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		waitFor(() -> {
			Intent i = app.peekNextStartedActivity();
			while (i != null && !cls.getName().equals(i.getComponent().getClassName())) {
				app.getNextStartedActivity();
				i = app.peekNextStartedActivity();
			}
			return i != null;
		});
		return startNext();
	}

	/** Starts the activity of the intent the app started last (as Android would), or null. */
	public static Activity startNext() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		try {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			return launch(cls, next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
