// Stand-in for the app's API server: albums of teams, users, activities and matches, their photos
// (the bytes go to the upload stand-in; here only picNames), and the match photo leaderboards
// (api.md 2.4).
package apiserver;

import apiserver.ApiServer.Fail;
import apiserver.ApiServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AlbumApi {
	private AlbumApi() throws Exception {
	}

	static void register(final ApiServer s) throws Exception {
		final Store st = s.store;
		s.on("/team/albums", r -> r.page(albums(st, r, "teamId", r.s("teamId"), null)));
		s.on("/team/albums/my", r -> r.page(albums(st, r, "teamId", r.s("teamId"), r.myId())));
		s.on("/albums/my", r -> r.page(albums(st, r, null, null, r.myId())));
		s.on("/albums/user", r -> r.page(albums(st, r, null, null, r.s("userId"))));
		s.on("/albumPics", r -> {
			JSONObject a = album(st, r.s("albumId"));
			JSONArray pics = new JSONArray();
			for (JSONObject p : st.photosOf(a.optString("albumId"))) {
				pics.put(st.picJson(p));
			}
			return new JSONObject().put("pics", pics).put("album", st.albumJson(a, r.uid())).put("createUser", st.userJson(a.optString("creator")))
					.put("team", st.teamJson(a.optString("teamId")));
		});
		s.on("/team/album/edit", r -> {
			String me = r.myId();
			// a new match album is made unnamed (NewEditMatchAlbumActivity's name panel is hidden then)
			if (r.s("albumName").trim().isEmpty() && (r.s("matchId").isEmpty() || !r.s("albumId").isEmpty())) {
				throw new Fail(20010, "请填写相册名称");
			}
			JSONObject a = st.albums.get(r.s("albumId"));
			if (a != null) {
				if (!a.optString("creator").equals(me)) {
					throw new Fail(20010, "无权编辑该相册");
				}
			} else {
				if (!r.s("teamId").isEmpty() && st.relation(r.s("teamId"), me) == 0) {
					throw new Fail(20010, "只有团队成员可以创建团队相册");
				}
				String id = st.id();
				a = new JSONObject().put("albumId", id).put("creator", me).put("createTime", Store.now()).put("teamId", r.s("teamId"))
						.put("matchId", r.s("matchId")).put("activityId", r.s("activityId"));
				st.albums.put(id, a);
			}
			a.put("albumName", r.s("albumName")).put("albumDesc", r.s("albumDesc")).put("updateTime", Store.now());
			if (!r.s("sportId").isEmpty()) {
				a.put("sportId", r.i("sportId", 0));
			} else if (!r.s("matchId").isEmpty() && st.match(r.s("matchId")) != null) {
				a.put("sportId", st.match(r.s("matchId")).optInt("sportId"));
			}
			return st.albumJson(a, me);
		});
		s.on("/team/album/addPic", r -> {
			JSONObject a = own(st, r);
			addPic(st, a, r.s("picName"), r.myId());
			return null;
		});
		s.on("/team/album/afterAddAlbumPic", r -> {
			JSONObject a = own(st, r);
			for (String p : r.s("picNames").split(",")) {
				addPic(st, a, p.trim(), r.myId());
			}
			return null;
		});
		s.on("/team/album/deletePic", r -> {
			String me = r.myId();
			JSONObject p = st.photos.get(r.s("picName"));
			if (p == null) {
				throw new Fail(30004, "照片不存在");
			}
			JSONObject a = st.albums.get(p.optString("albumId"));
			if (!p.optString("creator").equals(me) && !(a != null && (a.optString("creator").equals(me) || TeamApi.manages(st, a.optString("teamId"), me)))) {
				throw new Fail(30004, "无权删除该照片");
			}
			st.photos.remove(r.s("picName"));
			for (JSONObject post : st.posts.values()) {
				JSONArray pics = post.optJSONArray("pics");
				for (int i = pics == null ? -1 : pics.length() - 1; i >= 0; i--) {
					if (pics.optString(i).equals(r.s("picName"))) {
						pics.remove(i);
					}
				}
			}
			return null;
		});
		s.on("/team/album/delete", r -> {
			JSONObject a = album(st, r.s("albumId"));
			String me = r.myId();
			if (!a.optString("creator").equals(me) && !TeamApi.manages(st, a.optString("teamId"), me)) {
				throw new Fail(30004, "无权删除该相册");
			}
			delete(st, a);
			return null;
		});
		s.on("/album/user/delete", r -> {
			JSONObject a = st.albums.get(r.s("albumId"));
			if (a == null || !a.optString("creator").equals(r.myId())) {
				throw new Fail(30004, "删除失败");
			}
			delete(st, a);
			return null;
		});
		s.on("/album/editPic", r -> {
			JSONObject p = st.photos.get(r.s("picName"));
			if (p == null || !p.optString("creator").equals(r.myId())) {
				throw new Fail(20010, "无权编辑该照片");
			}
			p.put("picDesc", r.s("picDesc"));
			return null;
		});
		s.on("/match/pic", r -> {
			JSONObject p = st.photos.get(r.s("picName"));
			if (p == null) {
				throw new Fail(20015, "照片已被删除");
			}
			return st.photoJson(p, r.uid()).put("filePath", "");
		});
		s.on("/activity/album/list", r -> {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject a : Store.newest(st.albums.values())) {
				if (a.optString("activityId").equals(r.s("activityId")) && !r.s("activityId").isEmpty()) {
					out.add(momentDetail(st, a, r.uid()));
				}
			}
			return r.page(out);
		});
		s.on("/activity/album/view", r -> momentDetail(st, album(st, r.s("albumId")), r.uid()));
		s.on("/match/album/view", r -> momentDetail(st, album(st, r.s("albumId")), r.uid()));
		s.on("/activity/album/latestPics", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject p : Store.newest(st.photos.values())) {
				JSONObject a = st.albums.get(p.optString("albumId"));
				if (a != null && a.optString("activityId").equals(r.s("activityId")) && out.length() < 8) {
					out.put(st.picJson(p));
				}
			}
			return out;
		});
		s.on("/match/album/pics", r -> {
			String me = r.uid();
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject p : matchPhotos(st, r.s("matchId"))) {
				if ((r.s("creator").isEmpty() || p.optString("creator").equals(r.s("creator")))
						&& (p.optString("picDesc") + st.nickName(p.optString("creator"))).contains(r.s("key"))) {
					out.add(st.photoJson(p, me));
				}
			}
			if (r.s("sortKey").equals("1")) {
				out.sort((a, b) -> b.optInt("praiseCount") - a.optInt("praiseCount"));
			} else if (r.s("sortKey").equals("2")) {
				out.sort((a, b) -> b.optInt("commentCount") - a.optInt("commentCount"));
			}
			return r.page(out);
		});
		s.on("/match/picPraiseLeaderBoard", r -> r.page(picBoard(st, r.s("matchId"))));
		s.on("/match/myPicPraiseLeaderBoard", r -> {
			String me = r.myId();
			for (JSONObject p : picBoard(st, r.s("matchId"))) {
				if (p.optString("creator").equals(me)) {
					return p;
				}
			}
			return new JSONObject();
		});
		s.on("/match/album/publisherLeaderBoard", r -> r.page(publisherBoard(st, r.s("matchId"))));
		s.on("/match/album/myPublisherLeaderBoard", r -> {
			String me = r.myId();
			for (JSONObject p : publisherBoard(st, r.s("matchId"))) {
				if (p.optString("creator").equals(me)) {
					return p;
				}
			}
			return new JSONObject();
		});
		s.on("/getProperty", r -> new JSONObject().put("text", st.seed.getJSONObject("properties").optString(r.s("type"))));
	}

	private static JSONObject album(Store st, String id) throws Exception {
		JSONObject a = st.albums.get(id);
		if (a == null) {
			throw new Fail(20015, "相册已被删除");
		}
		return a;
	}

	/** The album named by albumId, which the caller may add to (its creator or a team member). */
	private static JSONObject own(Store st, Req r) throws Exception {
		String me = r.myId();
		JSONObject a = album(st, r.s("albumId"));
		if (!a.optString("creator").equals(me) && (a.optString("teamId").isEmpty() || st.relation(a.optString("teamId"), me) == 0)
				&& a.optString("matchId").isEmpty() && a.optString("activityId").isEmpty()) {
			throw new Fail(20010, "无权上传到该相册");
		}
		return a;
	}

	private static List<JSONObject> albums(Store st, Req r, String key, String value, String creator) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject a : Store.newest(st.albums.values())) {
			if ((key == null || a.optString(key).equals(value)) && (creator == null || a.optString("creator").equals(creator))) {
				out.add(st.albumJson(a, r.uid()));
			}
		}
		return out;
	}

	/** A photo of an album; the album's feed item (type 2, 16 or 17) shows its pictures. */
	private static void addPic(Store st, JSONObject a, String picName, String me) throws Exception {
		if (picName.isEmpty() || st.photos.containsKey(picName)) {
			return;
		}
		st.photos.put(picName, new JSONObject().put("picName", picName).put("albumId", a.optString("albumId")).put("creator", me)
				.put("createTime", Store.now()).put("matchId", a.optString("matchId")).put("picDesc", ""));
		a.put("updateTime", Store.now());
		int type = !a.optString("matchId").isEmpty() ? 16 : !a.optString("activityId").isEmpty() ? 17 : 2;
		JSONObject post = null;
		for (JSONObject p : st.posts.values()) {
			if (p.optString("resourceId").equals(a.optString("albumId")) && p.optInt("type") == type) {
				post = p;
			}
		}
		if (post == null) {
			post = st.addPost(a.optString("creator"), type, a.optString("albumId"), a.optString("teamId"), a.optInt("sportId"),
					a.optString("albumName"), new JSONArray(), "gartezo://open?msg_type=" + type + "&id="
							+ (type == 16 ? a.optString("matchId") : a.optString("albumId")));
			post.put("matchId", a.optString("matchId"));
		}
		post.getJSONArray("pics").put(picName);
	}

	private static void delete(Store st, JSONObject a) throws Exception {
		st.albums.remove(a.optString("albumId"));
		for (JSONObject p : st.photosOf(a.optString("albumId"))) {
			st.photos.remove(p.optString("picName"));
		}
		st.removePostsOf(a.optString("albumId"));
	}

	static JSONObject momentDetail(Store st, JSONObject a, String me) throws Exception {
		String id = a.optString("albumId");
		JSONArray comments = new JSONArray();
		for (JSONObject c : st.commentsOf(id)) {
			comments.put(st.commentJson(c));
		}
		JSONObject act = st.activities.get(a.optString("activityId"));
		JSONObject m = st.match(a.optString("matchId"));
		return new JSONObject().put("album", st.albumJson(a, me)).put("praise", st.praisers(id)).put("comment", comments)
				.put("isUserPraised", st.praised(id, me) ? 1 : 0).put("commentCounts", comments.length()).put("praiseCount", st.praisesOf(id).size())
				.put("activityTitle", act == null ? "" : act.optString("title")).put("matchTitle", m == null ? "" : m.optString("title"));
	}

	private static List<JSONObject> matchPhotos(Store st, String matchId) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject p : Store.newest(st.photos.values())) {
			if (!matchId.isEmpty() && p.optString("matchId").equals(matchId)) {
				out.add(p);
			}
		}
		return out;
	}

	private static List<JSONObject> picBoard(Store st, String matchId) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject p : matchPhotos(st, matchId)) {
			out.add(new JSONObject().put("creator", p.optString("creator")).put("nickName", st.nickName(p.optString("creator")))
					.put("mpc", st.praisesOf(p.optString("picName")).size()).put("picName", p.optString("picName")));
		}
		out.sort((a, b) -> b.optInt("mpc") - a.optInt("mpc"));
		for (int i = 0; i < out.size(); i++) {
			out.get(i).put("index", i + 1);
		}
		return out;
	}

	private static List<JSONObject> publisherBoard(Store st, String matchId) throws Exception {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (JSONObject p : matchPhotos(st, matchId)) {
			Integer n = counts.get(p.optString("creator"));
			counts.put(p.optString("creator"), n == null ? 1 : n + 1);
		}
		List<JSONObject> out = new ArrayList<>();
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			JSONObject u = st.userJson(e.getKey());
			out.add(new JSONObject().put("creator", e.getKey()).put("nickName", u.optString("nickName")).put("gender", u.optInt("gender"))
					.put("birthday", u.optLong("birthday")).put("avatarUrl", u.optString("avatarUrl"))
					.put("description", u.optString("description")).put("picCount", e.getValue()));
		}
		out.sort((a, b) -> b.optInt("picCount") - a.optInt("picCount"));
		for (int i = 0; i < out.size(); i++) {
			out.get(i).put("index", i + 1);
		}
		return out;
	}
}
