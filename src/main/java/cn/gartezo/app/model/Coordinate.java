/*
 * Holds a place's coordinates and address parts, filled either from a JSON object or from given
 * values.
 */
package cn.gartezo.app.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 坐标: a place (a user's address, a team's venue or the current location).
 */
public final class Coordinate implements Serializable {
	/**
	 * Text fields start as "". The no-arg constructor keeps all of them, and the six-argument one
	 * keeps province, city and direct.
	 */
	public String id = "";
	public double longitude;
	public double latitude;
	public String geoHashStr = "";
	public String address = "";
	/** 地点名称 (POI name) */
	public String addressName = "";
	public String province = "";
	public String city = "";
	public String direct = "";
	/** 常用地点 */
	public boolean isOften;

	public Coordinate() {
	}

	public Coordinate(JSONObject jo) {
		// optString yields "" for absent keys, and optDouble's fallback of 0 puts a coordinate
		// without a position at 0,0.
		this.id = jo.optString("id");
		this.longitude = jo.optDouble("longitude", 0);
		this.latitude = jo.optDouble("latitude", 0);
		this.geoHashStr = jo.optString("geoHashStr");
		this.address = jo.optString("address");
		this.addressName = jo.optString("addressName");
		this.province = jo.optString("province");
		this.city = jo.optString("city");
		this.direct = jo.optString("direct");
		// sent as 1/0, read also as a JSON boolean
		this.isOften = jo.optInt("isOften") == 1 || jo.optBoolean("isOften");
	}

	public Coordinate(String id, double longitude, double latitude, String geoHashStr, String address, String addressName) {
		this.id = id;
		this.longitude = longitude;
		this.latitude = latitude;
		this.geoHashStr = geoHashStr;
		this.address = address;
		this.addressName = addressName;
	}

	public Coordinate(String id, double longitude, double latitude, String geoHashStr, String address, String addressName,
			String province, String city, String direct) {
		// The six shared fields are set by delegation, so only the region parts are assigned here.
		this(id, longitude, latitude, geoHashStr, address, addressName);
		this.province = province;
		this.city = city;
		this.direct = direct;
	}
}
