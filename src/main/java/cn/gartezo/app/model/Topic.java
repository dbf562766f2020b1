/*
 * Parses a team topic: ids, creator, times, title, text, a cover picture, attached pictures, and
 * an optional embedded creator profile and team. Every picture is built as an AlbumPic from the
 * topic's top-level image domains.
 */
package cn.gartezo.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.gartezo.app.common.DateUtils;

/**
 * 话题信息
 * 
 */
public final class Topic implements Serializable {
	public String topicId;
	public String teamId;
	public String creator;
	public String creatorName;
	public Date createTime;
	public Date updateTime;
	public String title;
	public String description;
	public String content;
	public AlbumPic coverPic;
	public String avatarUrl;
	public UserProfile creatorUser;
	public Team team;
	/**
	 * -1 marks that no sport was given; the constructor keeps -1 when "sportId" is absent.
	 */
	public int sportId=-1;

	
	public ArrayList<AlbumPic> topicPics=new ArrayList<AlbumPic>();
	public Topic() {
	}

	public Topic(JSONObject json) throws JSONException {
		
		topicId = json.optString("topicId");
		teamId = json.optString("teamId");
		creator = json.optString("creator");
		creatorName = json.optString("creatorName");
		
		createTime = DateUtils.toDate(json.optLong("createTime",0));
		
		updateTime = DateUtils.toDate(json.optLong("updateTime",0));
		
		title = json.optString("topicTitle");
		description = json.optString("description");
		
		content = json.optString("topicContent");

		// The cover picture name and the topic's domains are repacked under the keys AlbumPic
		// reads.
		JSONObject json1=new JSONObject();
		String coverPicName=json.optString("coverPic");
		json1.put("picName",coverPicName );
		json1.put("imageDomain", json.optString("imageDomain"));
		json1.put("imagesDomain", json.optString("imagesDomain"));
		coverPic = new AlbumPic(json1);
		avatarUrl=json.optString("avatarUrl");
		JSONArray picsJsonArray=json.optJSONArray("topicPics");
		if(picsJsonArray!=null&&picsJsonArray.length()>0)
		{
			for(int i=0;i<picsJsonArray.length();i++)
			{
				// The domain keys are added to the array's own element objects, so the caller's
				// JSON is changed in place. This assumes every element is an object.
				JSONObject picJson= picsJsonArray.optJSONObject(i);
				picJson.put("imageDomain", json.optString("imageDomain"));
				picJson.put("imagesDomain", json.optString("imagesDomain"));
				
				topicPics.add(new AlbumPic(picJson));
			}
		}
		// creatorUser stays null when "createUser" is absent, and team stays null without "team"
		// below.
		JSONObject creatorUserJson=json.optJSONObject("createUser");
		if(creatorUserJson!=null)
		{
			
			creatorUser=new UserProfile(creatorUserJson);
			
		}
		JSONObject teamJson=json.optJSONObject("team");
		if(teamJson!=null)
		{
			// Team parses its own arrays, so a malformed nested team makes this constructor throw
			// JSONException.
			team=new Team(teamJson);
		}
		
		sportId=json.optInt("sportId", -1);
	}
}
