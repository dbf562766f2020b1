/*
 * Gathers the data for a photo view: its pictures, album, creating user and optional team.
 */
package cn.gartezo.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PhotoDetail {
	public ArrayList<AlbumPic> pics = new ArrayList<AlbumPic>();
	public Album album;
	public Team team;
	public UserProfile createUser;
	
	public PhotoDetail(JSONObject json) throws JSONException {
		JSONArray jPics = json.optJSONArray("pics");
		// The null check sits in the loop condition, so a missing pics array leaves the list
		// empty.
		for (int i = 0; null != jPics && i < jPics.length(); i++) {
			pics.add(new AlbumPic(jPics.getJSONObject(i)));
		}
		
		// album and createUser are required, since getJSONObject throws JSONException if either is
		// missing; team stays null when absent.
		album = new Album(json.getJSONObject("album"));
		createUser = new UserProfile(json.getJSONObject("createUser"));
		
		JSONObject jTeam = json.optJSONObject("team");
		if (null != jTeam) {
			team = new Team(jTeam);
		}
	}
}
