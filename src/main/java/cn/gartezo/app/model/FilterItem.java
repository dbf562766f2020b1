/*
 * One filter option read from the key, value and iconUrl JSON fields, with a selected flag that
 * clearSelection resets across a whole list.
 */
package cn.gartezo.app.model;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public final class FilterItem implements Serializable {

	/** 选项关键字 */
	public String key;

	/** 选项名 */
	public String value;

	/** 图标地址 */
	public String iconUrl;

	/** 选中状态 */
	public boolean selected = false;

	/**
	 * 通过JSONObject初始化
	 */
	public FilterItem(JSONObject kv) {
		key = kv.optString("key");
		value = kv.optString("value");
		iconUrl = kv.optString("iconUrl");
	}

	/**
	 * 无参构造
	 */
	public FilterItem() {
	}

	/**
	 * 清空选中
	 */
	public static void clearSelection(List<FilterItem> items) {
		for (FilterItem fi : items) {
			fi.selected = false;
		}
	}
}
