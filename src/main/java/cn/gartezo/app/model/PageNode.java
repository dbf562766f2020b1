/*
 * Parses a page tree from JSON. Each node reads its own fields, then recursively builds a child
 * PageNode for every object in subPages, so one call yields the whole nested tree.
 */
package cn.gartezo.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PageNode {
	public String pageId;
	public String parentPageId;
	public String pageName;
	public String newsGroupId;
	public String teamId;
	public String link;
	public String resourceId;
	/**
	 * Empty for leaf pages, and never null, because it is initialised here and only appended to.
	 */
	public List<PageNode> subPages = new ArrayList<PageNode>();

	public PageNode() {

	}

	public PageNode(JSONObject json) throws JSONException {
		pageId = json.optString("pageId");
		parentPageId = json.optString("parentPageId");
		pageName = json.optString("pageName");
		newsGroupId = json.optString("newsGroupId");
		teamId = json.optString("teamId");
		link = json.optString("link");
		resourceId = json.optString("resourceId");

		JSONArray jSubPages = json.optJSONArray("subPages");
		if (null != jSubPages && jSubPages.length() > 0)
			for (int i = 0; i < jSubPages.length(); i++) {
				JSONObject jPage = jSubPages.getJSONObject(i);
				subPages.add(new PageNode(jPage));
			}
	}
}
