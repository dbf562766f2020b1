/*
 * Builds an unpaid match sign-up and pays it with Alipay, whose payment ends in failure. The
 * public static helpers are meant to be used in this order: unpaidSignUp, a click on pay,
 * launching the pay screen, returnResult, then assertNotPaid. unpaidSignUp saves the personal info
 * through the API and opens the confirmation page with the extras the form screen would pass.
 * assertNotPaid checks the server order, the page, and that no pay-success screen was started.
 */
package cn.gartezo.app.module.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.R;
import cn.gartezo.app.module.activity_and_match.MatchApplyJobsTest;
import cn.gartezo.app.module.activity_and_match.MatchPaySuccessActivity;
import cn.gartezo.app.module.activity_and_match.SignUpActivityFinishActivity;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J27: paying a match sign-up with Alipay. The Alipay stand-in answers unpaid. */
public class AliPayJobsTest extends AppTestBase {

	/**
	 * The user signs up for a copy of M2 (50 元) and lands on the sign-up confirmation with its pay button,
	 * as SignUpActivityFormActivity opens it after the save.
	 */
	public static Activity unpaidSignUp(String phone) throws Exception {
		loginUserThroughLoginActivity(phone);
		// A phone-specific id keeps each caller's match and order apart from the others.
		String matchId = "M2-" + phone;
		server.store().matches.put(matchId, new JSONObject(server.store().matches.get("M2").toString()).put("teamId", matchId));
		// jsonParams carries the form answers as URL-encoded JSON text.
		JSONObject saved = MatchApplyJobsTest.post("/match/apply/savePersonalInfo", "matchId=" + matchId + "&applyType=1&jsonParams="
				+ URLEncoder.encode(new JSONObject().put("realName", "付款人").put("distance", "10K").toString(), "UTF-8")).getJSONObject("data");
		// M2 charges a fee, so the save must answer isNeedPay 1 along with the payNo that the
		// order is stored under.
		assertEquals(1, saved.getInt("isNeedPay"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignUpActivityFinishActivity.class).putExtra("matchId", matchId)
				.putExtra("form", saved.getJSONArray("plugins").toString()).putExtra("payNo", saved.getString("payNo"))
				.putExtra("isNeedPay", true).putExtra("money", saved.optString("money"));
		Activity finish = launch(SignUpActivityFinishActivity.class, intent);
		assertTrue(waitForText(finish, "支付"));
		return finish;
	}

	/** Hands the pay screen's result back to the confirmation page, as Android does when it closes. */
	public static void returnResult(Activity finish, ShadowActivity.IntentForResult started, Activity pay) {
		// The result code and intent are final only once the pay screen is finishing.
		assertTrue(pay.isFinishing());
		// Delivers the result with the intent that was started for result, as the framework would
		// when the pay screen closes.
		shadowOf(finish).receiveResult(started.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
	}

	/** The order stays unpaid on the server and the confirmation page still asks for payment. */
	public static void assertNotPaid(Activity finish) throws Exception {
		String payNo = finish.getIntent().getStringExtra("payNo");
		// optInt gives 0 when "successed" is absent as well, so an order without the field also
		// counts as unpaid.
		assertEquals(0, server.store().orders.get(payNo).optInt("successed"));
		assertFalse(finish.isFinishing());
		assertTrue(texts(finish.getWindow().getDecorView()).contains("支付"));
		// Drains every queued started activity until none is left, and fails if any of them is the
		// pay-success screen.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			assertFalse(next.getComponent().getClassName().equals(MatchPaySuccessActivity.class.getName()));
		}
	}

	@Test
	public void j27PayWithAlipayEndsNotPaid() throws Exception {
		Activity finish = unpaidSignUp("13800000271");
		// Selects Alipay first, so the finish button starts the Alipay screen for result.
		finish.findViewById(R.id.ll_btn_ali_pay).performClick();
		finish.findViewById(R.id.ll_btn_finish).performClick();
		ShadowActivity.IntentForResult started = shadowOf(finish).getNextStartedActivityForResult();
		// The confirmation page starts the pay screen with request code 111.
		assertEquals(111, started.requestCode);
		// Clears the queue so that assertNotPaid sees only activities started after this point.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Activity pay = launch(AliPayActivity.class, started.intent);
		assertTrue(waitFor(() -> pay.isFinishing()));
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		// The result extra is -1; the default of 0 tells a missing extra apart from a failure.
		assertEquals(-1, shadowOf(pay).getResultIntent().getIntExtra("result", 0));
		returnResult(finish, started, pay);
		assertNotPaid(finish);
	}
}
