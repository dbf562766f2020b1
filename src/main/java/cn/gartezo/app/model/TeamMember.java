/*
 * One user's membership in a team: ids, relation code, join time, nickname, avatar and whether the
 * user is a manager.
 */
package cn.gartezo.app.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import cn.gartezo.app.common.DateUtils;

/**
 * 用户信息
 * 
 */
public final class TeamMember {
	public String userId;
	public String teamId;
	public int relation;
	public Date createTime;
	public String nickName;
	public boolean manager;
	public String avatarUrl;

	public TeamMember() {
	}

	public TeamMember(JSONObject json) throws JSONException {
		userId = json.optString("userId");
		teamId = json.optString("teamId");
		relation = json.optInt("relation");
		// The join time falls back to 0 before going through DateUtils.toDate.
		createTime = DateUtils.toDate(json.optLong("createTime", 0));
		nickName = json.optString("nickName");
		// The manager flag is a JSON boolean; a missing key means not a manager.
		manager = json.optBoolean("manager", false);
		avatarUrl = json.optString("avatarUrl");
	}
}
