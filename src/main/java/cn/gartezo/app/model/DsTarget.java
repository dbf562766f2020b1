/*
 * Reads one dsTarget entry of a post: the target id, type, content and URL, with missing keys
 * giving empty strings or 0.
 */
package cn.gartezo.app.model;

import org.json.JSONObject;

public final class DsTarget {
	public String dynamicStateId;
	public String toId;
	public int toType;
	public String toContent;
	public String toUrl;

	public DsTarget(JSONObject json) {
		dynamicStateId = json.optString("dynamicStateId");
		toContent = json.optString("toContent");
		toId = json.optString("toId");
		toType = json.optInt("toType");
		toUrl = json.optString("toUrl");
	}
}
