/*
 * Plain holder for one moment read from JSON: the favored flag comes from an integer, and every
 * text field defaults to an empty string.
 */
package cn.gartezo.app.model;

import org.json.JSONObject;

public final class Moment {

	public String imageUrl;

	public String time;

	public String title;

	public String openUrl;

	public boolean favored;

	public String favorUrl;

	public String cancelFavorUrl;

	public String state;

	public String location;

	public int viewCount;

	public String sportName;

	public Moment(JSONObject jo) {
		imageUrl = jo.optString("imageUrl");
		time = jo.optString("time");
		title = jo.optString("title");
		openUrl = jo.optString("openUrl");
		// Only the value 1 marks it favored; any other value or a missing key leaves it false.
		favored = (jo.optInt("isFavor", 0) == 1) ? true : false;
		favorUrl = jo.optString("favorUrl");
		cancelFavorUrl = jo.optString("cancelFavorUrl");
		state = jo.optString("state");
		location = jo.optString("location");
		viewCount = jo.optInt("viewCount", 0);
		sportName = jo.optString("sportName");
	}
}
