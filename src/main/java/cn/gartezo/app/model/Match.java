/*
 * Represents one match of an activity: teams and strips, time, place, location coordinates, expiry
 * state and scores. It is parsed from a server JSON object.
 */
package cn.gartezo.app.model;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import cn.gartezo.app.common.DateUtils;

/**
 * 比赛信息
 * 
 */
public final class Match implements Serializable{
	public String id;
	public String activityId;
	public String teamId;
	public String creatorId;
	public Date tournamentTime;
	public String homeTeam;
	public String homeStrip;
	public String guestTeam;
	public String guestStrip;
	public String description;
	public String location;
	public String type;
	public Date expirationTime;
	public Date createTime;
	/**
	 * The field starts at 15, and the JSON constructor uses 15 as its fallback too, so both ways
	 * of building a Match agree when no limit is given.
	 */
	public int limitNum = 15;
	public String week;
	public double longitude;
	public double latitude;
	public String geoHashStr;
	public boolean expiration;
	public int hostTeamScore;
	public int guestTeamScore;
	

	public Match() {
	}
	
	public Match(JSONObject json) {
		id = json.optString("id");
		activityId = json.optString("activityId");
		teamId = json.optString("teamId");
		creatorId = json.optString("creatorId");
		// Timestamps are read as longs, with 0 when missing, and passed to DateUtils.toDate;
		// expirationTime and createTime are converted the same way.
		tournamentTime = DateUtils.toDate(json.optLong("tournamentTime"));
		homeTeam=json.optString("homeTeam");
		homeStrip=json.optString("homeStrip");
		guestTeam=json.optString("guestTeam");
		guestStrip=json.optString("guestStrip");
		description=json.optString("description");
		location=json.optString("location");
		type=json.optString("type");
		expirationTime = DateUtils.toDate(json.optLong("expirationTime"));
		createTime = DateUtils.toDate(json.optLong("createTime"));
		limitNum = json.optInt("limitNum", 15);
		week=json.optString("week");
		// A missing coordinate becomes 0, not NaN, so distance code always gets a number.
		longitude=json.optDouble("longitude", 0);
		latitude=json.optDouble("latitude", 0);
		geoHashStr=json.optString("geoHashStr");
		// Expiration is read as a real JSON boolean here, unlike the 0/1 integer flags in other
		// models.
		expiration=json.optBoolean("expiration", false);
		hostTeamScore = json.optInt("hostTeamScore", 0);
		guestTeamScore = json.optInt("guestTeamScore", 0);
	}
}
