/*
 * Summarises a team for a listing: id, name, avatar, owner, apply count text, view and applied
 * flags, and status codes read from astatus and ustatus.
 */
package cn.gartezo.app.model;

import org.json.JSONObject;

public final class TeamBrief {
	public String teamId;
    public String teamName;
    public String teamAvatar;
    public String applyCounts;
    public boolean isApplied;
    public boolean canView;
    public int applyStatus;
    public int userStatus;
    public String owner;

    public TeamBrief(JSONObject json) {
        teamId = json.optString("teamId");
        teamName = json.optString("teamName");
        applyCounts = json.optString("applyCounts");
        teamAvatar = json.optString("teamAvatar");
        // These flags are true only when the value is 1, so a missing key gives false; missing
        // status codes give 0.
        canView = json.optInt("canView", 0) == 1;
        isApplied = json.optInt("isApplied", 0) == 1;
        applyStatus = json.optInt("astatus", 0);
        userStatus = json.optInt("ustatus", 0);
        owner = json.optString("owner");
    }
}
