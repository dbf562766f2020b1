/*
 * Holds one picture read from JSON plus local upload state, and compares pictures by name alone.
 * The JSON constructor copies names and domains and resets progress to -1 and the retry count to
 * 0, so a parsed picture always starts as not uploading.
 */
package cn.gartezo.app.model;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import cn.gartezo.app.common.DateUtils;

public final class AlbumPic implements Serializable {

	/** 专辑id */
	public String albumId = "";

	/** 文章或者活动id */
	public String topicId = "";

	/** 图片名字 */
	public String picName = "";

	/** 图片域 */
	public String imageDomain = "";

	/** 缩略图域 */
	public String imagesDomain = "";

	/** 创建时间 */
	public Date createTime;

	/** 图片路径 */
	public String filePath = "";

	/** 上传进度，初始为 -1 */
	public int uploadProgress = -1;

	/** 上传失败记录 */
	public int retryCount = 0;

	public AlbumPic() {
	}

	public AlbumPic(JSONObject jo) {
		this.albumId = jo.optString("albumId");
		this.topicId = jo.optString("topicId");
		this.picName = jo.optString("picName");
		this.createTime = DateUtils.toDate(jo.optLong("createTime"));
		this.imageDomain = jo.optString("imageDomain");
		this.imagesDomain=jo.optString("imagesDomain");
		this.filePath = jo.optString("filePath");

		this.uploadProgress = -1;
		this.retryCount = 0;
	}

	/**
	 * Two pictures are equal exactly when their picName strings are equal, whatever their album,
	 * domains or upload state; hashCode uses the same field, so the two agree for set and map
	 * keys.
	 */
	@Override
	public final boolean equals(Object spic) {
		return !(spic instanceof AlbumPic) ? false
				: this.picName.equals(((AlbumPic) spic).picName);
	}

	@Override
	public final int hashCode() {
		return picName == null ? 0 : picName.hashCode();
	}
}
