/*
 * Reads an application record: the nested user object feeds the UserProfile superclass, then the
 * apply date, status code and status text come from the outer object.
 */
package cn.gartezo.app.model;

import java.util.Date;

import cn.gartezo.app.common.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApplyRecord extends UserProfile {
	public String statusDesc;
	public int applyStatus;
	public Date applyDate;

	public ApplyRecord() {
	}

	public ApplyRecord(JSONObject json) throws JSONException {
		super(json.optJSONObject("user"));
		applyDate = DateUtils.toDate(json.optLong("applyDate", 0));
		applyStatus = json.optInt("astatus", 0);
		statusDesc = json.optString("statusDesc", "");
	}
}
