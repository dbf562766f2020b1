package cn.gartezo.app.module.dynamic_state;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import cn.gartezo.app.ContentJobsTestBase;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;

import org.json.JSONObject;
import org.junit.Test;

/** J45-J47: the feed tab, one feed post with its comments, who praised something. */
public class FeedJobsTest extends ContentJobsTestBase {

	private static MyApplication app() {
		return MyApplication.getInstance();
	}

	/** The feed post the server made for a new topic of the user. */
	private static String[] topicPost(String[] user, String text) throws Exception {
		String topicId = ((JSONObject) call(user, "/team/topic/edit", "topicContent", text, "sportId", "1")).getString("topicId");
		for (JSONObject p : server.store().posts.values()) {
			if (p.optString("resourceId").equals(topicId)) {
				return new String[] {topicId, p.getString("id")};
			}
		}
		throw new AssertionError("no feed post for " + topicId);
	}

	@Test
	public void j45_feedTabShowsNewPostAndPraisesIt() throws Exception {
		String[] me = newUser("刷动态的人");
		logInApp(me);
		String[] post = topicPost(me, "动态流里的新话题");
		MainActivity main = open(MainActivity.class, new Intent(app(), MainActivity.class));
		main.selectTab(2, false);
		assertTrue(waitForText(main, "动态流里的新话题"));
		View feed = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DynamicStateListFragment).findFirst().get().getView();
		feed.findViewById(R.id.ll_btn_praise).performClick();
		assertTrue(waitFor(() -> praisedBy(me, post[0])));
	}

	@Test
	public void j46_feedPostDetailTakesAComment() throws Exception {
		String[] me = newUser("看动态详情的人");
		logInApp(me);
		String[] post = topicPost(me, "详情页的动态");
		Activity a = open(DynamicStateDetailActivity.class, new Intent(app(), DynamicStateDetailActivity.class).putExtra("dynamicStateId", post[1]));
		assertTrue(waitForText(a, "详情页的动态"));
		((EditText) a.findViewById(R.id.et_comment_content)).setText("动态评论");
		a.findViewById(R.id.ibtn_post_comment).performClick();
		assertTrue(waitForText(a, "动态评论"));
	}

	@Test
	public void j47_praiseListShowsPraisersAndPraises() throws Exception {
		String[] owner = newUser("被赞的人");
		String topicId = topicPost(owner, "求赞")[0];
		String[] fan = newUser("先赞的粉丝");
		call(fan, "/praise", "ownerId", topicId, "ownerType", "3");
		String[] me = newUser("后赞的我");
		logInApp(me);
		PraiseListActivity a = open(PraiseListActivity.class, new Intent(app(), PraiseListActivity.class).putExtra("ownerId", topicId).putExtra("ownerType", 3));
		assertTrue(waitForText(a, "先赞的粉丝"));
		assertTrue(waitFor(() -> a.findViewById(R.id.ibtn_praise).hasOnClickListeners()));
		a.findViewById(R.id.ibtn_praise).performClick();
		assertTrue(waitFor(() -> praisedBy(me, topicId)));
	}
}
