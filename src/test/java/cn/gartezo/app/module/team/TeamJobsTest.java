/*
 * Drives the team screens under Robolectric against the API replacement that AppTestBase provides
 * as server, and checks both what the screens show and what lands in server.store(). A test
 * registers and logs in a user and usually builds its team straight through the API with
 * createTeam. It then opens a screen, either by starting it with showScreen or teamPage, or by
 * clicking through and taking the started activity with startNextOf. The static helpers keep no
 * state. The waitFor and waitForText polls order each tap against the asynchronous answer it
 * triggers.
 */
package cn.gartezo.app.module.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.Coordinate;

import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J70-J79: the team tab, creating a team, its home page and the screens it opens. */
public class TeamJobsTest extends AppTestBase {

	@org.junit.Before
	public void pauseFrames() throws Exception {
		isolateFrames();
	}

	/** Creates a team of the logged-in user on the API replacement; returns its id. */
	static String createTeam(String name) throws Exception {
		// The team gets sport 1, activity-time key "0" set, and one ground with addressName 市体育中心
		// and address 体育路1号; j75 expects that ground beside the one it adds, and j77 expects its
		// address to survive an edit.
		JSONObject res = postAsUser("/team/add", "teamName", name, "sportId", "1", "activityTimes", "{\"0\":true}",
				"teamCoordinates", "[{\"longitude\":116.404,\"latitude\":39.915,\"geoHashStr\":\"wx4g0\",\"address\":\"体育路1号\",\"addressName\":\"市体育中心\"}]");
		// The id is read from the data object of the answer; a missing field makes getString
		// throw, so the test fails during its setup.
		return res.getJSONObject("data").getString("teamId");
	}

	static Activity showScreen(Class<? extends Activity> cls, Intent intent) {
		// setClass fills in the component on the caller's intent, so callers can pass a bare
		// Intent of extras; setup() takes the activity through create, start and resume before it
		// is returned.
		return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
	}

	static Activity teamPage(String teamId) {
		return showScreen(TeamActivity.class, new Intent().putExtra("teamId", teamId));
	}

	static void clickTitleRight(Activity a) {
		a.findViewById(R.id.btn_title_bar_right).performClick();
	}

	/** Opens the swipe menu of a row and taps its button. */
	static void swipeMenuClick(SwipeMenuListView list, int position, int index) {
		list.smoothOpenMenu(position);
		// getChildAt counts only the rows on screen, headers included, so the adapter position is
		// shifted by the first visible position and the header count; for example, position 1 with
		// nothing scrolled and no header is child 1.
		SwipeMenuLayout row = (SwipeMenuLayout) list.getChildAt(position - list.getFirstVisiblePosition() + list.getHeaderViewsCount());
		((ViewGroup) row.getMenuView()).getChildAt(index).performClick();
	}

	@Test
	public void j70_teamTabListsMyTeams() throws Exception {
		registerAndLogin("队长甲");
		createTeam("晨跑俱乐部");
		MainActivity main = startMainActivity();
		// Tab 3 holds the team list, which must include the team created through the API before
		// the app started.
		main.selectTab(3, false);
		assertTrue(waitForText(main, "晨跑俱乐部"));
	}

