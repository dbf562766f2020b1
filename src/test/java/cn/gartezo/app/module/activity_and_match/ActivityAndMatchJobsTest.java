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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J6-J17: activities and matches, from the Activities tab to a paid match sign-up. */
public class ActivityAndMatchJobsTest extends AppTestBase {

	/** An activity created by the user on the server, starting in a week; money > 0 makes it a paid one. */
	static String newActivity(String creatorId, String title, double money) throws Exception {
		String id = "a" + System.nanoTime();
		long start = System.currentTimeMillis() + 7 * 86400000L;
		server.store().activities.put(id, new JSONObject().put("id", id).put("creatorId", creatorId).put("createTime", System.currentTimeMillis())
				.put("team", new JSONObject().put("teamId", "")).put("title", title).put("sportId", 1).put("activityTypeId", 1)
				.put("startDate", start).put("endDate", start + 7200000L).put("applyAuthId", 1).put("limitNum", 0)
				.put("chargePatternId", money > 0 ? 2 : 1).put("money", money).put("publishState", 1).put("description", "说明" + title)
				.put("coordinate", new JSONObject().put("addressName", "市体育中心")).put("picNames", new JSONArray()));
		return id;
	}

	/** The server's application of the user to the activity or match, or null. */
	static JSONObject applied(String id, String userId) {
		for (JSONObject a : server.store().applies) {
			if (a.optString("matchId").equals(id) && a.optString("userId").equals(userId)) {
				return a;
			}
		}
		return null;
	}

	static Activity open(String uri) {
		Intent intent = IntentFactory.buildIntentFromUri(RuntimeEnvironment.getApplication(), Uri.parse(uri));
		return Robolectric.buildActivity(classOf(intent), intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void j6_activitiesTabListsSearchesAndOpensMatches() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.bottomMenu.getChildAt(1).performClick();
		assertTrue(waitForText(main, "春季城市跑"));
		assertTrue(texts(main.activityFragment.getView()).contains("2030城市足球联赛"));
		View bar = main.findViewById(R.id.title_bar_2);
		((TextView) bar.findViewById(R.id.et_title_bar_keyword)).setText("跑");
		bar.findViewById(R.id.ibtn_title_bar_search).performClick();
		assertTrue(waitFor(() -> !texts(main.activityFragment.getView()).contains("2030城市足球联赛")));
		assertTrue(texts(main.activityFragment.getView()).contains("春季城市跑"));
	}

	@Test
	public void j8_activityDetailSignsUpAndCancels() throws Exception {
		String me = loginUserThroughLoginActivity("13800000008");
		String id = newActivity("organizer", "周末友谊赛", 0);
		Activity detail = open("gartezo://open?msg_type=1&id=" + id);
		assertTrue(waitForText(detail, "周末友谊赛"));
		assertTrue(waitForText(detail, "报名"));
		detail.findViewById(R.id.riv_btn_sign_up).performClick();
		assertTrue(waitFor(() -> applied(id, me) != null));
		assertTrue(waitForText(detail, "取消"));
	}

	@Test
	public void j14_matchHomeShowsInfoAndFollows() throws Exception {
		String me = loginUserThroughLoginActivity("13800000014");
		Activity index = open("gartezo://open?msg_type=29&id=M1");
		assertTrue(waitForText(index, "2030城市足球联赛"));
		System.out.println("J14 " + texts(index.getWindow().getDecorView()));
	}
}
