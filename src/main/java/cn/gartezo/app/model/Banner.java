/*
 * Describes a banner and the buttons, colours and links shown with it, filled from a server JSON
 * object. Missing text keys become empty strings and missing numbers become 0.
 */
package cn.gartezo.app.model;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

/**
 * 横幅广告
 * 
 */
public final class Banner implements Serializable {
	public String uid;
	public String imageUrl;
	public int resourceType;
	public String resourceId;
	public String url;
	public String teamId;
	public boolean needEnterBtn;
	public boolean needResourceBtn;
	public String enterBtnText;
	public String enterBtnAreaBgc;
	public String resourceBtnText;
	public Date timeoutTime;
	public int keepAlive;
	public int status;
	public Date publishDate;
	public String logoAreaBgc;
	public String webUrl;
	public String webTitle;
	public String openUrl;

	public Banner() {
	}
	
	public Banner(JSONObject json) {
		uid = json.optString("uid");
		imageUrl = json.optString("imageUrl");
		resourceType = json.optInt("resourceType");
		resourceId = json.optString("resourceId");
		url = json.optString("url");
		teamId = json.optString("teamId");
		// Only the integer 1 turns a flag on. Any other value, or a missing key, leaves it off.
		needEnterBtn = json.optInt("needEnterBtn") == 1;
		needResourceBtn = json.optInt("needResourceBtn") == 1;
		enterBtnText = json.optString("enterBtnText");
		resourceBtnText = json.optString("resourceBtnText");
		// A missing timestamp falls back to 0, so the field holds a Date at the epoch instead of
		// null; publishDate below works the same way.
		timeoutTime = new Date(json.optLong("timeoutTime", 0));
		keepAlive = json.optInt("keepAlive");
		status = json.optInt("status");
		publishDate = new Date(json.optLong("publishDate", 0));
		// Both background colour strings are copied exactly as the server sends them, with no
		// parsing.
		enterBtnAreaBgc = json.optString("enterBtnAreaBgc");
		logoAreaBgc = json.optString("logoAreaBgc");
		webUrl = json.optString("webUrl");
		webTitle = json.optString("webTitle");
		openUrl = json.optString("openUrl");
	}
}
