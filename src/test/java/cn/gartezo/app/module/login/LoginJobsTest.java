/*
 * Drives the login and password-reset screens under Robolectric, and also calls the request layer
 * directly, checking each outcome against the server's in-memory store. The two screen tests first
 * register a user, then type into the screens' fields, click their buttons and wait on a toast,
 * the application's login flag or the store. The third test wraps a RequestManager in a listener
 * that records every answer by URL. That lets call clear the map, fire a single request and block
 * until that URL's entry arrives.
 */
package cn.gartezo.app.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.http.RequestManager;
import cn.gartezo.app.common.http.ResultListener;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J49 log in / register with an SMS code, J50 reset a forgotten password. */
public class LoginJobsTest extends AppTestBase {

	/**
	 * Both fields are set before the click, so the click submits this pair; the same activity is
	 * reused for a wrong and then a right password.
	 */
	private static void login(LoginActivity login, String uid, String password) {
		((EditText) login.findViewById(R.id.et_login_username)).setText(uid);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		login.findViewById(R.id.tv_btn_login).performClick();
	}

	@Test
	public void j49_registerThenLogInWithPassword_wrongPasswordShowsMessage() throws Exception {
		String tel = newTelephone();
		String userId = registerAndLogin(tel, "小李", "secret1");
		assertEquals(tel, server.store().users.get(userId).optString("telephone"));
		// Clearing the flag after registerAndLogin means the later wait on loggedIn can only
		// succeed because this screen's own login set it again.
		MyApplication.getInstance().loggedIn = false;

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login(login, tel, "wrong12");
		// After the wrong-password toast, the flag must still be false and the button enabled
		// again, or the second attempt on the same activity could not be clicked.
		assertTrue(waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(MyApplication.getInstance().loggedIn);
		assertTrue(login.findViewById(R.id.tv_btn_login).isEnabled());

		// A successful login on the same instance must set loggedIn, store the registered id as
		// userId and finish the screen.
		login(login, tel, "secret1");
		assertTrue(waitFor(() -> MyApplication.getInstance().loggedIn));
		assertEquals(userId, MyApplication.getInstance().userId);
		assertTrue(login.isFinishing());
	}

	@Test
	public void j50_resetForgottenPasswordWithSmsCode() throws Exception {
		String tel = newTelephone();
		String userId = registerAndLogin(tel, "小王", "oldpass1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The forget-password tap starts the reset screen, which startNext returns so its fields
		// can be filled in.
		login.findViewById(R.id.tv_btn_forget_password).performClick();
		Activity reset = startNext();
		((EditText) reset.findViewById(R.id.et_telephone)).setText(tel);
		reset.findViewById(R.id.tv_get_identifying_code).performClick();
		// The code request is asynchronous; waiting until the store holds a code for this number
		// makes the next line read a real code rather than null.
		assertTrue(waitFor(() -> server.store().smsCodes.containsKey(tel)));
		((EditText) reset.findViewById(R.id.et_identifying_code)).setText(server.store().smsCodes.get(tel));
		((EditText) reset.findViewById(R.id.et_password)).setText("newpass1");
		((EditText) reset.findViewById(R.id.et_password_again)).setText("newpass1");
		reset.findViewById(R.id.btn_submit).performClick();
		assertTrue(waitFor(() -> "密码重置成功".equals(ShadowToast.getTextOfLatestToast())));
		// The stored password is compared directly with the typed text.
		assertEquals("newpass1", server.store().users.get(userId).optString("password"));
		assertTrue(reset.isFinishing());
	}

	/** Issue 5: through the app's RequestManager, register with the SMS code sent, log in, read my info; a wrong password gets 20006. */
	@Test
	public void requestManager_registerLoginAndInfo() throws Exception {
		// Each URL maps to an array of {code, message, data}; callers read index 0 for the result
		// code and index 2 for the data array.
		Map<String, Object[]> answers = new HashMap<>();
		// Only onData records anything; the no-network and cache callbacks do nothing, so a
		// request ending in either would leave the URL missing and call's wait would fail.
		RequestManager rm = new RequestManager(new ResultListener() {
			public void onData(String url, ApiResult status, JSONArray data, Paging paging) {
				answers.put(url, new Object[]{status.code, status.message, data});
			}

			public void onNoNetwork(String url) {
			}

			public void onCacheLoaded(String url, boolean hasData) {
			}
		});
		String tel = newTelephone();
		Map<String, String> params = new HashMap<>();
		// The order matters: the code is requested first (30001), an add with the code "x" is
		// rejected with 20001, and only the add with the code read from the store succeeds.
		assertEquals(30001, call(rm, answers, "/user/code/" + tel, params, RequestManager.RequestMethod.GET)[0]);
		assertEquals(20001, call(rm, answers, "/user/add", form("telephone", tel, "code", "x", "password", "pw1234", "nickName", "阿强"), RequestManager.RequestMethod.POST)[0]);
		String code = server.store().smsCodes.get(tel);
		assertEquals(30001, call(rm, answers, "/user/add", form("telephone", tel, "code", code, "password", "pw1234", "nickName", "阿强"), RequestManager.RequestMethod.POST)[0]);

		// A wrong password answers 20006 and a GET to login answers 20010, so only a POST with the
		// right password returns 30001; its first data object carries the userId.
		Object[] wrong = call(rm, answers, "/user/login", form("uid", tel, "password", "nope99"), RequestManager.RequestMethod.POST);
		assertEquals(20006, wrong[0]);
		assertEquals(20010, call(rm, answers, "/user/login", form("uid", tel, "password", "pw1234"), RequestManager.RequestMethod.GET)[0]);
		Object[] ok = call(rm, answers, "/user/login", form("uid", tel, "password", "pw1234"), RequestManager.RequestMethod.POST);
		assertEquals(30001, ok[0]);
		String userId = ((JSONArray) ok[2]).getJSONObject(0).getString("userId");

		// The info request for that id must echo back the nickname and telephone given at
		// registration.
		Object[] info = call(rm, answers, "/user/info/" + userId, new HashMap<>(), RequestManager.RequestMethod.GET);
		assertEquals(30001, info[0]);
		assertEquals("阿强", ((JSONArray) info[2]).getJSONObject(0).getString("nickName"));
		assertEquals(tel, ((JSONArray) info[2]).getJSONObject(0).getString("telephone"));
	}

	/**
	 * Keys sit at even indices and values at odd ones, e.g. form("uid", "a", "password", "b")
	 * gives {uid=a, password=b}; a repeated key keeps its last value, and an odd count throws on
	 * kv[i + 1].
	 */
	private static Map<String, String> form(String... kv) {
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * Clearing answers first matters because /user/login is called three times; a stale entry for
	 * the same URL would otherwise satisfy the wait at once.
	 */
	private static Object[] call(RequestManager rm, Map<String, Object[]> answers, String url, Map<String, String> params, int method) throws Exception {
		answers.clear();
		rm.doRequest(url, params, url, null, method, false);
		assertTrue(waitFor(() -> answers.containsKey(url)));
		return answers.get(url);
	}
}
