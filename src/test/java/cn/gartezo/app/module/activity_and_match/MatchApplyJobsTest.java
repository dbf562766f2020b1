/*
 * Tests viewing, editing and cancelling a user's own match application, opening a team's
 * application, and moving an applicant to another group. Each test copies seeded match M1 under
 * its own id and adds application, team and member records straight into server.store(). It then
 * opens the sign-up select page with a matchId extra, clicks controls by their visible text, and
 * takes each newly started screen from startNext(). Results are polled with waitFor on the screen
 * or the store. Several tests poll the very JSONObject they added, so those checks pass only if
 * the server updates stored records in place. The public static helpers are also used by other
 * tests, such as MatchAlbumJobsTest calling find.
 */
package cn.gartezo.app.module.activity_and_match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** J18-J20: my match application (view, edit, cancel), my team's application, moving an applicant. */
public class MatchApplyJobsTest extends AppTestBase {

	/** A match of its own for a test: a copy of the seeded M1 under another id. */
	public static String match(String matchId) throws Exception {
		// The round trip through the JSON text makes an independent copy. The id is returned so
		// the call can be nested, as in apply(match("M18A"), ...).
		server.store().matches.put(matchId, new JSONObject(server.store().matches.get("M1").toString()).put("teamId", matchId));
		return matchId;
	}

	/** A personal application of the user to the match, as the sign-up form (J16) stores it. */
	static JSONObject apply(String matchId, String userId, String teamId, String realName) throws Exception {
		// applyId is "A" plus the userId, so two applications by the same user share an id.
		// applyType 1 marks the personal application, while teamApplyPage stores the team's with
		// applyType 3.
		JSONObject a = new JSONObject().put("applyId", "A" + userId).put("matchId", matchId).put("applyType", 1).put("userId", userId)
				.put("teamId", teamId).put("astatus", 1).put("applyDate", System.currentTimeMillis()).put("payNo", "").put("targetGroup", "")
				.put("jsonParams", new JSONObject().put("realName", realName).put("phone", "13800000000").put("size", "L").put("agree", "1"));
		server.store().applies.add(a);
		return a;
	}

	/** A call to the API server as the logged-in user. */
	public static JSONObject post(String path, String body) throws Exception {
		// Builds the URL as baseUrl + "/v1" + path, e.g. "/team/album/edit" becomes
		// ".../v1/team/album/edit". The body is sent as raw UTF-8 with no Content-Type header.
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/v1" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// Sends the token cookie the app holds after login, so the server sees the same user as
		// the app.
		c.setRequestProperty("Cookie", "token=" + MyApplication.getInstance().cookieStore.getCookie("token").value());
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		// Reads the whole reply as UTF-8 JSON; for an error status HttpURLConnection throws here
		// instead of returning a body.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** The visible TextView under root that shows exactly this text, or null. */
	public static TextView find(View root, String text) {
		// A view that is not VISIBLE hides its whole subtree, so text under GONE or INVISIBLE
		// parents is never matched.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Only the full text matches, and the search is depth-first in child order, so the first
		// matching view wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void click(Activity activity, String text) throws Exception {
		// On timeout the failure message lists every text on the screen, to show what was there
		// instead.
		assertTrue("no \"" + text + "\" on " + activity.getClass().getSimpleName() + ": " + texts(activity.getWindow().getDecorView()),
				waitForText(activity, text));
		// Searches again after the wait and clicks the first view that shows this exact text.
		find(activity.getWindow().getDecorView(), text).performClick();
	}

	/** Confirms the NoticeDialog the screen shows. */
	public static void confirm() throws Exception {
		// Waits until the most recent dialog is showing, then presses its OK button.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
	}

	static Activity selectTypePage(String matchId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchSignUpSelectTypeActivity.class).putExtra("matchId", matchId);
		return launch(MatchSignUpSelectTypeActivity.class, intent);
	}

	@Test
	public void j18ViewAndEditMyApplication() throws Exception {
		String me = loginUserThroughLoginActivity("13800000181");
		JSONObject a = apply(match("M18A"), me, "", "张小明");
		click(selectTypePage("M18A"), "查看我的报名");
		Activity form = startNext();
		assertTrue(form instanceof ShowAndEditApplyActivity);
		assertTrue(waitForText(form, "张小明"));
		click(form, "编辑");
		assertTrue(waitFor(() -> find(form.getWindow().getDecorView(), "保存") != null));
		// The name field is located by its current value and overwritten with the new name.
		find(form.getWindow().getDecorView(), "张小明").setText("张大明");
		click(form, "保存");
		assertTrue(waitFor(() -> a.getJSONObject("jsonParams").optString("realName").equals("张大明")));
		// The size field must survive the save, showing that the edit keeps fields it did not
		// change.
		assertEquals("L", a.getJSONObject("jsonParams").optString("size"));
	}

