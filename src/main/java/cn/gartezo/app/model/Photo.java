/*
 * Parses a photo from JSON and fills in a usable image url when the server leaves it out. The
 * thumbnail domain falls back first to the gartezo.server system property plus "/images/", then to
 * a fixed default, and url falls back to that domain followed by picName.
 */
package cn.gartezo.app.model;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.StringUtils;

public class Photo implements Serializable {

	/** 专辑id */
	public String albumId = "";

	/** 文章或者活动id */
	public String topicId = "";

	/** 图片名字 */
	public String picName = "";

	/** 专辑名称 */
	public String albumName = "";

	/** 图片域 */
	public String imageDomain = "";

	/** 缩略图域 */
	public String imagesDomain = "";


	/** 图片路径 */
	public String url;

	/** 照片描述 */
	public String picDesc;

	/** 创建时间 */
	public Date createTime;

	/** 所在赛事的ID */
	public String matchId;

	/** 用户点赞数 */
	public int praiseCount;

	/** 讨论数 */
	public int commentCount;

	/** 返回请求用户是否点赞 */
	public boolean praised;

	/** 创建者ID */
	public String creator;

	/** 创建者名称 */
	public String creatorNickName;

	public Photo() {
	}

	public Photo(JSONObject jo) {
		this.albumId = jo.optString("albumId");
		this.topicId = jo.optString("topicId");
		this.picName = jo.optString("picName");
		this.albumName = jo.optString("albumName");
		this.createTime = DateUtils.toDate(jo.optLong("createTime"));
		this.imageDomain = jo.optString("imageDomain");
		this.imagesDomain = jo.optString("imagesDomain");
		if (StringUtils.isEmpty(this.imagesDomain)) {
			// Example: with the property set to S, the domain becomes S + "/images/", so a picture
			// named p.jpg that has no url gets S/images/p.jpg.
			imagesDomain = System.getProperty("gartezo.server") != null ? System.getProperty("gartezo.server") + "/images/" : "http://images.example/";
		}
		this.picDesc = jo.optString("picDesc");
		this.url = jo.optString("url");
		//判断接收来的url是否为空
		if (StringUtils.isEmpty(this.url)) {
			this.url = this.imagesDomain + this.picName;
		}
		this.matchId = jo.optString("matchId");
		this.praiseCount = jo.optInt("praiseCount");
		this.commentCount = jo.optInt("commentCount");
		// Only the integer 1 counts as praised.
		this.praised = (jo.optInt("isUserPraised") == 1) ? true : false;
		this.creator = jo.optString("creator");
		this.creatorNickName = jo.optString("creatorNickName");
	}

	/** 选择状态 */
	public boolean selected = false;
}
