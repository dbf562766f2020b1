// Stand-in for the app's API server: users, SMS codes, login session, profile, accounts, places,
// push state, sports followed, nearby users and the chat account (api.md 2.1, 2.6, 2.8, 2.9).
package apiserver;

import apiserver.ApiServer.Fail;
import apiserver.ApiServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class UserApi {
	private UserApi() throws Exception {
	}

	static void register(final ApiServer s) throws Exception {
		final Store st = s.store;
		s.on("/user/code/*", r -> {
			String tel = r.seg(0);
			if (!tel.matches("1\\d{10}")) {
				throw new Fail(20002, "手机号码格式不正确");
			}
			if (byPhone(st, tel) != null) {
				throw new Fail(20002, "该手机号已注册");
			}
			st.smsCodes.put(tel, newCode());
			return null;
		});
		s.on("/code/*", r -> {
			String tel = r.seg(0);
			if (byPhone(st, tel) == null) {
				throw new Fail(20003, "该手机号未注册");
			}
			st.smsCodes.put(tel, newCode());
			return null;
		});
		s.on("/user/add", r -> {
			String tel = r.s("telephone");
			if (tel.isEmpty() || byPhone(st, tel) != null) {
				throw new Fail(20002, tel.isEmpty() ? "请输入手机号" : "该手机号已注册");
			}
			checkCode(st, tel, r.s("code"));
			String id = st.id();
			JSONObject u = new JSONObject().put("userId", id).put("telephone", tel).put("password", r.s("password"))
					.put("nickName", r.s("nickName").isEmpty() ? tel : r.s("nickName")).put("userName", tel)
					.put("registerDate", Store.now()).put("gender", 0).put("followSportIds", new JSONArray());
			st.users.put(id, u);
			return session(r, u);
		});
		s.on("/user/login", r -> {
			if (!r.method.equals("POST")) {
				throw new Fail(20010, "无效的操作");
			}
			String uid = r.s("uid");
			JSONObject u = null;
			for (JSONObject x : st.users.values()) {
				if (!uid.isEmpty() && (uid.equals(x.optString("telephone")) || uid.equals(x.optString("userName")))) {
					u = x;
				}
			}
			if (u == null) {
				throw new Fail(20003, "用户不存在");
			}
			if (u.optString("password").isEmpty() || !u.optString("password").equals(r.s("password"))) {
				throw new Fail(20006, "密码错误");
			}
			return session(r, u);
		});
		s.on("/user/thirdPartyLogin", r -> {
			String key = "qq".equals(r.s("loginType")) ? "qqOpenid" : "openId";
			String openId = r.s("openId");
			if (openId.isEmpty()) {
				throw new Fail(20003, "授权失败");
			}
			JSONObject u = null;
			for (JSONObject x : st.users.values()) {
				if (openId.equals(x.optString(key))) {
					u = x;
				}
			}
			if (u == null) {
				String id = st.id();
				u = new JSONObject().put("userId", id).put(key, openId).put("nickName", r.s("nickName")).put("avatarUrl", r.s("avatarUrl"))
						.put("gender", r.i("gender", 0)).put("registerDate", Store.now()).put("followSportIds", new JSONArray());
				st.users.put(id, u);
			}
			JSONObject data = session(r, u);
			if (u.optString("telephone").isEmpty()) {
				throw new Fail(30003, "请绑定手机号", data);
			}
			return data;
		});
		s.on("/user/logout", r -> {
			for (String t : r.tokens) {
				st.tokens.remove(t);
			}
			return null;
		});
		s.on("/user/updatePassword", r -> {
			JSONObject u = byPhone(st, r.s("telephone"));
			if (u == null) {
				throw new Fail(20003, "该手机号未注册");
			}
			checkCode(st, r.s("telephone"), r.s("code"));
			u.put("password", r.s("password"));
			return null;
		});
		s.on("/user/updatePasswordWithOldPassword", r -> {
			JSONObject u = r.me();
			if (!u.optString("password").equals(r.s("oldPassword"))) {
				throw new Fail(20006, "原密码错误");
			}
			u.put("password", r.s("newPassword"));
			return null;
		});
		s.on("/user/info/*", r -> {
			r.me();
			JSONObject u = st.users.get(r.seg(0));
			if (u == null) {
				throw new Fail(20003, "用户不存在");
			}
			return st.userJson(u);
		});
		s.on("/user/browseInfo/*", r -> {
			JSONObject u = st.users.get(r.seg(0));
			if (u == null) {
				throw new Fail(20003, "用户不存在");
			}
			return st.userJson(u);
		});
		s.on("/user/basicInfo", r -> {
			JSONObject u = r.me();
			return new JSONObject().put("telephone", u.optString("telephone")).put("openId", u.optString("openId"))
					.put("qqOpenid", u.optString("qqOpenid"));
		});
		s.on("/user/basicInfo/bindTelephone", r -> {
			JSONObject u = r.me();
			String tel = r.s("telephone");
			JSONObject other = byPhone(st, tel);
			if (tel.isEmpty() || other != null && other != u) {
				throw new Fail(20002, "该手机号已被使用");
			}
			checkCode(st, tel, r.s("code"));
			u.put("telephone", tel).put("password", r.s("password"));
			if (u.optString("userName").isEmpty()) {
				u.put("userName", tel);
			}
			return null;
		});
		s.on("/user/basicInfo/bindAccount", r -> {
			JSONObject u = r.me();
			String key = "qq".equals(r.s("accountType")) ? "qqOpenid" : "openId";
			for (JSONObject x : st.users.values()) {
				if (x != u && !r.s("account").isEmpty() && r.s("account").equals(x.optString(key))) {
					throw new Fail(20010, "该账号已绑定其他用户");
				}
			}
			u.put(key, r.s("account"));
			return null;
		});
		s.on("/user/basicInfo/unbindAccount", r -> {
			JSONObject u = r.me();
			String type = r.s("accountType");
			String key = "qq".equals(type) ? "qqOpenid" : "tel".equals(type) ? "telephone" : "openId";
			int bound = (u.optString("telephone").isEmpty() ? 0 : 1) + (u.optString("openId").isEmpty() ? 0 : 1)
					+ (u.optString("qqOpenid").isEmpty() ? 0 : 1);
			if (bound <= 1) {
				throw new Fail(20010, "至少保留一种登录方式");
			}
			u.remove(key);
			return null;
		});
		s.on("/user/editUserAvatar", r -> {
			JSONObject u = r.me();
			if (r.s("avatar").isEmpty()) {
				throw new Fail(20010, "头像不能为空");
			}
			u.put("avatar", r.s("avatar")).remove("avatarUrl");
			JSONObject v = st.userJson(u);
			return new JSONObject().put("avatar", v.optString("avatar")).put("avatarUrl", v.optString("avatarUrl"))
					.put("imageDomain", st.imageDomain).put("imagesDomain", st.imageDomain);
		});
		for (final String[] f : new String[][]{{"/user/editUserNickName", "nickName"}, {"/user/editUserName", "userName"},
				{"/user/editUserDescription", "description"}}) {
			s.on(f[0], r -> {
				r.me().put(f[1], r.s(f[1]));
				return null;
			});
		}
		s.on("/user/editUserGender", r -> {
			r.me().put("gender", r.i("gender", 0));
			return new JSONObject().put("gender", r.me().optInt("gender"));
		});
		s.on("/user/editUserBirthday", r -> {
			long ms;
			try {
				ms = new SimpleDateFormat("yyyy-MM-dd").parse(r.s("birthday")).getTime();
			} catch (Exception e) {
				throw new Fail(20010, "日期格式不正确");
			}
			r.me().put("birthday", ms);
			return new JSONObject().put("birthday", ms);
		});
		// saved places: the user's own and (TeamApi) a team's venues
		s.on("/user/coordinates", r -> new JSONArray(st.coordinatesOf("user", r.myId())));
		s.on("/user/coordinate/save", r -> saveCoordinate(st, r, "user", r.myId()));
		s.on("/user/coordinate/delete", r -> deleteCoordinate(st, r, "user", r.myId()));
		s.on("/user/saveUserCoordinate", r -> {
			savePosition(r, r.me());
			return null;
		});
		s.on("/user/saveUserLatestCoordinate", r -> {
			savePosition(r, r.me());
			return null;
		});
		s.on("/user/bundleCid", r -> {
			JSONObject u = r.user() != null ? r.user() : st.users.get(r.s("userId"));
			if (u != null) {
				u.put("cid", r.s("cid"));
			}
			return null;
		});
		s.on("/user/getUserOpenPushState", r -> new JSONObject().put("state", r.me().optInt("pushState", 1)));
		s.on("/user/updateOpenPushState", r -> {
			JSONObject u = r.me();
			u.put("pushState", r.i("state", 1)).put("cid", r.s("cid"));
			return new JSONObject().put("state", u.optInt("pushState"));
		});
		// sports
		s.on("/sports", r -> st.seedArray("sports"));
		s.on("/sportsFOrder", r -> {
			JSONArray all = st.seedArray("sports");
			JSONObject u = r.user();
			if (u == null) {
				return all;
			}
			JSONArray first = new JSONArray(), rest = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				(followed(u, all.getJSONObject(i).optInt("sportId")) ? first : rest).put(all.getJSONObject(i));
			}
			for (int i = 0; i < rest.length(); i++) {
				first.put(rest.get(i));
			}
			return first;
		});
		s.on("/user/followAndUnFollowSports", r -> {
			JSONObject u = r.me();
			JSONArray all = st.seedArray("sports"), f = new JSONArray(), nf = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				(followed(u, all.getJSONObject(i).optInt("sportId")) ? f : nf).put(all.getJSONObject(i));
			}
			return new JSONObject().put("followSports", f).put("unFollowSports", nf);
		});
		s.on("/user/followSport", r -> {
			JSONObject u = r.me();
			if (!followed(u, r.i("sportId", -1))) {
				u.getJSONArray("followSportIds").put(r.i("sportId", -1));
			}
			return null;
		});
		s.on("/user/unFollowSport", r -> {
			JSONArray ids = r.me().getJSONArray("followSportIds");
			for (int i = ids.length() - 1; i >= 0; i--) {
				if (ids.getInt(i) == r.i("sportId", -1)) {
					ids.remove(i);
				}
			}
			return null;
		});
		s.on("/nearbyUsers", r -> {
			final double lat = r.d("latitude"), lng = r.d("longitude");
			String me = r.uid();
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject u : st.users.values()) {
				if (u.has("latitude") && !u.optString("userId").equals(me)) {
					JSONObject v = st.userJson(u);
					double km = distanceKm(lat, lng, u.optDouble("latitude"), u.optDouble("longitude"));
					v.put("distance", String.format("%.1fkm", km)).put("km", km);
					found.add(v);
				}
			}
			sortByKm(found);
			return r.page(found);
		});
		// chat (IM) accounts: the chat name of a user is "u" + userId
		s.on("/getIMUser", r -> {
			JSONObject u = r.me();
			if (u.optString("imPassword").isEmpty()) {
				u.put("imPassword", Long.toHexString(Double.doubleToLongBits(Math.random())));
			}
			return new JSONObject().put("userName", "u" + u.optString("userId")).put("password", u.optString("imPassword"))
					.put("nickName", u.optString("nickName")).put("avatarUrl", st.avatarUrl(u.optString("userId")));
		});
		s.on("/getIMUser/*", r -> imUser(st, r.seg(0).startsWith("u") ? r.seg(0).substring(1) : r.seg(0)));
		s.on("/getIMUserByUserId/*", r -> imUser(st, r.seg(0)));
	}

	private static JSONObject imUser(Store st, String userId) throws Exception {
		if (!st.users.containsKey(userId)) {
			throw new Fail(20003, "用户不存在");
		}
		return new JSONObject().put("userId", userId).put("chatUserId", "u" + userId).put("nickName", st.nickName(userId))
				.put("avatarUrl", st.avatarUrl(userId));
	}

	static JSONObject byPhone(Store st, String tel) throws Exception {
		for (JSONObject u : st.users.values()) {
			if (!tel.isEmpty() && tel.equals(u.optString("telephone"))) {
				return u;
			}
		}
		return null;
	}

	/** A fresh random code per request (the app asks for 4 digits); tests read it from Store.smsCodes. */
	private static String newCode() {
		return String.format("%04d", new java.security.SecureRandom().nextInt(10000));
	}

	private static void checkCode(Store st, String tel, String code) throws Exception {
		String sent = st.smsCodes.get(tel);
		if (sent == null || !sent.equals(code)) {
			throw new Fail(20001, "验证码错误");
		}
		st.smsCodes.remove(tel);
	}

	/** Starts a session: the token goes back in data and as the token cookie (api.md 1.4). */
	private static JSONObject session(Req r, JSONObject u) throws Exception {
		String token = r.store.newToken(u.optString("userId"));
		r.setCookie = token;
		long now = Store.now();
		return new JSONObject().put("userId", u.optString("userId")).put("token", token).put("publishTime", now)
				.put("timeout", now + 30L * 24 * 3600 * 1000);
	}

	private static boolean followed(JSONObject u, int sportId) throws Exception {
		JSONArray ids = u.optJSONArray("followSportIds");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			if (ids.optInt(i) == sportId) {
				return true;
			}
		}
		return false;
	}

	static void savePosition(Req r, JSONObject o) throws Exception {
		o.put("longitude", r.d("longitude")).put("latitude", r.d("latitude")).put("geoHashStr", r.sh("geoHashStr"))
				.put("address", r.sh("address"));
		for (String k : new String[]{"addressName", "province", "city", "cityCode", "direct"}) {
			if (!r.sh(k).isEmpty()) {
				o.put(k, r.sh(k));
			}
		}
	}

	static JSONObject saveCoordinate(Store st, Req r, String kind, String ownerId) throws Exception {
		JSONObject c = st.coordinates.get(r.s("id"));
		if (c != null && !(c.optString("ownerKind").equals(kind) && c.optString("ownerId").equals(ownerId))) {
			throw new Fail(20010, "无权修改该地点");
		}
		if (c == null) {
			String id = st.id();
			c = new JSONObject().put("id", id).put("ownerKind", kind).put("ownerId", ownerId);
			st.coordinates.put(id, c);
		}
		savePosition(r, c);
		c.put("addressName", r.s("addressName")).put("isOften", r.i("isOften", 0));
		return Store.coordinateJson(c);
	}

	static Object deleteCoordinate(Store st, Req r, String kind, String ownerId) throws Exception {
		JSONObject c = st.coordinates.get(r.s("coordinateId"));
		if (c == null || !c.optString("ownerKind").equals(kind) || !c.optString("ownerId").equals(ownerId)) {
			throw new Fail(20010, "地点不存在");
		}
		st.coordinates.remove(r.s("coordinateId"));
		return null;
	}

	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double p = Math.PI / 180;
		double a = 0.5 - Math.cos((lat2 - lat1) * p) / 2 + Math.cos(lat1 * p) * Math.cos(lat2 * p) * (1 - Math.cos((lng2 - lng1) * p)) / 2;
		return 12742 * Math.asin(Math.sqrt(a));
	}

	static void sortByKm(List<JSONObject> rows) {
		Collections.sort(rows, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(a.optDouble("km"), b.optDouble("km"));
			}
		});
		for (JSONObject o : rows) {
			o.remove("km");
		}
	}
}
