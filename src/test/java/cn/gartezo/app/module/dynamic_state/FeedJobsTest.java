package cn.gartezo.app.module.dynamic_state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.EditText;

import cn.gartezo.app.ContentJobsTestBase;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.model.Post;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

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

	/** The row of the feed list that shows the post of the resource, or -1 (the adapter's getItem gives null: its items are read). */
	private static int row(ListView list, String resourceId) {
		android.widget.ListAdapter adapter = list.getAdapter();
		int headers = 0;
		if (adapter instanceof android.widget.HeaderViewListAdapter) {
			headers = ((android.widget.HeaderViewListAdapter) adapter).getHeadersCount();
			adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		java.util.List<?> items = adapter == null ? java.util.Collections.emptyList() : (java.util.List<?>) ReflectionHelpers.getField(adapter, "items");
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof Post && resourceId.equals(((Post) items.get(i)).resourceId)) {
				return headers + i;
			}
		}
		return -1;
	}

	private static android.view.View feed(MainActivity main) {
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof DynamicStateListFragment) {
				return f.getView();
			}
		}
		return null;
	}

	@Test
	public void j45_feedTabShowsNewPostAndPraisesIt() throws Exception {
		String[] me = newUser("刷动态的人");
		logInApp(me);
		String[] post = topicPost(me, "动态流里的新话题");
		MainActivity main = launch(MainActivity.class, new Intent(app(), MainActivity.class));
		main.selectTab(2, false);
		assertTrue(waitFor(() -> feed(main) != null));
		ListView list = findList(feed(main));
		assertTrue(waitFor(() -> row(list, post[0]) >= 0));
		int at = row(list, post[0]);
		android.view.View view = list.getAdapter().getView(at, null, list);
		// the author's name beside the post
		assertEquals("刷动态的人", ((android.widget.TextView) view.findViewById(R.id.tv_name)).getText().toString());
		android.view.View praise = view.findViewById(R.id.ll_btn_praise);
		// the adapter sets the row's button listeners on a thread of its own
		assertTrue(waitFor(praise::hasOnClickListeners));
		praise.performClick();
		assertTrue(waitFor(() -> praisedBy(me, post[0])));
	}

	@Test
	public void j45_feedTabOfflineShowsItsEmptyView() throws Exception {
		String server = System.getProperty("gartezo.server");
		System.setProperty("gartezo.server", "http://127.0.0.1:1");
		try {
			MainActivity main = launch(MainActivity.class, new Intent(app(), MainActivity.class));
			main.selectTab(2, false);
			assertTrue(waitFor(() -> feed(main) != null && texts(feed(main)).contains("暂无内容")));
		} finally {
			System.setProperty("gartezo.server", server);
		}
	}

	/** The feed's other screen (mvp_test), offline: its error shows the empty view. */
	@Test
	public void j45_mvpFeedOfflineShowsItsEmptyView() throws Exception {
		String server = System.getProperty("gartezo.server");
		System.setProperty("gartezo.server", "http://127.0.0.1:1");
		try {
			Activity a = org.robolectric.Robolectric.buildActivity(cn.gartezo.app.mvp_test.MVPDynamicStateListActivity.class).setup().get();
			assertTrue(waitForText(a, "暂无内容"));
		} finally {
			System.setProperty("gartezo.server", server);
		}
	}

	@Test
	public void j46_feedPostDetailTakesAComment() throws Exception {
		String[] me = newUser("看动态详情的人");
		logInApp(me);
		String[] post = topicPost(me, "详情页的动态");
		String[] fan = newUser("点赞的粉丝");
		call(fan, "/praise", "ownerId", post[0], "ownerType", "3");
		call(fan, "/comment/edit", "ownerId", post[0], "messageType", "3", "content", "粉丝的评论");
		Activity a = launch(DynamicStateDetailActivity.class, new Intent(app(), DynamicStateDetailActivity.class).putExtra("dynamicStateId", post[1]));
		assertTrue(waitForText(a, "详情页的动态"));
		// the comments the feed counts (on the post's topic) are listed under it
		assertTrue(waitForText(a, "粉丝的评论"));
		EditText input = (EditText) a.findViewById(R.id.et_comment_content);
		a.findViewById(R.id.ll_btn_comment).performClick();
		input.setText("动态评论");
		a.findViewById(R.id.ibtn_post_comment).performClick();
		assertTrue(waitForText(a, "动态评论"));
		// a tap on the fan's comment replies to it: the reply row reads " 回复 " and the fan's name
		ListView list = findList(a.getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains("粉丝的评论")) {
				row.performClick();
			}
		}
		input.setText("回复粉丝");
		a.findViewById(R.id.ibtn_post_comment).performClick();
		assertTrue(waitForText(a, " 回复 , 点赞的粉丝"));
		// opened again, the detail lists what was written on it
		assertTrue(waitForText(launch(DynamicStateDetailActivity.class, a.getIntent()), "回复粉丝"));
		// the praisers, as the post's praise count opens them (with the post's id)
		assertTrue(waitForText(launch(PraiseListActivity.class, new Intent(app(), PraiseListActivity.class).putExtra("ownerId", post[1])), "点赞的粉丝"));
	}

	@Test
	public void j47_praiseListShowsPraisersAndPraises() throws Exception {
		String[] owner = newUser("被赞的人");
		String topicId = topicPost(owner, "求赞")[0];
		String[] fan = newUser("先赞的粉丝");
		call(fan, "/praise", "ownerId", topicId, "ownerType", "3");
		String[] me = newUser("后赞的我");
		logInApp(me);
		PraiseListActivity a = launch(PraiseListActivity.class, new Intent(app(), PraiseListActivity.class).putExtra("ownerId", topicId).putExtra("ownerType", 3));
		assertTrue(waitForText(a, "先赞的粉丝"));
		assertTrue(waitFor(() -> a.findViewById(R.id.ibtn_praise).hasOnClickListeners()));
		a.findViewById(R.id.ibtn_praise).performClick();
		assertTrue(waitFor(() -> praisedBy(me, topicId)));
		// the button now takes the praise back
		a.findViewById(R.id.ibtn_praise).performClick();
		assertTrue(waitFor(() -> !praisedBy(me, topicId)));
	}
}
