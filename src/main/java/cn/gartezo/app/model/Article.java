/*
 * Parses an article listing entry from JSON, including its tags, each of which carries display
 * colours and an Android open URL.
 */
package cn.gartezo.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Article {
	public String title;
	public String description;
	public String coverUrl;
	public int viewCount;
	public boolean hasRead;
	public boolean isTop;
	public String openUrl;
	public String teamName;
	public String publishTime;
	public List<ArticleTag> tags = new ArrayList<ArticleTag>();

	/**
	 * Non-static inner class, so each tag is created through an enclosing Article instance, as the
	 * constructor does.
	 */
	public final class ArticleTag {
		public String tag;
		public String androidOpenUrl;
		public String fontColor;
		public String bgColor;

		public ArticleTag(JSONObject json) {
			tag = json.optString("tag");
			androidOpenUrl = json.optString("androidOpenUrl");
			fontColor = json.optString("fontColor");
			bgColor = json.optString("bgColor");
		}
	}

	public Article(JSONObject json) throws JSONException {
		title = json.optString("title");
		description = json.optString("description");
		// Domain and file name are joined as-is, with a missing part becoming an empty string,
		// e.g. "img/" plus "a.jpg" gives "img/a.jpg".
		coverUrl = json.optString("imagesDomain")
				+ json.optString("coverPic");
		viewCount = json.optInt("viewCount");
		// Only the integer 1 counts as true; 0, 2 or a missing key give false.
		hasRead = json.optInt("hasRead") == 1 ? true : false;
		isTop = json.optInt("isTop") == 1 ? true : false;
		openUrl = json.optString("openUrl");
		teamName = json.optString("teamName");
		publishTime = json.optString("publishTime");

		JSONArray jTags = json.optJSONArray("tags");
		if (null != jTags && jTags.length() > 0)
			for (int i = 0; i < jTags.length(); i++) {
				JSONObject jTag = jTags.getJSONObject(i);
				tags.add(new ArticleTag(jTag));
			}
	}
}
