package cn.gartezo.app.module.activity_and_match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J6-J17: activities and matches, from the Activities tab to a paid match sign-up. */
public class ActivityAndMatchJobsTest extends AppTestBase {

	/** An activity created by the user on the server, starting in a week; money > 0 makes it a paid one. */
	static String newActivity(String creatorId, String title, double money) throws Exception {
		// nanoTime keeps the ids of activities made by different tests apart in the one shared
		// store.
		String id = "a" + System.nanoTime();
		// Start is 7 × 86 400 000 ms, one week, from now; the end below is 7 200 000 ms, two
		// hours, after the start.
		long start = System.currentTimeMillis() + 7 * 86400000L;
		// chargePatternId is 2 when money > 0 and 1 otherwise: newActivity(…, 30) gives money 30
		// and pattern 2, the case j9 needs to reach the pay screen.
		server.store().activities.put(id, new JSONObject().put("id", id).put("creatorId", creatorId).put("createTime", System.currentTimeMillis())
				.put("team", new JSONObject().put("teamId", "")).put("title", title).put("sportId", 1).put("activityTypeId", 1)
				.put("startDate", start).put("endDate", start + 7200000L).put("applyAuthId", 1).put("limitNum", 0)
				.put("chargePatternId", money > 0 ? 2 : 1).put("money", money).put("publishState", 1).put("description", "说明" + title)
				.put("coordinate", new JSONObject().put("addressName", "市体育中心")).put("picNames", new JSONArray()));
		return id;
	}

	/** The server's application of the user to the activity or match, or null. */
	static JSONObject applied(String id, String userId) {
		// The matchId field holds activity ids as well as match ids; the first apply matching both
		// id and user is returned.
		for (JSONObject a : server.store().applies) {
			if (a.optString("matchId").equals(id) && a.optString("userId").equals(userId)) {
				return a;
			}
		}
		return null;
	}

