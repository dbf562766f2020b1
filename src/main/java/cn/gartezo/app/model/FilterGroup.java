/*
 * Parses a filter group and its items from JSON, and offers static helpers that change selection
 * and expansion across a list of groups, finding a group by its key. type is derived from
 * groupKey, and selectedName starts as the group name until selectItem replaces it with an item's
 * value.
 */
package cn.gartezo.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FilterGroup implements Serializable {

	/** 类型: 1 地点, 2 时间, 3 其他 */
	public int type;

	/** 分组关键字 */
	public String key;

	/** 分组名 */
	public String name;

	/** 当前选中项的名字 */
	public String selectedName;

	/**
	 * 具体的筛选项
	 */
	public ArrayList<FilterItem> items = new ArrayList<FilterItem>();

	/**
	 * 展开状态
	 */
	public boolean expanded = false;

	public FilterGroup(JSONObject jo) throws JSONException {
		key = jo.optString("groupKey");
		name = jo.optString("groupName");
		selectedName = name;
		// groupKey "location" gives 1 and "time" gives 2; any other key, including a missing one
		// read as "", gives 3.
		switch (key) {
		case "location":
			type = 1;
			break;
		case "time":
			type = 2;
			break;
		default:
			type = 3;
			break;
		}
		JSONArray ja = jo.optJSONArray("items");
		if (ja != null && ja.length() > 0) {
			final int c = ja.length();
			for (int i = 0; i < c; i++) {
				// getJSONObject throws JSONException for an element that is not an object, which
				// fails the whole group.
				FilterItem fi = new FilterItem(ja.getJSONObject(i));
				items.add(fi);
			}
		}
	}

	/**
	 * 选中组内某项
	 */
	public static void selectItem(List<FilterGroup> groups, String gkey, String key) {
		// Only the first group whose key matches is changed; a time group (type 2) is expanded but
		// none of its items is marked.
		for (FilterGroup fg : groups) {
			if (!fg.key.equals(gkey)) {
				continue;
			}
			fg.expanded = true;
			switch (fg.type) {
			default:
				for (FilterItem fi : fg.items) {
					// The first item with the key is marked and names the group; marks set earlier
					// are not cleared here, which is what clearGroupSelection does.
					if (fi.key.equals(key)) {
						fi.selected = true;
						fg.selectedName = fi.value;
						break;
					}
				}
				break;
			case 2:
				break;
			}
			break;
		}
	}

	/**
	 * 清空组内选项
	 */
	public static void clearGroupSelection(List<FilterGroup> groups, String gkey) {
		for (FilterGroup fg : groups) {
			if (!fg.key.equals(gkey)) {
				continue;
			}
			for (FilterItem fi : fg.items) {
				fi.selected = false;
			}
			break;
		}
	}

	/**
	 * 全体收起
	 */
	public static void collapseAll(List<FilterGroup> groups) {
		for (FilterGroup fg : groups) {
			fg.expanded = false;
		}
	}
}
