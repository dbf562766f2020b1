/*
 * Records one praise the user gave: the praised object's id and type, the time, a title and a
 * link, all read from JSON.
 */
package cn.gartezo.app.model;

import java.util.Date;

import org.json.JSONObject;

import cn.gartezo.app.common.DateUtils;

/**
 * 点赞记录
 * 
 */
public final class PraiseRecord {
	public String objectId;
	public int objectType;
	public Date praiseTime;
	public String title;
	public String link;

	public PraiseRecord(JSONObject json) {
		objectId = json.optString("objectId");
		objectType = json.optInt("objectType");
		praiseTime = DateUtils.toDate(json.optLong("praiseTime", 0));
		title = json.optString("title");
		link = json.optString("link");
	}
}