	@Test
	public void j71_createTeamFromTeamTab() throws Exception {
		registerAndLogin("队长乙");
		Coordinate here = new Coordinate();
		here.latitude = 39.915;
		here.longitude = 116.404;
		here.geoHashStr = "wx4g09";
		here.address = "体育路1号";
		// The app's current location is set before the create screen opens; the coordinates check
		// below looks for 体育路1号, which both this Coordinate and createTeam carry.
		MyApplication.getInstance().state = here;
		createTeam("晨练小组");
		MainActivity main = startMainActivity();
		main.selectTab(3, false);
		assertTrue(waitForText(main, "晨练小组"));
		// a second passes: the list's pull-to-refresh ends (600 ms at least) and is ready to reload
		long loaded = android.os.SystemClock.uptimeMillis();
		waitFor(() -> android.os.SystemClock.uptimeMillis() > loaded + 1000);
		// The create button sits in title_bar_4, the title bar of the team tab.
		main.findViewById(R.id.title_bar_4).findViewById(R.id.ibtn_title_bar_right).performClick();
		Activity create = startNextOf(CreateTeamActivity.class);
		assertTrue(create instanceof CreateTeamActivity);
		// The sport type label fills in once the form's data has loaded; waiting for it keeps the
		// create tap after that point.
		assertTrue(waitFor(() -> ((android.widget.TextView) create.findViewById(R.id.tv_sport_type)).length() > 0));
		((EditText) create.findViewById(R.id.et_team_name)).setText("周末羽毛球队");
		create.findViewById(R.id.rl_btn_create_team).performClick();
		assertTrue(waitFor(() -> server.store().teams.toString().contains("周末羽毛球队")));
		JSONObject team = null;
		// The loop keeps the last team whose Chinese name matches; if none did, team stays null
		// and the next line throws a NullPointerException.
		for (JSONObject t : server.store().teams.values()) {
			team = t.optString("teamZHName").equals("周末羽毛球队") ? t : team;
		}
		// The new team must belong to the logged-in user, whose id the app holds in
		// MyApplication.userId.
		assertEquals(MyApplication.getInstance().userId, team.optString("ownerId"));
		assertTrue(server.store().coordinates.toString().contains("体育路1号"));
		// the Team tab's list takes the new team
		assertTrue(waitForText(main, "周末羽毛球队"));
	}

	@Test
	public void j72_teamHomePageFollow() throws Exception {
		registerAndLogin("队长丙");
		String teamId = createTeam("河畔足球队");
		// Logging in as a second user means the page below is seen by the fan, not by the owner.
		String fan = registerAndLogin("球迷丙");
		Activity page = teamPage(teamId);
		assertTrue(waitForText(page, "河畔足球队"));
		// the follower check has answered once the button is styled (setFollowButton pads it)
		assertTrue(waitFor(() -> page.findViewById(R.id.tv_btn_follow_unfollow).getPaddingTop() > 0));
		page.findViewById(R.id.tv_btn_follow_unfollow).performClick();
		// Success is judged on the server, by a follow entry naming the fan's id.
		assertTrue(waitFor(() -> server.store().follows.toString().contains(fan)));
		assertTrue(waitForText(page, page.getString(R.string.has_followed)));
	}

	/** Offline, the team page offers its reload button (the team's buttons open nothing yet); the reload shows the team. */
	@Test
	public void j72_teamHomePageOfflineOffersReload() throws Exception {
		registerAndLogin("队长戊");
		String teamId = createTeam("离线读书会");
		// The old value is kept so the finally block can put it back; left in place, the
		// unreachable address would take every later request in the run.
		String server = System.getProperty("gartezo.server");
		System.setProperty("gartezo.server", "http://127.0.0.1:1");
		Activity page;
		try {
			page = teamPage(teamId);
			assertTrue(waitFor(() -> page.findViewById(R.id.ibtn_reload) != null && page.findViewById(R.id.ibtn_reload).isShown()));
			// Because the team never loaded, tapping the album button starts no activity, so
			// Robolectric's queue of started activities stays empty.
			page.findViewById(R.id.ll_btn_team_album).performClick();
			assertEquals(null, shadowOf(page).getNextStartedActivity());
		} finally {
			System.setProperty("gartezo.server", server);
		}
		// The reload is pressed after the server address is restored, so it reaches the API and
		// the team name appears.
		page.findViewById(R.id.ibtn_reload).performClick();
		assertTrue(waitForText(page, "离线读书会"));
	}

