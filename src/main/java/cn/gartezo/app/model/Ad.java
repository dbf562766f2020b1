/*
 * Holds one advertisement's link, type, title, text and media address, read from a JSON object;
 * any missing key becomes an empty string.
 */
package cn.gartezo.app.model;

import org.json.JSONObject;

/**
 * 广告
 * 
 */
public final class Ad {
	public String openUrl;
	public String adType;
	public String adTitle;
	public String adContent;
	public String mediaUrl;

	public Ad(JSONObject json) {
		openUrl = json.optString("openUrl");
		adType = json.optString("adType");
		adTitle = json.optString("adTitle");
		adContent = json.optString("adContent");
		mediaUrl = json.optString("mediaUrl");
	}
}
