package cn.gartezo.app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One slide of a banner row (/match/info/slides): its image, title, match and the URL it opens.
 */
public final class BannerSlide {
	public String title;
	public String imageUrl;
	public MatchInfo match;
	public String openUrl;
	
	/**
	 * imageUrl joins domain and file name with no separator added. For example, "img/" + "a.jpg"
	 * gives "img/a.jpg".
	 */
	public BannerSlide(JSONObject json) throws JSONException {
		imageUrl = json.optString("imagesDomain")
				+ json.optString("imageName");
		title = json.optString("title");
		// MatchInfo is constructed even when "match" is absent; optJSONObject then yields null.
		match = new MatchInfo(json.optJSONObject("match"));
		openUrl = json.optString("openUrl");
	}
}
