/*
 * Tests team search, the activity list tabs and the quick menu, each by driving a screen and then
 * waiting for text or a started activity. Search goes through the main screen's team tab, page 2.
 * The activity list and the quick menu are built from plain intents. The quick menu test checks
 * all four buttons and then follows the nearby-team button.
 */
package cn.gartezo.app.module.quick_menu;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.module.nearby.NearbyTeamActivity;
import cn.gartezo.app.module.team.TeamActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J82-J84: searching teams, the activity list tabs and the quick menu. */
public class QuickMenuJobsTest extends AppTestBase {

	@org.junit.Before
	public void pauseFrames() throws Exception {
		isolateFrames();
	}

	@Test
	public void j82_searchTeamsOnTeamTab() throws Exception {
		registerAndLogin("搜索队长");
		postAsUser("/team/add", "teamName", "星光网球俱乐部", "sportId", "1");
		MainActivity main = startMainActivity();
		main.selectTab(3, false);
		// selectTab builds the pager asynchronously; without this wait, setCurrentItem could hit a
		// null pager.
		assertTrue(waitFor(() -> main.teamFragment.viewPager != null && main.teamFragment.viewPager.getAdapter() != null));
		main.teamFragment.viewPager.setCurrentItem(2);
		// The keyword field exists only once page 2 has been built, so the wait guards the cast
		// and setText below.
		assertTrue(waitFor(() -> main.findViewById(R.id.et_keyword) != null));
		((EditText) main.findViewById(R.id.et_keyword)).setText("星光");
		main.findViewById(R.id.ibtn_search).performClick();
		assertTrue(waitForText(main, "星光网球俱乐部"));
	}

	@Test
	public void j83_activityListTabs() throws Exception {
		registerAndLogin("战绩队长");
		// The answer is re-parsed through toString, and teamId is read from its data object to own
		// the tournament saved next.
		String teamId = new org.json.JSONObject(postAsUser("/team/add", "teamName", "海港足球队", "sportId", "1").toString())
				.getJSONObject("data").getString("teamId");
		// The guest team's name is the text the list screen is later expected to show.
		postAsUser("/team/manager/tournament/save", "teamId", teamId, "homeTeam", "海港足球队", "guestTeam", "江城联队",
				"tournamentTime", "2030-07-01 15:00:00", "location", "市体育中心");
		// UNREACHABLE: started as its own Intent
		Activity tabs = Robolectric.buildActivity(ActivityListTabActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityListTabActivity.class)).setup().get();
		assertTrue(waitForText(tabs, "江城联队"));
	}

	@Test
	public void j84_quickMenuOpensNearbyTeams() throws Exception {
		// UNREACHABLE: started as its own Intent
		Activity menu = Robolectric.buildActivity(QuickMenuActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), QuickMenuActivity.class)).setup().get();
		// Every one of the four menu buttons must carry an image.
		for (int id : new int[] {R.id.ibtn_topic, R.id.ibtn_album, R.id.ibtn_nearby_team, R.id.ibtn_nearby_user}) {
			assertTrue(((android.widget.ImageButton) menu.findViewById(id)).getDrawable() != null);
		}
		menu.findViewById(R.id.ibtn_nearby_team).performClick();
		// The nearby-team tap must start NearbyTeamActivity and also finish the menu.
		assertTrue(startNextOf(NearbyTeamActivity.class) instanceof NearbyTeamActivity);
		assertTrue(menu.isFinishing());
	}
}
