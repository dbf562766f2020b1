// Stand-in for the app's API server: the in-memory store of what the app writes (api.md 3.2) and
// of the seeded catalogue (seed.json), with the JSON views the app's parsers read.
package apiserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Store {
	final String base, imageDomain;
	public final JSONObject seed;
	private long seq = 1000;

	// Written by the app. Maps are keyed by id; every row is a JSONObject.
	public final Map<String, JSONObject> users = new LinkedHashMap<>();
	public final Map<String, String> tokens = new HashMap<>();
	final Map<String, Long> tokenOrder = new HashMap<>();
	public final Map<String, String> smsCodes = new HashMap<>();
	public final Map<String, JSONObject> teams = new LinkedHashMap<>();
	/** {teamId, userId, relation (1 owner, 2 member, 4 manager), createTime} */
	public final List<JSONObject> members = new ArrayList<>();
	/** team join requests and invitations: {applicationId, teamId, userId, fromId, kind, state} */
	public final Map<String, JSONObject> teamApplications = new LinkedHashMap<>();
	/** {userId, kind (team|match), id} */
	public final List<JSONObject> follows = new ArrayList<>();
	/** saved places of users and teams: Coordinate + {ownerKind, ownerId} */
	public final Map<String, JSONObject> coordinates = new LinkedHashMap<>();
	public final Map<String, JSONObject> activities = new LinkedHashMap<>();
	public final Map<String, JSONObject> tournaments = new LinkedHashMap<>();
	public final Map<String, JSONObject> matches = new LinkedHashMap<>();
	/** sign-ups to matches and activities: {applyId, matchId, applyType, userId, teamId, jsonParams, astatus, targetGroup, payNo, applyDate} */
	public final List<JSONObject> applies = new ArrayList<>();
	/** sound sign-ins: {matchId, userId, time} */
	public final List<JSONObject> signs = new ArrayList<>();
	/** judge ratings of matches: {matchId, userId, score} */
	public final List<JSONObject> judgeScores = new ArrayList<>();
	public final Map<String, JSONObject> albums = new LinkedHashMap<>();
	public final Map<String, JSONObject> photos = new LinkedHashMap<>();
	public final Map<String, JSONObject> topics = new LinkedHashMap<>();
	public final Map<String, JSONObject> comments = new LinkedHashMap<>();
	/** {ownerId, ownerType, userId, praiseTime, link} */
	public final List<JSONObject> praises = new ArrayList<>();
	/** feed items and match remarks (Post) */
	public final Map<String, JSONObject> posts = new LinkedHashMap<>();
	public final Map<String, JSONObject> messages = new LinkedHashMap<>();
	/** wallet ledger (PointRecord) */
	public final Map<String, JSONObject> records = new LinkedHashMap<>();
	public final Map<String, JSONObject> orders = new LinkedHashMap<>();
	public final List<JSONObject> feedback = new ArrayList<>();

	Store(String base) throws Exception {
		this.base = base;
		this.imageDomain = base + "/images/";
		seed = new JSONObject(readSeed().replace("${base}", base));
		JSONArray us = seed.optJSONArray("users");
		for (int i = 0; us != null && i < us.length(); i++) {
			users.put(us.getJSONObject(i).getString("userId"), us.getJSONObject(i));
		}
		JSONArray ms = seed.optJSONArray("matches");
		for (int i = 0; ms != null && i < ms.length(); i++) {
			JSONObject m = ms.getJSONObject(i);
			matches.put(m.getString("teamId"), m);
		}
	}

	private static String readSeed() {
		try (InputStream in = Store.class.getResourceAsStream("/apiserver/seed.json")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("seed.json not on the class path", e);
		}
	}

	synchronized String id() {
		return String.valueOf(++seq);
	}

	static long now() {
		return System.currentTimeMillis();
	}

	synchronized String newToken(String userId) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, userId);
		tokenOrder.put(token, ++seq);
		return token;
	}

	/** Rows of a collection, newest first. */
	static List<JSONObject> newest(Iterable<JSONObject> rows) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject o : rows) {
			out.add(o);
		}
		Collections.reverse(out);
		return out;
	}

	static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	JSONArray seedArray(String key) throws Exception {
		JSONArray a = seed.optJSONArray(key);
		return a == null ? new JSONArray() : new JSONArray(a.toString());
	}

	// ---- catalogue lookups

	JSONObject sport(int sportId) throws Exception {
		JSONArray a = seed.getJSONArray("sports");
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).optInt("sportId") == sportId) {
				return copy(a.getJSONObject(i));
			}
		}
		return new JSONObject().put("sportId", sportId).put("sportName", "");
	}

	JSONObject match(String id) {
		return matches.get(id);
	}

	JSONObject news(String id) {
		JSONArray a = seed.optJSONArray("news");
		for (int i = 0; a != null && i < a.length(); i++) {
			if (a.optJSONObject(i).optString("id").equals(id)) {
				return a.optJSONObject(i);
			}
		}
		return null;
	}

	String imageUrl(String picName) {
		return picName == null || picName.isEmpty() ? "" : picName.startsWith("http") ? picName : imageDomain + picName;
	}

	// ---- views: the JSON the app's models read

	/** UserProfile: public fields, avatarUrl and counts. */
	JSONObject userJson(JSONObject u) throws Exception {
		JSONObject o = new JSONObject();
		if (u == null) {
			return o;
		}
		for (String k : new String[]{"userId", "openId", "userName", "telephone", "email", "registerDate", "nickName", "geoHashStr",
				"longitude", "latitude", "address", "addressName", "avatar", "gender", "description", "birthday", "area"}) {
			if (u.has(k)) {
				o.put(k, u.get(k));
			}
		}
		String id = u.optString("userId");
		o.put("imageDomain", imageDomain).put("imagesDomain", imageDomain);
		o.put("avatarUrl", u.optString("avatarUrl").isEmpty() ? imageUrl(u.optString("avatar")) : u.optString("avatarUrl"));
		int topicCount = 0, albumCount = 0;
		for (JSONObject t : topics.values()) {
			topicCount += t.optString("creator").equals(id) ? 1 : 0;
		}
		for (JSONObject a : albums.values()) {
			albumCount += a.optString("creator").equals(id) ? 1 : 0;
		}
		o.put("topicCount", topicCount).put("albumCount", albumCount);
		JSONArray sports = new JSONArray();
		JSONArray followed = u.optJSONArray("followSportIds");
		for (int i = 0; followed != null && i < followed.length(); i++) {
			sports.put(sport(followed.getInt(i)));
		}
		o.put("followSports", sports);
		return o;
	}

	JSONObject userJson(String userId) throws Exception {
		return userJson(users.get(userId));
	}

	String nickName(String userId) {
		JSONObject u = users.get(userId);
		return u == null ? "" : u.optString("nickName");
	}

	String avatarUrl(String userId) throws Exception {
		return userJson(userId).optString("avatarUrl");
	}

	int relation(String teamId, String userId) {
		for (JSONObject m : members) {
			if (m.optString("teamId").equals(teamId) && m.optString("userId").equals(userId)) {
				return m.optInt("relation");
			}
		}
		return 0;
	}

	JSONObject member(String teamId, String userId) {
		for (JSONObject m : members) {
			if (m.optString("teamId").equals(teamId) && m.optString("userId").equals(userId)) {
				return m;
			}
		}
		return null;
	}

	boolean follows(String userId, String kind, String id) {
		return follow(userId, kind, id) != null;
	}

	JSONObject follow(String userId, String kind, String id) {
		for (JSONObject f : follows) {
			if (f.optString("userId").equals(userId) && f.optString("kind").equals(kind) && f.optString("id").equals(id)) {
				return f;
			}
		}
		return null;
	}

	List<JSONObject> coordinatesOf(String ownerKind, String ownerId) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject c : coordinates.values()) {
			if (c.optString("ownerKind").equals(ownerKind) && c.optString("ownerId").equals(ownerId)) {
				out.add(coordinateJson(c));
			}
		}
		return out;
	}

	static JSONObject coordinateJson(JSONObject c) throws Exception {
		JSONObject o = copy(c);
		o.remove("ownerKind");
		o.remove("ownerId");
		return o;
	}

	/** Team: stored fields, sport name, avatar domains, counts and managers. */
	JSONObject teamJson(JSONObject t) throws Exception {
		JSONObject o = copy(t);
		String id = t.optString("teamId");
		o.remove("activityTimes");
		o.put("imageDomain", imageDomain).put("imagesDomain", imageDomain);
		o.put("sportName", sport(t.optInt("sportId")).optString("sportName"));
		o.put("ownerName", nickName(t.optString("ownerId")));
		o.put("teamCoordinates", new JSONArray(coordinatesOf("team", id)));
		JSONArray times = new JSONArray();
		JSONObject at = t.optJSONObject("activityTimes");
		if (at != null) {
			for (String k : new String[]{"0", "1", "2"}) {
				if (at.optBoolean(k) || at.optInt(k) == 1) {
					times.put(new JSONObject().put("activityTime", Integer.parseInt(k)));
				}
			}
		}
		o.put("teamActivityTimes", times);
		int memberCount = 0;
		JSONArray managers = new JSONArray();
		for (JSONObject m : members) {
			if (m.optString("teamId").equals(id)) {
				memberCount++;
				if (m.optInt("relation") == 1 || m.optInt("relation") == 4) {
					managers.put(m.optString("userId"));
				}
			}
		}
		o.put("memberCount", memberCount).put("managers", managers);
		int activityCount = 0, topicCount = 0, albumCount = 0, scoreCount = 0;
		for (JSONObject a : activities.values()) {
			activityCount += a.optJSONObject("team") != null && a.getJSONObject("team").optString("teamId").equals(id) ? 1 : 0;
		}
		for (JSONObject a : topics.values()) {
			topicCount += a.optString("teamId").equals(id) ? 1 : 0;
		}
		for (JSONObject a : albums.values()) {
			albumCount += a.optString("teamId").equals(id) ? 1 : 0;
		}
		for (JSONObject a : tournaments.values()) {
			scoreCount += a.optString("teamId").equals(id) && a.has("hostTeamScore") ? 1 : 0;
		}
		o.put("activityCount", activityCount).put("topicCount", topicCount).put("albumCount", albumCount).put("scoreCount", scoreCount);
		return o;
	}

	JSONObject teamJson(String teamId) throws Exception {
		JSONObject t = teams.get(teamId);
		return t == null ? new JSONObject() : teamJson(t);
	}

	/** MatchInfo for a caller: seeded fields plus follow/apply state and counts. */
	JSONObject matchJson(JSONObject m, String userId) throws Exception {
		JSONObject o = copy(m);
		String id = m.optString("teamId");
		o.put("imageDomain", imageDomain).put("imagesDomain", imageDomain);
		o.put("requestUserIsFollower", follows(userId, "match", id));
		o.put("requestUserIsApplied", applyOf(id, userId) != null);
		o.put("applyUserCount", appliesOf(id).size());
		return o;
	}

	List<JSONObject> appliesOf(String matchId) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject a : applies) {
			if (a.optString("matchId").equals(matchId)) {
				out.add(a);
			}
		}
		return out;
	}

	JSONObject applyOf(String matchId, String userId) {
		for (JSONObject a : applies) {
			if (a.optString("matchId").equals(matchId) && a.optString("userId").equals(userId) && a.optInt("applyType") != 3) {
				return a;
			}
		}
		return null;
	}

	// ---- praise and comment counts of any (ownerId, ownerType)

	/** The resource of the post whose id comes as ownerId (the post detail and its praiser list send it), else ownerId itself. */
	String resource(String ownerId) {
		JSONObject p = posts.get(ownerId);
		return p == null ? ownerId : p.optString("resourceId");
	}

	List<JSONObject> praisesOf(String ownerId) {
		List<JSONObject> out = new ArrayList<>();
		String owner = resource(ownerId);
		for (JSONObject p : praises) {
			if (p.optString("ownerId").equals(owner)) {
				out.add(p);
			}
		}
		Collections.reverse(out);
		return out;
	}

	boolean praised(String ownerId, String userId) {
		String owner = resource(ownerId);
		for (JSONObject p : praises) {
			if (p.optString("ownerId").equals(owner) && p.optString("userId").equals(userId)) {
				return true;
			}
		}
		return false;
	}

	List<JSONObject> commentsOf(String ownerId) {
		List<JSONObject> out = new ArrayList<>();
		String owner = resource(ownerId);
		for (JSONObject c : comments.values()) {
			if (c.optString("ownerId").equals(owner)) {
				out.add(c);
			}
		}
		Collections.reverse(out);
		return out;
	}

	JSONObject praiserJson(JSONObject p) throws Exception {
		return new JSONObject().put("userId", p.optString("userId")).put("nickName", nickName(p.optString("userId")))
				.put("praiseTime", p.optLong("praiseTime")).put("avatarUrl", avatarUrl(p.optString("userId")));
	}

	JSONArray praisers(String ownerId) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject p : praisesOf(ownerId)) {
			out.put(praiserJson(p));
		}
		return out;
	}

	JSONObject commentJson(JSONObject c) throws Exception {
		JSONObject o = copy(c);
		o.put("creatorName", nickName(c.optString("creatorId"))).put("avatarUrl", avatarUrl(c.optString("creatorId")));
		return o;
	}

	JSONObject picJson(JSONObject p) throws Exception {
		return new JSONObject().put("albumId", p.optString("albumId")).put("topicId", p.optString("topicId"))
				.put("picName", p.optString("picName")).put("createTime", p.optLong("createTime"))
				.put("imageDomain", imageDomain).put("imagesDomain", imageDomain);
	}

	/** Photo: stored fields plus praise and comment counts for the caller. */
	JSONObject photoJson(JSONObject p, String userId) throws Exception {
		JSONObject o = copy(p);
		String pic = p.optString("picName");
		o.put("imageDomain", imageDomain).put("imagesDomain", imageDomain).put("url", imageUrl(pic));
		JSONObject album = albums.get(p.optString("albumId"));
		o.put("albumName", album == null ? "" : album.optString("albumName"));
		o.put("creatorNickName", nickName(p.optString("creator")));
		o.put("praiseCount", praisesOf(pic).size()).put("commentCount", commentsOf(pic).size());
		o.put("isUserPraised", praised(pic, userId) ? 1 : 0);
		return o;
	}

	List<JSONObject> photosOf(String albumId) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject p : photos.values()) {
			if (p.optString("albumId").equals(albumId)) {
				out.add(p);
			}
		}
		return out;
	}

	/** Album with its covers, pictures, counts and creator. */
	JSONObject albumJson(JSONObject a, String userId) throws Exception {
		JSONObject o = copy(a);
		List<JSONObject> pics = photosOf(a.optString("albumId"));
		JSONArray all = new JSONArray(), covers = new JSONArray();
		for (JSONObject p : pics) {
			all.put(photoJson(p, userId));
			if (covers.length() < 4) {
				covers.put(photoJson(p, userId));
			}
		}
		o.put("albumPics", all).put("albumCovers", covers).put("picCount", pics.size());
		o.put("creatorNickName", nickName(a.optString("creator"))).put("creatorAvatarUrl", avatarUrl(a.optString("creator")));
		return o;
	}

	/** Topic with pictures, creator and team. */
	JSONObject topicJson(JSONObject t) throws Exception {
		JSONObject o = copy(t);
		o.put("imageDomain", imageDomain).put("imagesDomain", imageDomain);
		JSONArray pics = new JSONArray();
		JSONArray names = t.optJSONArray("picNames");
		for (int i = 0; names != null && i < names.length(); i++) {
			pics.put(new JSONObject().put("topicId", t.optString("topicId")).put("picName", names.getString(i))
					.put("createTime", t.optLong("createTime")).put("imageDomain", imageDomain).put("imagesDomain", imageDomain));
		}
		o.remove("picNames");
		o.put("topicPics", pics).put("coverPic", pics.length() > 0 ? pics.getJSONObject(0).getString("picName") : "");
		o.put("creatorName", nickName(t.optString("creator"))).put("avatarUrl", avatarUrl(t.optString("creator")));
		o.put("createUser", userJson(t.optString("creator")));
		o.put("team", teamJson(t.optString("teamId")));
		o.put("description", t.optString("topicContent"));
		return o;
	}

	/** Post (feed item or remark) with praise and comment state for the caller. */
	JSONObject postJson(JSONObject p, String userId) throws Exception {
		JSONObject o = copy(p);
		String owner = p.optString("resourceId");
		String uid = p.optString("userId");
		o.put("nickName", nickName(uid)).put("avatarUrl", avatarUrl(uid));
		o.put("imageDomain", imageDomain).put("imagesDomain", imageDomain);
		JSONObject team = teams.get(p.optString("teamId")), m = match(p.optString("teamId"));
		o.put("name", p.optInt("type") == 10 && m != null ? m.optString("title") : team != null ? team.optString("teamZHName") : nickName(uid));
		o.put("praiseCount", praisesOf(owner).size()).put("commentCount", commentsOf(owner).size());
		o.put("requestUserIsPraise", praised(owner, userId));
		JSONArray pu = new JSONArray();
		for (JSONObject pr : praisesOf(owner)) {
			pu.put(userJson(pr.optString("userId")));
		}
		o.put("praiseUsers", pu);
		if (!o.has("dsTarget")) {
			o.put("dsTarget", new JSONArray());
		}
		if (!o.has("pics")) {
			o.put("pics", new JSONArray());
		}
		return o;
	}

	/** A feed item for something just written (topic, album, activity, remark). */
	JSONObject addPost(String userId, int type, String resourceId, String teamId, int sportId, String content, JSONArray pics, String link) throws Exception {
		String id = id();
		JSONObject p = new JSONObject().put("id", id).put("userId", userId).put("type", type).put("resourceId", resourceId)
				.put("teamId", teamId).put("sportId", sportId).put("content", content).put("pics", pics == null ? new JSONArray() : pics)
				.put("publishTime", now()).put("link", link == null ? "" : link).put("isTop", 0).put("dsTarget", new JSONArray());
		JSONObject u = users.get(userId);
		if (u != null) {
			p.put("addressName", u.optString("addressName")).put("geoHashStr", u.optString("geoHashStr"));
		}
		posts.put(id, p);
		return p;
	}

	void removePostsOf(String resourceId) throws Exception {
		List<String> gone = new ArrayList<>();
		for (JSONObject p : posts.values()) {
			if (p.optString("resourceId").equals(resourceId)) {
				gone.add(p.optString("id"));
			}
		}
		for (String g : gone) {
			posts.remove(g);
		}
	}

	/** A message to a user in a box (other|praise|comment); type is the resource code the list opens; resources are name/value pairs. */
	JSONObject addMessage(String toUserId, String fromUserId, String box, int type, String title, String content, String... resources) throws Exception {
		if (toUserId == null || toUserId.isEmpty() || toUserId.equals(fromUserId)) {
			return null;
		}
		String id = id();
		JSONArray res = new JSONArray();
		for (int i = 0; i + 1 < resources.length; i += 2) {
			res.put(new JSONObject().put("resourceName", resources[i]).put("resourceId", resources[i + 1]));
		}
		JSONObject m = new JSONObject().put("messageId", id).put("toUserId", toUserId).put("senderId", fromUserId).put("box", box)
				.put("messageType", type).put("title", title).put("content", content).put("sendTime", now())
				.put("hasRead", 0).put("hasHandle", false).put("messageResourceIds", res);
		messages.put(id, m);
		return m;
	}
}
