// Stand-in for the app's API server: teams, members, join requests and invitations, follows,
// team venues, nearby teams and the teams' tournament records (api.md 2.2, 2.3 #64-71, 2.9).
package apiserver;

import apiserver.ApiServer.Fail;
import apiserver.ApiServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Registers the team routes on the server. Each handler reads request parameters and checks the
 * caller's relation in the store's members list: 1 is creator, 4 is manager, 0 is none. It then
 * changes store rows and returns JSON or null, or throws Fail. A Fail with ApiServer.OK sends a
 * success message along with data. Join requests and invitations wait at state 0 until handleJoin
 * sets 1 or 2 and marks the linked messages handled. A tournament row goes to the scored or
 * unscored list depending on whether it has hostTeamScore.
 */
final class TeamApi {
	private TeamApi() throws Exception {
	}

	static void register(final ApiServer s) throws Exception {
		final Store st = s.store;
		s.on("/team/add", r -> {
			String me = r.myId();
			if (r.s("teamName").isEmpty()) {
				throw new Fail(20010, "请输入团队名称");
			}
			for (JSONObject t : st.teams.values()) {
				if (t.optString("teamZHName").equals(r.s("teamName"))) {
					throw new Fail(20010, "团队名称已存在");
				}
			}
			String id = st.id();
			JSONObject t = new JSONObject().put("teamId", id).put("teamZHName", r.s("teamName")).put("ownerId", me)
					.put("sportId", r.i("sportId", 0)).put("createTime", Store.now()).put("description", "").put("teamAvatar", "")
					.put("telephone", r.me().optString("telephone")).put("type", "1")
					.put("province", r.sh("province")).put("city", r.sh("city")).put("direct", r.sh("direct"));
			try {
				t.put("activityTimes", new JSONObject(r.s("activityTimes")));
			} catch (Exception e) {
				t.put("activityTimes", new JSONObject());
			}
			st.teams.put(id, t);
			try {
				JSONArray cs = new JSONArray(r.s("teamCoordinates"));
				for (int i = 0; i < cs.length(); i++) {
					String cid = st.id();
					JSONObject c = Store.copy(cs.getJSONObject(i)).put("id", cid).put("ownerKind", "team").put("ownerId", id);
					c.put("isOften", c.optInt("isOften", 1));
					st.coordinates.put(cid, c);
				}
			} catch (Exception e) {
				// no venues given
			}
			st.members.add(new JSONObject().put("teamId", id).put("userId", me).put("relation", 1).put("createTime", Store.now()));
			throw new Fail(ApiServer.OK, "创建团队成功", st.teamJson(t));
		});
		s.on("/team/*", r -> {
			JSONObject t = st.teams.get(r.seg(0));
			if (t == null) {
				throw new Fail(20015, "团队已被删除");
			}
			return st.teamJson(t);
		});
		s.on("/team/getMyTeams", r -> {
			String me = r.myId();
			JSONArray create = new JSONArray(), join = new JSONArray(), follow = new JSONArray();
			for (JSONObject t : Store.newest(st.teams.values())) {
				int rel = st.relation(t.optString("teamId"), me);
				if (rel == 1) {
					create.put(st.teamJson(t));
				} else if (rel != 0) {
					join.put(st.teamJson(t));
				} else if (st.follows(me, "team", t.optString("teamId"))) {
					follow.put(st.teamJson(t));
				}
			}
			return new JSONObject().put("create", create).put("join", join).put("follow", follow);
		});
		s.on("/team/getMyCreateAndJoinTeams", r -> teamsWhere(st, r.myId(), false));
		s.on("/team/getUserManageTeams", r -> teamsWhere(st, r.myId(), true));
		s.on("/searchTeam", r -> {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject t : Store.newest(st.teams.values())) {
				if (t.optString("teamZHName").contains(r.s("keyword"))) {
					found.add(st.teamJson(t));
				}
			}
			return r.page(found);
		});
		s.on("/nearbyTeams", r -> {
			double lat = r.d("latitude"), lng = r.d("longitude");
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject t : st.teams.values()) {
				double best = -1;
				for (JSONObject c : st.coordinatesOf("team", t.optString("teamId"))) {
					double km = UserApi.distanceKm(lat, lng, c.optDouble("latitude"), c.optDouble("longitude"));
					best = best < 0 || km < best ? km : best;
				}
				if (best >= 0) {
					found.add(st.teamJson(t).put("distance", String.format("%.1fkm", best)).put("km", best));
				}
			}
			UserApi.sortByKm(found);
			return r.page(found);
		});
		s.on("/team/teamUsers", r -> {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject m : st.members) {
				String nick = st.nickName(m.optString("userId"));
				if (m.optString("teamId").equals(r.s("teamId")) && nick.contains(r.s("keyword"))) {
					found.add(Store.copy(m).put("nickName", nick).put("avatarUrl", st.avatarUrl(m.optString("userId")))
							.put("manager", m.optInt("relation") == 1 || m.optInt("relation") == 4));
				}
			}
			found.sort((a, b) -> order(a.optInt("relation")) - order(b.optInt("relation")));
			return r.page(found);
		});
		s.on("/team/isTeamManager", r -> new JSONObject().put("isManager", manages(st, r.s("teamId"), r.myId()) ? 1 : 0));
		s.on("/permission/isTeamUser", r -> {
			throw st.relation(r.s("teamId"), r.myId()) != 0 ? new Fail(30206, "是团队成员") : new Fail(30205, "不是团队成员");
		});
		s.on("/permission/isTeamFollower", r -> {
			throw st.follows(r.myId(), "team", r.s("teamId")) ? new Fail(30202, "已关注") : new Fail(30204, "未关注");
		});
		s.on("/team/follow", r -> {
			String me = r.myId();
			team(st, r.s("teamId"));
			if (st.relation(r.s("teamId"), me) != 0) {
				throw new Fail(30201, "已经是团队成员");
			}
			if (st.follows(me, "team", r.s("teamId"))) {
				throw new Fail(30202, "已关注该团队");
			}
			st.follows.add(new JSONObject().put("userId", me).put("kind", "team").put("id", r.s("teamId")));
			return null;
		});
		s.on("/team/unFollow", r -> {
			JSONObject f = st.follow(r.myId(), "team", r.s("teamId"));
			if (f == null) {
				throw new Fail(30203, "没有关注该团队");
			}
			st.follows.remove(f);
			return null;
		});
		s.on("/team/applyJoin", r -> {
			String me = r.myId();
			JSONObject t = team(st, r.s("teamId"));
			if (st.relation(r.s("teamId"), me) != 0) {
				throw new Fail(30201, "已经是团队成员");
			}
			String appId = st.id();
			st.teamApplications.put(appId, new JSONObject().put("applicationId", appId).put("teamId", r.s("teamId")).put("userId", me)
					.put("fromId", me).put("kind", "apply").put("introduction", r.s("introduction")).put("state", 0));
			for (JSONObject m : st.members) {
				if (m.optString("teamId").equals(r.s("teamId")) && (m.optInt("relation") == 1 || m.optInt("relation") == 4)) {
					st.addMessage(m.optString("userId"), me, "other", 4, st.nickName(me) + " 申请加入 " + t.optString("teamZHName"),
							r.s("introduction"), "applicationId", appId, "teamId", r.s("teamId"));
				}
			}
			return null;
		});
		s.on("/team/inviteJoin", r -> {
			String me = r.myId();
			JSONObject t = team(st, r.s("teamId"));
			if (!manages(st, r.s("teamId"), me)) {
				throw new Fail(20010, "只有管理员可以邀请");
			}
			if (!st.users.containsKey(r.s("userId"))) {
				throw new Fail(20003, "用户不存在");
			}
			if (st.relation(r.s("teamId"), r.s("userId")) != 0) {
				throw new Fail(30201, "已经是团队成员");
			}
			String appId = st.id();
			st.teamApplications.put(appId, new JSONObject().put("applicationId", appId).put("teamId", r.s("teamId"))
					.put("userId", r.s("userId")).put("fromId", me).put("kind", "invite").put("state", 0));
			st.addMessage(r.s("userId"), me, "other", 5, st.nickName(me) + " 邀请你加入 " + t.optString("teamZHName"), "",
					"applicationId", appId, "teamId", r.s("teamId"));
			return null;
		});
		s.on("/team/agreeJoin", r -> handleJoin(st, r, true));
		s.on("/team/rejectJoin", r -> handleJoin(st, r, false));
		s.on("/team/quitTeam", r -> {
			JSONObject m = st.member(r.s("teamId"), r.myId());
			if (m == null) {
				throw new Fail(30205, "不是团队成员");
			}
			if (m.optInt("relation") == 1) {
				throw new Fail(30005, "创建者不能退出团队");
			}
			st.members.remove(m);
			return null;
		});
		s.on("/team/manager/upgradeManager", r -> setRelation(st, r, 4));
		s.on("/team/manager/degradeManager", r -> setRelation(st, r, 2));
		s.on("/team/manager/deleteTeamUser", r -> {
			String me = r.myId();
			JSONObject m = st.member(r.s("teamId"), r.s("userId"));
			int mine = st.relation(r.s("teamId"), me);
			if (m == null || m.optInt("relation") == 1 || !(mine == 1 || mine == 4 && m.optInt("relation") == 2)) {
				throw new Fail(30207, "无权删除该成员");
			}
			st.members.remove(m);
			return null;
		});
		s.on("/team/info/teamZHName/edit", r -> {
			managed(st, r).put("teamZHName", r.s("teamZHName"));
			return null;
		});
		s.on("/team/info/description/edit", r -> {
			managed(st, r).put("description", r.s("description"));
			return null;
		});
		s.on("/team/info/avatar/edit", r -> {
			managed(st, r).put("teamAvatar", r.s("teamAvatar"));
			return new JSONObject().put("teamAvatar", r.s("teamAvatar")).put("imageDomain", st.imageDomain).put("imagesDomain", st.imageDomain);
		});
		s.on("/team/info/activityTime/edit", r -> {
			JSONObject t = managed(st, r);
			try {
				t.put("activityTimes", new JSONObject(r.s("activityTimes")));
			} catch (Exception e) {
				throw new Fail(20010, "活动时间格式不正确");
			}
			return null;
		});
		s.on("/team/coordinates", r -> new JSONArray(st.coordinatesOf("team", r.s("teamId"))));
		s.on("/team/info/coordinate/edit", r -> UserApi.saveCoordinate(st, r, "team", managed(st, r).optString("teamId")));
		s.on("/team/info/coordinate/delete", r -> {
			JSONObject c = st.coordinates.get(r.s("coordinateId"));
			if (c == null || !c.optString("ownerKind").equals("team") || !manages(st, c.optString("ownerId"), r.myId())) {
				throw new Fail(20010, "无权删除该地点");
			}
			st.coordinates.remove(r.s("coordinateId"));
			return null;
		});
		s.on("/getInvitation", r -> {
			JSONObject t = team(st, r.s("teamId"));
			String name = t.optString("teamZHName");
			return new JSONObject().put("teamName", name).put("link", st.base + "/web/team/" + t.optString("teamId"))
					.put("logo", st.imageUrl(t.optString("teamAvatar"))).put("title", "邀请你加入" + name)
					.put("desc", st.nickName(r.uid()) + "邀请你加入团队「" + name + "」");
		});

		// team tournaments (game records, model Match)
		s.on("/team/tournament", r -> {
			JSONObject m = st.tournaments.get(r.s("tournamentId"));
			if (m == null) {
				throw new Fail(20015, "比赛已被删除");
			}
			return matchJson(m);
		});
		s.on("/team/manager/tournament/save", r -> {
			JSONObject m = st.tournaments.get(r.s("id"));
			String teamId = m != null ? m.optString("teamId") : r.s("teamId");
			if (!manages(st, teamId, r.myId())) {
				throw new Fail(30005, "只有管理员可以编辑比赛");
			}
			if (m == null) {
				String id = st.id();
				m = new JSONObject().put("id", id).put("teamId", teamId).put("creatorId", r.myId()).put("createTime", Store.now());
				st.tournaments.put(id, m);
			}
			m.put("tournamentTime", time(r.s("tournamentTime")));
			for (String k : new String[]{"homeTeam", "homeStrip", "guestTeam", "guestStrip", "type", "description", "location", "geoHashStr"}) {
				m.put(k, r.s(k));
			}
			m.put("limitNum", r.i("limitNum", 0)).put("longitude", r.d("longitude")).put("latitude", r.d("latitude"));
			throw new Fail(ApiServer.OK, "保存成功", matchJson(m));
		});
		s.on("/team/tournament/tournamentsWithScore", r -> {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject m : Store.newest(st.tournaments.values())) {
				if (m.optString("teamId").equals(r.s("teamId")) && m.has("hostTeamScore")
						&& (m.optString("homeTeam") + m.optString("guestTeam")).contains(r.s("keyWord"))) {
					found.add(matchJson(m));
				}
			}
			return r.page(found);
		});
		s.on("/team/tournament/tournamentsWithScore/delete", r -> {
			JSONObject m = st.tournaments.get(r.s("tournamentId"));
			if (m == null || !manages(st, m.optString("teamId"), r.myId())) {
				throw new Fail(30005, "无权删除");
			}
			m.remove("hostTeamScore");
			m.remove("guestTeamScore");
			return null;
		});
		s.on("/team/tournament/tournamentsWithoutScore", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject m : Store.newest(st.tournaments.values())) {
				if (m.optString("teamId").equals(r.s("teamId")) && !m.has("hostTeamScore")) {
					out.put(matchJson(m));
				}
			}
			return out;
		});
		s.on("/team/tournament/updateTournamentScore", r -> {
			JSONObject m = st.tournaments.get(r.s("tournamentId"));
			String teamId = m != null ? m.optString("teamId") : r.s("teamId");
			if (!manages(st, teamId, r.myId())) {
				throw new Fail(30005, "只有管理员可以录入比分");
			}
			if (m == null) {
				String id = st.id();
				m = new JSONObject().put("id", id).put("teamId", teamId).put("creatorId", r.myId()).put("createTime", Store.now())
						.put("tournamentTime", time(r.s("tournamentTime"))).put("homeTeam", r.s("hostTeam")).put("guestTeam", r.s("guestTeam"))
						.put("activityId", r.s("activityId"));
				st.tournaments.put(id, m);
			}
			m.put("hostTeamScore", r.i("hostTeamScore", 0)).put("guestTeamScore", r.i("guestTeamScore", 0));
			return null;
		});
		s.on("/tournaments", r -> {
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject m : Store.newest(st.tournaments.values())) {
				all.add(matchJson(m));
			}
			return r.page(all);
		});
		s.on("/tournaments/relatedWithMe", r -> {
			String me = r.myId();
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject m : Store.newest(st.tournaments.values())) {
				if (st.relation(m.optString("teamId"), me) != 0 || st.follows(me, "team", m.optString("teamId"))) {
					all.add(matchJson(m));
				}
			}
			return r.page(all);
		});
	}

	private static int order(int relation) {
		return relation == 1 ? 0 : relation == 4 ? 1 : 2;
	}

	static JSONObject team(Store st, String teamId) throws Exception {
		JSONObject t = st.teams.get(teamId);
		if (t == null) {
			throw new Fail(20015, "团队已被删除");
		}
		return t;
	}

	static boolean manages(Store st, String teamId, String userId) throws Exception {
		int rel = st.relation(teamId, userId);
		return rel == 1 || rel == 4;
	}

	private static JSONObject managed(Store st, Req r) throws Exception {
		JSONObject t = team(st, r.s("teamId"));
		if (!manages(st, r.s("teamId"), r.myId())) {
			throw new Fail(20010, "只有管理员可以修改团队信息");
		}
		return t;
	}

	private static JSONArray teamsWhere(Store st, String me, boolean managedOnly) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject t : Store.newest(st.teams.values())) {
			int rel = st.relation(t.optString("teamId"), me);
			if (managedOnly ? rel == 1 || rel == 4 : rel != 0) {
				out.put(st.teamJson(t));
			}
		}
		return out;
	}

	private static Object handleJoin(Store st, Req r, boolean agree) throws Exception {
		String me = r.myId();
		JSONObject a = st.teamApplications.get(r.s("applicationId"));
		if (a == null || a.optInt("state") != 0) {
			throw new Fail(20010, "该申请已处理");
		}
		String teamId = a.optString("teamId");
		boolean allowed = a.optString("kind").equals("invite") ? a.optString("userId").equals(me) : manages(st, teamId, me);
		if (!allowed) {
			throw new Fail(30005, "无权处理该申请");
		}
		a.put("state", agree ? 1 : 2);
		if (agree && st.relation(teamId, a.optString("userId")) == 0) {
			st.members.add(new JSONObject().put("teamId", teamId).put("userId", a.optString("userId")).put("relation", 2)
					.put("createTime", Store.now()));
			JSONObject f = st.follow(a.optString("userId"), "team", teamId);
			if (f != null) {
				st.follows.remove(f);
			}
		}
		for (JSONObject m : st.messages.values()) {
			JSONArray res = m.optJSONArray("messageResourceIds");
			for (int i = 0; res != null && i < res.length(); i++) {
				if (res.getJSONObject(i).optString("resourceName").equals("applicationId")
						&& res.getJSONObject(i).optString("resourceId").equals(r.s("applicationId"))) {
					m.put("hasHandle", true).put("hasRead", 1);
				}
			}
		}
		return null;
	}

	private static Object setRelation(Store st, Req r, int relation) throws Exception {
		if (st.relation(r.s("teamId"), r.myId()) != 1) {
			throw new Fail(30005, "只有创建者可以设置管理员");
		}
		JSONObject m = st.member(r.s("teamId"), r.s("userId"));
		if (m == null || m.optInt("relation") == 1) {
			throw new Fail(30005, "该用户不是团队成员");
		}
		m.put("relation", relation);
		return null;
	}

	/** The app sends times as "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd HH:mm"); stored as ms. */
	static long time(String s) throws Exception {
		for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
			try {
				return new SimpleDateFormat(f).parse(s).getTime();
			} catch (Exception e) {
				// next format
			}
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static JSONObject matchJson(JSONObject m) throws Exception {
		JSONObject o = Store.copy(m);
		long t = m.optLong("tournamentTime");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		o.put("week", new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"}[c.get(Calendar.DAY_OF_WEEK) - 1]);
		o.put("expirationTime", t).put("expiration", t > 0 && t < Store.now());
		return o;
	}
}
