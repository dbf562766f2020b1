/*
 * Parses a content section whose items list holds objects of one of three inner types, chosen by
 * the template number: 1 gives TemplateCard, 2 gives TemplateInfoItem and 3 gives
 * TemplateImageItem. The list is typed Object, so callers must check template before casting its
 * elements.
 */
package cn.gartezo.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Section {
	public int template;
	public String title;
	public String openUrl;
	/**
	 * Empty when items is missing or empty, or when template is not 1, 2 or 3, including the
	 * default -1.
	 */
	public List<Object> items = new ArrayList<Object>();

	/**
	 * The inner classes here are non-static, so each one is created through an enclosing Section,
	 * as the switch in the constructor does.
	 */
	public final class TemplateCard {
		public String imageUrl;
		public String time;
		public String title;
		public boolean canFavor;
		public boolean isFavor;
		public String favorUrl;
		public String cancelFavorUrl;
		public String openUrl;
		public String state;
		public int viewCount;
		public String sportName;
		public String location;

		public TemplateCard(JSONObject json) {
			imageUrl = json.optString("imageUrl");
			time = json.optString("time");
			title = json.optString("title");
			// Only the value 1 sets canFavor or isFavor; anything else or a missing key means
			// false.
			canFavor = json.optInt("canFavor", 0) == 1;
			isFavor = json.optInt("isFavor", 0) == 1;
			favorUrl = json.optString("favorUrl");
			cancelFavorUrl = json.optString("cancelFavorUrl");
			openUrl = json.optString("openUrl");
			state = json.optString("state");
			location = json.optString("location");
			viewCount = json.optInt("viewCount", 0);
			sportName = json.optString("sportName");
		}
	}

	public final class TemplateInfoItem {
		public String imageUrl;
		public String title;
		public String openUrl;
		/**
		 * Each entry pairs an icon URL with a text value and is added in array order.
		 */
		public List<TemplateInfoItem.InfoEntry> infos = new ArrayList<TemplateInfoItem.InfoEntry>();

		public final class InfoEntry {
			public String value;
			public String iconUrl;

			public InfoEntry(JSONObject json) {
				iconUrl = json.optString("iconUrl");
				value = json.optString("value");
			}
		}

		public TemplateInfoItem(JSONObject json) throws JSONException {
			imageUrl = json.optString("imageUrl");
			title = json.optString("title");
			openUrl = json.optString("openUrl");
			JSONArray jInfos = json.optJSONArray("infos");
			if (null != jInfos && jInfos.length() > 0)
				for (int i = 0; i < jInfos.length(); i++)
					infos.add(new TemplateInfoItem.InfoEntry(jInfos
							.getJSONObject(i)));
		}
	}

	public final class TemplateImageItem {
		public String title;
		public String imageUrl;
		public String openUrl;

		public TemplateImageItem(JSONObject json) {
			imageUrl = json.optString("imageUrl");
			title = json.optString("title");
			openUrl = json.optString("openUrl");
		}
	}

	public Section(JSONObject json) throws JSONException {
		template = json.optInt("template", -1);
		title = json.optString("title");
		openUrl = json.optString("openUrl");
		JSONArray jItems = json.optJSONArray("items");
		// Returning early skips the switch, yet title and openUrl are already set even when there
		// are no items.
		if (null == jItems || jItems.length() <= 0) {
			return;
		}

		switch (template) {
		case 1:
			for (int i = 0; i < jItems.length(); i++) {
				items.add(new TemplateCard(jItems.getJSONObject(i)));
			}
			break;
		case 2:
			for (int i = 0; i < jItems.length(); i++) {
				items.add(new TemplateInfoItem(jItems.getJSONObject(i)));
			}
			break;
		case 3:
			for (int i = 0; i < jItems.length(); i++) {
				items.add(new TemplateImageItem(jItems.getJSONObject(i)));
			}
			break;
		// Unknown templates add nothing, e.g. template 4 with five items leaves items empty.
		default:
			break;
		}
	}
}
