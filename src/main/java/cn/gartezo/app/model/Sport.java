/*
 * Pairs a sport id with its name and icons, and marks whether the user follows it. saveSports
 * writes each sport's name, icon and default icon into three preference groups, all keyed by the
 * id as a string. loadSports reads them back and rebuilds unfollowed Sport objects sorted by
 * ascending id. The two methods must use the same group names and keys.
 */
package cn.gartezo.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.gartezo.app.common.SportPreferences;

/**
 * 系统支持的运动
 */
public final class Sport implements Serializable{
	public int sportId;
	public String sportName;
	public boolean followed;
	public String icon;
	public String defaultIcon;
	
	/**
	 * Only id and name are set; both icons stay null.
	 */
	public Sport(int id, String name){
		sportName = name;
		sportId = id;
		this.followed = false;
	}
	
	public Sport(int id, String name, String icon, String defaultIcon){
		this.sportId = id;
		this.sportName = name;
		this.followed = false;
		this.icon = icon;
		this.defaultIcon = defaultIcon;
	}

	// byte 参数仅用于区分重载，构造已关注的运动
	public Sport(int id, String name, String icon, String defaultIcon, byte followed){
		this.sportId = id;
		this.sportName = name;
		this.followed = true;
		this.icon = icon;
		this.defaultIcon = defaultIcon;
	}
	
	/**
	 * Sports built from plain JSON are always unfollowed.
	 */
	public Sport(JSONObject sportObject){
		this.sportId = sportObject.optInt("sportId");
		this.sportName = sportObject.optString("sportName");
		this.followed = false;
		this.icon = sportObject.optString("icon");
		this.defaultIcon = sportObject.optString("defaultIcon");
	}
	
	/**
	 * The caller decides the followed flag, as UserProfile does for its followSports.
	 */
	public Sport(JSONObject sportObject, boolean followed){
		this.sportId = sportObject.optInt("sportId");
		this.sportName = sportObject.optString("sportName");
		this.followed = followed;
		this.icon = sportObject.optString("icon");
		this.defaultIcon = sportObject.optString("defaultIcon");
	}
	
	/**
	 * getJSONObject throws JSONException on an element that is not an object, which stops the loop
	 * partway. A later entry with the same id overwrites the values stored for it earlier.
	 */
	public static void saveSports(JSONArray sportArray) throws JSONException{
		for (int i = 0; i < sportArray.length(); i++) {
			JSONObject sportObject = sportArray.getJSONObject(i);
			int sportId = sportObject.optInt("sportId");
			String sportName = sportObject.optString("sportName");
			SportPreferences.putStringPreference("sport", String
					.valueOf(sportId), sportName);

			String icon = sportObject.optString("icon");
			SportPreferences.putStringPreference("sport_icon", String
					.valueOf(sportId), icon);

			String defaultIcon = sportObject.optString("defaultIcon");
			SportPreferences.putStringPreference("sport_default_icon", String
					.valueOf(sportId), defaultIcon);
		}
	}
	
	public static List<Sport> loadSports(){
		List<Sport> sportList = new ArrayList<Sport>();
		
		// Only ids in the "sport" group become Sport objects. An id found only in the icon groups
		// is ignored, and an icon missing for a listed id comes back as null.
		Map<String, ?> sports = SportPreferences.getAllPreferences("sport");
		Map<String, ?> sportIcons = SportPreferences.getAllPreferences("sport_icon");
		Map<String, ?> sportDefaultIcons = SportPreferences.getAllPreferences("sport_default_icon");
		
		for (Map.Entry<String, ?> sport : sports.entrySet()) {
			// Keys are parsed as decimal ids, which matches how saveSports writes them with
			// String.valueOf.
			int id = Integer.parseInt(sport.getKey());
			String name = sport.getValue().toString();
			String icon = (String) sportIcons.get(String.valueOf(id));
			String defaultIcon = (String) sportDefaultIcons.get(String.valueOf(id));
			sportList.add(new Sport(id, name, icon, defaultIcon));
		}
		
		// Preferences come back in no set order, so the list is sorted by ascending id: ids 3, 1,
		// 2 become 1, 2, 3. The ids are compared, not subtracted, so results stay correct even
		// when their difference would overflow an int.
		Collections.sort(sportList, new Comparator<Sport>() {
			@Override
			public int compare(Sport sport1, Sport sport2) {
				int id1 = sport1.sportId;
				int id2 = sport2.sportId;

				if (id1 < id2)
					return -1;
				if (id1 > id2)
					return 1;
				else
					return 0;
			}
		});

		return sportList;
	}
	
	@Override
	public String toString(){
		// Anything that prints a Sport shows only its name.
		return this.sportName;
	}
}
