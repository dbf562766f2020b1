/*
 * A Photo with local upload state; the JSON constructor reads the common fields through Photo,
 * adds filePath, and starts with progress -1 and no retries.
 */
package cn.gartezo.app.model;

import org.json.JSONObject;

/**
 * 本地照片
 */
public final class LocalPhoto extends Photo {

	/** 图片路径 */
	public String filePath = "";

	/** 上传进度，初始为 -1 */
	public int uploadProgress = -1;

	/** 上传失败记录 */
	public int retryCount = 0;

	public LocalPhoto() {
	}

	public LocalPhoto(JSONObject jo) {
		super(jo);
		this.filePath = jo.optString("filePath");
		this.uploadProgress = -1;
		this.retryCount = 0;
	}
}
