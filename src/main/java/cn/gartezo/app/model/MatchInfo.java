/*
 * Extends Team with match details parsed from the same JSON object, so the Team constructor reads
 * the shared fields first. Integer flags of 1 become true, dates come from millisecond fields that
 * default to 0, and the cover picture is assembled from separate top-level fields.
 */
package cn.gartezo.app.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.StringUtils;

public final class MatchInfo extends Team {

	/** 赛事类型 */
	public int matchType;

	/** 比赛场地 */
	public String venues;

	/** 标记 */
	public int flag;

	/** 赛事时间 */
	public Date startDate;
	public Date endDate;

	/** 报名时间 */
	public Date applyStartDate;
	public Date applyEndDate;

	/** 赛事图片 */
	public AlbumPic cover;

	/** 请求用户是否是关注者 */
	public boolean requestUserIsFollower;

	/** 请求用户是否报名 */
	public boolean requestUserIsApplied;

	/** 参赛队伍数 */
	public int teamSum;

	/** 赛事的发布状态 */
	public int publishState;

	/** 是否允许战队报名 */
	public boolean allowTeamJoin;

	/** 是否允许用户报名 */
	public boolean allowUserJoin;

	/** 当前状态流程 名 */
	public String flowStateName;

	/** 当前状态流程 id */
	public int flowStateId;

	/** 是否热门 */
	public boolean isTop;

	/**
	 * 通过Json对象构造赛事信息
	 */
	public MatchInfo(JSONObject jo) throws JSONException {
		super(jo);

		matchType = jo.optInt("matchType", 0);

		venues = jo.optString("venues");

		flag = jo.optInt("flag", 0);

		startDate = DateUtils.toDate(jo.optLong("startDate", 0));
		endDate = DateUtils.toDate(jo.optLong("endDate", 0));

		applyStartDate = DateUtils.toDate(jo.optLong("applyStartDate", 0));
		applyEndDate = DateUtils.toDate(jo.optLong("applyEndDate", 0));

		// The cover is built by packing coverPic and the two domains into a new object in the
		// shape AlbumPic reads; with no coverPic, cover is null.
		String coverPic = jo.optString("coverPic");
		if (StringUtils.isNotEmpty(coverPic)) {
			JSONObject coverJo = new JSONObject();
			String imageDomain = jo.optString("imageDomain");
			String imagesDomain = jo.optString("imagesDomain");
			coverJo.put("imageDomain", imageDomain);
			coverJo.put("imagesDomain", imagesDomain);
			coverJo.put("picName", coverPic);
			cover = new AlbumPic(coverJo);
		} else {
			cover = null;
		}

		teamSum = jo.optInt("teamSum", 0);

		publishState = jo.optInt("publishState", 0);

		allowTeamJoin = jo.optInt("allowTeamJoin", 0) == 1 ? true : false;
		allowUserJoin = jo.optInt("allowUserJoin", 0) == 1 ? true : false;

		// These two are read as JSON booleans, not as the 0/1 integers used for allowTeamJoin and
		// isTop.
		requestUserIsFollower = jo.optBoolean("requestUserIsFollower", false);
		requestUserIsApplied = jo.optBoolean("requestUserIsApplied", false);

		// Unlike the other fields, flowState is required: getJSONObject throws JSONException when
		// it is missing, and the whole constructor fails.
		JSONObject state = jo.getJSONObject("flowState");
		flowStateName = state.optString("name");
		flowStateId = state.optInt("id", 0);

		isTop = (jo.optInt("isTop", 0) == 1) ? true : false;
	}
}
