/*
 * Parses one post from JSON into its author, place, content, pictures, praise data, comment counts
 * and targets. Picture entries arrive as bare name strings. The constructor therefore builds one
 * template object holding both image domain keys and wraps each name into an AlbumPic through it.
 */
package cn.gartezo.app.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cn.gartezo.app.common.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Post {
	public String id;
	public String name;
	public Date publishTime;
	public String userId;
	public String nickName;
	public String avatarUrl;
	public String addressName;
	public String content;
	public int type;
	public int sportId;
	public String teamId;
	public String resourceId;
	public String matchId;
	public List<AlbumPic> pics = new ArrayList<AlbumPic>();
	public int praiseCount;
	public int commentCount;
	public boolean isPraised;
	public Date praiseTime;
	public String link;
	public String geoHash;
	public List<UserProfile> praiseUsers = new ArrayList<UserProfile>();
	public List<DsTarget> dsTargets = new ArrayList<DsTarget>();
	public boolean isTop;
	public int commentScore;
	
	public Post() {
	}
	
	public Post(JSONObject json) throws JSONException {
		String imageDomain = json.optString("imageDomain");
		String imagesDomain = json.optString("imagesDomain");
		// One template is reused for every picture, and only picName changes per iteration, so the
		// domains are set once.
		JSONObject jPic = new JSONObject();
		jPic.put("imageDomain", imageDomain);
		jPic.put("imagesDomain", imagesDomain);
		
		id = json.optString("id");
		name = json.optString("name");
		avatarUrl = json.optString("avatarUrl");
		addressName = json.optString("addressName");
		geoHash = json.optString("geoHashStr");
		userId = json.optString("userId");
		nickName = json.optString("nickName");
		teamId = json.optString("teamId");
		publishTime = DateUtils.toDate(json.optLong("publishTime", 0));
		content = json.optString("content");
		type = json.optInt("type");
		sportId = json.optInt("sportId");
		resourceId = json.optString("resourceId");
		matchId = json.optString("matchId");
		JSONArray jPics = json.optJSONArray("pics");
		if (null != jPics && jPics.length() > 0)
			for (int i = 0; i < jPics.length(); i++) {
				// The same jPic object goes to each AlbumPic with picName overwritten, e.g. for
				// ["a","b"] the first call sees picName a and the second sees b.
				jPic.put("picName", jPics.getString(i));
				pics.add(new AlbumPic(jPic));
			}
		commentCount = json.optInt("commentCount");
		praiseCount = json.optInt("praiseCount");
		// Read from requestUserIsPraise, defaulting to false when absent.
		isPraised = json.optBoolean("requestUserIsPraise", false);
		JSONArray jPraiseUsers = json.optJSONArray("praiseUsers");
		if (null != jPraiseUsers && jPraiseUsers.length() > 0)
			for (int i = 0; i < jPraiseUsers.length(); ++i)
				praiseUsers
						.add(new UserProfile(jPraiseUsers.getJSONObject(i)));
		praiseTime = DateUtils.toDate(json.optLong("praiseTime", 0));
		link = json.optString("link");
		isTop = json.optInt("isTop", 0) == 1;
		// -1 marks an absent score, separate from a real score of 0.
		commentScore = json.optInt("commentScore", -1);

		JSONArray jDsTarget = null;
		// getJSONArray throws when dsTarget is missing or not an array; the catch leaves null, so
		// the post still loads without targets.
		try {
			jDsTarget = json.getJSONArray("dsTarget");
		} catch (Exception e) {
		}
		if (null != jDsTarget && jDsTarget.length() > 0)
			for (int i = 0; i < jDsTarget.length(); i++) {
				dsTargets.add(new DsTarget(jDsTarget.getJSONObject(i)));
			}
	}
}
