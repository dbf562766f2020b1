/*
 * Covers the Me tab, the user's own pages and another user's page under Robolectric. A user is
 * registered and logged in, and data is put on the server either through the api helper or
 * straight into server.store(); screens are then reached by clicking through the app. next() takes
 * each started screen from the application's started-activity queue, copies its intent through a
 * Parcel and launches it with launchTracked, which records the controller in a shared list. After
 * each test, destroyLaunched tears that list down newest first and empties it. Other users are
 * made by otherUser over plain HTTP and act through their own tokens.
 */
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
import android.widget.ListView;
import android.widget.TextView;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.module.login.LoginActivity;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** J51-J69: the Me tab and the user's own pages, and another user's page. */
public class UserJobsTest extends AppTestBase {

	private static final List<ActivityController<?>> launched = new ArrayList<>();

	/** Destroys the screens a test started, so they leave no EventBus subscribers to the next test. */
	@After
	public void destroyLaunched() {
		// Newest first, so a screen is destroyed before the screens beneath it.
		for (int i = launched.size() - 1; i >= 0; i--) {
			try {
				// Pause, stop and destroy follow the order in which an activity leaves the screen.
				launched.get(i).pause().stop().destroy();
			} catch (Throwable e) {
				// a screen that already finished may refuse a step; the next ones still go
			}
		}
		// Emptied so the next test starts with no controllers.
		launched.clear();
	}

	/** launch() of an activity this class tracks. */
	static <T extends Activity> T launchTracked(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		// The controller is recorded before launch, so it is still torn down if launching throws.
		launched.add(controller);
		return launch(controller);
	}

