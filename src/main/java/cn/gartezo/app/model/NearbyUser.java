/*
 * Describes a user found near the current location: id, name, avatar, registration time, and
 * distance as a number and as display text.
 */
package cn.gartezo.app.model;

import java.util.Date;

import org.json.JSONObject;

/**
 * 附近的人
 * 
 */
public final class NearbyUser {
	public String userId;
	public String nickName;
	public String avatar;
	public Date registerTime;
	public long distance;
	public String distanceText;

	public NearbyUser() {
	}
	
	public NearbyUser(JSONObject json) {
		userId = json.optString("userId");
		nickName = json.optString("nickName");
		avatar = json.optString("avatar");
		registerTime = new Date(json.optLong("registerTime", 0));
		distance = json.optLong("distance", 0);
		// The display text is read from the "s_distance" key, apart from the numeric distance.
		distanceText = json.optString("s_distance");
	}
}
