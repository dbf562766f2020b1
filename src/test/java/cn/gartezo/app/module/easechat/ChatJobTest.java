/*
 * Checks one-to-one chat through the chat SDK. Starting LoginHXService logs the app user in as "u"
 * plus the user id. The test then sends a message through the chat fragment's input and send
 * button, reached by reflection, and reopens the chat. The text must show again, and the
 * conversation must hold exactly one message, so reopening does not add a copy.
 */
package cn.gartezo.app.module.easechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import cn.gartezo.app.ContentJobsTestBase;
import cn.gartezo.app.MyApplication;

import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** J48: chat one-to-one through the chat replacement; a message sent is kept and shown back. */
public class ChatJobTest extends ContentJobsTestBase {

	@Test
	public void j48_sentMessageIsKeptAndShownAgain() throws Exception {
		String[] peer = newUser("聊天对象");
		String[] me = newUser("发消息的人");
		logInApp(me);
		MyApplication.getInstance().startService(new Intent(MyApplication.getInstance(), LoginHXService.class));
		// The service only runs once runStartedService executes it; the wait below covers its
		// asynchronous login.
		runStartedService();
		assertTrue(waitFor(() -> ("u" + me[0]).equals(EMClient.getInstance().getCurrentUser())));
		// UserPageActivity's chat button opens the chat with the peer's chat name
		Intent chat = new Intent(MyApplication.getInstance(), ChatActivity.class).putExtra("userId", "u" + peer[0]);
		ChatActivity a = launch(ChatActivity.class, chat);
		Object fragment = ReflectionHelpers.getField(a, "chatFragment");
		// The fragment's send button exists only once its view is built, so the test waits before
		// typing and sending.
		assertTrue(waitFor(() -> ReflectionHelpers.getField(fragment, "sendButton") != null));
		((EditText) ReflectionHelpers.getField(fragment, "inputText")).setText("周六一起踢球吗");
		((Button) ReflectionHelpers.getField(fragment, "sendButton")).performClick();
		assertTrue(waitForText(a, "周六一起踢球吗"));
		a.finish();
		Activity again = launch(ChatActivity.class, chat);
		assertTrue(waitForText(again, "周六一起踢球吗"));
		// Exactly one message confirms that the reopened screen shows the stored message rather
		// than a second send.
		assertEquals(1, EMClient.getInstance().chatManager().getConversation("u" + peer[0]).getAllMessages().size());
	}
}