	static Activity open(String uri) {
		// The link goes through the app's own routing, so each msg_type opens whichever screen the
		// app maps it to, and that class is then launched with the built intent.
		Intent intent = IntentFactory.buildIntentFromUri(RuntimeEnvironment.getApplication(), Uri.parse(uri));
		return launch(classOf(intent), intent);
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> classOf(Intent intent) {
		try {
			// A ClassNotFoundException becomes an AssertionError, so a wrong component name fails
			// the test without a throws clause on every caller.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** MainActivity on a touched screen, as on a phone: the grid takes no selection and stays at its top (the tab also lists activities). */
	private static MainActivity launchTouched() {
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		return launch(MainActivity.class, new Intent());
	}

	@Test
	public void j6_activitiesTabListsSearchesAndOpensMatches() throws Exception {
		MainActivity main = launchTouched();
		main.bottomMenu.getChildAt(1).performClick();
		assertTrue(waitFor(() -> texts(main.activityFragment.getView()).contains("春季城市跑")));
		assertTrue(texts(main.activityFragment.getView()).contains("2030城市足球联赛"));
		// The search waits for the pull-to-refresh to settle, so that a refresh still running
		// cannot bring the full list back over the search result.
		assertTrue(waitFor(() -> settled(main.activityFragment.getView())));
		View bar = main.findViewById(R.id.title_bar_2);
		((TextView) bar.findViewById(R.id.et_title_bar_keyword)).setText("跑");
		bar.findViewById(R.id.ibtn_title_bar_search).performClick();
		// The search is known to have landed once the football league drops out, because the
		// keyword 跑 matches only the run.
		assertTrue(waitFor(() -> !texts(main.activityFragment.getView()).contains("2030城市足球联赛")));
		assertTrue(texts(main.activityFragment.getView()).contains("春季城市跑"));
		android.widget.GridView grid = (android.widget.GridView) main.activityFragment.getView().findViewById(R.id.gv_result);
		// In touch mode the grid stays at its top, so child 0 is the first result of the search.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Activity index = next();
		assertTrue(index instanceof MatchIndexActivity);
		assertTrue(waitForText(index, "春季城市跑"));
		// Closing the search panel drops the keyword: the whole list comes back.
		bar.findViewById(R.id.ibtn_close_title_bar_search).performClick();
		assertTrue(waitFor(() -> texts(main.activityFragment.getView()).contains("2030城市足球联赛")));
	}

	@Test
	public void j6_sportFilterMenuNarrowsResults() throws Exception {
		// Both new activities keep the same sportId, so the sport filter treats them alike; only
		// the start dates below tell them apart for the 状态 menu.
		String open = newActivity("organizer", "报名中的夜跑", 0), going = newActivity("organizer", "进行中的夜跑", 0);
		server.store().activities.get(open).put("sportId", 4);
		// A start 3 600 000 ms, one hour, ago makes this activity a running one, while the other
		// still starts a week from now.
		server.store().activities.get(going).put("sportId", 4).put("startDate", System.currentTimeMillis() - 3600000L);
		MainActivity main = launchTouched();
		main.bottomMenu.getChildAt(1).performClick();
		assertTrue(waitForText(main, "2030城市足球联赛"));
		// The 运动 header is looked up only once the list has settled; before that byText may find
		// no visible header.
		assertTrue(waitFor(() -> settled(main.activityFragment.getView()) && byText(main.activityFragment.getView(), "运动") != null));
		byText(main.activityFragment.getView(), "运动").performClick();
		assertTrue(waitFor(() -> main.activityFragment.getView().findViewById(R.id.lv_list) != null));
		// lv_list exists only while a drop-down is open, so each pick waits for it first.
		pickRow(main.activityFragment.getView().findViewById(R.id.lv_list), "跑步");
		assertTrue(waitFor(() -> !texts(main.activityFragment.getView()).contains("2030城市足球联赛")
				&& texts(main.activityFragment.getView()).contains("春季城市跑")));
		// the 状态 menu's 报名中 keeps the open activity and drops the running one, its 进行中 the other way round
		byText(main.activityFragment.getView(), "状态").performClick();
		assertTrue(waitFor(() -> main.activityFragment.getView().findViewById(R.id.lv_list) != null));
		pickRow(main.activityFragment.getView().findViewById(R.id.lv_list), "报名中");
		assertTrue(waitFor(() -> !texts(main.activityFragment.getView()).contains("进行中的夜跑")
				&& texts(main.activityFragment.getView()).contains("报名中的夜跑")));
		// After a pick the header shows the chosen row, so the 状态 menu is opened again by its new
		// label, 报名中.
		byText(main.activityFragment.getView(), "报名中").performClick();
		assertTrue(waitFor(() -> main.activityFragment.getView().findViewById(R.id.lv_list) != null));
		pickRow(main.activityFragment.getView().findViewById(R.id.lv_list), "进行中");
		assertTrue(waitFor(() -> texts(main.activityFragment.getView()).contains("进行中的夜跑")
				&& !texts(main.activityFragment.getView()).contains("报名中的夜跑")));
	}

	/** Taps the row of the list that shows the text. */
	static void pickRow(View view, String text) {
		android.widget.ListView list = (android.widget.ListView) view;
		// Rows are built fresh from the adapter, so rows scrolled out of view are searched too;
		// the loop keeps the last matching row, and -1 means that no row matched.
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			row = texts(list.getAdapter().getView(i, null, list)).contains(text) ? i : row;
		}
		assertTrue("no " + text, row >= 0);
		// The row passed is a freshly built view, not the one on screen; the item listener
		// receives it along with the position.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** The 位置 menu lists the regions of the app's location.db; a picked district's city goes with /searchMatches. */
	@Test
	public void j6_locationMenuPicksProvinceCityAndDistrict() throws Exception {
		// Puts the app's location in Beijing's 东城区, so the location filter starts from a known
		// city and the switch back at the end has a target.
		cn.gartezo.app.MyApplication.getInstance().state = new cn.gartezo.app.model.Coordinate("", 116.404, 39.915, "wx4g0", "", "", "北京市", "北京市", "东城区");
		// an activity published from Tianjin: the app sends its located city as the cityCode device header
		registerAndLogin("津门跑者");
		// The activity is posted directly with OkHttp instead of through the screens, so its
		// cityCode header can name a city other than the located one; the response is closed to
		// release the connection.
		okhttp3.Request publish = new okhttp3.Request.Builder().url(server.baseUrl() + "/v1/activity/edit").header("cityCode", "1201")
				.post(new okhttp3.FormBody.Builder().add("title", "津门夜跑").add("startDate", "2030-05-02 19:00").add("endDate", "2030-05-02 21:00").build()).build();
		com.zhy.http.okhttp.OkHttpUtils.getInstance().getOkHttpClient().newCall(publish).execute().close();
		MainActivity main = launchTouched();
		main.bottomMenu.getChildAt(1).performClick();
		View root = main.activityFragment.getView();
		assertTrue(waitForText(main, "2030城市足球联赛"));
		assertTrue(waitFor(() -> settled(root) && byText(root, "位置") != null));
		byText(root, "位置").performClick();
		// The 位置 menu is open once lv_province exists; ll_btn_area then switches it to the region
		// lists.
		assertTrue(waitFor(() -> root.findViewById(R.id.lv_province) != null));
		root.findViewById(R.id.ll_btn_area).performClick();
		// The province list is expected to hold 31 regions from location.db.
		assertEquals(31, ((android.widget.ListView) root.findViewById(R.id.lv_province)).getAdapter().getCount());
		pickRow(root.findViewById(R.id.lv_province), "天津市");
		pickRow(root.findViewById(R.id.lv_city), "天津市");
		pickRow(root.findViewById(R.id.lv_area), "和平区");
		// The Beijing league dropping out and the Tianjin activity showing up together prove that
		// the picked district changed the search.
		assertTrue(waitFor(() -> !texts(root).contains("2030城市足球联赛") && texts(root).contains("津门夜跑")));
		// The header now reads 和平区; tapping it reopens the menu, where tv_btn_toggle_city leads
		// back to the region lists.
		byText(root, "和平区").performClick();
		assertTrue(waitFor(() -> root.findViewById(R.id.tv_btn_toggle_city) != null));
		root.findViewById(R.id.tv_btn_toggle_city).performClick();
		pickRow(root.findViewById(R.id.lv_province), "北京市");
		pickRow(root.findViewById(R.id.lv_city), "北京市");
		pickRow(root.findViewById(R.id.lv_area), "东城区");
		assertTrue(waitFor(() -> texts(root).contains("2030城市足球联赛") && texts(root).contains("春季城市跑")));
	}

	@Test
	public void j8_activityDetailSignsUpAndCancels() throws Exception {
		// The returned user id is what applied() matches against the stored applies.
		String me = loginUserThroughLoginActivity("13800000008");
		String id = newActivity("organizer", "周末友谊赛", 0);
		Activity detail = open("gartezo://open?msg_type=1&id=" + id);
		assertTrue(waitForText(detail, "周末友谊赛"));
		assertTrue(waitForText(detail, "报名"));
		// One button both signs up and, once signed up, cancels; a cancel asks for confirmation in
		// a dialog.
		detail.findViewById(R.id.riv_btn_sign_up).performClick();
		assertTrue(waitFor(() -> applied(id, me) != null));
		assertTrue(waitForText(detail, "取消"));
		// the applicants' row ends in a ">" sign
		assertTrue(waitFor(() -> texts(detail.getWindow().getDecorView()).contains(">")));
		detail.findViewById(R.id.riv_btn_sign_up).performClick();
		// btn_ok confirms the cancel; the apply record must then be gone from the store and the
		// button must read 报名 again.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(waitFor(() -> applied(id, me) == null));
		assertTrue(waitForText(detail, "报名"));
	}

	/** The visible view showing exactly this text (or its nearest clickable parent), or null. */
	static View byText(View root, String text) {
		// A hidden view ends the search of its whole subtree, so text on a closed menu or a hidden
		// tab is never matched.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			View v = root;
			// Climbs to the nearest clickable ancestor, because the click listener may sit on a
			// parent row; when no ancestor is clickable, the text view itself is returned.
			while (!v.isClickable() && v.getParent() instanceof View) {
				v = (View) v.getParent();
			}
			return v.isClickable() ? v : root;
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				View v = byText(((android.view.ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	static void click(Activity activity, String text) throws Exception {
		// The wait only proves that the view has appeared; byText is then run again to get the
		// view to click.
		assertTrue("no " + text, waitFor(() -> byText(activity.getWindow().getDecorView(), text) != null));
		byText(activity.getWindow().getDecorView(), text).performClick();
	}

	/** The EditTexts and CheckBoxes under the view, in layout order. */
	static java.util.List<View> inputs(View root, Class<?> type) {
		java.util.List<View> out = new java.util.ArrayList<>();
		// A view of the type stops the descent, so a match nested inside another match is not
		// listed on its own.
		if (type.isInstance(root)) {
			out.add(root);
		} else if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				out.addAll(inputs(((android.view.ViewGroup) root).getChildAt(i), type));
			}
		}
		return out;
	}

	/** Starts the next activity the app started and lets its first requests answer. */
	static Activity next() throws Exception {
		// Clicks may start an activity from a later callback, so this waits until one is recorded;
		// the wait's result is ignored and the null check below reports a timeout instead.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Activity a = startNext();
		assertTrue("nothing started", a != null);
		return a;
	}

	/** Whether every pull-to-refresh list under the view has finished and scrolled back to rest. */
	static boolean settled(View root) {
		for (View v : inputs(root, in.srain.cube.views.ptr.PtrFrameLayout.class)) {
			android.view.ViewGroup ptr = (android.view.ViewGroup) v;
			for (int i = 0; i < ptr.getChildCount(); i++) {
				// A list is at rest only when no refresh runs and no child's top lies below the
				// top padding: with paddingTop 0, a content child at top 40 is still pulled down,
				// so this returns false.
				if (((in.srain.cube.views.ptr.PtrFrameLayout) ptr).isRefreshing() || ptr.getChildAt(i).getTop() > ptr.getPaddingTop()) {
					return false;
				}
			}
		}
		return true;
	}

	/** Lets the app run for a while (where a test checks that nothing more happens). */
	static void pump(long ms) throws Exception {
		// The condition is false until the deadline has passed, so pump(500) lasts about 500 ms of
		// wall time inside waitFor.
		long end = System.currentTimeMillis() + ms;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** The view of the shown popup menu (the title bar opens it 200 ms after the tap). */
	static View popupView(int id) throws Exception {
		// Waits for both a popup and the wanted view inside it, since an older popup may still be
		// the latest one until the new one opens.
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id) != null));
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** The picture file a photo picker would hand back. */
	static String pictureFile() throws Exception {
		java.io.File f = java.io.File.createTempFile("pic", ".jpg");
		// An 8×8 bitmap compressed at quality 90 gives a small real JPEG; the file is left on disk
		// for the screen to read.
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
			b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f.getPath();
	}

	/** The server's order for a payNo. */
	static JSONObject order(String payNo) {
		return server.store().orders.get(payNo);
	}

	@Test
	public void j7_publishPersonalActivityFromPlusMenu() throws Exception {
		String me = loginUserThroughLoginActivity("13800000007");
		MainActivity main = launchTouched();
		main.bottomMenu.getChildAt(1).performClick();
		// Waits for both the run to show and the list to settle before the "+" button is tapped.
		assertTrue(waitFor(() -> texts(main.activityFragment.getView()).contains("春季城市跑") && settled(main.activityFragment.getView())));
		main.findViewById(R.id.title_bar_2).findViewById(R.id.ibtn_title_bar_right).performClick();
		popupView(R.id.ll_create_personal_activity).performClick();
		Activity edit = next();
		((TextView) edit.findViewById(R.id.et_activity_theme)).setText("周日夜跑");
		((TextView) edit.findViewById(R.id.et_activity_address)).setText("滨江公园");
		// Each time field opens its own picker activity, which is built with next() and closed
		// with its OK button.
		for (int id : new int[]{R.id.ll_btn_choose_start_time, R.id.ll_btn_choose_end_time}) {
			edit.findViewById(id).performClick();
			Activity picker = next();
			cn.gartezo.app.common.view.wheel.WheelView year = (cn.gartezo.app.common.view.wheel.WheelView) picker.findViewById(R.id.wv_year);
			// Moves the year one step forward from where the picker opens; the test later checks
			// only that the stored end comes after the stored start.
			year.setCurrentItem(year.getCurrentItem() + 1);
			picker.findViewById(R.id.tv_btn_ok).performClick();
			// The ternary picks the text field that this button fills; waiting for it ensures the
			// picked time reached the edit screen before the next field is set.
			assertTrue(waitFor(() -> ((TextView) edit.findViewById(id == R.id.ll_btn_choose_start_time ? R.id.tv_start_time : R.id.tv_end_time)).length() > 0));
		}
		edit.findViewById(R.id.tv_btn_post).performClick();
		assertTrue(waitFor(edit::isFinishing));
		JSONObject saved = null;
		// Keeps the last stored activity titled 周日夜跑; if none was stored, saved stays null and the
		// next line fails.
		for (JSONObject a : server.store().activities.values()) {
			saved = a.optString("title").equals("周日夜跑") ? a : saved;
		}
		assertEquals(me, saved.optString("creatorId"));
		assertEquals("滨江公园", saved.getJSONObject("coordinate").optString("addressName"));
		assertTrue(saved.optLong("endDate") > saved.optLong("startDate"));
		// the 活动 tab finds the published activity, whose detail shows its place
		View bar = main.findViewById(R.id.title_bar_2);
		((TextView) bar.findViewById(R.id.et_title_bar_keyword)).setText("周日夜跑");
		bar.findViewById(R.id.ibtn_title_bar_search).performClick();
		android.widget.GridView grid = (android.widget.GridView) main.activityFragment.getView().findViewById(R.id.gv_result);
		assertTrue(waitFor(() -> texts(grid).contains("周日夜跑")));
		// The search left only the new activity in view, so the first cell opens its detail.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Activity detail = next();
		assertTrue(waitForText(detail, "周日夜跑"));
		assertTrue(waitForText(detail, "滨江公园"));
	}

	@Test
	public void j9_paidActivitySignUpEndsUnpaidOnPayScreen() throws Exception {
		String me = loginUserThroughLoginActivity("13800000009");
		String id = newActivity("organizer", "收费训练营", 30);
		Activity detail = open("gartezo://open?msg_type=1&id=" + id);
		assertTrue(waitForText(detail, "收费训练营"));
		detail.findViewById(R.id.riv_btn_sign_up).performClick();
		Activity pay = next();
		assertTrue(texts(pay.getWindow().getDecorView()).contains("收费训练营"));
		assertTrue(texts(pay.getWindow().getDecorView()).contains("应付金额："));
		pay.findViewById(R.id.ll_btn_ali_pay).performClick();
		pay.findViewById(R.id.tv_btn_pay).performClick();
		// The pay button starts the Alipay screen for a result; the test launches that screen
		// itself and then hands its result code and intent back to the pay screen, as Android
		// would on return.
		org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(pay).getNextStartedActivityForResult();
		Activity ali = launch(classOf(forResult.intent), forResult.intent);
		assertTrue(waitFor(ali::isFinishing));
		shadowOf(pay).receiveResult(forResult.intent, shadowOf(ali).getResultCode(), shadowOf(ali).getResultIntent());
		// Gives the pay screen time to react, since the checks below assert that nothing more
		// happens.
		pump(500);
		// the stand-in answers unpaid: the pay screen stays, the order stays unpaid and nobody is signed up
		assertFalse(pay.isFinishing());
		assertTrue(texts(pay.getWindow().getDecorView()).contains("请支付以完成报名"));
		// The payNo travels in the Alipay intent's extras and is the key of the server's order.
		String payNo = forResult.intent.getStringExtra("payNo");
		assertTrue(order(payNo).optInt("successed") != 1);
		assertEquals(null, applied(id, me));
	}

	@Test
	public void j10_moreUsersListsWhoSignedUp() throws Exception {
		String id = newActivity("organizer", "晨练", 0);
		// Seeds one apply by organizer straight into the store, so the applicants row has an
		// entry; the users list is expected to show it as 赛事组委会.
		server.store().applies.add(new JSONObject().put("applyId", "p10").put("matchId", id).put("applyType", 2).put("userId", "organizer")
				.put("teamId", "").put("astatus", 1).put("applyDate", System.currentTimeMillis()).put("payNo", ""));
		Activity detail = open("gartezo://open?msg_type=1&id=" + id);
		assertTrue(waitFor(() -> detail.findViewById(R.id.ll_btn_sign_up_users) != null));
		detail.findViewById(R.id.ll_btn_sign_up_users).performClick();
		Activity users = next();
		assertTrue(waitForText(users, "赛事组委会"));
	}

	@Test
	public void j11_albumButtonListsActivityAlbums() throws Exception {
		String id = newActivity("organizer", "篮球赛", 0);
		// The album is tied to the activity only through activityId, with empty teamId and
		// matchId.
		server.store().albums.put("al11", new JSONObject().put("albumId", "al11").put("creator", "organizer").put("createTime", System.currentTimeMillis())
				.put("teamId", "").put("matchId", "").put("activityId", id).put("albumName", "篮球赛合影").put("albumDesc", "")
				.put("updateTime", System.currentTimeMillis()));
		Activity detail = open("gartezo://open?msg_type=1&id=" + id);
		assertTrue(waitForText(detail, "篮球赛"));
		detail.findViewById(R.id.ll_btn_activity_album).performClick();
		Activity albums = next();
		assertTrue(waitForText(albums, "篮球赛合影"));
	}

	@Test
	public void j12_createActivityAlbumWithPhoto() throws Exception {
		String me = loginUserThroughLoginActivity("13800000012");
		String id = newActivity(me, "羽毛球", 0);
		// Opens the album list directly, with the activity id in the "id" extra, skipping the
		// detail screen.
		Activity albums = launch(ActivityAlbumListActivity.class, new Intent().putExtra("id", id));
		albums.findViewById(R.id.ibtn_title_bar_right).performClick();
		Activity edit = next();
		((TextView) edit.findViewById(R.id.et_topic_title)).setText("羽毛球相册");
		android.widget.GridView grid = (android.widget.GridView) edit.findViewById(R.id.gv_images);
		// The last grid cell is the one whose click starts the photo picker for a result.
		grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		java.util.ArrayList<String> paths = new java.util.ArrayList<>(java.util.Collections.singletonList(pictureFile()));
		// The picked paths go back under SELECTED_PHOTOS, the extra the edit screen reads.
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", paths));
		edit.findViewById(R.id.btn_title_bar_right).performClick();
		assertTrue(waitFor(edit::isFinishing));
		// Takes the last stored album of this activity; it stays null and the check fails if none
		// was saved.
		JSONObject album = null;
		for (JSONObject a : server.store().albums.values()) {
			album = a.optString("activityId").equals(id) ? a : album;
		}
		assertEquals("羽毛球相册", album.optString("albumName"));
		final String albumId = album.optString("albumId");
		// At least one stored photo must belong to the new album, which shows the picked file was
		// added with it.
		assertTrue(server.store().photos.values().stream().anyMatch(p -> p.optString("albumId").equals(albumId)));
	}

	@Test
	public void j13_albumLinkOpensAlbumDetail() throws Exception {
		String id = newActivity("organizer", "乒乓球", 0);
		server.store().albums.put("al13", new JSONObject().put("albumId", "al13").put("creator", "organizer").put("createTime", System.currentTimeMillis())
				.put("teamId", "").put("matchId", "").put("activityId", id).put("albumName", "乒乓球相册").put("albumDesc", "决赛瞬间")
				.put("updateTime", System.currentTimeMillis()));
		// This link type opens the album by its id, al13, without passing through the activity's
		// detail.
		Activity detail = open("gartezo://open?msg_type=17&id=al13");
		assertTrue(waitForText(detail, "乒乓球相册"));
	}

	@Test
	public void j14_matchHomeShowsInfoAndFollows() throws Exception {
		String me = loginUserThroughLoginActivity("13800000014");
		// M1 is a match already present in the server's store.
		Activity index = open("gartezo://open?msg_type=29&id=M1");
		assertTrue(waitForText(index, "2030城市足球联赛"));
		assertTrue(texts(index.getWindow().getDecorView()).contains("联系组委会"));
		index.findViewById(R.id.ibtn_title_bar_right).performClick();
		// The follow button is in the title bar's popup; success is read from the store's follows
		// for this user and M1.
		popupView(R.id.ll_btn_follow_unfollow).performClick();
		assertTrue(waitFor(() -> server.store().follows.stream().anyMatch(f -> f.optString("userId").equals(me) && f.optString("id").equals("M1"))));
	}

	/** Fills the seeded personal form (name, phone, size, agree, region) and submits it. */
	static Activity fillPersonalForm(Activity form, String name) throws Exception {
		// Waits until the form's fields are built; at least two EditTexts are expected.
		assertTrue(waitFor(() -> inputs(form.getWindow().getDecorView(), android.widget.EditText.class).size() >= 2));
		// Only the fields under ll_root are filled, so inputs in the title bar are left alone.
		java.util.List<View> edits = inputs(form.findViewById(R.id.ll_root), android.widget.EditText.class);
		((TextView) edits.get(0)).setText(name);
		// The phone field is filled only when the form has a second EditText.
		if (edits.size() > 1) {
			((TextView) edits.get(1)).setText("13912345678");
		}
		// Each region field takes focus before its text is set, as it would when a user types into
		// it.
		for (View region : inputs(form.findViewById(R.id.ll_root), android.widget.AutoCompleteTextView.class)) {
			region.requestFocus();
			((TextView) region).setText("北京市");
		}
		// Every checkbox is ticked, the agreement box among them.
		for (View box : inputs(form.findViewById(R.id.ll_root), android.widget.CheckBox.class)) {
			((android.widget.CheckBox) box).setChecked(true);
		}
		form.findViewById(R.id.btn_title_bar_right).performClick();
		// The submit starts the next screen, which next() builds and returns; callers treat it as
		// the finish or confirm page.
		return next();
	}

	@Test
	public void j15_matchSignUpThroughServerForm() throws Exception {
		String me = loginUserThroughLoginActivity("13800000015");
		Activity index = open("gartezo://open?msg_type=29&id=M1");
		assertTrue(waitForText(index, "报名"));
		// The match home's 报名 leads to the page of sign-up types.
		click(index, "报名");
		Activity types = next();
		click(types, "个人报名");
		Activity form = next();
		Activity finish = fillPersonalForm(form, "张三");
		assertTrue(waitForText(finish, "张三"));
		assertTrue(texts(finish.getWindow().getDecorView()).contains("完成"));
		JSONObject a = applied("M1", me);
		assertEquals("张三", a.getJSONObject("jsonParams").optString("realName"));
		// The helper never sets a size, so M is the value the form itself supplies.
		assertEquals("M", a.getJSONObject("jsonParams").optString("size"));
	}

	/** The sign-up rules: a required field blocks the submit; once signed up, the type page offers only "my sign-up". */
	@Test
	public void j15_requiredFieldBlocksSubmitAndSignedUpUserSeesOwnEntry() throws Exception {
		String me = loginUserThroughLoginActivity("13800000019");
		Activity types = open("gartezo://open?msg_type=12&id=M2");
		click(types, "个人报名");
		Activity form = next();
		assertTrue(waitFor(() -> !inputs(form.findViewById(R.id.ll_root), android.widget.EditText.class).isEmpty()));
		// The empty form must stop at the name rule, shown as a toast.
		form.findViewById(R.id.btn_title_bar_right).performClick();
		assertEquals("请填写姓名", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		((TextView) inputs(form.findViewById(R.id.ll_root), android.widget.EditText.class).get(0)).setText("孙七");
		// The first region field gets a province name that is not on the list.
		View province = inputs(form.findViewById(R.id.ll_root), android.widget.AutoCompleteTextView.class).get(0);
		province.requestFocus();
		((TextView) province).setText("北平省");
		// The unknown province is refused with its own toast, and still no apply is stored.
		form.findViewById(R.id.btn_title_bar_right).performClick();
		assertEquals("请填写正确的所在省份", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(null, applied("M2", me));
		// The helper sets each region field to 北京市, which must be stored as province 11 and city
		// 1101.
		fillPersonalForm(form, "孙七");
		assertEquals("11", applied("M2", me).getJSONObject("jsonParams").optString("province"));
		assertEquals("1101", applied("M2", me).getJSONObject("jsonParams").optString("city"));
		// The same type page, opened again by a signed-up user, offers 查看我的报名 in place of 个人报名.
		Activity again = open("gartezo://open?msg_type=12&id=M2");
		assertTrue(waitForText(again, "查看我的报名"));
		assertFalse(texts(again.getWindow().getDecorView()).contains("个人报名"));
	}

	@Test
	public void j16_joinAppliedTeamAsMember() throws Exception {
		String me = loginUserThroughLoginActivity("13800000016");
		// Seeds team T16 and its apply to M1, with applyType 3, so the team list offers it for
		// member sign-up.
		server.store().teams.put("T16", new JSONObject().put("teamId", "T16").put("teamZHName", "猛虎队").put("sportId", 1).put("ownerId", "organizer"));
		server.store().applies.add(new JSONObject().put("applyId", "p16").put("matchId", "M1").put("applyType", 3).put("userId", "organizer")
				.put("teamId", "T16").put("astatus", 1).put("applyDate", System.currentTimeMillis()).put("payNo", ""));
		Activity types = launch(MatchSignUpSelectTypeActivity.class, new Intent().putExtra("matchId", "M1"));
		click(types, "团队成员报名");
		Activity teams = next();
		assertTrue(waitForText(teams, "猛虎队"));
		assertTrue(teams.findViewById(R.id.tv_btn_sign_up).isShown());
		teams.findViewById(R.id.tv_btn_sign_up).performClick();
		fillPersonalForm(next(), "李四");
		// The member's own apply must carry the team's id.
		assertEquals("T16", applied("M1", me).optString("teamId"));
	}

	@Test
	public void j17_paidMatchSignUpConfirmsAndStaysUnpaid() throws Exception {
		String me = loginUserThroughLoginActivity("13800000017");
		Activity types = open("gartezo://open?msg_type=12&id=M2");
		click(types, "个人报名");
		Activity finish = fillPersonalForm(next(), "王五");
		// The paid match M2 leads to a confirm page with a pay option, which also shows the region
		// entered.
		assertTrue(waitForText(finish, "支付"));
		assertTrue(waitForText(finish, "北京市"));
		// The payNo comes from the apply that the form created, before any payment.
		String payNo = applied("M2", me).optString("payNo");
		finish.findViewById(R.id.ll_btn_ali_pay).performClick();
		finish.findViewById(R.id.ll_btn_finish).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(finish).getNextStartedActivityForResult();
		// Clears the recorded starts, so the check below sees only what the pay result starts and
		// nothing left over from earlier screens.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Activity ali = launch(classOf(forResult.intent), forResult.intent);
		assertTrue(waitFor(ali::isFinishing));
		shadowOf(finish).receiveResult(forResult.intent, shadowOf(ali).getResultCode(), shadowOf(ali).getResultIntent());
		pump(500);
		// unpaid: the confirm screen stays with its pay button, no success page opens, the order is unpaid
		assertFalse(finish.isFinishing());
		// No success page may start.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		assertTrue(order(payNo).optInt("successed") != 1);
		// astatus stays 0 while the order is unpaid; the paid branch below expects 1.
		assertEquals(0, applied("M2", me).optInt("astatus"));
	}

	/** J17's success branch, reached only when a test sets the Alipay stand-in to paid: the result page shows the paid order. */
	@Test
	public void j17_paidAnswerOpensPaymentResult() throws Exception {
		String me = loginUserThroughLoginActivity("13800000018");
		Activity types = open("gartezo://open?msg_type=12&id=M2");
		click(types, "个人报名");
		Activity finish = fillPersonalForm(next(), "赵六");
		String payNo = applied("M2", me).optString("payNo");
		finish.findViewById(R.id.ll_btn_ali_pay).performClick();
		finish.findViewById(R.id.ll_btn_finish).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(finish).getNextStartedActivityForResult();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// Sets the result status that PayTask returns during this test only.
		com.alipay.sdk.app.PayTask.setResultStatusForTest("9000");
		try {
			Activity ali = launch(classOf(forResult.intent), forResult.intent);
			assertTrue(waitFor(ali::isFinishing));
			shadowOf(finish).receiveResult(forResult.intent, shadowOf(ali).getResultCode(), shadowOf(ali).getResultIntent());
		} finally {
			// Restored in finally, so the later tests get the unpaid answer again even if this one
			// fails.
			com.alipay.sdk.app.PayTask.setResultStatusForTest("6001");
		}
		// A paid answer makes the confirm screen start the result page.
		Activity result = next();
		assertTrue(result instanceof MatchPaySuccessActivity);
		assertTrue(waitForText(result, payNo));
		assertTrue(waitForText(result, "已报名春季城市跑，快来为你的球队加油"));
		assertTrue(texts(result.getWindow().getDecorView()).contains("支付宝"));
		// The order and the apply both change: successed becomes 1, and so does the apply's
		// astatus.
		assertEquals(1, order(payNo).optInt("successed"));
		assertEquals(1, applied("M2", me).optInt("astatus"));
	}
}
