/*
 * Parses one article from JSON, turning the top-level coverPic and domain fields into an AlbumPic
 * cover.
 */
package cn.gartezo.app.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import cn.gartezo.app.common.DateUtils;

public final class News {
	/** 文章id */
	public String id;

	/** 文章标题 */
	public String title;

	/** 作者 */
	public String creator;

	/** 描述 */
	public String description;

	/** 创建时间 */
	public Date createTime;

	/** 外部链接 */
	public String link;

	/** 原文链接 */
	public String sourceLink;

	/** 文章封面图片 */
	public AlbumPic cover;

	/** 浏览数目 */
	public int viewCount;

	public News() {
	}

	public News(JSONObject jo) throws JSONException {
		id = jo.optString("id");
		title = jo.optString("title");
		creator = jo.optString("creator");
		description = jo.optString("description");
		createTime = DateUtils.toDate(jo.optLong("createTime", 0));
		link = jo.optString("link");
		sourceLink = jo.optString("sourceLink");

		String imagesDomain = jo.optString("imagesDomain");
		String imageDomain = jo.optString("imageDomain");
		String coverPic = jo.optString("coverPic");

		// The cover is always built here, unlike in MatchInfo, so with no coverPic it is an
		// AlbumPic whose picName is empty rather than a null cover.
		JSONObject coverJo = new JSONObject();
		coverJo.put("imageDomain", imageDomain);
		coverJo.put("imagesDomain", imagesDomain);
		coverJo.put("picName", coverPic);
		cover = new AlbumPic(coverJo);
		viewCount = jo.optInt("viewCount", 0);
	}
}
