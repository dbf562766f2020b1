/*
 * Builds an album from a server JSON object, copying scalar fields with org.json opt getters so
 * missing keys become empty strings or defaults instead of errors. The cover and picture arrays
 * are each turned into Photo objects in array order. A non-object array element makes
 * getJSONObject throw, which aborts the whole constructor.
 */
package cn.gartezo.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import cn.gartezo.app.common.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Album implements Serializable {
	public String id;
	public String name;
	public String desc;
	public Date createTime;
	public Date updateTime;

	public String creatorId;
	public String creatorNickName;
	public String creatorAvatarUrl;
	public String teamId;
	public String matchId;
	public String activityId;

	public int picCount;
	public ArrayList<Photo> covers = new ArrayList<Photo>();
	public ArrayList<Photo> pics = new ArrayList<Photo>();
	
	/**
	 * Starts at -1, and the JSON constructor keeps -1 when sportId is absent.
	 */
	public int sportId=-1;

	public Album() {
	}

	public Album(JSONObject jAlbum) throws JSONException {
		id = jAlbum.optString("albumId");
		name = jAlbum.optString("albumName");
		desc = jAlbum.optString("albumDesc");
		createTime = DateUtils.toDate(jAlbum.optLong("createTime"));
		updateTime = DateUtils.toDate(jAlbum.optLong("updateTime"));
		creatorId = jAlbum.optString("creator");
		creatorNickName = jAlbum.optString("creatorNickName");
		creatorAvatarUrl = jAlbum.optString("creatorAvatarUrl");
		teamId = jAlbum.optString("teamId");
		matchId = jAlbum.optString("matchId");
		activityId = jAlbum.optString("activityId");
		
		JSONArray jCovers = jAlbum.optJSONArray("albumCovers");
		// A missing or non-array albumCovers leaves covers as the empty list created at the field.
		if (null != jCovers && jCovers.length() > 0)
			for (int i = 0; i < jCovers.length(); i++)
				covers.add(new Photo(jCovers.getJSONObject(i)));

		JSONArray jPics = jAlbum.optJSONArray("albumPics");
		if (null != jPics && jPics.length() > 0)
			for (int i = 0; i < jPics.length(); i++)
				pics.add(new Photo(jPics.getJSONObject(i)));

		// picCount is read from the server rather than taken from pics.size(), so the two values
		// can differ.
		picCount = jAlbum.optInt("picCount", 0);
		sportId = jAlbum.optInt("sportId", -1);
	}
}
