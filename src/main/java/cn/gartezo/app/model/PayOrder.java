/*
 * Represents a payment order read from JSON: amount, time, success and expiry flags, payment way,
 * order type and a nested status.
 */
package cn.gartezo.app.model;

import java.util.Date;

import org.json.JSONObject;

import cn.gartezo.app.common.DateUtils;

public final class PayOrder {
	public String orderId;
	public String payNo;
	public double money;
	public Date orderTime;
	public boolean successful;
	public String title;
	public String description;
	public boolean expired;
	public Date expireTime;
	public int paymentWay;
	public int orderType;
	public PayStatus payStatus;
	public String ownerId;
	public int sportId;

	public PayOrder(JSONObject json) {
		// The order id comes from the "wid" key.
		orderId = json.optString("wid");
		payNo = json.optString("payNo");
		money = json.optDouble("money");
		orderTime = DateUtils.toDate(json.optLong("orderTime"));
		// Only 1 counts as true, both for "successed" here and for "isexpired" below.
		successful = json.optInt("successed", 0) == 1;
		title = json.optString("title");
		description = json.optString("description");
		expired = json.optInt("isexpired", 0) == 1;
		expireTime = DateUtils.toDate(json.optLong("expiretime"));
		paymentWay = json.optInt("paymentWay");
		orderType = json.optInt("orderType");
		// The status is built from the nested "payStatus" object. Because PayStatus is an inner
		// class, each one is bound to this order.
		payStatus = new PayStatus(json.optJSONObject("payStatus"));
		ownerId = json.optString("ownerId");
		sportId = json.optInt("sportId");
	}

	/**
	 * An order's status id and its description, taken from the "id" and "desc" keys.
	 */
	public final class PayStatus {
		public int statusId;
		public String description;

		public PayStatus(JSONObject json) {
			statusId = json.optInt("id");
			description = json.optString("desc");
		}
	}
}
