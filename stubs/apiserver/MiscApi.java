// Stand-in for the app's API server: launch page, version check, home sections and slides, news,
// ads, share texts, feedback, tournament types, POI search, wallet, coins and pay orders
// (api.md 2.7, 2.8 #176, 2.10, 2.11). Payment itself is outside: orders stay unpaid until the app
// reports a payment result.
package apiserver;

import apiserver.ApiServer.Fail;
import apiserver.ApiServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class MiscApi {
	private MiscApi() throws Exception {
	}

	static void register(final ApiServer s) throws Exception {
		final Store st = s.store;
		s.on("/launchPage/getLatest", r -> st.seed.getJSONObject("launchPage"));
		s.on("/checkVersionUpdate/*", r -> st.seed.getJSONObject("version"));
		s.on("/homePage", r -> {
			String me = r.uid();
			List<JSONObject> out = new ArrayList<>();
			JSONArray sections = st.seedArray("homeSections");
			for (int i = 0; i < sections.length(); i++) {
				JSONObject sec = sections.getJSONObject(i);
				JSONArray ids = sec.optJSONArray("matchIds");
				if (ids != null) {
					JSONArray items = new JSONArray();
					for (int k = 0; k < ids.length(); k++) {
						JSONObject m = st.match(ids.getString(k));
						if (m != null) {
							items.put(MatchApi.momentJson(st, m, me));
						}
					}
					sec.remove("matchIds");
					sec.put("items", items);
				}
				out.add(sec);
			}
			return r.page(out);
		});
		s.on("/match/info/slides", r -> {
			String me = r.uid();
			JSONArray out = new JSONArray();
			JSONArray slides = st.seedArray("slides");
			for (int i = 0; i < slides.length(); i++) {
				JSONObject sl = slides.getJSONObject(i);
				JSONObject m = st.match(sl.optString("matchId"));
				sl.remove("matchId");
				sl.put("imagesDomain", st.imageDomain).put("imageUrl", st.imageUrl(sl.optString("imageName")));
				if (m != null) {
					sl.put("match", st.matchJson(m, me));
				}
				out.put(sl);
			}
			return out;
		});
		s.on("/newses", r -> {
			List<JSONObject> out = new ArrayList<>();
			if (r.s("teamId").isEmpty()) {
				JSONArray a = st.seedArray("articles");
				for (int i = 0; i < a.length(); i++) {
					out.add(a.getJSONObject(i).put("imagesDomain", st.imageDomain));
				}
			} else {
				JSONArray n = st.seedArray("news");
				for (int i = 0; i < n.length(); i++) {
					if (n.getJSONObject(i).optString("teamId").equals(r.s("teamId"))) {
						out.add(newsJson(st, n.getJSONObject(i)));
					}
				}
			}
			return r.page(out);
		});
		s.on("/newsGroups", r -> {
			List<JSONObject> out = new ArrayList<>();
			JSONArray g = st.seedArray("newsGroups");
			for (int i = 0; i < g.length(); i++) {
				if (g.getJSONObject(i).optString("teamId").equals(r.s("teamId"))) {
					out.add(groupJson(st, g.getJSONObject(i)));
				}
			}
			return r.page(out);
		});
		s.on("/newsGroup", r -> {
			JSONArray out = new JSONArray();
			JSONArray g = st.seedArray("newsGroups");
			for (int i = 0; i < g.length(); i++) {
				if (g.getJSONObject(i).optString("id").equals(r.s("newsGroupId"))) {
					out.put(groupJson(st, g.getJSONObject(i)));
				}
			}
			return out;
		});
		s.on("/getTeamPages", r -> {
			JSONArray out = new JSONArray();
			JSONArray p = st.seedArray("teamPages");
			for (int i = 0; i < p.length(); i++) {
				if (p.getJSONObject(i).optString("teamId").equals(r.s("teamId"))) {
					out.put(p.getJSONObject(i));
				}
			}
			return out;
		});
		s.on("/adInfo/getAdInfo", r -> {
			JSONObject ad = st.seed.getJSONObject("ads").optJSONObject(r.s("pageType"));
			JSONObject m = st.match(r.s("matchId"));
			return ad == null ? new JSONObject() : m == null ? ad : Store.copy(ad).put("adTitle", m.optString("title"));
		});
		s.on("/shareInfo", r -> share(st, r.s("id"), r.i("typeId", 0)));
		s.on("/sharePic", r -> {
			JSONObject m = MatchApi.match(st, r.s("matchId"));
			String first = r.s("picNames").split(",")[0].trim();
			return new JSONObject().put("title", m.optString("title") + "的精彩照片").put("content", st.nickName(r.uid()) + "分享了比赛照片")
					.put("imageUrl", st.imageUrl(first)).put("shareUrl", st.base + "/web/match/" + m.optString("teamId"));
		});
		s.on("/feedback", r -> {
			if (r.s("content").trim().isEmpty()) {
				throw new Fail(20010, "请填写反馈内容");
			}
			st.feedback.add(new JSONObject().put("userId", r.uid()).put("content", r.s("content")).put("contact", r.s("contact"))
					.put("time", Store.now()));
			return null;
		});
		s.on("/tournamentTypes", r -> {
			JSONArray out = new JSONArray();
			JSONArray t = st.seedArray("tournamentTypes");
			for (int i = 0; i < t.length(); i++) {
				if (r.s("sportId").isEmpty() || String.valueOf(t.getJSONObject(i).optInt("sportId")).equals(r.s("sportId"))) {
					out.put(t.getJSONObject(i));
				}
			}
			return out;
		});
		s.on("/poi/search", r -> {
			List<JSONObject> out = new ArrayList<>();
			JSONArray p = st.seedArray("places");
			for (int i = 0; i < p.length(); i++) {
				JSONObject o = p.getJSONObject(i);
				if ((o.optString("name") + o.optString("address")).contains(r.s("keyword")) && o.optString("city").contains(r.s("city"))) {
					out.add(o);
				}
			}
			return r.page(out);
		});

		// ---- wallet and coins
		s.on("/walletInfo", r -> {
			JSONObject u = r.me();
			int unreceived = 0;
			for (JSONObject p : st.records.values()) {
				unreceived += p.optString("userId").equals(u.optString("userId")) && p.optInt("status") == 0 ? 1 : 0;
			}
			return new JSONObject().put("rewardCount", unreceived).put("balance", coins(st, u)).put("nickName", u.optString("nickName"))
					.put("description", u.optString("description")).put("avatar", st.avatarUrl(u.optString("userId")))
					.put("myCardPackUrl", st.base + "/web/cardPack").put("cardButtonText", st.seed.optString("cardButtonText"));
		});
		s.on("/transactionRecords/user", r -> r.page(records(st, r.myId(), 1)));
		s.on("/transactionRecord/unReceive", r -> r.page(records(st, r.myId(), 0)));
		s.on("/reward", r -> {
			JSONObject u = r.me();
			if (r.s("ownerId").isEmpty()) {
				return new JSONObject().put("balance", coins(st, u)).put("coinType", st.seedArray("rewardCoins"));
			}
			int amount = r.i("coinType", 0);
			if (amount <= 0) {
				throw new Fail(20010, "请选择打赏金额");
			}
			if (coins(st, u) < amount) {
				throw new Fail(20010, "金币余额不足");
			}
			JSONObject photo = st.photos.get(r.s("ownerId"));
			String to = photo != null ? photo.optString("creator") : TopicApi.owner(st, r.s("ownerId"), r.i("recordType", 0))[0];
			if (to.isEmpty() || !st.users.containsKey(to) || to.equals(u.optString("userId"))) {
				throw new Fail(20010, "不能打赏该内容");
			}
			u.put("coins", coins(st, u) - amount);
			String me = u.optString("userId");
			JSONObject spend = record(st, me, -amount, 1, r, me, "", "打赏了" + st.nickName(to) + " " + amount + "金币");
			record(st, to, amount, 0, r, me, spend.optString("uid"), st.nickName(me) + "打赏了你" + amount + "金币");
			return new JSONObject().put("description", "打赏成功，已送出" + amount + "金币");
		});
		s.on("/takeReward", r -> {
			JSONObject u = r.me();
			JSONObject p = st.records.get(r.s("uid"));
			if (p == null || !p.optString("userId").equals(u.optString("userId")) || p.optInt("status") != 0) {
				throw new Fail(20010, "该打赏已领取或已过期");
			}
			p.put("status", 1);
			u.put("coins", coins(st, u) + p.optInt("amount"));
			return new JSONObject().put("cost", String.valueOf(p.optInt("amount")));
		});

		// ---- pay orders (the money moves only through the outside payment SDKs)
		s.on("/my/order/list", r -> {
			String me = r.myId();
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject o : Store.newest(st.orders.values())) {
				if (o.optString("userId").equals(me)) {
					out.add(orderJson(o));
				}
			}
			return r.page(out);
		});
		s.on("/my/order/view", r -> {
			JSONObject o = st.orders.get(r.s("payNo"));
			return o == null || !o.optString("userId").equals(r.myId()) ? new JSONObject() : orderJson(o);
		});
		s.on("/pay/matchpayc", r -> {
			JSONObject o = order(st, r);
			for (JSONObject a : st.applies) {
				if (a.optString("payNo").equals(o.optString("payNo"))) {
					JSONObject m = MatchApi.match(st, a.optString("matchId"));
					return new JSONObject().put("plugins", MatchApi.form(st, m, a.optInt("applyType") == 3 ? "teamForm" : "personalForm",
							a.optJSONObject("jsonParams"))).put("payNo", o.optString("payNo")).put("money", o.optDouble("money"));
				}
			}
			throw new Fail(20010, "报名已取消");
		});
		s.on("/activity/prepay", r -> {
			String me = r.myId();
			JSONObject a = MatchApi.activity(st, r.s("activityId"));
			if (st.applyOf(a.optString("id"), me) != null) {
				throw new Fail(30103, "您已报名该活动");
			}
			JSONObject o = newOrder(st, me, a.optDouble("money"), a.optString("title"), "活动报名", 1, a.optString("id"), a.optInt("sportId"));
			return new JSONObject().put("payNo", o.optString("payNo")).put("money", o.optDouble("money")).put("title", o.optString("title"));
		});
		s.on("/getAliPayRecord", r -> {
			JSONObject o = order(st, r).put("paymentWay", 1);
			// An Alipay app payment order string is signed and carries more parameters than these.
			// This stub builds it from only out_trade_no, subject and total_fee, with no sign, so
			// it isn't a payable order.
			return new JSONObject().put("orderInfo", "out_trade_no=" + o.optString("payNo") + "&subject=" + o.optString("title")
					+ "&total_fee=" + o.optDouble("money"));
		});
		s.on("/getWXPayRecord", r -> {
			JSONObject o = order(st, r).put("paymentWay", 2);
			// The WeChat Pay app SDK needs a real app id, the merchant's partnerid and a sign
			// computed over these fields. This stub sends a placeholder appid and empty partnerid
			// and sign, and reuses payNo as prepayid and wid as noncestr, so the SDK can't
			// complete a payment with this reply. The order only becomes paid through
			// /activity/payCallback or /updatePayRecord.
			return new JSONObject().put("appid", "YOUR_WECHAT_APP_ID").put("partnerid", "").put("prepayid", o.optString("payNo"))
					.put("package", "Sign=WXPay").put("noncestr", o.optString("wid")).put("timestamp", String.valueOf(Store.now() / 1000)).put("sign", "");
		});
		s.on("/activity/payCallback", r -> {
			JSONObject o = order(st, r);
			paid(st, o, r.i("successed", 0) == 1);
			return null;
		});
		s.on("/updatePayRecord", r -> {
			JSONObject o = order(st, r);
			paid(st, o, r.i("successed", 0) == 1);
			JSONObject sport = st.sport(o.optInt("sportId"));
			return new JSONObject().put("sportItem", sport.optString("sportName")).put("money", o.optDouble("money"))
					.put("payTime", o.optLong("payTime")).put("paymentway", o.optInt("paymentWay")).put("title", o.optString("title"));
		});
	}

	static JSONObject newsJson(Store st, JSONObject n) throws Exception {
		JSONObject o = Store.copy(n);
		o.remove("content");
		return o.put("imageDomain", st.imageDomain).put("imagesDomain", st.imageDomain);
	}

	private static JSONObject groupJson(Store st, JSONObject g) throws Exception {
		JSONArray list = new JSONArray();
		JSONArray ids = g.optJSONArray("newsIds");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject n = st.news(ids.getString(i));
			if (n != null) {
				list.put(newsJson(st, n));
			}
		}
		JSONObject o = Store.copy(g);
		o.remove("newsIds");
		return o.put("newsList", list);
	}

	/** Share text of a resource by its type code (api.md 1.6). */
	static JSONObject share(Store st, String id, int type) throws Exception {
		String[] o = TopicApi.owner(st, id, type);
		JSONObject m = st.match(id);
		String url = m != null ? st.base + "/web/match/" + id : st.news(id) != null ? st.news(id).optString("link") : st.base + "/web/share/" + type + "/" + id;
		String image = m != null ? st.imageUrl(m.optString("coverPic")) : "";
		JSONObject album = st.albums.get(id);
		if (album != null && !st.photosOf(id).isEmpty()) {
			image = st.imageUrl(st.photosOf(id).get(0).optString("picName"));
		}
		JSONObject topic = st.topics.get(id);
		if (topic != null && topic.optJSONArray("picNames") != null && topic.getJSONArray("picNames").length() > 0) {
			image = st.imageUrl(topic.getJSONArray("picNames").getString(0));
		}
		JSONObject photo = st.photos.get(id);
		if (photo != null) {
			image = st.imageUrl(id);
		}
		return new JSONObject().put("title", o[1].isEmpty() ? "来看看这个" + o[3] : o[1]).put("content", "分享自团队运动社区")
				.put("imageUrl", image).put("shareUrl", url);
	}

	private static int coins(Store st, JSONObject u) throws Exception {
		if (!u.has("coins")) {
			u.put("coins", st.seed.optInt("newUserCoins"));
		}
		return u.optInt("coins");
	}

	private static JSONObject record(Store st, String userId, int amount, int status, Req r, String from, String fromUid, String desc) throws Exception {
		String uid = st.id();
		JSONObject p = new JSONObject().put("uid", uid).put("userId", userId).put("createTime", Store.now()).put("amount", amount)
				.put("status", status).put("recordType", r.i("recordType", 0)).put("fromUserId", from).put("fromUid", fromUid)
				.put("resourceId", r.s("ownerId")).put("timeoutTime", Store.now() + 7L * 24 * 3600 * 1000).put("targetType", r.i("targetType", 0))
				.put("description", desc);
		st.records.put(uid, p);
		return p;
	}

	private static List<JSONObject> records(Store st, String userId, int status) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject p : Store.newest(st.records.values())) {
			if (p.optString("userId").equals(userId) && (status == 1 ? p.optInt("status") != 0 : p.optInt("status") == 0)) {
				out.add(Store.copy(p).put("nickName", st.nickName(p.optString("fromUserId"))).put("avatarUrl", st.avatarUrl(p.optString("fromUserId"))));
			}
		}
		return out;
	}

	static JSONObject newOrder(Store st, String userId, double money, String title, String desc, int orderType, String ownerId, int sportId) throws Exception {
		String payNo = "P" + st.id() + Store.now();
		JSONObject o = new JSONObject().put("wid", st.id()).put("payNo", payNo).put("userId", userId).put("money", money)
				.put("orderTime", Store.now()).put("successed", 0).put("title", title).put("description", desc)
				.put("expiretime", Store.now() + 24L * 3600 * 1000).put("paymentWay", 0).put("orderType", orderType)
				.put("payStatus", new JSONObject().put("id", 1).put("desc", "待支付")).put("ownerId", ownerId).put("sportId", sportId);
		st.orders.put(payNo, o);
		return o;
	}

	private static JSONObject orderJson(JSONObject o) throws Exception {
		JSONObject v = Store.copy(o);
		v.remove("userId");
		return v.put("isexpired", o.optInt("successed") != 1 && o.optLong("expiretime") < Store.now() ? 1 : o.optInt("isexpired"));
	}

	private static JSONObject order(Store st, Req r) throws Fail {
		JSONObject o = st.orders.get(r.s("payNo"));
		if (o == null || !o.optString("userId").equals(r.myId())) {
			throw new Fail(20010, "订单不存在");
		}
		return o;
	}

	/** The app reports the payment SDK's result; a paid activity order also signs the user up. */
	private static void paid(Store st, JSONObject o, boolean success) throws Exception {
		if (!success || o.optInt("successed") == 1) {
			return;
		}
		o.put("successed", 1).put("payTime", Store.now()).put("payStatus", new JSONObject().put("id", 2).put("desc", "已支付"));
		for (JSONObject a : st.applies) {
			if (a.optString("payNo").equals(o.optString("payNo"))) {
				a.put("astatus", 1);
			}
		}
		if (o.optInt("orderType") == 1 && st.applyOf(o.optString("ownerId"), o.optString("userId")) == null) {
			st.applies.add(new JSONObject().put("applyId", st.id()).put("matchId", o.optString("ownerId")).put("applyType", 2)
					.put("userId", o.optString("userId")).put("teamId", "").put("astatus", 1).put("applyDate", Store.now())
					.put("payNo", o.optString("payNo")));
		}
	}
}