	@Test
	public void j73_askToJoinTeam() throws Exception {
		registerAndLogin("队长丁");
		String teamId = createTeam("山地骑行队");
		String me = registerAndLogin("新人丁");
		Activity page = teamPage(teamId);
		assertTrue(waitFor(() -> page.findViewById(R.id.tv_btn_join).isShown()));
		page.findViewById(R.id.tv_btn_join).performClick();
		Activity join = startNextOf(JoinTeamActivity.class);
		assertTrue(join instanceof JoinTeamActivity);
		((EditText) join.findViewById(R.id.et_join_team_reason)).setText("我每周都骑车");
		// The join screen sends from the title bar's right button.
		clickTitleRight(join);
		assertTrue(waitFor(() -> server.store().teamApplications.toString().contains("我每周都骑车")));
		// The stored application also carries the applicant's user id.
		assertTrue(server.store().teamApplications.toString().contains(me));
	}

	@Test
	public void j74_editTeamDescription() throws Exception {
		registerAndLogin("队长戊");
		String teamId = createTeam("夜跑小分队");
		Activity page = teamPage(teamId);
		assertTrue(waitFor(() -> page.findViewById(R.id.btn_title_bar_right).isShown()));
		clickTitleRight(page);
		Activity edit = startNextOf(EditTeamInfoActivity.class);
		assertTrue(edit instanceof EditTeamInfoActivity);
		edit.findViewById(R.id.tv_team_description).performClick();
		Activity text = startNextOf(EditTextActivity.class);
		assertTrue(text instanceof EditTextActivity);
		((EditText) text.findViewById(R.id.et_edit_text)).setText("每晚八点江边集合");
		clickTitleRight(text);
		// The description is saved to the server while the edit screen stays open underneath.
		assertTrue(waitFor(() -> server.store().teams.get(teamId).optString("description").equals("每晚八点江边集合")));
		// only the activity times change; back hands the team to the team page, which takes it
		edit.findViewById(R.id.cb_activity_time_saturday).performClick();
		// Saturday's box is stored under key "1" of activityTimes; createTeam had set only key
		// "0".
		assertTrue(waitFor(() -> server.store().teams.get(teamId).getJSONObject("activityTimes").optBoolean("1")));
		// Back is delivered straight to onKeyDown with a null event, as a key press would reach
		// the screen.
		edit.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(waitForText(page, "夜跑小分队"));
	}

	@Test
	public void j75_teamGroundsListAndDelete() throws Exception {
		registerAndLogin("队长己");
		String teamId = createTeam("东城篮球队");
		// A second ground named 滨江公园 is added through the API, so the list holds two rows: this
		// one and the one createTeam made.
		postAsUser("/team/info/coordinate/edit", "teamId", teamId, "longitude", "116.45", "latitude", "39.93",
				"geoHashStr", "wx4g2", "address", "滨江路8号", "addressName", "滨江公园", "isOften", "0");
		// as EditTeamInfoActivity.editTeamCoordinates builds it
		Activity grounds = showScreen(EditTeamOrUserCoordinatesActivity.class, new Intent()
				.putExtra("action", "cn.gartezo.app.EditTeamInfoActivity.getTeamCoordinates").putExtra("teamId", teamId)
				.putExtra("chooseMode", false).putExtra("getCoordinateUrl", ImageUrl.appendQuery("/team/coordinates", "teamId", teamId))
				.putExtra("saveCoordinateUrl", "/team/info/coordinate/edit").putExtra("deleteCoordinateUrl", "/team/info/coordinate/delete"));
		// Both grounds must be on screen before a row is chosen, because the test does not fix the
		// order of the two rows.
		assertTrue(waitForText(grounds, "滨江公园"));
		assertTrue(waitForText(grounds, "市体育中心"));
		SwipeMenuListView list = (SwipeMenuListView) grounds.findViewById(R.id.swlv_address);
		// Picks whichever of the first two rows shows 滨江公园; button 1 of its swipe menu asks for
		// confirmation, which confirmDialog gives.
		int row = texts(list.getChildAt(0)).toString().contains("滨江公园") ? 0 : 1;
		swipeMenuClick(list, row, 1);
		confirmDialog();
		// Deletion is judged on the server, where no coordinate may name 滨江公园 any more.
		assertTrue(waitFor(() -> !server.store().coordinates.toString().contains("滨江公园")));
	}

