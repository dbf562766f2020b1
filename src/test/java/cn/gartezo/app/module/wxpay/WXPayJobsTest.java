package cn.gartezo.app.module.wxpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.R;
import cn.gartezo.app.module.alipay.AliPayJobsTest;
import cn.gartezo.app.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J28: paying a match sign-up with WeChat Pay. The WeChat stand-in answers unpaid. */
public class WXPayJobsTest extends AppTestBase {

	static ShadowActivity.IntentForResult payWithWeChat(Activity finish) {
		// WeChat Pay is selected at first
		finish.findViewById(R.id.ll_btn_finish).performClick();
		ShadowActivity.IntentForResult started = shadowOf(finish).getNextStartedActivityForResult();
		assertEquals(222, started.requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return started;
	}

	@Test
	public void j28PayWithWeChatEndsNotPaid() throws Exception {
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
		Activity finish = AliPayJobsTest.unpaidSignUp("13800000281");
		ShadowActivity.IntentForResult started = payWithWeChat(finish);
		Activity pay = launch(WXPayActivity.class, started.intent);
		// WeChat answers the app's WXPayEntryActivity
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		assertTrue(startNext() instanceof WXPayEntryActivity);
		assertTrue(waitFor(() -> pay.isFinishing()));
		assertEquals(-1, shadowOf(pay).getResultIntent().getIntExtra("result", 0));
		AliPayJobsTest.returnResult(finish, started, pay);
		AliPayJobsTest.assertNotPaid(finish);
	}

	@Test
	public void j28WithoutWeChatSaysSo() throws Exception {
		Activity finish = AliPayJobsTest.unpaidSignUp("13800000282");
		Activity pay = launch(WXPayActivity.class, payWithWeChat(finish).intent);
		assertTrue(pay.isFinishing());
		assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
	}
}
