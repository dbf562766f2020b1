/*
 * Holds one page entry parsed from a JSON object: title, web flag and address, icon, type,
 * description and a list of description image addresses. All parsing happens in the constructor,
 * and the fields stay public for callers to read.
 */
package cn.gartezo.app.module.activity_and_match;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MatchPageInfo {
    /**
     * 标题
     */
    public String title;
    /**
     * 是否为web页面
     */
    public boolean isWeb;
    /**
     * isWeb为true时的链接地址（url）
     */
    public String webUrl;

    /**
     * 图标
     */
    public String icon;

    /**
     * 类型，缺省为-1
     */
    public int type;

    /**
     * 描述
     */
    public String description;

    /**
     * 描述图片列表
     */
    public List<String> descPics = new ArrayList<>();

    /**
     * Missing keys give empty strings, false, or -1 for type; descPics stays empty without a
     * non-empty array, and getString errors propagate as JSONException.
     */
    public MatchPageInfo(JSONObject jsonObject) throws JSONException {
        title = jsonObject.optString("title");
        isWeb = jsonObject.optBoolean("isWeb");
        webUrl = jsonObject.optString("webUrl");
        icon = jsonObject.optString("icon");
        type = jsonObject.optInt("type", -1);
        description = jsonObject.optString("description");
        JSONArray jsonArray = jsonObject.optJSONArray("descPics");
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                descPics.add(jsonArray.getString(i));
            }
        }
    }

}
