/*
 * Reads a reward entry from JSON; enabled holds only when the "enable" field is exactly 1.
 */
package cn.gartezo.app.module.reward;

import org.json.JSONObject;

final class RewardItem {
	public String name;
	public String type;
	public boolean enabled;

	public RewardItem(JSONObject json) {
		name = json.optString("name");
		type = json.optString("type");
		enabled = json.optInt("enable", 0) == 1;
	}
}
