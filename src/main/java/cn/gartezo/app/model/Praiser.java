/*
 * One user who praised something: id, nickname, avatar and praise time, parsed from an element of
 * MomentDetail's "praise" array.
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
public final class Praiser {
	public String userId;
	public String nickName;
	public Date praiseTime;
	public String avatarUrl;

	public Praiser() {
	}

	public Praiser(JSONObject json) throws JSONException {
		userId = json.optString("userId");
		nickName = json.optString("nickName");
		// With no explicit default, optLong gives 0 for a missing key, and that value goes to
		// DateUtils.toDate.
		praiseTime = DateUtils.toDate(json.optLong("praiseTime"));
		avatarUrl = json.optString("avatarUrl");
	}
}
