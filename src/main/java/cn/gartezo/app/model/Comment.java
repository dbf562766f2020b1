/*
 * Holds one comment parsed from JSON: its id, owner, author, reply target, content, type and link,
 * with both timestamps converted through DateUtils.
 */
package cn.gartezo.app.model;

import java.util.Date;

import cn.gartezo.app.common.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class Comment {
	public String commentId;
	public String ownerId;
	public Date createTime;
	public String creatorId;
	public String creatorName;
	public Date lastModifiedTime;
	public String replyTo;
	public String replyToName;
	public String avatarUrl;
	public String content;
	public int commentType;
	public String linkUrl;

	public Comment() {
	}

	public Comment(JSONObject json) throws JSONException {
		commentId = json.optString("commentId");
		ownerId = json.optString("ownerId");
		// Missing keys yield empty strings, never null, for every optString field here.
		replyTo = json.optString("replyTo");
		replyToName = json.optString("replyToName");
		// Absent timestamps reach DateUtils.toDate as 0, and the result is whatever it returns for
		// zero.
		createTime = DateUtils.toDate(json.optLong("createTime", 0));
		lastModifiedTime = DateUtils.toDate(json.optLong(
				"lastModifiedTime", 0));
		creatorId = json.optString("creatorId");
		creatorName = json.optString("creatorName");
		content = json.optString("content");
		avatarUrl = json.optString("avatarUrl");
		commentType = json.optInt("commentType");
		linkUrl = json.optString("linkUrl");
	}
}
