/*
 * Holds one team link's name, URL, logo, title and description, each read from the JSON key of the
 * same name with an empty-string default.
 */
package cn.gartezo.app.model;

import org.json.JSONObject;

public final class TeamLink {

	public String teamName;

	public String link;

	public String logo;

	public String title;

	public String desc;

	public TeamLink(JSONObject jo) {
		teamName = jo.optString("teamName");
		link = jo.optString("link");
		logo = jo.optString("logo");
		title = jo.optString("title");
		desc = jo.optString("desc");
	}
}
