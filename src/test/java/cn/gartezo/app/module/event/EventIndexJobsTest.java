package cn.gartezo.app.module.event;

import static cn.gartezo.app.module.activity_and_match.MatchApplyJobsTest.click;
import static cn.gartezo.app.module.activity_and_match.MatchApplyJobsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.module.activity_and_match.MatchSignUpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J25: the legacy match home page. Nothing in the app opens it (UNREACHABLE): started from the Intent it reads. */
public class EventIndexJobsTest extends AppTestBase {

	@Test
	public void j25LegacyMatchHomeShowsPagesNewsAndSignUp() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventIndexListActivity.class).putExtra("teamId", "M1");
		Activity index = launch(EventIndexListActivity.class, intent);
		assertTrue(waitForText(index, "城市足球联赛开放报名"));
		ListView news = (ListView) index.findViewById(cn.gartezo.app.R.id.lv_news_group);
		int rows = news.getAdapter().getCount();
		// the page button with a news group appends that group
		click(index, "赛事资讯");
		assertTrue(waitFor(() -> news.getAdapter().getCount() == rows + 1));
		// M1 takes sign-ups: the title bar offers 报名
		click(index, "报名");
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		assertEquals(MatchSignUpActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void j25OlderEventIndexShowsItsMenu() throws Exception {
		Activity index = launch(EventIndexActivity.class, null);
		click(index, "菜单2");
		assertTrue(find(index.getWindow().getDecorView(), "菜单2").isSelected());
	}
}