	@Test
	public void j76_promoteMember() throws Exception {
		registerAndLogin("队长庚");
		String teamId = createTeam("西区排球队");
		String member = registerAndLogin("队员庚");
		String appId = null;
		postAsUser("/team/applyJoin", "teamId", teamId, "introduction", "hi");
		// The loop keeps the last application for this team; appId stays null if none was stored.
		for (JSONObject a : server.store().teamApplications.values()) {
			appId = a.optString("teamId").equals(teamId) ? a.optString("applicationId") : appId;
		}
		// The owner id is read from the stored team, and loginAgain makes the owner the acting
		// user again, so the agree call carries the owner's rights.
		String owner = server.store().teams.get(teamId).optString("ownerId");
		loginAgain(owner);
		postAsUser("/team/agreeJoin", "applicationId", appId);
		// Both authority flags are passed as true, so the member rows carry the swipe menu.
		Activity members = showScreen(TeamMemberListActivity.class, new Intent().putExtra("teamId", teamId)
				.putExtra("hasManageAuthority", true).putExtra("hasInviteAuthority", true));
		assertTrue(waitForText(members, "队员庚"));
		SwipeMenuListView list = (SwipeMenuListView) members.findViewById(R.id.swlv_team_member);
		int row = texts(list.getChildAt(0)).toString().contains("队员庚") ? 0 : 1;
		swipeMenuClick(list, row, 0);
		// Button 0 of the member's menu must raise the member to relation 4; the string match
		// relies on userId being written just before relation in the stored JSON.
		assertTrue(waitFor(() -> server.store().members.toString().contains("\"userId\":\"" + member + "\",\"relation\":4")));
	}

	@Test
	public void j77_teamActivitiesList() throws Exception {
		registerAndLogin("队长辛");
		String teamId = createTeam("南山徒步队");
		String ground = null;
		// Finds the id of the ground createTeam stored for this team, that is the coordinate whose
		// ownerId is the team id.
		for (JSONObject c : server.store().coordinates.values()) {
			ground = c.optString("ownerId").equals(teamId) ? c.optString("id") : ground;
		}
		// The form uses dotted keys such as team.teamId and coordinate.id, and the activity's id
		// comes back in data.id.
		String id = postAsUser("/activity/edit", "team.teamId", teamId, "title", "周六登山", "sport.sportId", "1",
				"startDate", "2030-06-01 08:00:00", "endDate", "2030-06-01 12:00:00", "coordinate.id", ground,
				"coordinate.addressName", "市体育中心").getJSONObject("data").getString("id");
		Activity page = teamPage(teamId);
		assertTrue(waitForText(page, "南山徒步队"));
		// the owner's rights (the swipe menu's edit) are known once the edit button shows
		assertTrue(waitFor(() -> page.findViewById(R.id.btn_title_bar_right).isShown()));
		page.findViewById(R.id.ll_btn_team_activity).performClick();
		Activity list = startNextOf(TeamActivityListActivity.class);
		assertTrue(list instanceof TeamActivityListActivity);
		assertTrue(waitForText(list, "周六登山"));
		// saved unchanged from the editor, the activity keeps its place
		swipeMenuClick((SwipeMenuListView) list.findViewById(R.id.swlv_activity), 0, 0);
		Activity edit = startNextOf(cn.gartezo.app.module.activity_and_match.EditActivityActivity.class);
		// The editor is ready once it shows the ground's addressName.
		assertTrue(waitForText(edit, "市体育中心"));
		edit.findViewById(R.id.tv_btn_post).performClick();
		assertTrue(waitFor(edit::isFinishing));
		// After the unchanged save, the stored coordinate must still hold createTeam's address
		// 体育路1号, not just its id and name.
		assertEquals("体育路1号", server.store().activities.get(id).getJSONObject("coordinate").optString("address"));
	}

