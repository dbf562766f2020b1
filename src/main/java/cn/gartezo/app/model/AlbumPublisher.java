package cn.gartezo.app.model;

import java.util.Date;

import org.json.JSONObject;

/**
 * One entry of the album publisher ranking: a user with their rank (index) and number of photos
 * published (picCount).
 */
public final class AlbumPublisher {
	public int index;
	public int gender;
	public int picCount;
	public String nickName;
	public String creator;
	public String avatarUrl;
	public String description;
	public Date birthday;

	public AlbumPublisher() {
	}

	public AlbumPublisher(JSONObject json) {
		index = json.optInt("index");
		creator = json.optString("creator");
		nickName = json.optString("nickName");
		gender = json.optInt("gender", 0);
		// A missing or zero birthday maps to null, so the epoch instant itself cannot be
		// represented.
		birthday = json.optLong("birthday", 0) == 0 ? null : new Date(
				json.optLong("birthday"));
		avatarUrl = json.optString("avatarUrl");
		description = json.optString("description");
		picCount = json.optInt("picCount", 0);
	}
}
