// Stand-in for the app's API server: team activities, the seeded matches (competitions), match
// search, sign-up forms and applications, sound sign-in and match remarks (api.md 2.3).
package apiserver;

import apiserver.ApiServer.Fail;
import apiserver.ApiServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Registers request handlers for team activities, matches, match sign-ups, sound sign-in and match
 * remarks on the given ApiServer; each handler reads request parameters through Req and reads or
 * changes the collections of the server's shared in-memory Store. Errors, and the success reply of
 * /activity/edit, are thrown as Fail with a code and a message, and some carry data too. Sign-up,
 * sign-in and remark records for a match are keyed by the match's "teamId" field, not by its "id".
 * The static helpers below build the JSON replies, the sign-up forms, payment orders and
 * cancellations that these handlers share.
 */
final class MatchApi {
	private MatchApi() throws Exception {
	}

	static void register(final ApiServer s) throws Exception {
		final Store st = s.store;
		// ---- team activities (applications use the match sign-up paths with applyType 2)
		s.on("/activities", r -> {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject a : Store.newest(st.activities.values())) {
				if (a.getJSONObject("team").optString("teamId").equals(r.s("teamId"))) {
					out.add(activityJson(st, a));
				}
			}
			return r.page(out);
		});
		s.on("/myActivities", r -> {
			String me = r.myId();
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject a : Store.newest(st.activities.values())) {
				if (a.optString("creatorId").equals(me)) {
					out.add(activityJson(st, a));
				}
			}
			return r.page(out);
		});
		s.on("/activities/userApplied", r -> {
			String me = r.myId();
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject a : Store.newest(st.applies)) {
				if (a.optInt("applyType") == 2 && a.optString("userId").equals(me) && st.activities.containsKey(a.optString("matchId"))) {
					out.add(activityJson(st, st.activities.get(a.optString("matchId"))));
				}
			}
			return r.page(out);
		});
		s.on("/getActivitynew", r -> {
			JSONObject a = activity(st, r.s("activityId"));
			String me = r.uid();
			if (a.optInt("publishState", 1) == 0 && !a.optString("creatorId").equals(me)) {
				throw new Fail(10001, "活动尚未发布");
			}
			JSONObject creator = st.userJson(a.optString("creatorId"));
			JSONObject data = new JSONObject().put("activity", activityJson(st, a))
					.put("user", new JSONObject().put("nickName", creator.optString("nickName")).put("avatarUrl", creator.optString("avatarUrl")));
			if (!me.isEmpty() && st.applyOf(a.optString("id"), me) != null) {
				throw new Fail(30103, "已报名", data);
			}
			return data;
		});
		s.on("/getActivityInfo", r -> activityJson(st, activity(st, r.s("activityId"))));
		s.on("/activity/edit", r -> {
			String me = r.myId();
			String teamId = r.s("team.teamId");
			JSONObject a = st.activities.get(r.s("id"));
			if (a != null && !a.optString("creatorId").equals(me) && !TeamApi.manages(st, a.getJSONObject("team").optString("teamId"), me)) {
				throw new Fail(20010, "无权编辑该活动");
			}
			if (a == null && !teamId.isEmpty() && !TeamApi.manages(st, teamId, me)) {
				throw new Fail(20010, "只有团队管理员可以发布活动");
			}
			if (r.s("title").isEmpty()) {
				throw new Fail(20010, "请填写活动主题");
			}
			boolean created = a == null;
			if (created) {
				String id = st.id();
				a = new JSONObject().put("id", id).put("creatorId", me).put("createTime", Store.now()).put("isTop", 0).put("isSpread", 0)
						.put("cityCode", r.sh("cityCode"));
				st.activities.put(id, a);
			}
			if (created || !teamId.isEmpty()) {
				a.put("team", new JSONObject().put("teamId", teamId));
			}
			a.put("activityTypeId", r.i("activityType.id", 1)).put("sportId", r.i("sport.sportId", 0))
					.put("startDate", TeamApi.time(r.s("startDate"))).put("endDate", TeamApi.time(r.s("endDate")))
					.put("applyAuthId", r.i("applyAuth.id", 1)).put("limitNum", r.i("limitNum", 0))
					.put("chargePatternId", r.i("chargePattern.id", 1)).put("money", r.d("money")).put("publishState", r.i("publishState", 1));
			for (String k : new String[]{"guestTeamName", "homeStrip", "guestStrip", "type", "title", "contacts", "contactNumber", "description"}) {
				a.put(k, r.s(k));
			}
			JSONObject c = st.coordinates.get(r.s("coordinate.id"));
			a.put("coordinate", c != null ? Store.coordinateJson(c).put("addressName", r.s("coordinate.addressName"))
					: new JSONObject().put("addressName", r.s("coordinate.addressName")).put("address", r.s("coordinate.addressName")));
			JSONArray pics = new JSONArray();
			for (int i = 0; r.params.containsKey("activityPics[" + i + "].picName"); i++) {
				pics.put(r.s("activityPics[" + i + "].picName"));
			}
			a.put("picNames", pics);
			if (created && a.optInt("publishState") == 1) {
				st.addPost(me, 1, a.optString("id"), teamId, a.optInt("sportId"), a.optString("title"), pics,
						"gartezo://open?msg_type=1&id=" + a.optString("id"));
			}
			throw new Fail(ApiServer.OK, created ? "发布成功" : "保存成功", activityJson(st, a));
		});
		s.on("/activity/delete", r -> {
			JSONObject a = activity(st, r.s("activityId"));
			String me = r.myId();
			if (!a.optString("creatorId").equals(me) && !TeamApi.manages(st, a.getJSONObject("team").optString("teamId"), me)) {
				throw new Fail(20010, "无权删除该活动");
			}
			st.activities.remove(a.optString("id"));
			st.removePostsOf(a.optString("id"));
			return null;
		});
		s.on("/activity/latestAppliedUsers", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject a : Store.newest(st.appliesOf(r.s("activityId")))) {
				if (out.length() < 10) {
					out.put(new JSONObject().put("userId", a.optString("userId")).put("nickName", st.nickName(a.optString("userId")))
							.put("avatarUrl", st.avatarUrl(a.optString("userId"))));
				}
			}
			return out;
		});
		s.on("/activity/appliedUsers", r -> {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject a : Store.newest(st.appliesOf(r.s("activityId")))) {
				out.add(new JSONObject().put("user", st.userJson(a.optString("userId"))).put("applyDate", a.optLong("applyDate"))
						.put("astatus", a.optInt("astatus")).put("statusDesc", statusDesc(a.optInt("astatus"))));
			}
			return r.page(out);
		});

		// ---- matches (competitions): seeded, followed, searched
		s.on("/matchInfo", r -> {
			JSONObject m = match(st, r.s("matchId"));
			String me = r.uid();
			m.put("viewCount", m.optInt("viewCount") + 1);
			JSONObject o = st.matchJson(m, me);
			for (String k : new String[]{"personalForm", "teamForm", "groups", "scoreDescription", "registerCode"}) {
				o.remove(k);
			}
			o.put("requestUserIsManager", m.optString("creatorId").equals(me));
			List<JSONObject> remarks = remarksOf(st, m.optString("teamId"));
			double sum = 0;
			for (JSONObject p : remarks) {
				sum += p.optInt("commentScore");
			}
			String avg = remarks.isEmpty() ? "0" : String.format("%.1f", sum / remarks.size());
			o.put("commentStatistic", new JSONObject().put("avgScore", avg).put("description", remarks.size() + "条点评"));
			remarks.sort((a, b) -> st.praisesOf(b.optString("id")).size() - st.praisesOf(a.optString("id")).size());
			JSONArray wonderful = new JSONArray();
			for (JSONObject p : remarks) {
				if (wonderful.length() < 3) {
					wonderful.put(st.postJson(p, me));
				}
			}
			o.put("wonderfulComments", wonderful);
			JSONArray newses = new JSONArray();
			for (int i = 0; i < st.seed.getJSONArray("news").length(); i++) {
				JSONObject n = st.seed.getJSONArray("news").getJSONObject(i);
				if (n.optString("teamId").equals(m.optString("teamId"))) {
					newses.put(MiscApi.newsJson(st, n));
				}
			}
			o.put("newses", newses).put("coverPicUrl", st.imageUrl(m.optString("coverPic")));
			JSONObject judged = judge(st, m.optString("teamId"), me);
			o.put("hasJudged", judged != null).put("commentScore", judged == null ? 0 : judged.optInt("score"));
			return o;
		});
		s.on("/match/follow", r -> {
			String me = r.myId();
			match(st, r.s("matchId"));
			if (st.follows(me, "match", r.s("matchId"))) {
				throw new Fail(30202, "已关注该赛事");
			}
			st.follows.add(new JSONObject().put("userId", me).put("kind", "match").put("id", r.s("matchId")));
			return null;
		});
		s.on("/match/unFollow", r -> {
			JSONObject f = st.follow(r.myId(), "match", r.s("matchId"));
			if (f == null) {
				throw new Fail(30203, "没有关注该赛事");
			}
			st.follows.remove(f);
			return null;
		});
		s.on("/matches/userApplied", r -> {
			String me = r.myId();
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject m : st.matches.values()) {
				if (st.applyOf(m.optString("teamId"), me) != null || teamApplyOfMine(st, m.optString("teamId"), me) != null) {
					out.add(st.matchJson(m, me));
				}
			}
			return r.page(out);
		});
		s.on("/match/selectors", r -> {
			JSONArray selected = new JSONArray();
			String key = r.s("selectedKey");
			if (key.contains(":")) {
				String[] k = key.split(":", 3);
				selected.put(new JSONObject().put("firstKey", k[0]).put("secondKey", k[1]).put("thirdKey", k.length > 2 ? k[2] : ""));
			}
			return new JSONObject().put("selectors", st.seedArray("selectors")).put("selectedSelector", selected);
		});
		s.on("/searchMatches", r -> {
			String me = r.uid();
			JSONArray selectors;
			try {
				selectors = new JSONArray(r.s("selectors").isEmpty() ? "[]" : r.s("selectors"));
			} catch (Exception e) {
				selectors = new JSONArray();
			}
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject m : st.matches.values()) {
				if (m.optString("title").contains(r.s("keyWord")) && selected(m, selectors, r)) {
					out.add(momentJson(st, m, me));
				}
			}
			for (JSONObject a : Store.newest(st.activities.values())) {
				JSONObject o = activityJson(st, a);
				if (a.optInt("publishState", 1) == 1 && a.optString("title").contains(r.s("keyWord")) && selected(o, selectors, r)) {
					out.add(activityMomentJson(st, o));
				}
			}
			return r.page(out);
		});
		s.on("/match/getRegisterCode", r -> {
			r.me();
			JSONObject m = match(st, r.s("matchId"));
			if (!m.has("registerCode")) {
				// the code the organiser's phone plays: SignInReceiverActivity takes only 10 characters "0...v"
				m.put("registerCode", String.format("0%08dv", Math.abs(m.optString("teamId").hashCode()) % 100000000));
			}
			return new JSONObject().put("registerCode", m.optString("registerCode"));
		});
		s.on("/match/apply/canApply", r -> {
			JSONObject m = match(st, r.s("matchId"));
			return new JSONObject().put("canApply", applyOpen(m) ? 1 : 0).put("sportsId", m.optInt("sportId"));
		});
		s.on("/match/applypage", r -> {
			JSONObject m = match(st, r.s("matchId"));
			return new JSONObject().put("coverPic", st.imageUrl(m.optString("coverPic"))).put("allowApply", applyOpen(m) ? 1 : 0)
					.put("title", m.optString("title")).put("matchInfoUrl", m.optString("matchInfoUrl")).put("btnText", applyOpen(m) ? "立即报名" : "报名已截止");
		});
		s.on("/match/applyBtn", r -> {
			JSONObject m = match(st, r.s("matchId"));
			String me = r.uid(), id = m.optString("teamId");
			JSONArray btns = new JSONArray();
			JSONObject mine = st.applyOf(id, me);
			if (mine != null) {
				btns.put(button("查看我的报名", "已报名，可查看或修改报名信息", 1, mine.optInt("astatus"), m, 4, mine.optString("teamId"), me));
			} else if (m.optInt("allowUserJoin") == 1) {
				btns.put(button("个人报名", "以个人身份报名参赛", 0, 0, m, 2, "", me));
			}
			if (m.optInt("allowTeamJoin") == 1) {
				for (JSONObject a : st.appliesOf(id)) {
					if (a.optInt("applyType") == 3 && TeamApi.manages(st, a.optString("teamId"), me)) {
						btns.put(button("查看团队报名：" + st.teams.get(a.optString("teamId")).optString("teamZHName"), "查看团队报名信息和队员",
								1, a.optInt("astatus"), m, 5, a.optString("teamId"), me));
					}
				}
				btns.put(button("团队报名", "以团队身份报名参赛", 0, 0, m, 1, "", me));
				if (mine == null) {
					btns.put(button("团队成员报名", "加入已报名的团队", 0, 0, m, 3, "", me));
				}
			}
			return new JSONObject().put("pageTitle", m.optString("title")).put("downloadBtnText", "").put("downloadUrl", "")
					.put("statusMessage", applyOpen(m) ? "" : "报名已截止").put("applyBtns", btns);
		});
		s.on("/match/isUserApplied", r -> {
			String me = r.myId();
			JSONObject m = match(st, r.s("matchId"));
			if (st.applyOf(m.optString("teamId"), me) != null) {
				throw new Fail(20010, "您已报名该赛事");
			}
			if (!applyOpen(m)) {
				throw new Fail(20010, "报名已截止");
			}
			return null;
		});
		s.on("/hasUnappliedTeam", r -> new JSONObject().put("hasUnappliedTeam", unappliedTeams(st, r, match(st, r.s("matchId"))).length() > 0 ? 1 : 0));
		s.on("/match/apply/personalControls", r -> {
			r.me();
			return form(st, match(st, r.s("matchId")), "personalForm", null);
		});
		s.on("/match/apply/teamControls", r -> {
			JSONObject m = match(st, r.s("matchId"));
			JSONArray teams = unappliedTeams(st, r, m);
			JSONArray f = new JSONArray().put(new JSONObject().put("isGroup", 0).put("control", new JSONObject().put("controlType", "select")
					.put("controlName", "teamId").put("controlLabel", "报名团队").put("isRequired", 1).put("readOnly", 0)
					.put("maxLength", -1).put("minLength", -1).put("dataSource", teams)));
			JSONArray rest = form(st, m, "teamForm", null);
			for (int i = 0; i < rest.length(); i++) {
				f.put(rest.get(i));
			}
			return f;
		});
		s.on("/match/apply/savePersonalInfo", r -> {
			String me = r.myId();
			JSONObject act = st.activities.get(r.s("matchId"));
			if (r.i("applyType", 1) == 2 || act != null && !st.matches.containsKey(r.s("matchId"))) {
				act = activity(st, r.s("matchId"));
				if (st.applyOf(r.s("matchId"), me) != null) {
					throw new Fail(30103, "您已报名该活动");
				}
				if (act.optInt("applyAuthId") == 2 && st.relation(act.getJSONObject("team").optString("teamId"), me) == 0) {
					throw new Fail(20010, "仅团队成员可以报名");
				}
				if (act.optInt("limitNum") > 0 && st.appliesOf(r.s("matchId")).size() >= act.optInt("limitNum")) {
					throw new Fail(20010, "报名人数已满");
				}
				st.applies.add(new JSONObject().put("applyId", st.id()).put("matchId", r.s("matchId")).put("applyType", 2).put("userId", me)
						.put("teamId", "").put("astatus", 1).put("applyDate", Store.now()).put("payNo", ""));
				return new JSONObject().put("plugins", new JSONArray()).put("payNo", "").put("isNeedPay", 0).put("money", 0);
			}
			JSONObject m = match(st, r.s("matchId"));
			JSONObject a = st.applyOf(m.optString("teamId"), me);
			if (a == null) {
				if (!applyOpen(m)) {
					throw new Fail(20010, "报名已截止");
				}
				a = new JSONObject().put("applyId", st.id()).put("matchId", m.optString("teamId")).put("applyType", 1).put("userId", me)
						.put("applyDate", Store.now()).put("targetGroup", "");
				st.applies.add(a);
				newOrder(st, a, m, me);
			}
			a.put("teamId", r.s("teamId")).put("jsonParams", params(r));
			return saved(st, m, a, "personalForm");
		});
		s.on("/match/apply/saveTeamInfo", r -> {
			String me = r.myId();
			JSONObject m = match(st, r.s("matchId"));
			JSONObject answers = params(r);
			String teamId = answers.optString("teamId", r.s("teamId"));
			if (!TeamApi.manages(st, teamId, me)) {
				throw new Fail(30005, "只有团队管理员可以为团队报名");
			}
			JSONObject a = teamApply(st, m.optString("teamId"), teamId);
			if (a == null) {
				if (!applyOpen(m)) {
					throw new Fail(20010, "报名已截止");
				}
				a = new JSONObject().put("applyId", st.id()).put("matchId", m.optString("teamId")).put("applyType", 3).put("userId", me)
						.put("teamId", teamId).put("applyDate", Store.now());
				st.applies.add(a);
				newOrder(st, a, m, me);
			}
			a.put("jsonParams", answers);
			return saved(st, m, a, "teamForm");
		});
		s.on("/match/apply/personal/appliedUserInfo", r -> {
			String me = r.myId();
			String who = r.s("userId").isEmpty() ? me : r.s("userId");
			JSONObject a = st.applyOf(r.s("matchId"), who);
			if (a == null) {
				throw new Fail(20010, "没有报名信息");
			}
			if (!who.equals(me) && !TeamApi.manages(st, a.optString("teamId"), me) && !match(st, r.s("matchId")).optString("creatorId").equals(me)) {
				throw new Fail(30005, "无权查看");
			}
			return form(st, match(st, r.s("matchId")), "personalForm", a.optJSONObject("jsonParams"));
		});
		s.on("/match/apply/team/appliedTeamInfoView", r -> {
			String me = r.myId();
			JSONObject m = match(st, r.s("matchId"));
			JSONObject a = teamApply(st, m.optString("teamId"), r.s("teamId"));
			if (a == null) {
				throw new Fail(20010, "该团队没有报名");
			}
			return new JSONObject().put("isTeamCreator", TeamApi.manages(st, r.s("teamId"), me) ? 1 : 0)
					.put("isMatchCreator", m.optString("creatorId").equals(me) ? 1 : 0).put("astatus", a.optInt("astatus"))
					.put("applyInfo", form(st, m, "teamForm", a.optJSONObject("jsonParams")));
		});
		s.on("/match/apply/personal/cancelApply", r -> {
			String me = r.myId();
			JSONObject a = st.applyOf(r.s("matchId"), me);
			if (a == null) {
				throw new Fail(20010, "没有报名记录");
			}
			return cancel(st, a);
		});
		s.on("/match/apply/team/cancelApply", r -> {
			JSONObject a = teamApply(st, r.s("matchId"), r.s("teamId"));
			if (a == null || !TeamApi.manages(st, r.s("teamId"), r.myId())) {
				throw new Fail(30005, "无权取消该团队的报名");
			}
			return cancel(st, a);
		});
		s.on("/match/apply/team/list", r -> {
			String me = r.uid();
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject a : st.appliesOf(r.s("matchId"))) {
				JSONObject t = st.teams.get(a.optString("teamId"));
				if (a.optInt("applyType") != 3 || t == null || !t.optString("teamZHName").contains(r.s("params"))) {
					continue;
				}
				int count = 0;
				for (JSONObject p : st.appliesOf(r.s("matchId"))) {
					count += p.optInt("applyType") == 1 && p.optString("teamId").equals(t.optString("teamId")) ? 1 : 0;
				}
				JSONObject mine = st.applyOf(r.s("matchId"), me);
				boolean applied = mine != null && mine.optString("teamId").equals(t.optString("teamId"));
				out.add(new JSONObject().put("teamId", t.optString("teamId")).put("teamName", t.optString("teamZHName"))
						.put("applyCounts", String.valueOf(count)).put("teamAvatar", st.imageUrl(t.optString("teamAvatar")))
						.put("canView", TeamApi.manages(st, t.optString("teamId"), me) ? 1 : 0).put("isApplied", applied ? 1 : 0)
						.put("astatus", a.optInt("astatus") == 1 ? 2 : a.optInt("astatus") == 0 ? 3 : 1).put("ustatus", applied ? mine.optInt("astatus") : 0)
						.put("owner", st.nickName(t.optString("ownerId"))));
			}
			return r.page(out);
		});
		s.on("/match/apply/team/getAppliedUserList", r -> {
			String me = r.myId();
			JSONObject m = match(st, r.s("matchId"));
			List<JSONObject> users = new ArrayList<>();
			for (JSONObject a : st.appliesOf(m.optString("teamId"))) {
				if (a.optInt("applyType") == 1 && a.optString("teamId").equals(r.s("teamId"))) {
					users.add(new JSONObject().put("name", st.nickName(a.optString("userId"))).put("avatar", st.avatarUrl(a.optString("userId")))
							.put("userId", a.optString("userId")).put("applyDate", a.optLong("applyDate")).put("astatus", a.optInt("astatus"))
							.put("statusDesc", statusDesc(a.optInt("astatus"))));
				}
			}
			boolean manager = TeamApi.manages(st, r.s("teamId"), me);
			return new JSONObject().put("isTeamCreator", manager ? 1 : 0).put("isMatchCreator", m.optString("creatorId").equals(me) ? 1 : 0)
					.put("isApplyTimeOver", applyOpen(m) ? 0 : 1).put("canMoveGroup", manager ? 1 : 0).put("applyCount", users.size())
					.put("appliedUsers", r.page(users));
		});
		s.on("/match/transformTargetGroup", r -> r.page(listOf(match(st, r.s("matchId")).optJSONArray("groups"))));
		s.on("/match/changeUserGroup", r -> {
			String me = r.myId();
			JSONObject m = match(st, r.s("matchId"));
			JSONObject a = st.applyOf(m.optString("teamId"), r.s("userId"));
			if (a == null) {
				throw new Fail(20010, "该用户没有报名");
			}
			if (!TeamApi.manages(st, a.optString("teamId"), me) && !m.optString("creatorId").equals(me)) {
				throw new Fail(30005, "无权调整分组");
			}
			a.put("targetGroup", r.s("targetGroup"));
			return null;
		});

		// ---- sound sign-in
		s.on("/match/sign", r -> {
			String me = r.myId();
			JSONObject m = null;
			for (JSONObject x : st.matches.values()) {
				if (!r.s("registerCode").isEmpty() && r.s("registerCode").equals(x.optString("registerCode"))) {
					m = x;
				}
			}
			if (m == null) {
				throw new Fail(10003, "继续监听");
			}
			for (JSONObject g : st.signs) {
				if (g.optString("matchId").equals(m.optString("teamId")) && g.optString("userId").equals(me)) {
					throw new Fail(30229, "您已签到", new JSONObject().put("message", "您已签到：" + m.optString("title")));
				}
			}
			st.signs.add(new JSONObject().put("matchId", m.optString("teamId")).put("userId", me).put("time", Store.now()));
			return new JSONObject().put("message", "签到成功：" + m.optString("title"));
		});
		s.on("/match/signData", r -> {
			List<JSONObject> signed = signed(st, r.s("matchId"));
			JSONArray users = new JSONArray();
			for (int i = Math.max(0, r.i("startIndex", 0)); i < signed.size(); i++) {
				users.put(new JSONObject().put("avatar", st.avatarUrl(signed.get(i).optString("userId"))));
			}
			return new JSONObject().put("total", signed.size()).put("expectTotal", applicants(st, r.s("matchId")).size()).put("users", users);
		});
		s.on("/match/signedUsers", r -> {
			List<JSONObject> users = new ArrayList<>();
			for (JSONObject g : signed(st, r.s("matchId"))) {
				if (st.nickName(g.optString("userId")).contains(r.s("params"))) {
					users.add(nearbyUser(st, g.optString("userId"), g.optLong("time")));
				}
			}
			return new JSONObject().put("description", "已签到" + users.size() + "人").put("users", r.page(users));
		});
		s.on("/match/UnSignedUsers", r -> {
			List<JSONObject> users = new ArrayList<>();
			List<String> done = new ArrayList<>();
			for (JSONObject g : signed(st, r.s("matchId"))) {
				done.add(g.optString("userId"));
			}
			for (String u : applicants(st, r.s("matchId"))) {
				if (!done.contains(u) && st.nickName(u).contains(r.s("params"))) {
					users.add(nearbyUser(st, u, 0));
				}
			}
			return new JSONObject().put("description", "未签到" + users.size() + "人").put("users", r.page(users));
		});

		// ---- match remarks (Post with commentScore) and judge ratings
		s.on("/match/commentscore/list", r -> {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject p : remarksOf(st, r.s("matchId"))) {
				out.add(st.postJson(p, r.uid()));
			}
			return r.page(out);
		});
		s.on("/match/commentscore/detail", r -> {
			JSONObject p = st.posts.get(r.s("ownerId"));
			if (p == null || p.optInt("type") != 30) {
				throw new Fail(20015, "点评已被删除");
			}
			return st.postJson(p, r.uid());
		});
		s.on("/match/commentscore/edit", r -> {
			String me = r.myId();
			JSONObject m = match(st, r.s("ownerId"));
			if (r.s("content").trim().isEmpty()) {
				throw new Fail(20010, "请填写点评内容");
			}
			JSONArray pics = new JSONArray();
			for (String p : r.s("picName").split(",")) {
				if (!p.trim().isEmpty()) {
					pics.put(p.trim());
				}
			}
			JSONObject p = st.addPost(me, 30, "", "", m.optInt("sportId"), r.s("content"), pics, "");
			p.put("resourceId", p.optString("id")).put("matchId", m.optString("teamId")).put("commentScore", r.i("score", 0))
					.put("link", "gartezo://open?msg_type=30&id=" + p.optString("id"));
			return null;
		});
		s.on("/match/commentscore/delete", r -> {
			JSONObject p = st.posts.get(r.s("dynamicStateId"));
			if (p == null || p.optInt("type") != 30 || !p.optString("userId").equals(r.myId())) {
				throw new Fail(30004, "删除失败");
			}
			st.posts.remove(p.optString("id"));
			return null;
		});
		s.on("/match/commentscore/judgeScore", r -> {
			String me = r.myId();
			match(st, r.s("ownerId"));
			JSONObject j = judge(st, r.s("ownerId"), me);
			if (j == null) {
				j = new JSONObject().put("matchId", r.s("ownerId")).put("userId", me);
				st.judgeScores.add(j);
			}
			j.put("score", r.i("score", 0));
			return null;
		});
		s.on("/score/description", r -> {
			JSONObject m = st.match(r.s("ownerId"));
			JSONObject d = m != null ? m.optJSONObject("scoreDescription") : null;
			return d != null ? d : st.seed.getJSONArray("matches").getJSONObject(0).getJSONObject("scoreDescription");
		});
	}

	// ---- helpers

	static JSONObject activity(Store st, String id) throws Exception {
		JSONObject a = st.activities.get(id);
		if (a == null) {
			throw new Fail(20015, "活动已被删除");
		}
		return a;
	}

	static JSONObject match(Store st, String id) throws Exception {
		JSONObject m = st.match(id);
		if (m == null) {
			throw new Fail(20015, "赛事不存在");
		}
		return m;
	}

	private static JSONObject named(JSONObject names, int id) throws Exception {
		return new JSONObject().put("id", id).put("name", names == null ? "" : names.optString(String.valueOf(id)));
	}

	private static String week(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		return new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"}[c.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/** ActivityInfo with team, sport, creator, names of its ids, flow state and sign-up counts. */
	static JSONObject activityJson(Store st, JSONObject a) throws Exception {
		JSONObject o = Store.copy(a);
		String id = a.optString("id");
		String teamId = a.getJSONObject("team").optString("teamId");
		o.put("team", st.teams.containsKey(teamId) ? st.teamJson(teamId) : null);
		o.put("sport", st.sport(a.optInt("sportId")));
		o.put("creator", st.userJson(a.optString("creatorId")));
		o.put("activityType", named(st.seed.optJSONObject("activityTypes"), a.optInt("activityTypeId", 1)));
		o.put("chargePattern", named(st.seed.optJSONObject("chargePatterns"), a.optInt("chargePatternId", 1)));
		o.put("applyAuth", named(st.seed.optJSONObject("applyAuths"), a.optInt("applyAuthId", 1)));
		long now = Store.now();
		o.put("flowState", now < a.optLong("startDate") ? new JSONObject().put("id", 2).put("name", "报名中")
				: now < a.optLong("endDate") ? new JSONObject().put("id", 4).put("name", "进行中") : new JSONObject().put("id", 5).put("name", "已结束"));
		o.put("startWeek", week(a.optLong("startDate"))).put("endWeek", week(a.optLong("endDate")));
		JSONArray pics = new JSONArray();
		JSONArray names = a.optJSONArray("picNames");
		for (int i = 0; names != null && i < names.length(); i++) {
			pics.put(new JSONObject().put("picName", names.getString(i)).put("createTime", a.optLong("createTime"))
					.put("imageDomain", st.imageDomain).put("imagesDomain", st.imageDomain));
		}
		o.put("activityPics", pics);
		int applied = st.appliesOf(id).size();
		o.put("appliedUserCount", applied).put("appliedCount", applied).put("maxCount", a.optInt("limitNum"));
		o.put("payment", new JSONObject().put("type", a.optDouble("money", 0) > 0 && a.optInt("chargePatternId", 1) != 1 ? 2 : 1));
		return o;
	}

	private static boolean applyOpen(JSONObject m) throws Exception {
		long now = Store.now();
		return m.getJSONObject("flowState").optInt("id") == 2 && now >= m.optLong("applyStartDate") && now <= m.optLong("applyEndDate");
	}

	private static JSONObject button(String title, String desc, int signedUp, int ustatus, JSONObject m, int type, String teamId, String userId) throws Exception {
		return new JSONObject().put("btnTitle", title).put("description", desc).put("isSignUp", signedUp).put("ustatus", ustatus)
				.put("sportId", m.optInt("sportId")).put("signUpType", type).put("teamId", teamId).put("userId", userId);
	}

	static String statusDesc(int astatus) {
		return astatus == 0 ? "待支付" : astatus == 1 ? "报名成功" : astatus == 2 ? "已取消" : "审核中";
	}

	/** Moment (search result / home card) of a match, with the follow links the app calls back. */
	static JSONObject momentJson(Store st, JSONObject m, String userId) throws Exception {
		String id = m.optString("teamId");
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("MM-dd");
		return new JSONObject().put("imageUrl", st.imageUrl(m.optString("coverPic")))
				.put("time", f.format(new java.util.Date(m.optLong("startDate"))) + " ~ " + f.format(new java.util.Date(m.optLong("endDate"))))
				.put("title", m.optString("title")).put("openUrl", "gartezo://open?msg_type=29&id=" + id).put("canFavor", 1)
				.put("isFavor", st.follows(userId, "match", id) ? 1 : 0).put("favorUrl", "/match/follow?matchId=" + id)
				.put("cancelFavorUrl", "/match/unFollow?matchId=" + id).put("state", m.getJSONObject("flowState").optString("name"))
				.put("location", m.optString("location")).put("viewCount", m.optInt("viewCount")).put("sportName", m.optString("sportName"));
	}

	/** A published activity as a search card: it opens the activity detail (msg_type 1). */
	private static JSONObject activityMomentJson(Store st, JSONObject a) throws Exception {
		JSONArray pics = a.getJSONArray("activityPics");
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("MM-dd");
		return new JSONObject().put("imageUrl", pics.length() > 0 ? st.imageUrl(pics.getJSONObject(0).optString("picName")) : "")
				.put("time", f.format(new java.util.Date(a.optLong("startDate"))) + " ~ " + f.format(new java.util.Date(a.optLong("endDate"))))
				.put("title", a.optString("title")).put("openUrl", "gartezo://open?msg_type=1&id=" + a.optString("id"))
				.put("state", a.getJSONObject("flowState").optString("name")).put("location", a.getJSONObject("coordinate").optString("address"))
				.put("sportName", a.getJSONObject("sport").optString("sportName"));
	}

	private static boolean selected(JSONObject m, JSONArray selectors, Req r) throws Exception {
		for (int i = 0; i < selectors.length(); i++) {
			JSONObject s = selectors.optJSONObject(i);
			String first = s.optString("firstKey"), second = s.optString("secondKey"), third = s.optString("thirdKey");
			if (first.equals("time")) {
				try {
					if (m.optLong("endDate") < Long.parseLong(second) || m.optLong("startDate") > Long.parseLong(third)) {
						return false;
					}
				} catch (NumberFormatException e) {
					// "all"
				}
			} else if (first.equals("location")) {
				if (second.equals("nearby")) {
					try {
						double lat = s.has("latitude") ? s.optDouble("latitude") : r.d("latitude");
						double lng = s.has("longitude") ? s.optDouble("longitude") : r.d("longitude");
						if (UserApi.distanceKm(lat, lng, m.optDouble("latitude"), m.optDouble("longitude")) > Double.parseDouble(third)) {
							return false;
						}
					} catch (NumberFormatException e) {
						// "all"
					}
				} else {
					String city = s.optString("cityCode");
					if (!city.isEmpty() && !city.equals("all") && !city.equals(m.optString("cityCode"))) {
						return false;
					}
				}
			} else if (!second.isEmpty() && !second.equals("all")) {
				Object v = first.equals("flowState") ? m.getJSONObject("flowState").opt("id") : m.opt(first);
				if (v == null || !String.valueOf(v).equals(second)) {
					return false;
				}
			}
		}
		return true;
	}

	private static JSONObject teamApply(Store st, String matchId, String teamId) throws Exception {
		for (JSONObject a : st.applies) {
			if (a.optInt("applyType") == 3 && a.optString("matchId").equals(matchId) && a.optString("teamId").equals(teamId)) {
				return a;
			}
		}
		return null;
	}

	private static JSONObject teamApplyOfMine(Store st, String matchId, String me) throws Exception {
		for (JSONObject a : st.applies) {
			if (a.optInt("applyType") == 3 && a.optString("matchId").equals(matchId) && TeamApi.manages(st, a.optString("teamId"), me)) {
				return a;
			}
		}
		return null;
	}

	/** The caller's managed teams of the match's sport that have not applied, as select options. */
	private static JSONArray unappliedTeams(Store st, Req r, JSONObject m) throws Exception {
		String me = r.myId();
		int sport = r.i("sportId", 0) != 0 ? r.i("sportId", 0) : m.optInt("sportId");
		JSONArray out = new JSONArray();
		for (JSONObject t : st.teams.values()) {
			if (TeamApi.manages(st, t.optString("teamId"), me) && t.optInt("sportId") == sport
					&& teamApply(st, m.optString("teamId"), t.optString("teamId")) == null) {
				out.put(new JSONObject().put("label", t.optString("teamZHName")).put("value", t.optString("teamId")));
			}
		}
		return out;
	}

	private static JSONObject params(Req r) throws Exception {
		try {
			return new JSONObject(r.s("jsonParams").isEmpty() ? "{}" : r.s("jsonParams"));
		} catch (Exception e) {
			throw new Fail(20010, "报名信息格式不正确");
		}
	}

	/**
	 * The match's sign-up form: sections {"isGroup":0,"control":{FormControl}} or
	 * {"isGroup":1,"controls":[FormControl...]}; stored answers fill controlValue (a group's values
	 * are one array under its first control's name, as the app sends them).
	 */
	static JSONArray form(Store st, JSONObject m, String which, JSONObject answers) throws Exception {
		JSONArray f = m.optJSONArray(which) == null ? new JSONArray() : new JSONArray(m.getJSONArray(which).toString());
		for (int i = 0; answers != null && i < f.length(); i++) {
			JSONObject sec = f.getJSONObject(i);
			if (sec.optInt("isGroup") == 1) {
				JSONArray cs = sec.getJSONArray("controls");
				JSONArray vals = answers.optJSONArray(cs.getJSONObject(0).optString("controlName"));
				for (int j = 0; vals != null && j < cs.length() && j < vals.length(); j++) {
					fill(st, cs.getJSONObject(j), vals.optString(j));
				}
			} else {
				JSONObject c = sec.getJSONObject("control");
				if (answers.has(c.optString("controlName"))) {
					fill(st, c, answers.optString(c.optString("controlName")));
				}
			}
		}
		return f;
	}

	private static void fill(Store st, JSONObject control, String value) throws Exception {
		control.put("controlValue", control.optString("controlType").equals("upload_img") ? st.imageUrl(value) : value);
	}

	private static void newOrder(Store st, JSONObject apply, JSONObject m, String me) throws Exception {
		double money = m.optDouble("money", 0);
		apply.put("astatus", money > 0 ? 0 : 1).put("payNo", "");
		if (money > 0) {
			JSONObject o = MiscApi.newOrder(st, me, money, m.optString("title"), "赛事报名", 10, m.optString("teamId"), m.optInt("sportId"));
			apply.put("payNo", o.optString("payNo"));
		}
	}

	private static JSONObject saved(Store st, JSONObject m, JSONObject a, String which) throws Exception {
		JSONObject order = st.orders.get(a.optString("payNo"));
		boolean needPay = order != null && order.optInt("successed") != 1;
		return new JSONObject().put("plugins", form(st, m, which, a.optJSONObject("jsonParams"))).put("payNo", a.optString("payNo"))
				.put("isNeedPay", needPay ? 1 : 0).put("money", order == null ? 0 : order.optDouble("money"));
	}

	private static JSONObject cancel(Store st, JSONObject a) throws Exception {
		st.applies.remove(a);
		if (a.optInt("applyType") == 3) {
			for (Iterator<JSONObject> it = st.applies.iterator(); it.hasNext(); ) {
				JSONObject p = it.next();
				if (p.optInt("applyType") == 1 && p.optString("matchId").equals(a.optString("matchId")) && p.optString("teamId").equals(a.optString("teamId"))) {
					p.put("teamId", "");
				}
			}
		}
		JSONObject order = st.orders.get(a.optString("payNo"));
		if (order != null) {
			order.put("payStatus", order.optInt("successed") == 1 ? new JSONObject().put("id", 3).put("desc", "退款中")
					: new JSONObject().put("id", 4).put("desc", "已取消")).put("isexpired", 1);
		}
		return new JSONObject().put("payNo", a.optString("payNo"));
	}

	private static List<JSONObject> signed(Store st, String matchId) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject g : st.signs) {
			if (g.optString("matchId").equals(matchId)) {
				out.add(g);
			}
		}
		return out;
	}

	private static List<String> applicants(Store st, String matchId) throws Exception {
		List<String> out = new ArrayList<>();
		for (JSONObject a : st.appliesOf(matchId)) {
			if (a.optInt("applyType") != 3 && !out.contains(a.optString("userId"))) {
				out.add(a.optString("userId"));
			}
		}
		return out;
	}

	private static JSONObject nearbyUser(Store st, String userId, long time) throws Exception {
		JSONObject u = st.users.get(userId);
		return new JSONObject().put("userId", userId).put("nickName", st.nickName(userId)).put("avatar", st.avatarUrl(userId))
				.put("registerTime", time > 0 ? time : u == null ? 0 : u.optLong("registerDate")).put("distance", 0).put("s_distance", "");
	}

	static List<JSONObject> remarksOf(Store st, String matchId) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject p : Store.newest(st.posts.values())) {
			if (p.optInt("type") == 30 && p.optString("matchId").equals(matchId)) {
				out.add(p);
			}
		}
		return out;
	}

	private static JSONObject judge(Store st, String matchId, String userId) throws Exception {
		for (JSONObject j : st.judgeScores) {
			if (j.optString("matchId").equals(matchId) && j.optString("userId").equals(userId)) {
				return j;
			}
		}
		return null;
	}

	static List<Object> listOf(JSONArray a) throws Exception {
		List<Object> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) {
			out.add(a.get(i));
		}
		return out;
	}
}
