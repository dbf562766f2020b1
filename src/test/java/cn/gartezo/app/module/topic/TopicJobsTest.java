/*
 * Exercises the topic screens under Robolectric against the server replacement from
 * ContentJobsTestBase. Users, teams and topics are made straight through the API with newUser,
 * newTeam and newTopic. A screen is then launched with its intent, and its effects are checked in
 * server.store(). A user is a String array whose index 0 is its id, and it is passed to call so
 * the request acts as that user.
 */
package cn.gartezo.app.module.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import cn.gartezo.app.ContentJobsTestBase;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.model.Topic;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J40-J42: post a topic, view a topic with its comment and praise tabs, browse a team's topics. */
public class TopicJobsTest extends ContentJobsTestBase {

	private static MyApplication app() {
		return MyApplication.getInstance();
	}

	static String newTopic(String[] user, String teamId, String title) throws Exception {
		// An empty topicTitle is sent and the given text goes in as topicContent; an empty teamId
		// makes a topic with no team, and the answer's topicId is returned.
		return ((JSONObject) call(user, "/team/topic/edit", "teamId", teamId, "topicTitle", "", "topicContent", title, "sportId", "1")).getString("topicId");
	}

	@Test
	public void j40_postTopicWithPhotoToTeam() throws Exception {
		String[] me = newUser("发话题的人");
		logInApp(me);
		String teamId = newTeam(me, "话题队" + me[0], 1);
		TeamTopicEditActivity a = launch(TeamTopicEditActivity.class, new Intent(app(), TeamTopicEditActivity.class).putExtra("topic", new Topic()));
		assertTrue(waitFor(() -> a.teamsLoaded));
		a.selectTeamButton.performClick();
		// Picks row 1 of the team dialog; this user belongs only to the team made above.
		clickDialogRow(1);
		a.remarkInput.setText("周末约球，有人来吗");
		a.adapter.addListener.onAddClick();
		// The add tile's listener is called directly, and pickPhotos answers it with one JPEG,
		// which the end of the test checks as a picNames length of 1.
		pickPhotos(a, jpeg());
		// refused once (no longer a member), the post is sent again with its photo
		List<JSONObject> membership = new ArrayList<>(server.store().members);
		server.store().members.removeIf(m -> m.optString("userId").equals(me[0]));
		a.titleBar.getRightTextBtn().performClick();
		// The wait needs both the refusal toast and an enabled send button, so the second tap does
		// not land on a disabled button.
		assertTrue(waitFor(() -> "只有团队成员可以发布话题".equals(ShadowToast.getTextOfLatestToast()) && a.titleBar.getRightTextBtn().isEnabled()));
		server.store().members.clear();
		server.store().members.addAll(membership);
		a.titleBar.getRightTextBtn().performClick();
		assertTrue(waitFor(a::isFinishing));
		JSONObject topic = null;
		// Keeps the last topic created by this user.
		for (JSONObject t : server.store().topics.values()) {
			if (t.optString("creator").equals(me[0])) {
				topic = t;
			}
		}
		assertEquals("周末约球，有人来吗", topic.getString("topicContent"));
		assertEquals(teamId, topic.getString("teamId"));
		assertEquals(1, topic.getJSONArray("picNames").length());
	}

	@Test
	public void j41_viewTopicAndPraiseIt() throws Exception {
		String[] owner = newUser("话题作者");
		String topicId = newTopic(owner, "", "今天的训练很充实");
		String[] me = newUser("点赞话题的人");
		logInApp(me);
		Activity a = launch(NewTopicAlbumRemarkActivity.class, new Intent(app(), NewTopicAlbumRemarkActivity.class)
				.putExtra("resourceId", topicId).putExtra("type", 1));
		assertTrue(waitForText(a, "今天的训练很充实"));
		// no one has commented on it or praised it yet: each tab says so
		assertTrue(waitForText(a, "暂无内容"));
		((ViewPager) a.findViewById(R.id.vp_content)).setCurrentItem(1);
		// Once the second tab is shown, its empty notice appears as well, so two copies of 暂无内容
		// must be in the view tree.
		assertTrue(waitFor(() -> java.util.Collections.frequency(texts(a.getWindow().getDecorView()), "暂无内容") == 2));
		a.findViewById(R.id.ll_btn_praise).performClick();
		assertTrue(waitFor(() -> praisedBy(me, topicId)));
		// The praise count label must read 1.
		assertTrue(waitForText(a, "点赞 1"));
	}

	@Test
	public void topicPraisedBeforeItsPraiseStateCameIsPraisedAsATopic() throws Exception {
		String[] owner = newUser("话题作者乙");
		String topicId = newTopic(owner, "", "赛后总结");
		String[] me = newUser("先点赞的人");
		Activity a = launch(TopicAlbumRemarkActivity.class, new Intent(app(), TopicAlbumRemarkActivity.class)
				.putExtra("resourceId", topicId).putExtra("type", 1));
		assertTrue(waitForText(a, "赛后总结"));
		// logged in after the page asked for nothing: its praise state never came
		logInApp(me);
		a.findViewById(R.id.ll_btn_praise).performClick();
		// The praise must be stored as ownerType 3 with this user's id, written in that order in
		// the stored JSON.
		assertTrue(waitFor(() -> server.store().praises.toString().contains("\"ownerType\":3,\"userId\":\"" + me[0] + "\"")));
	}

	@Test
	public void j42_browseTeamTopicsAsMember() throws Exception {
		String[] me = newUser("队员甲");
		logInApp(me);
		String teamId = newTeam(me, "话题列表队" + me[0], 1);
		String topicId = newTopic(me, teamId, "本周训练安排");
		Activity a = launch(TeamTopicListTabActivity.class, new Intent(app(), TeamTopicListTabActivity.class).putExtra("teamId", teamId)
				.putExtra("sportId", 1).putExtra("hasManagementAuthority", true));
		assertTrue(waitForText(a, "本周训练安排"));
		// a manager's rows carry the swipe menu whose only item deletes the topic
		SwipeMenuListView list = (SwipeMenuListView) findList(a.getWindow().getDecorView());
		// Exactly one data row must remain once header and footer rows are subtracted from the
		// count.
		assertTrue(waitFor(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1));
		// The menu listener is called directly with position 0, a null menu and item index 0,
		// which is the delete.
		list.getOnMenuItemClickListener().onMenuItemClick(0, null, 0);
		assertTrue(waitFor(() -> !server.store().topics.containsKey(topicId)));
		assertTrue(waitFor(() -> !texts(a.getWindow().getDecorView()).contains("本周训练安排")));
	}
}
