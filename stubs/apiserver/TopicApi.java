// Stand-in for the app's API server: topics, the generic comments and praises keyed by
// (ownerId, ownerType), the feed (dynamic states) and the user's messages (api.md 2.5, 2.6).
package apiserver;

import apiserver.ApiServer.Fail;
import apiserver.ApiServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class TopicApi {
	private TopicApi() throws Exception {
	}

	static void register(final ApiServer s) throws Exception {
		final Store st = s.store;
		s.on("/team/topics", r -> r.page(topics(st, r.s("teamId"), null)));
		s.on("/team/topics/my", r -> r.page(topics(st, r.s("teamId"), r.myId())));
		s.on("/topics/my", r -> r.page(topics(st, null, r.myId())));
		s.on("/topics/user", r -> r.page(topics(st, null, r.s("userId"))));
		s.on("/team/topic", r -> st.topicJson(topic(st, r.s("topicId"))));
		s.on("/team/topic/edit", r -> {
			String me = r.myId();
			if (r.s("topicTitle").trim().isEmpty() && r.s("topicContent").trim().isEmpty()) {
				throw new Fail(20010, "请填写话题内容");
			}
			JSONObject t = st.topics.get(r.s("topicId"));
			if (t != null && !t.optString("creator").equals(me)) {
				throw new Fail(20010, "无权编辑该话题");
			}
			if (t == null && !r.s("teamId").isEmpty() && st.relation(r.s("teamId"), me) == 0) {
				throw new Fail(20010, "只有团队成员可以发布话题");
			}
			boolean created = t == null;
			if (created) {
				String id = st.id();
				t = new JSONObject().put("topicId", id).put("creator", me).put("createTime", Store.now()).put("teamId", r.s("teamId"));
				st.topics.put(id, t);
			}
			JSONArray pics = new JSONArray();
			for (String p : r.s("picNames").split(",")) {
				if (!p.trim().isEmpty()) {
					pics.put(p.trim());
				}
			}
			t.put("topicTitle", r.s("topicTitle")).put("topicContent", r.s("topicContent")).put("sportId", r.i("sportId", 0))
					.put("picNames", pics).put("updateTime", Store.now());
			if (created) {
				st.addPost(me, 3, t.optString("topicId"), r.s("teamId"), r.i("sportId", 0),
						r.s("topicTitle").isEmpty() ? r.s("topicContent") : r.s("topicTitle"), pics, "gartezo://open?msg_type=3&id=" + t.optString("topicId"));
			}
			throw new Fail(ApiServer.OK, "发布成功", st.topicJson(t));
		});
		s.on("/team/topic/delete", r -> {
			JSONObject t = topic(st, r.s("topicId"));
			String me = r.myId();
			if (!t.optString("creator").equals(me) && !TeamApi.manages(st, t.optString("teamId"), me)) {
				throw new Fail(30004, "无权删除该话题");
			}
			st.topics.remove(t.optString("topicId"));
			st.removePostsOf(t.optString("topicId"));
			return null;
		});
		s.on("/topic/user/delete", r -> {
			JSONObject t = st.topics.get(r.s("topicId"));
			if (t == null || !t.optString("creator").equals(r.myId())) {
				throw new Fail(30004, "删除失败");
			}
			st.topics.remove(t.optString("topicId"));
			st.removePostsOf(t.optString("topicId"));
			return null;
		});

		// ---- comments
		s.on("/comments", r -> {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject c : st.commentsOf(r.s("ownerId"))) {
				out.add(st.commentJson(c));
			}
			return r.page(out);
		});
		s.on("/comments/my", r -> {
			String me = r.myId();
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject c : Store.newest(st.comments.values())) {
				if (c.optString("creatorId").equals(me)) {
					out.add(st.commentJson(c));
				}
			}
			return r.page(out);
		});
		s.on("/comment/edit", r -> {
			String me = r.myId();
			if (r.s("content").trim().isEmpty()) {
				throw new Fail(20010, "请填写评论内容");
			}
			if (r.s("ownerId").isEmpty()) {
				throw new Fail(20010, "评论对象不存在");
			}
			String id = st.id();
			int type = r.i("messageType", 0);
			JSONObject c = new JSONObject().put("commentId", id).put("ownerId", st.resource(r.s("ownerId"))).put("commentType", type)
					.put("replyTo", r.s("replyTo")).put("replyToName", r.s("replyToName").isEmpty() ? st.nickName(r.s("replyTo")) : r.s("replyToName")).put("createTime", Store.now())
					.put("lastModifiedTime", Store.now()).put("creatorId", me).put("content", r.s("content")).put("linkUrl", owner(st, r.s("ownerId"), type)[2]);
			st.comments.put(id, c);
			String[] o = owner(st, r.s("ownerId"), type);
			String target = r.s("targetOwner").isEmpty() ? o[0] : r.s("targetOwner");
			st.addMessage(target, me, "comment", type, st.nickName(me) + " 评论了你的" + o[3], r.s("content"), ids(type, r.s("ownerId"), o[2]));
			if (!r.s("replyTo").isEmpty() && !r.s("replyTo").equals(target)) {
				st.addMessage(r.s("replyTo"), me, "comment", type, st.nickName(me) + " 回复了你", r.s("content"), ids(type, r.s("ownerId"), o[2]));
			}
			return st.commentJson(c);
		});
		s.on("/comment/delete", r -> {
			JSONObject c = st.comments.get(r.s("commentId"));
			if (c == null || !c.optString("creatorId").equals(r.myId())) {
				throw new Fail(30004, "删除失败");
			}
			st.comments.remove(r.s("commentId"));
			return null;
		});

		// ---- praises
		s.on("/praise", r -> {
			praise(st, r, r.s("ownerId"), r.i("ownerType", 0), r.s("link"));
			return st.praisers(r.s("ownerId"));
		});
		s.on("/cancelPraise", r -> {
			unpraise(st, r, r.s("ownerId"));
			return st.praisers(r.s("ownerId"));
		});
		s.on("/isPraiseUser", r -> new JSONObject().put("isPraiseUser", st.praised(r.s("ownerId"), r.uid())));
		s.on("/praiseUsers", r -> r.page(MatchApi.listOf(st.praisers(r.s("ownerId")))));
		s.on("/praiseCount", r -> new JSONObject().put("count", st.praisesOf(r.s("ownerId")).size()));
		s.on("/getCommentAndPraiseCount", r -> new JSONObject().put("praiseCount", st.praisesOf(r.s("ownerId")).size())
				.put("commentCount", st.commentsOf(r.s("ownerId")).size()));
		s.on("/userPraises", r -> {
			String me = r.myId();
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject p : Store.newest(st.praises)) {
				if (p.optString("userId").equals(me)) {
					String[] o = owner(st, p.optString("ownerId"), p.optInt("ownerType"));
					out.add(new JSONObject().put("objectId", p.optString("ownerId")).put("objectType", p.optInt("ownerType"))
							.put("praiseTime", p.optLong("praiseTime")).put("title", o[1])
							.put("link", p.optString("link").isEmpty() ? o[2] : p.optString("link")));
				}
			}
			return r.page(out);
		});

		// ---- feed
		s.on("/dynamicStates", r -> {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject p : Store.newest(st.posts.values())) {
				if (r.s("sportId").isEmpty() || r.s("sportId").equals("0") || String.valueOf(p.optInt("sportId")).equals(r.s("sportId"))) {
					out.add(st.postJson(p, r.uid()));
				}
			}
			return r.page(out);
		});
		s.on("/myDynamicStates", r -> {
			String me = r.myId();
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject p : Store.newest(st.posts.values())) {
				if (p.optString("userId").equals(me)) {
					out.add(st.postJson(p, me));
				}
			}
			return r.page(out);
		});
		s.on("/dynamicState/*", r -> st.postJson(post(st, r.seg(0)), r.uid()));
		s.on("/dynamicState/praise", r -> {
			JSONObject p = post(st, r.s("dynamicStateId"));
			praise(st, r, p.optString("resourceId"), p.optInt("type"), p.optString("link"));
			return null;
		});
		s.on("/dynamicState/cancelPraise", r -> {
			unpraise(st, r, post(st, r.s("dynamicStateId")).optString("resourceId"));
			return null;
		});
		s.on("/dynamicState/delete", r -> {
			JSONObject p = st.posts.get(r.s("dynamicStateId"));
			if (p == null || !p.optString("userId").equals(r.myId())) {
				throw new Fail(30004, "删除失败");
			}
			st.posts.remove(p.optString("id"));
			return null;
		});

		// ---- messages
		s.on("/message/other/my", r -> messages(st, r, "other"));
		s.on("/message/praise/my", r -> messages(st, r, "praise"));
		s.on("/message/comments/my", r -> messages(st, r, "comment"));
		s.on("/messages/delete", r -> {
			JSONObject m = st.messages.get(r.s("messageId"));
			if (m == null || !m.optString("toUserId").equals(r.myId())) {
				throw new Fail(30004, "删除失败");
			}
			st.messages.remove(r.s("messageId"));
			return null;
		});
	}

	private static JSONObject topic(Store st, String id) throws Exception {
		JSONObject t = st.topics.get(id);
		if (t == null) {
			throw new Fail(20015, "话题已被删除");
		}
		return t;
	}

	private static JSONObject post(Store st, String id) throws Exception {
		JSONObject p = st.posts.get(id);
		if (p == null) {
			throw new Fail(20015, "动态已被删除");
		}
		return p;
	}

	private static List<JSONObject> topics(Store st, String teamId, String creator) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject t : Store.newest(st.topics.values())) {
			if ((teamId == null || t.optString("teamId").equals(teamId)) && (creator == null || t.optString("creator").equals(creator))) {
				out.add(st.topicJson(t));
			}
		}
		return out;
	}

	/** Who owns a praised or commented resource: {creator userId, title, link, kind name}. */
	static String[] owner(Store st, String ownerId, int type) throws Exception {
		JSONObject o;
		if ((o = st.topics.get(ownerId)) != null) {
			return new String[]{o.optString("creator"), o.optString("topicTitle"), "gartezo://open?msg_type=3&id=" + ownerId, "话题"};
		}
		if ((o = st.albums.get(ownerId)) != null) {
			return new String[]{o.optString("creator"), o.optString("albumName"), "gartezo://open?msg_type=17&id=" + ownerId, "相册"};
		}
		if ((o = st.photos.get(ownerId)) != null) {
			return new String[]{o.optString("creator"), o.optString("picDesc"), "", "照片"};
		}
		if ((o = st.activities.get(ownerId)) != null) {
			return new String[]{o.optString("creatorId"), o.optString("title"), "gartezo://open?msg_type=1&id=" + ownerId, "活动"};
		}
		if ((o = st.posts.get(ownerId)) != null) {
			return new String[]{o.optString("userId"), o.optString("content"), o.optString("link"), type == 30 ? "点评" : "动态"};
		}
		if ((o = st.match(ownerId)) != null) {
			return new String[]{"", o.optString("title"), "gartezo://open?msg_type=29&id=" + ownerId, "赛事"};
		}
		if ((o = st.news(ownerId)) != null) {
			return new String[]{"", o.optString("title"), o.optString("link"), "文章"};
		}
		return new String[]{"", "", "", "内容"};
	}

	/** The resource ids a message carries, under the names MyMessageListActivity reads per type. */
	private static String[] ids(int type, String ownerId, String link) throws Exception {
		switch (type) {
			case 1:
			case 9:
				return new String[]{"tournamentId", ownerId};
			case 2:
			case 17:
				return new String[]{"albumId", ownerId};
			case 3:
				return new String[]{"topicId", ownerId};
			case 23:
				return new String[]{"picName", ownerId};
			case 16:
			case 29:
				return new String[]{"matchId", ownerId};
			default:
				return new String[]{"resourceId", ownerId, "link", link};
		}
	}

	private static void praise(Store st, Req r, String ownerId, int type, String link) throws Exception {
		String me = r.myId();
		if (ownerId.isEmpty()) {
			throw new Fail(20010, "点赞对象不存在");
		}
		if (st.praised(ownerId, me)) {
			return;
		}
		st.praises.add(new JSONObject().put("ownerId", st.resource(ownerId)).put("ownerType", type).put("userId", me).put("praiseTime", Store.now()).put("link", link));
		String[] o = owner(st, ownerId, type);
		st.addMessage(o[0], me, "praise", type, st.nickName(me) + " 赞了你的" + o[3], o[1], ids(type, ownerId, link.isEmpty() ? o[2] : link));
	}

	private static void unpraise(Store st, Req r, String ownerId) throws Exception {
		String me = r.myId(), owner = st.resource(ownerId);
		for (int i = st.praises.size() - 1; i >= 0; i--) {
			if (st.praises.get(i).optString("ownerId").equals(owner) && st.praises.get(i).optString("userId").equals(me)) {
				st.praises.remove(i);
			}
		}
	}

	private static JSONArray messages(Store st, Req r, String box) throws Exception {
		String me = r.myId();
		List<JSONObject> out = new ArrayList<>();
		List<JSONObject> shown = new ArrayList<>();
		for (JSONObject m : Store.newest(st.messages.values())) {
			if (m.optString("toUserId").equals(me) && m.optString("box").equals(box)) {
				JSONObject o = Store.copy(m);
				o.remove("toUserId");
				o.remove("box");
				out.add(o.put("sender", st.userJson(m.optString("senderId"))));
				shown.add(m);
			}
		}
		JSONArray page = r.page(out);
		for (JSONObject m : shown) {
			m.put("hasRead", 1);
		}
		return page;
	}
}
