/*
 * One point record: owner, amount, status, record and target types, and the sender's id, name and
 * avatar, read from JSON.
 */
package cn.gartezo.app.model;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import cn.gartezo.app.common.DateUtils;

/**
 * 乐币记录
 * 
 */
public final class PointRecord implements Serializable {
	public String uid;
	public String userId;
	public Date createTime;
	public int amount;
	public int status;
	public int recordType;
	public String fromUserId;
	public String fromUid;
	public String resourceId;
	public Date timeoutTime;
	public int targetType;
	public String nickName;
	public String description;
	public String avatarUrl;

	public PointRecord(JSONObject json) {
		uid = json.optString("uid");
		userId = json.optString("userId");
		// Both timestamps use an explicit default of 0 before going to DateUtils.toDate, so a
		// missing key never throws.
		createTime = DateUtils.toDate(json.optLong("createTime", 0));
		// The amount, status and type fields are plain ints, and each is 0 when its key is
		// missing.
		amount = json.optInt("amount");
		status = json.optInt("status");
		recordType = json.optInt("recordType");
		fromUserId = json.optString("fromUserId");
		fromUid = json.optString("fromUid");
		resourceId = json.optString("resourceId");
		timeoutTime = DateUtils.toDate(json.optLong("timeoutTime", 0));
		targetType = json.optInt("targetType");
		nickName = json.optString("nickName");
		description = json.optString("description");
		avatarUrl = json.optString("avatarUrl");
	}
}
