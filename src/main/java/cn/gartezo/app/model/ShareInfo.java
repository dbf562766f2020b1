/*
 * The title, text, image and link used to share content, read from JSON; missing keys become empty
 * strings.
 */
package cn.gartezo.app.model;

import org.json.JSONObject;

/**
 * 分享信息
 * 
 */
public final class ShareInfo {
	public String title;
	public String content;
	public String imageUrl;
	public String shareUrl;

	public ShareInfo() {
	}

	public ShareInfo(JSONObject json) {
		title = json.optString("title");
		content = json.optString("content");
		imageUrl = json.optString("imageUrl");
		shareUrl = json.optString("shareUrl");
	}
}
