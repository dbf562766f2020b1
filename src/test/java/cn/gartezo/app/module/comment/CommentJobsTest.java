/*
 * Exercises comments against the test server. topic() creates a topic through the API as the given
 * user. commented() scans the stored comments for a given owner and text. j43 writes a comment
 * through the screen that the topic page's comment button opens. j44 posts a comment through the
 * API, opens the list as TeamTopicActivity would, and deletes the comment through onDelete,
 * checking both the store and the screen.
 */
package cn.gartezo.app.module.comment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import cn.gartezo.app.ContentJobsTestBase;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.module.topic.NewTopicAlbumRemarkActivity;
import cn.gartezo.app.module.topic.TeamTopicActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** J43-J44: write a comment or reply; read all comments on something, delete one's own. */
public class CommentJobsTest extends ContentJobsTestBase {

	private static String topic(String[] user, String text) throws Exception {
		// The call returns the response data as an Object; it is cast to read the new topicId.
		return ((JSONObject) call(user, "/team/topic/edit", "topicContent", text, "sportId", "1")).getString("topicId");
	}

	private static boolean commented(String ownerId, String content) {
		for (JSONObject c : server.store().comments.values()) {
			// Returns true on the first comment that has both this owner and this exact content.
			if (c.optString("ownerId").equals(ownerId) && c.optString("content").equals(content)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void j43_writeCommentFromTheDraftTheAppBuilds() throws Exception {
		String[] me = newUser("评论者");
		logInApp(me);
		String topicId = topic(me, "评论的话题");
		Activity topicPage = launch(NewTopicAlbumRemarkActivity.class, new Intent(MyApplication.getInstance(), NewTopicAlbumRemarkActivity.class)
				.putExtra("resourceId", topicId).putExtra("type", 1));
		assertTrue(waitForText(topicPage, "评论的话题"));
		topicPage.findViewById(R.id.ll_btn_comment).performClick();
		// Launches whatever activity the comment button started; the cast below expects it to be a
		// BaseActivity.
		Activity a = startNext();
		((EditText) a.findViewById(R.id.et_content)).setText("说得好");
		((cn.gartezo.app.BaseActivity) a).titleBar.getRightTextBtn().performClick();
		// Checks the store first, then that the editor closes after the save.
		assertTrue(waitFor(() -> commented(topicId, "说得好")));
		assertTrue(waitFor(a::isFinishing));
	}

	@Test
	public void j44_readCommentsAndDeleteOwn() throws Exception {
		String[] me = newUser("删评论的人");
		logInApp(me);
		String topicId = topic(me, "有评论的话题");
		JSONObject c = (JSONObject) call(me, "/comment/edit", "ownerId", topicId, "messageType", "3", "content", "我要删掉这条");
		// as TeamTopicActivity opens it
		IntentFactory.openCommentList(launch(TeamTopicActivity.class, new Intent(MyApplication.getInstance(), TeamTopicActivity.class).putExtra("topicId", topicId)), topicId, 3);
		CommentListActivity a = (CommentListActivity) startNext();
		assertTrue(waitForText(a, "我要删掉这条"));
		// the delete entry of the comment's menu (CommentMenuPopup) calls onDelete
		a.onDelete(((java.util.List<cn.gartezo.app.model.Comment>) ReflectionHelpers.getField(a, "comments")).get(0));
		// The comment must leave the store by its id, and its text must leave the list view.
		assertTrue(waitFor(() -> !server.store().comments.containsKey(c.getString("commentId"))));
		assertFalse(texts(a.getWindow().getDecorView()).contains("我要删掉这条"));
	}
}
