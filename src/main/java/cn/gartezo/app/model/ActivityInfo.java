/*
 * Parses one activity JSON object into public fields, with the nested team, sport, coordinate,
 * creator and pictures built by their own model constructors. Missing scalars fall back to the
 * optX defaults (empty string, zero, or the explicit default given), and nested objects stay null
 * when absent. The small inner classes hold id and name pairs or a payment type read from
 * sub-objects. They are inner rather than static, so they are created through an ActivityInfo
 * instance, as the constructor does.
 */
package cn.gartezo.app.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.gartezo.app.common.DateUtils;

public final class ActivityInfo {

	public Team team;

	/** 活动ID */
	public String id;

	/** 所属运动 */
	public cn.gartezo.app.model.Sport sport;

	/** 经纬度 */
	public Coordinate coordinate;

	/** 活动开始时间 */
	public Date startDate;

	/** 活动结束时间 */
	public Date endDate;

	/** 开始星期 */
	public String startWeek;

	/** 结束星期 */
	public String endWeek;

	/** 活动标题 */
	public String title;

	/** 别的队伍名称 */
	public String guestTeamName;

	/** 主队球衣 */
	public String homeStrip;

	/** 对方队伍球衣 */
	public String guestStrip;

	/** 活动图片 */
	public List<AlbumPic> pictures = new ArrayList<AlbumPic>();

	/** 人数上限 */
	public int limitNum;

	/** 活动描述 */
	public String description;

	/** 发起人 */
	public UserProfile creator;

	/** 联系人 */
	public String contacts;

	/** 联系电话 */
	public String contactNumber;

	/** 活动类型 */
	public String type;

	/** 活动类别对象 */
	public ActivityType activityType;
	public final class ActivityType {
		public int id;
		public String name;

		public ActivityType(JSONObject jo) {
			id = jo.optInt("id");
			name = jo.optString("name");
		}
	}

	/** 收费模式对象 */
	public ChargePattern chargePattern;
	public final class ChargePattern {
		public int id;
		public String name;

		public ChargePattern(JSONObject jo) {
			id = jo.optInt("id");
			name = jo.optString("name");
		}
	}
	
	/** 费用 */
	public double money;

	/** 审核流程名 */
	public String flowStateName;

	/** 审核流程Id */
	public int flowStateId;

	/** 活动审核权限 */
	public AuthInfo applyAuth;
	public final class AuthInfo {
		public int id;

		/**
		 * 认证名
		 */
		public String name = "";

		public AuthInfo(JSONObject jo) {
			this.id = jo.optInt("id");
			this.name = jo.optString("name");
		}
	}

	/** 是否热门 */
	public boolean top;

	/** 是否推广 */
	public boolean spread;

	/** 活动的发布状态 */
	public int publishState;

	/** 报名人数 */
	public int appliedUserCount;

	/** 报名人数和人数上限（0 表示不限）, as /getActivitynew sends them; 公告; 付款方式 (type 1 免费报名, 2 预付) */
	public int appliedCount;
	public int maxCount;
	public String notice;
	public Payment payment;
	public final class Payment {
		public int type;

		public Payment(JSONObject jo) {
			this.type = jo.optInt("type");
		}
	}

	public ActivityInfo(JSONObject jo) throws JSONException {
		appliedCount = jo.optInt("appliedCount", 0);
		maxCount = jo.optInt("maxCount", 0);
		notice = jo.optString("notice");
		// Payment stays null when the sub-object is absent, so readers check it before reading
		// type.
		JSONObject joPayment = jo.optJSONObject("payment");
		if (joPayment != null) {
			payment = new Payment(joPayment);
		}
		JSONObject jot = jo.optJSONObject("team");
		if (jot != null) {
			team = new Team(jot);
		}

		id = jo.optString("id");

		if (jo.optJSONObject("sport") != null) {
			sport = new Sport(jo.optJSONObject("sport"), false);
		}

		if (jo.optJSONObject("coordinate") != null) {
			coordinate = new Coordinate(jo.optJSONObject("coordinate"));
		}

		// Missing times become 0 before DateUtils.toDate converts them.
		startDate = DateUtils.toDate(jo.optLong("startDate", 0));
		endDate = DateUtils.toDate(jo.optLong("endDate", 0));

		startWeek = jo.optString("startWeek");
		endWeek = jo.optString("endWeek");

		title = jo.optString("title");
		guestTeamName = jo.optString("guestTeamName");

		homeStrip = jo.optString("homeStrip");
		guestStrip = jo.optString("guestStrip");

		// Each array element becomes an AlbumPic, in order; a missing or empty array leaves
		// pictures as the empty list it starts as.
		JSONArray ja = jo.optJSONArray("activityPics");
		if (ja != null && ja.length() > 0) {
			final int c = ja.length();
			for (int i = 0; i < c; i++) {
				JSONObject jot2 = ja.optJSONObject(i);
				AlbumPic pic = new AlbumPic(jot2);
				pictures.add(pic);
			}
		}

		limitNum = jo.optInt("limitNum", 0);
		description = jo.optString("description");

		if (jo.optJSONObject("creator") != null) {
			creator = new UserProfile(jo.optJSONObject("creator"));
		}

		contacts = jo.optString("contacts");
		contactNumber = jo.optString("contactNumber");
		type = jo.optString("type");

		JSONObject joActiviType = jo.optJSONObject("activityType");
		if (joActiviType != null) {
			activityType = new ActivityType(joActiviType);
		}

		JSONObject joChargePattern = jo.optJSONObject("chargePattern");
		if (joChargePattern != null) {
			chargePattern = new ChargePattern(joChargePattern);
		}

		// money is 0.0 when the key is missing or not numeric.
		money = jo.optDouble("money", 0);

		// Without a flowState object, the name stays null and the id 0.
		JSONObject joFlowState = jo.optJSONObject("flowState");
		if (joFlowState != null) {
			flowStateName = joFlowState.optString("name");
			flowStateId = joFlowState.optInt("id", 0);
		}

		JSONObject joApplyAuth = jo.optJSONObject("applyAuth");
		if (joApplyAuth != null) {
			applyAuth = new AuthInfo(joApplyAuth);
		}

		// Only the integer 1 counts as true; 0, a missing key or any other number gives false.
		top = jo.optInt("isTop") == 1;
		spread = jo.optInt("isSpread") == 1;

		// publishState defaults to 1 here, while MatchInfo defaults it to 0.
		publishState = jo.optInt("publishState", 1);

		appliedUserCount = jo.optInt("appliedUserCount", 0);
	}
}