	@Test
	public void j18CancelMyApplication() throws Exception {
		String me = loginUserThroughLoginActivity("13800000182");
		apply(match("M18B"), me, "", "王小红");
		Activity select = selectTypePage("M18B");
		click(select, "查看我的报名");
		Activity form = startNext();
		assertTrue(waitForText(form, "王小红"));
		click(form, "取消报名");
		confirm();
		assertTrue(waitFor(() -> form.isFinishing()));
		// No application of this user may remain in the store after cancelling.
		for (JSONObject left : server.store().applies) {
			assertTrue(!left.optString("userId").equals(me));
		}
		// the select page hears of it and offers a personal sign-up again
		assertTrue(waitForText(select, "个人报名"));
	}

	/**
	 * A team of the user (its owner) applied to a match as a team, with one member applied under it;
	 * opens the team's application from the sign-up select page as the user does.
	 */
	static Activity teamApplyPage(String me, String matchId, String teamId, String memberName) throws Exception {
		// The user owns the team, is added as a member with relation 1, and is the applicant on
		// its team application (applyType 3).
		server.store().teams.put(teamId, new JSONObject().put("teamId", teamId).put("teamZHName", "队伍" + teamId).put("sportId", 1).put("ownerId", me));
		server.store().members.add(new JSONObject().put("teamId", teamId).put("userId", me).put("relation", 1));
		server.store().applies.add(new JSONObject().put("applyId", "A" + teamId).put("matchId", match(matchId)).put("applyType", 3).put("userId", me)
				.put("teamId", teamId).put("astatus", 1).put("applyDate", System.currentTimeMillis()).put("payNo", "")
				.put("jsonParams", new JSONObject().put("teamName", "雄鹰队").put("strip", "#336699")
						.put("leader", new org.json.JSONArray().put("李队长").put("13800000000"))));
		// The member is a separate user "m" + teamId, with a personal application filed under the
		// team, so the team shows one applicant.
		server.store().users.put("m" + teamId, new JSONObject().put("userId", "m" + teamId).put("nickName", memberName));
		apply(matchId, "m" + teamId, teamId, memberName);
		// The entry label ends with the team's teamZHName, "队伍" + teamId, as stored above.
		click(selectTypePage(matchId), "查看团队报名：队伍" + teamId);
		Activity detail = startNext();
		assertTrue(detail instanceof NewTeamApplyDetailActivity);
		return detail;
	}

	@Test
	public void j19ManageMyTeamApplication() throws Exception {
		String me = loginUserThroughLoginActivity("13800000191");
		Activity detail = teamApplyPage(me, "M19", "T19", "队员甲");
		assertTrue(waitForText(detail, "雄鹰队"));
		// The member count in the label comes from the one personal application filed under the
		// team.
		assertTrue(waitForText(detail, "报名成员(1)"));
		assertTrue(waitForText(detail, "队员甲"));
		// the team info tab's edit opens the team's form for editing
		detail.findViewById(R.id.ll_btn_edit_apply_info).performClick();
		Activity form = startNext();
		assertTrue(form instanceof ShowAndEditApplyActivity);
		assertTrue(waitForText(form, "李队长"));
	}

	@Test
	public void j20MoveApplicantToAnotherGroup() throws Exception {
		String me = loginUserThroughLoginActivity("13800000201");
		Activity detail = teamApplyPage(me, "M20", "T20", "队员乙");
		click(detail, "移动");
		Activity move = startNext();
		assertTrue(move instanceof MoveGroupActivity);
		assertTrue(waitForText(move, "乙组"));
		// Takes the second row of the group list (index 1) and presses its move button.
		View row = ((ViewGroup) move.findViewById(R.id.lv_groups)).getChildAt(1);
		row.findViewById(R.id.tv_btn_move).performClick();
		confirm();
		// The member's application is the last one teamApplyPage added, through apply().
		JSONObject a = server.store().applies.get(server.store().applies.size() - 1);
		// Passes once the server has set the member's targetGroup to "B".
		assertTrue(waitFor(() -> a.optString("targetGroup").equals("B")));
		assertTrue(waitFor(() -> move.isFinishing()));
	}
}
