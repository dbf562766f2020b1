package cn.gartezo.app.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J49 log in / register with an SMS code, J50 reset a forgotten password. */
public class LoginJobsTest extends AppTestBase {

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
		MyApplication.getInstance().loggedIn = false;

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login(login, tel, "wrong12");
		assertTrue(waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(MyApplication.getInstance().loggedIn);
		assertTrue(login.findViewById(R.id.tv_btn_login).isEnabled());

		login(login, tel, "secret1");
		assertTrue(waitFor(() -> MyApplication.getInstance().loggedIn));
		assertEquals(userId, MyApplication.getInstance().userId);
		assertTrue(login.isFinishing());
	}
}
