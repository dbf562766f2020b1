/*
 * Parses one received message into its fields, its sender and a map of linked resources.
 */
package cn.gartezo.app.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.gartezo.app.common.DateUtils;

/**
 * A message the user received (/message/other/my, /message/praise/my, /message/comments/my), listed
 * in MyMessageListActivity.
 */
public final class ReceivedMessage {

	public String messageId;

	public String title;

	public String content;

	public String senderId;

	public Date sendTime;

	public int messageType;

	public boolean hasRead;

	/**
	 * Maps resourceName to resourceId; when a name repeats, the last id wins.
	 */
	public Map<String, String> resourceIds = new HashMap<String, String>();

	public UserProfile sender;
	
	public boolean hasHandle;

	public ReceivedMessage() {

	}

	public ReceivedMessage(JSONObject jo) throws JSONException {
		messageId = jo.optString("messageId");
		title = jo.optString("title");
		content = jo.optString("content");
		senderId = jo.optString("senderId");
		sendTime = DateUtils
				.toDate(jo.optLong("sendTime", 0));
		messageType = jo.optInt("messageType");
		// hasRead is read as the integer 1, while hasHandle is read as a JSON boolean.
		hasRead = jo.optInt("hasRead") == 1;

		// The sender is built whatever the JSON holds; optJSONObject hands UserProfile null when
		// the key is missing.
		sender = new UserProfile(jo.optJSONObject("sender"));
		
		hasHandle = jo.optBoolean("hasHandle");

		JSONArray ja = jo.optJSONArray("messageResourceIds");
		if (ja != null && ja.length() > 0) {
			final int c = ja.length();
			for (int i = 0; i < c; i++) {
				JSONObject ridPair = ja.optJSONObject(i);
				String id = ridPair.optString("resourceId");
				String name = ridPair.optString("resourceName");
				resourceIds.put(name, id);
			}
		}
	}
}
