/*
 * Gathers an album together with its praisers, comments, counts, whether the current user praised
 * it, and related titles, all from one JSON object.
 */
package cn.gartezo.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相册详情（点赞、评论）
 * 
 */
public final class MomentDetail {
	public Album album;
	public List<Praiser> praises = new ArrayList<Praiser>();
	public List<Comment> comments = new ArrayList<Comment>();
	public boolean praised;
	public int commentCount;
	public int praiseCount;
	public String activityTitle;
	public String matchTitle;

	public MomentDetail(JSONObject momentDetail) throws JSONException {
		JSONObject albumObject = momentDetail.optJSONObject("album");
		// optJSONObject gives null when "album" is absent or is not an object, and that value is
		// passed on to Album unchanged.
		this.album = new Album(albumObject);

		JSONArray praiseArray = momentDetail.optJSONArray("praise");
		// A missing or empty "praise" array adds nothing, so praises stays an empty list and is
		// never null.
		if (praiseArray != null && praiseArray.length() > 0) {
			for (int i = 0; i < praiseArray.length(); i++) {
				// Each element goes to Praiser in array order, so the list keeps the server's
				// ordering.
				JSONObject praiser = praiseArray.optJSONObject(i);
				this.praises.add(new Praiser(praiser));
			}
		}

		JSONArray commentArray = momentDetail.optJSONArray("comment");
		if (commentArray != null && commentArray.length() > 0) {
			for (int i = 0; i < commentArray.length(); i++) {
				JSONObject commentObject = commentArray.optJSONObject(i);
				this.comments.add(new Comment(commentObject));
			}
		}

		// Only an isUserPraised value of exactly 1 counts as praised.
		this.praised = momentDetail.optInt("isUserPraised", 0) == 1;
		// The comment total is read from "commentCounts" (plural), while the praise total comes
		// from "praiseCount".
		this.commentCount = momentDetail.optInt("commentCounts", 0);
		this.praiseCount = momentDetail.optInt("praiseCount", 0);
		this.activityTitle = momentDetail.optString("activityTitle");
		this.matchTitle = momentDetail.optString("matchTitle");
	}
}