	/**
	 * startNext() through launchTracked(): starts the activity the app started (waiting for it), or fails.
	 * The intent goes through a Parcel, as between activities on a device, so its extras are copies.
	 */
	static Activity next() throws Exception {
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda hand back the intent it polled;
		// getNextStartedActivity removes that intent from the queue, so each started screen is
		// taken once.
		assertTrue(waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
		Parcel parcel = Parcel.obtain();
		next[0].writeToParcel(parcel, 0);
		// Rewinds to the start so the Intent can be read back from what was written.
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// The class to launch comes from the intent's component, which the app set when it started
		// the screen with an explicit class.
		return launchTracked(Class.forName(copy.getComponent().getClassName()).asSubclass(Activity.class), copy);
	}

	/** Starts MainActivity and selects the Me tab (the fifth cell of the bottom menu). */
	static MainActivity openMeTab() throws Exception {
		// With a null intent, Robolectric builds a default one for MainActivity.
		MainActivity main = launchTracked(MainActivity.class, null);
		((ViewGroup) main.findViewById(R.id.main_bottom_menu)).getChildAt(4).performClick();
		return main;
	}

	/** Taps the Me tab's grid cell with the label and starts the screen it opens. */
	static Activity openMeMenu(MainActivity main, String label) throws Exception {
		GridView grid = (GridView) main.findViewById(R.id.gv_menu);
		// Every cell whose title equals the label is clicked; if no title matches, nothing is
		// clicked and next() fails when no screen starts.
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
		// Climbs from the TextView to the first view with a click listener; if none has one, the
		// loop stops at the top view and that view is clicked.
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** The list row holding the visible TextView that shows the text. */
	static View rowOf(View root, String text) {
		// Unlike clickText, rowOf does not wait: the text must already be shown, otherwise find
		// returns null and this throws.
		View row = find(root, text);
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		return row;
	}

	private static View find(View view, String text) {
		// The search is depth-first and the first match wins; only shown TextViews whose whole
		// text equals the given text count.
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

	/** The token of the user the app is logged in as. */
	static String myToken() {
		// The token is read from the app's cookie store, so it belongs to the last login.
		return MyApplication.getInstance().cookieStore.getCookie("token").value();
	}

	/** Posts a form to the API server as the user of the token (input made by a test); returns the data, or fails. */
	static Object api(String token, String path, String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		// Pairs are read key then value, each URL-encoded; for example ("a","1","b","x y") gives
		// a=1&b=x+y.
		for (int i = 0; i < kv.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		// All API paths sit under /v1 of the server's base URL.
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/v1" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// A null token sends no cookie, as registration needs.
		if (token != null) {
			c.setRequestProperty("Cookie", "token=" + token);
		}
		c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		// 30001 is the status code treated as success; on any other code, the whole answer becomes
		// the failure message.
		assertEquals(answer.toString(), 30001, answer.getJSONObject("status").getInt("code"));
		return answer.get("data");
	}

	/** Registers another user straight through the API (not the app); returns {userId, token}. */
	static String[] otherUser(String nickName) throws Exception {
		// The SMS code is read from the server's store rather than a phone, and the password
		// secret1 matches the one the tests log in with.
		String tel = newTelephone();
		api(null, "/user/code/" + tel);
		JSONObject s = (JSONObject) api(null, "/user/add", "telephone", tel, "code", server.store().smsCodes.get(tel), "password", "secret1", "nickName", nickName);
		return new String[]{s.getString("userId"), s.getString("token")};
	}

	@Test
	public void j51_meTabShowsMyProfileAndMenu() throws Exception {
		// This registerAndLogin overload takes telephone, nickname and password and returns the
		// user id.
		String userId = registerAndLogin(newTelephone(), "小赵", "secret1");
		// The description is written into the store after login, so the Me tab has to fetch the
		// profile to show it.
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
		// The new nickname must reach the server, the Me tab and the info list.
		assertTrue(waitFor(() -> "钱多多".equals(server.store().users.get(userId).optString("nickName"))));
		assertTrue(waitFor(() -> "钱多多".equals(((TextView) main.findViewById(R.id.tv_nickname)).getText().toString())));
		assertEquals("钱多多", ((TextView) list.findViewById(R.id.tv_nick_name)).getText().toString());

		list.findViewById(R.id.cb_female).performClick();
		// Female is stored as gender 1.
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
		// The new user follows nothing before the tap, so tapping 篮球 must leave followSportIds as
		// exactly [2].
		assertTrue(waitFor(() -> server.store().users.get(userId).getJSONArray("followSportIds").toString().equals("[2]")));
		follow.findViewById(R.id.ibtn_title_bar_left).performClick();
		assertTrue(waitFor(follow::isFinishing));
		// After the sport screen closes, the info list's followed-sports grid must show 篮球.
		assertTrue(waitFor(() -> texts(list.findViewById(R.id.gv_follow_sports)).contains("篮球")));
	}

	/** Installs the QQ client and lets a QQ authorisation answer with a new account of that nickname. */
	static String qqAccount(String nickName) {
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		// A package named com.tencent.mobileqq in the shadow package manager makes the QQ client
		// appear installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
		Map<String, String> account = new HashMap<>();
		// The openid is built from a fresh telephone number, so each call gives a new QQ account.
		account.put("openid", "qq-" + newTelephone());
		account.put("screen_name", nickName);
		account.put("profile_image_url", "");
		account.put("gender", "男");
		// Sets the account data that a QQ authorisation answers with; the tests reset it to null
		// in finally.
		UMShareAPI.setAuthDataForTest(SHARE_MEDIA.QQ, account);
		return account.get("openid");
	}

	@Test
	public void j54_bindPhoneAfterFirstQqLogin() throws Exception {
		qqAccount("企鹅");
		try {
			LoginActivity login = launchTracked(LoginActivity.class, null);
			login.findViewById(R.id.ll_btn_qq_login).performClick();
			Activity bind = next();
			assertTrue(bind instanceof BindTelephoneFirstLoginActivity);
			// After the first QQ login, the app already holds the new account's user id, which is
			// checked after binding.
			String userId = MyApplication.getInstance().userId;
			String tel = newTelephone();
			((EditText) bind.findViewById(R.id.et_telephone)).setText(tel);
			((EditText) bind.findViewById(R.id.et_password)).setText("secret1");
			bind.findViewById(R.id.tv_btn_get_validate_code).performClick();
			assertTrue(waitFor(() -> server.store().smsCodes.containsKey(tel)));
			((EditText) bind.findViewById(R.id.et_validate_code)).setText(server.store().smsCodes.get(tel));
			bind.findViewById(R.id.btn_title_bar_right).performClick();
			// After binding, the app moves on to the followed-sports screen.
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
			Activity account = launchTracked(MyAccountActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyAccountActivity.class));
			// Before binding, QQ shows 去绑定, while the phone, bound at registration, shows 解除绑定.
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
			// The store keeps the password as typed, so secret2 is compared directly.
			assertTrue(waitFor(() -> "secret2".equals(server.store().users.get(userId).optString("password"))));
		} finally {
			UMShareAPI.setAuthDataForTest(SHARE_MEDIA.QQ, null);
		}
	}

	@Test
	public void j56_mySignUpsAndCreatedActivities() throws Exception {
		String me = registerAndLogin(newTelephone(), "小吴", "secret1");
		JSONObject created = (JSONObject) api(myToken(), "/activity/edit", "title", "周六约球", "startDate", "2030-05-01 09:00", "endDate", "2030-05-01 11:00");
		String[] other = otherUser("老冯");
		JSONObject theirs = (JSONObject) api(other[1], "/activity/edit", "title", "周日夜跑", "startDate", "2030-05-02 19:00", "endDate", "2030-05-02 21:00");
		// Sign-ups are written straight into the store: applyType 2 for the other user's activity
		// and applyType 1 for match M2.
		server.store().applies.add(new JSONObject().put("applyId", "a" + me).put("matchId", theirs.getString("id")).put("applyType", 2).put("userId", me));
		server.store().applies.add(new JSONObject().put("applyId", "m" + me).put("matchId", "M2").put("applyType", 1).put("userId", me));
		Activity tabs = openMeMenu(openMeTab(), "报名");
		// The first tab lists the match sign-up, which the test expects to be titled 春季城市跑 for M2.
		assertTrue(waitForText(tabs, "春季城市跑"));
		clickText(tabs.getWindow().getDecorView(), "活动");
		assertTrue(waitForText(tabs, "周日夜跑"));
		clickText(tabs.getWindow().getDecorView(), "我发布的");
		assertTrue(waitForText(tabs, "周六约球"));
		// my own open activity: shown under my name (it has no team), its row offers 编辑
		assertTrue(texts(tabs.getWindow().getDecorView()).contains("发布者：小吴"));
		((SwipeMenuListView) rowOf(tabs.getWindow().getDecorView(), "周六约球").getParent()).smoothOpenMenu(0);
		assertTrue(waitForText(tabs, "编辑"));
	}

	@Test
	public void j57_myOrders() throws Exception {
		registerAndLogin(newTelephone(), "小郑", "secret1");
		String[] other = otherUser("老王");
		// Charge pattern 2 with money 30 makes a paid activity, and prepay as this user creates an
		// order for it; the match apply answers with the payNo checked at the end.
		JSONObject a = (JSONObject) api(other[1], "/activity/edit", "title", "收费羽毛球", "startDate", "2030-05-01 09:00", "endDate", "2030-05-01 11:00",
				"chargePattern.id", "2", "money", "30");
		api(myToken(), "/activity/prepay", "activityId", a.getString("id"));
		JSONObject match = (JSONObject) api(myToken(), "/match/apply/savePersonalInfo", "matchId", "M2", "applyType", "1");
		Activity orders = openMeMenu(openMeTab(), "订单");
		assertTrue(waitForText(orders, "收费羽毛球"));
		clickText(orders.getWindow().getDecorView(), "收费羽毛球");
		assertTrue(waitForText(next(), "收费羽毛球"));
		clickText(orders.getWindow().getDecorView(), "春季城市跑");
		Activity index = next();
		// The match row opens its page with matchId M2 in the intent.
		assertEquals("M2", index.getIntent().getStringExtra("matchId"));
		assertTrue(waitForText(index, "春季城市跑"));
		rowOf(orders.getWindow().getDecorView(), "春季城市跑").findViewById(R.id.tv_btn_pay_now).performClick();
		// Pay now on the match row starts a screen carrying the same payNo the apply returned.
		assertEquals(match.getString("payNo"), next().getIntent().getStringExtra("payNo"));
	}

	@Test
	public void j60_j62_j63_j64_myTopicsCommentsPraisesAndPosts() throws Exception {
		registerAndLogin(newTelephone(), "小冯", "secret1");
		JSONObject topic = (JSONObject) api(myToken(), "/team/topic/edit", "topicTitle", "球鞋推荐", "topicContent", "轻便耐磨", "teamId", "");
		api(myToken(), "/comment/edit", "ownerId", topic.getString("topicId"), "messageType", "3", "content", "我也想要");
		api(myToken(), "/praise", "ownerId", topic.getString("topicId"), "ownerType", "3");
		MainActivity main = openMeTab();
		assertTrue(waitForText(openMeMenu(main, "评论"), "我也想要"));
		assertTrue(waitForText(openMeMenu(main, "点赞"), "球鞋推荐"));
		Activity posts = openMeMenu(main, "动态");
		assertTrue(waitForText(posts, "球鞋推荐"));
		Activity topics = openMeMenu(main, "话题");
		assertTrue(waitForText(topics, "球鞋推荐"));
		((SwipeMenuListView) topics.findViewById(R.id.swlv_topic)).smoothOpenMenu(0);
		clickText(topics.getWindow().getDecorView(), "删除");
		assertTrue(waitFor(() -> !server.store().topics.containsKey(topic.getString("topicId"))));
		// once the session has ended, the answer to a praise tap in my posts (20007) opens the login
		server.store().tokens.remove(myToken());
		posts.findViewById(R.id.ll_btn_praise).performClick();
		assertTrue(next() instanceof LoginActivity);
	}

	@Test
	public void j61_myAlbums() throws Exception {
		registerAndLogin(newTelephone(), "小陈", "secret1");
		api(myToken(), "/team/album/edit", "albumName", "春游相册", "teamId", "");
		assertTrue(waitForText(openMeMenu(openMeTab(), "相册"), "春游相册"));
	}

	@Test
	public void j58_j59_messageCentreAndReceivedComments() throws Exception {
		registerAndLogin(newTelephone(), "小褚", "secret1");
		JSONObject topic = (JSONObject) api(myToken(), "/team/topic/edit", "topicTitle", "约球吗", "topicContent", "周末", "teamId", "");
		String[] other = otherUser("老卫");
		// The other user's comment on this user's topic is what the received-comments list must
		// show.
		api(other[1], "/comment/edit", "ownerId", topic.getString("topicId"), "messageType", "3", "content", "算我一个");
		Activity centre = openMeMenu(openMeTab(), "消息");
		assertTrue(centre instanceof NewMessageActivity);
		assertTrue(waitForText(centre, "收到的评论"));
		centre.findViewById(R.id.ll_btn_get_comment).performClick();
		Activity comments = next();
		assertTrue(texts(comments.getWindow().getDecorView()).toString(), waitForText(comments, "算我一个"));
	}

	@Test
	public void j65_myWalletShowsBalanceAndRecords() throws Exception {
		String me = registerAndLogin(newTelephone(), "小蒋", "secret1");
		JSONObject topic = (JSONObject) api(myToken(), "/team/topic/edit", "topicTitle", "好球", "topicContent", "进了", "teamId", "");
		String[] other = otherUser("老沈");
		api(other[1], "/reward", "ownerId", topic.getString("topicId"), "recordType", "3", "coinType", "5");
		// Each reward record of this user is collected with takeReward before the wallet opens;
		// the wallet then shows the 5-coin reward from 老沈.
		for (JSONObject r : server.store().records.values()) {
			if (r.getString("userId").equals(me)) {
				api(myToken(), "/takeReward", "uid", r.getString("uid"));
			}
		}
		Activity wallet = openMeMenu(openMeTab(), "钱包");
		assertTrue(waitForText(wallet, "老沈打赏了你5金币"));
	}

	@Test
	public void j66_j67_j68_j69_anotherUsersPageAlbumsTopicsAndInvite() throws Exception {
		registerAndLogin(newTelephone(), "小杨", "secret1");
		// The two teams have sports 1 and 3, and each name carries a fresh telephone number so it
		// is unique.
		api(myToken(), "/team/add", "teamName", "杨家将" + newTelephone(), "sportId", "1");
		String team2 = "羽球社" + newTelephone();
		api(myToken(), "/team/add", "teamName", team2, "sportId", "3");
		JSONObject topic = (JSONObject) api(myToken(), "/team/topic/edit", "topicTitle", "谁来", "topicContent", "打球", "teamId", "");
		String[] other = otherUser("老朱");
		api(other[1], "/team/topic/edit", "topicTitle", "老朱的话题", "topicContent", "跑步心得", "teamId", "");
		api(other[1], "/team/album/edit", "albumName", "老朱的相册", "teamId", "");
		api(other[1], "/comment/edit", "ownerId", topic.getString("topicId"), "messageType", "3", "content", "我来");

		Activity centre = openMeMenu(openMeTab(), "消息");
		centre.findViewById(R.id.ll_btn_get_comment).performClick();
		Activity comments = next();
		// Tapping the commenter's name opens that user's page.
		clickText(comments.getWindow().getDecorView(), "老朱");
		Activity page = next();
		assertTrue(page instanceof UserPageActivity);
		assertTrue(waitForText(page, "老朱"));

		page.findViewById(R.id.rl_btn_user_topic).performClick();
		assertTrue(waitForText(next(), "老朱的话题"));
		page.findViewById(R.id.rl_btn_user_album).performClick();
		assertTrue(waitForText(next(), "老朱的相册"));

		page.findViewById(R.id.ll_btn_invite).performClick();
		Activity invite = next();
		assertTrue(invite instanceof InviteUserActivity);
		ListView teams = (ListView) invite.findViewById(R.id.lv_manage_team);
		// Both teams this user owns are offered as teams to invite into.
		assertTrue(waitFor(() -> teams.getChildCount() == 2));
		// Picks the row showing team2, wherever it sits among the two.
		int pick = texts(teams.getChildAt(0)).contains(team2) ? 0 : 1;
		teams.performItemClick(teams.getChildAt(pick), pick, pick);
		invite.findViewById(R.id.btn_title_bar_right).performClick();
		assertTrue(waitFor(invite::isFinishing));
		JSONObject sent = server.store().teamApplications.values().iterator().next();
		// Keeps the last application for the invited user, starting from the first stored
		// application.
		for (JSONObject a : server.store().teamApplications.values()) {
			sent = a.optString("userId").equals(other[0]) ? a : sent;
		}
		assertEquals(other[0], sent.optString("userId"));
		assertEquals(team2, server.store().teams.get(sent.optString("teamId")).optString("teamZHName"));
	}
}
