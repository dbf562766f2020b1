/*
 * A user's profile parsed from JSON: identity, contact, location, avatar, bio, birthday, counts,
 * photos and followed sports. Every picture is built as an AlbumPic from the profile's top-level
 * image domains. equals and hashCode depend only on userId.
 */
package cn.gartezo.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.gartezo.app.common.DateUtils;

/**
 * 用户信息
 * 
 */
public class UserProfile implements Serializable {
	public String userId;
	public String openId;
	public String userName;
	public String telephone;
	public Date registerDate;
	public String nickName;
	public String geoHashStr;
	public int gender;
	public double longitude;
	public double latitude;
	public String address;
	public String addressName;
	/**
	 * This empty picture is only the default for the no-argument constructor; the JSON constructor
	 * replaces it.
	 */
	public AlbumPic avatar = new AlbumPic();
	public String avatarUrl;
	public String description;
	public Date birthday;
	public String email;
	public String area;
	public int topicCount;
	public int albumCount;
	public List<AlbumPic> pics = new ArrayList<AlbumPic>();
	public String distance;
	public List<Sport> followSports = new ArrayList<Sport>();

	public UserProfile() {

	}

	public UserProfile(JSONObject json) throws JSONException {
		userId = json.optString("userId");
		openId = json.optString("openId");
		userName = json.optString("userName");
		telephone = json.optString("telephone");
		email=json.optString("email");
		registerDate=DateUtils.toDate(json.optLong("registerDate"));
		nickName = json.optString("nickName");
		geoHashStr = json.optString("geoHashStr");
		// Called without a default, optDouble gives NaN for a missing or non-numeric coordinate,
		// not 0.
		longitude = json.optDouble("longitude");
		latitude = json.optDouble("latitude");
		address = json.optString("address");
		addressName = json.optString("addressName");
		// The avatar name and the domains are repacked under the keys AlbumPic reads.
		JSONObject json1 = new JSONObject();
		String coverPicName = json.optString("avatar");
		json1.put("picName", coverPicName);
		json1.put("imageDomain", json.optString("imageDomain"));
		json1.put("imagesDomain", json.optString("imagesDomain"));
		avatar = new AlbumPic(json1);
		avatarUrl = json.optString("avatarUrl");
		gender = json.optInt("gender");
		description = json.optString("description");
		long time=json.optLong("birthday",0);
		// A missing or zero birthday leaves the field null and skips DateUtils.toDate.
		if(time==0)
		{
			birthday=null;
		}
		else
		{
			birthday = DateUtils.toDate(json.optLong("birthday", 0));
		}
		area = json.optString("area");
		topicCount=json.optInt("topicCount",0);
		albumCount=json.optInt("albumCount",0);
		JSONArray picsJsonArray = json.optJSONArray("pics");
		if (picsJsonArray != null && picsJsonArray.length() > 0) {
			for (int i = 0; i < picsJsonArray.length(); i++) {
				// Each "pics" element is a bare picture name, so a fresh object wraps it with the
				// profile's domains.
				JSONObject picJson = new JSONObject();
				picJson.put("imagesDomain", json
						.optString("imagesDomain"));
				picJson.put("imageDomain", json.optString("imageDomain"));
				picJson.put("picName", picsJsonArray.getString(i));
				pics.add(new AlbumPic(picJson));
			}
		}
		distance=json.optString("distance");
		JSONArray followArray=json.optJSONArray("followSports");
		if(followArray!=null&&followArray.length()>0){
			for(int i=0; i<followArray.length();i++){
				JSONObject followObject = followArray.getJSONObject(i);
				// Every sport in "followSports" is marked as followed.
				followSports.add(new Sport(followObject,true));
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof UserProfile) {
			UserProfile user = (UserProfile) o;
			// Two profiles are equal when their userIds match; two null ids also count as equal,
			// which matches hashCode returning 0 for null.
			if (userId == null ? user.userId == null : userId.equals(user.userId)) {
				return true;
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		return userId == null ? 0 : userId.hashCode();
	}
}
