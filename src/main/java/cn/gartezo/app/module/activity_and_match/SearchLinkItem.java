/*
 * Holds one search link entry read from a JSON object; type is -1 when that field is absent or not
 * a number.
 */
package cn.gartezo.app.module.activity_and_match;

import org.json.JSONObject;

final class SearchLinkItem {

	public String title; // 链接名称
	public boolean isWeb; // 是否是web网页
	public String webUrl; // web网页h5_url
	public String icon; // 图标
	public int type; // 跳转类型

	public SearchLinkItem() {
		super();
	}

	public SearchLinkItem(JSONObject jsonObject) {
		title = jsonObject.optString("title");
		isWeb = jsonObject.optBoolean("isWeb");
		webUrl = jsonObject.optString("webUrl");
		icon = jsonObject.optString("icon");
		type = jsonObject.optInt("type", -1);
	}
}