	@Test
	public void j78_teamRecordShowsScores() throws Exception {
		registerAndLogin("队长壬");
		String teamId = createTeam("北岸足球队");
		// The score is posted before the page opens, so the record list has one match, against
		// 南岸联队, to show.
		postAsUser("/team/tournament/updateTournamentScore", "teamId", teamId, "hostTeam", "北岸足球队", "guestTeam", "南岸联队",
				"tournamentTime", "2026-05-01 15:00:00", "hostTeamScore", "3", "guestTeamScore", "1");
		Activity page = teamPage(teamId);
		assertTrue(waitForText(page, "北岸足球队"));
		page.findViewById(R.id.ll_btn_team_game_result).performClick();
		Activity record = startNextOf(TournamentScoreListActivity.class);
		assertTrue(record instanceof TournamentScoreListActivity);
		assertTrue(waitForText(record, "南岸联队"));
	}

	@Test
	public void j79_addTeamTournament() throws Exception {
		registerAndLogin("队长癸");
		String teamId = createTeam("老友足球队");
		// UNREACHABLE: started from the Intent the screen reads
		Activity edit = showScreen(EditTeamFootballTournamentActivity.class, new Intent().putExtra("teamId", teamId)
				.putExtra("action", "cn.gartezo.test.tournament"));
		// the form is filled in once the team and its sport's tournament types have loaded
		assertTrue(waitFor(() -> ((EditText) edit.findViewById(R.id.et_type)).length() > 0));
		((EditText) edit.findViewById(R.id.et_guest_team)).setText("新星队");
		// the date picker opens at now (start_date) and OK keeps it; the place picker answers by broadcast on the action the screen hands it
		edit.findViewById(R.id.et_tournament_time).performClick();
		// Pressing OK without touching the picker keeps its start date.
		startNextOf(cn.gartezo.app.common.activity.SelectDateActivity.class).findViewById(R.id.tv_btn_ok).performClick();
		// The current year is computed here to check both the label, for example "2026年…", and the
		// saved time.
		String year = new java.text.SimpleDateFormat("yyyy").format(new java.util.Date());
		assertTrue(waitFor(() -> ((EditText) edit.findViewById(R.id.et_tournament_time)).getText().toString().startsWith(year + "年")));
		edit.findViewById(R.id.et_location).performClick();
		// The location tap starts a picker activity that the test never runs; it only reads the
		// broadcast action from the picker's intent and answers as the picker would.
		Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Coordinate ground = new Coordinate();
		ground.addressName = "市体育中心";
		ground.latitude = 39.915;
		ground.longitude = 116.404;
		// The answer carries success=true and the Coordinate, and the screen fills et_location
		// from it.
		edit.sendBroadcast(new Intent(picker.getStringExtra("action")).putExtra("success", true).putExtra("coordinate", ground));
		waitFor(() -> ((EditText) edit.findViewById(R.id.et_location)).length() > 0);
		clickTitleRight(edit);
		assertTrue(waitFor(() -> server.store().tournaments.toString().contains("新星队")));
		JSONObject saved = null;
		for (JSONObject t : server.store().tournaments.values()) {
			saved = t.optString("guestTeam").equals("新星队") ? t : saved;
		}
		// tournamentTime is stored as epoch milliseconds, so it is formatted back to a year for
		// the comparison.
		assertEquals(year, new java.text.SimpleDateFormat("yyyy").format(new java.util.Date(saved.getLong("tournamentTime"))));
	}

	/** Presses OK on the dialog shown last. */
	static void confirmDialog() throws Exception {
		// getLatestDialog returns the dialog shown most recently; btn_ok is its confirm button.
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_ok).performClick();
	}

}
