/*
 * Builds one BannerSlide per array element, in order. An element that is not an object makes
 * getJSONObject throw, and the whole constructor fails.
 */
package cn.gartezo.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The slides of a banner row (/match/info/slides).
 */
public final class BannerData {
	public List<BannerSlide> banners = new ArrayList<>();

	public BannerData(JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			banners.add(new BannerSlide(array.getJSONObject(i)));
		}
	}
}
