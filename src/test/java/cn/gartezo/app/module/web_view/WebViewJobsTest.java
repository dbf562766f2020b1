package cn.gartezo.app.module.web_view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J93, J94: web pages served by the API replacement on localhost. */
public class WebViewJobsTest extends AppTestBase {

	@org.junit.Before
	public void pauseFrames() throws Exception {
		isolateFrames();
	}

	static String fetch(String url) throws Exception {
		okhttp3.Request req = new okhttp3.Request.Builder().url(url).build();
		try (okhttp3.Response res = new okhttp3.OkHttpClient().newCall(req).execute()) {
			return res.code() + " " + res.body().string();
		}
	}

	@Test
	public void j93_plainWebPage() throws Exception {
		String url = server.baseUrl() + "/web/schedule";
		Intent intent = IntentFactory.buildIntentForType(RuntimeEnvironment.getApplication(), 20, null, url);
		Activity page = Robolectric.buildActivity(SimpleWebViewActivity.class, intent).setup().get();
		assertEquals(url, ((WebView) page.findViewById(R.id.wv_content)).getUrl());
		assertTrue(fetch(url).startsWith("200 ") && fetch(url).contains("赛程"));
	}

	@Test
	public void j94_articleWithPraise() throws Exception {
		String me = registerAndLogin("读者");
		String url = server.baseUrl() + "/web/news/N1";
		Intent intent = IntentFactory.buildIntentFromUri(RuntimeEnvironment.getApplication(),
				Uri.parse("gartezo://open?msg_type=20&web_url=" + Uri.encode(url) + "&web_page_id=N1"));
		Activity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		assertEquals(url, ((WebView) page.findViewById(R.id.wv_content)).getUrl());
		assertTrue(waitFor(() -> page.findViewById(R.id.ll_btn_praise).isEnabled()));
		page.findViewById(R.id.ll_btn_praise).performClick();
		assertTrue(waitFor(() -> server.store().praises.toString().contains("\"userId\":\"" + me + "\"")));
		assertTrue(server.store().praises.toString().contains("\"ownerId\":\"N1\""));
		assertTrue(fetch(url).startsWith("200 "));
		// the login token goes to the app's own pages only, not to a linked outside site
		assertTrue(CookieManager.getInstance().getCookie(url).contains("token="));
		String outside = "http://other.example/page";
		Robolectric.buildActivity(WebViewActivity.class, IntentFactory.buildIntentFromUri(RuntimeEnvironment.getApplication(),
				Uri.parse("gartezo://open?msg_type=20&web_url=" + Uri.encode(outside) + "&web_page_id=N2"))).setup();
		Robolectric.buildActivity(SimpleWebViewActivity.class,
				IntentFactory.buildIntentForType(RuntimeEnvironment.getApplication(), 20, null, outside)).setup();
		assertNull(CookieManager.getInstance().getCookie(outside));
	}
}
