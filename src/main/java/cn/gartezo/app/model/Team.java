/*
 * Parses a team from JSON: names, owner, sport, contact, counts, coordinates, weekly activity
 * times and manager ids. The avatar is rebuilt as an AlbumPic from the team's image domains and
 * the "teamAvatar" name. equals compares identity fields, the avatar, memberCount, and the
 * coordinate and activity-time collections regardless of order. hashCode uses only the scalar
 * fields, so teams that are equal still hash alike.
 */
package cn.gartezo.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 球队信息
 * 
 */
public class Team implements Serializable {

	public String teamId;
	public String ownerId;
	public String ownerName;
	public AlbumPic avatar;
	public String nameZh;
	public String nameEn;
	public int sportId;
	public String sportName;
	public String telephone;
	public String description;
	/**
	 * createTime stays a raw millisecond long here, while the other models convert times to Date.
	 */
	public long createTime;
	public String type;
	public List<Integer> activityTimes = new ArrayList<Integer>();
	public int activityCount;
	public int topicCount;
	public int memberCount;
	public int albumCount;
	public int scoreCount;
	public ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();
	public List<String> managers = new ArrayList<String>();
	public String distance;
	
	public List<Coordinate> locations;
	/**
	 * pendingCount starts at 0 and is not read from JSON in this constructor.
	 */
	public int pendingCount=0;

	public Team() {
	}
	
	
	public Team(JSONObject json) throws JSONException {
		teamId = json.optString("teamId");
		ownerId = json.optString("ownerId");
		ownerName = json.optString("ownerName");
		// AlbumPic reads "picName", "imageDomain" and "imagesDomain", so the team's own keys are
		// copied under those names into a fresh object.
		JSONObject json1=new JSONObject();
		String imageDomain=json.optString("imageDomain");
		String imagesDomain=json.optString("imagesDomain");
		String teamAvatar=json.optString("teamAvatar");
		json1.put("imageDomain", imageDomain);
		json1.put("imagesDomain", imagesDomain);
		json1.put("picName", teamAvatar);
		avatar=new AlbumPic(json1);
		nameZh = json.optString("teamZHName");
		nameEn = json.optString("teamENName");
		sportId = json.optInt("sportId", 0);
		sportName = json.optString("sportName");
		telephone = json.optString("telephone");
		description = json.optString("description");
		createTime = json.optLong("createTime");
		type = json.optString("type");

		// An element that is not an object makes getJSONObject throw JSONException, and the whole
		// constructor fails with it.
		JSONArray coordinateArray = json.optJSONArray("teamCoordinates");
		if (coordinateArray != null && coordinateArray.length() > 0) {
			for (int i = 0; i < coordinateArray.length(); i++) {
				JSONObject coordinateJson = coordinateArray.getJSONObject(i);
				coordinates.add(new Coordinate(coordinateJson));
			}
		}

		// Each element is an object whose "activityTime" int is flattened into the list; an object
		// without that key adds 0.
		JSONArray activityTimesArray = json.optJSONArray("teamActivityTimes");
		if (activityTimesArray != null && activityTimesArray.length() > 0) {
			for (int i = 0; i < activityTimesArray.length(); i++) {
				JSONObject activityTimeJson = activityTimesArray
						.getJSONObject(i);
				int activityTime = activityTimeJson.optInt("activityTime");
				activityTimes.add(activityTime);
			}
		}

		activityCount = json.optInt("activityCount");
		topicCount = json.optInt("topicCount");
		memberCount = json.optInt("memberCount");
		albumCount = json.optInt("albumCount");
		scoreCount = json.optInt("scoreCount");
		
		// Manager ids are kept as strings in array order; optString turns a null element into an
		// empty string.
		JSONArray managersArray = json.optJSONArray("managers");
		if (managersArray != null && managersArray.length() > 0) {
			for (int i = 0; i < managersArray.length(); i++) {
				managers.add(managersArray.optString(i));
			}
		}
		distance=json.optString("distance");
	
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (!(o instanceof Team)) {
			return result;
		}

		Team team = (Team) o;
		// After the JSON constructor these string fields are never null, because optString returns
		// an empty string for a missing key.
		if (!teamId.equals(team.teamId)) {
			return result;
		}

		if (!ownerId.equals(team.ownerId)) {
			return result;
		}

		if (!nameZh.equals(team.nameZh)) {
			return result;
		}

		if (!nameEn.equals(team.nameEn)) {
			return result;
		}

		// Avatar equality depends on AlbumPic.equals.
		if (!avatar.equals(team.avatar)) {
			return result;
		}

		// Among the counts, only memberCount takes part in equality; activity, topic, album and
		// score counts are ignored.
		if (sportId != team.sportId) {
			return result;
		}

		if (!telephone.equals(team.telephone)) {
			return result;
		}

		if (!description.equals(team.description)) {
			return result;
		}

		if (!type.equals(team.type)) {
			return result;
		}

		if (memberCount != team.memberCount) {
			return result;
		}

		// After the sizes match, each of the other team's coordinates must appear in this list, so
		// order does not matter. This relies on Coordinate.equals.
		if (coordinates.size() != team.coordinates.size()) {
			return result;
		}

		for (Coordinate location : team.coordinates) {
			if (!coordinates.contains(location)) {
				return result;
			}
		}

		if (activityTimes.size() != team.activityTimes.size()) {
			return result;
		}

		// Each int is boxed for contains and compared by value, so lists like [1, 2] and [2, 1]
		// count as equal.
		for (int activityTime : team.activityTimes) {
			if (!activityTimes.contains(activityTime)) {
				return result;
			}
		}

		return true;
	}

	/**
	 * Built only from fields that equals compares by value, so equal teams hash alike.
	 */
	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + (teamId == null ? 0 : teamId.hashCode());
		result = 31 * result + (ownerId == null ? 0 : ownerId.hashCode());
		result = 31 * result + (nameZh == null ? 0 : nameZh.hashCode());
		result = 31 * result + (nameEn == null ? 0 : nameEn.hashCode());
		result = 31 * result + sportId;
		result = 31 * result + (telephone == null ? 0 : telephone.hashCode());
		result = 31 * result + (description == null ? 0 : description.hashCode());
		result = 31 * result + (type == null ? 0 : type.hashCode());
		result = 31 * result + memberCount;
		return result;
	}

}
