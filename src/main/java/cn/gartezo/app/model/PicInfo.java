package cn.gartezo.app.model;

import org.json.JSONObject;

/**
 * Missing keys give 0 for ints and "" for strings.
 */
public final class PicInfo {
	public int index;
	public String picName;
	public String creator;
	public String nickName;
	public int mpc;

	public PicInfo() {
	}

	public PicInfo(JSONObject json) {
		index = json.optInt("index");
		creator = json.optString("creator");
		nickName = json.optString("nickName");
		mpc = json.optInt("mpc", 0);
		picName = json.optString("picName");
	}
}
