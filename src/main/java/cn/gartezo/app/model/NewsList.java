/*
 * Parses a list of articles together with its owning team, date and status, building each entry
 * through News.
 */
package cn.gartezo.app.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.gartezo.app.common.DateUtils;

public final class NewsList {
	/** 文章列表Id */
	public String id;

	/** 所属球队Id */
	public String teamId;

	/** 创建日期 */
	public Date createTime;

	/** 状态 */
	public int status;

	/** 文章列表 */
	public List<News> newsList = new ArrayList<News>();

	public NewsList() {
	}

	public NewsList(JSONObject jo) throws JSONException {
		id = jo.optString("id");
		teamId = jo.optString("teamId");
		createTime = DateUtils.toDate(jo.optLong("createTime", 0));
		// status is -1 when the key is missing.
		status = jo.optInt("status", -1);

		JSONArray ja = jo.optJSONArray("newsList");
		if (ja != null && ja.length() > 0) {
			final int c = ja.length();
			for (int i = 0; i < c; i++) {
				// getJSONObject and the News constructor can throw JSONException, which aborts the
				// whole list.
				JSONObject njo = ja.getJSONObject(i);
				News news = new News(njo);
				newsList.add(news);
			}
		}
	}
}
