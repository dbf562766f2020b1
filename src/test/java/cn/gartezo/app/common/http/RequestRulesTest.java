/*
 * Drives RequestManager against the test server through a Recorder listener and checks what
 * reaches that listener: the envelope's status code and data array, how one Paging object advances
 * across requests and ends, the disk cache written by a cacheable request and read back by
 * loadCached, and the no-network path with its toast. Answers arrive asynchronously, so every
 * check waits with waitFor. The Recorder's status field serves as the sign that an answer came, so
 * a test clears it before sending a second request.
 */
package cn.gartezo.app.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.R;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The request layer every screen rests on: envelope, status codes, paging, cache, errors. */
public class RequestRulesTest extends AppTestBase {

	/**
	 * Keeps every callback in events, in arrival order; status and data hold only the last onData
	 * call, so a test sets them to null to notice the next answer.
	 */
	static final class Recorder implements ResultListener {
		final List<String> events = new ArrayList<>();
		ApiResult status;
		JSONArray data;

		@Override
		public void onData(String url, ApiResult status, JSONArray data, Paging paging) {
			events.add("data " + url);
			this.status = status;
			this.data = data;
		}

		@Override
		public void onNoNetwork(String url) {
			events.add("noNetwork " + url);
		}

		@Override
		public void onCacheLoaded(String url, boolean hasData) {
			events.add("cache " + url + " " + hasData);
		}
	}

	@Test
	public void envelopeDataAndPagingUntilAnEmptyPageEndsIt() throws Exception {
		Recorder recorder = new Recorder();
		RequestManager manager = new RequestManager(recorder);
		Paging paging = new Paging(1);
		// The same Paging object is reused by the second request, which therefore goes on from
		// startIndex 1 instead of starting over.
		manager.doRequest("/newses", new HashMap<String, String>(), "/newses", paging, RequestManager.RequestMethod.GET, false);
		assertTrue(waitFor(() -> recorder.status != null));
		assertEquals(30001, recorder.status.code);
		assertEquals(1, recorder.data.length());
		assertTrue(paging.isRefresh);
		assertEquals(1, paging.startIndex);

		// Cleared so the waitFor below cannot be met by the first answer, which the recorder still
		// holds.
		recorder.status = null;
		manager.doRequest("/newses", new HashMap<String, String>(), "/newses", paging, RequestManager.RequestMethod.POST, false);
		assertTrue(waitFor(() -> recorder.status != null));
		assertEquals(0, recorder.data.length());
		assertTrue(paging.isEnd);
	}

	@Test
	public void aGuestGetsNotLoggedInFromAUsersPath() throws Exception {
		Recorder recorder = new Recorder();
		// Paging is null, so the request is unpaged; no user has logged in, which is the case the
		// 20007 check covers.
		new RequestManager(recorder).doRequest("/my/order/list", new HashMap<String, String>(), "orders", null, RequestManager.RequestMethod.POST, false);
		assertTrue(waitFor(() -> recorder.status != null));
		assertEquals(20007, recorder.status.code);
	}

	@Test
	public void aCachedAnswerComesBackFromDiskForTheSameUserAndParams() throws Exception {
		Recorder recorder = new Recorder();
		RequestManager manager = new RequestManager(recorder);
		// The last argument lets the answer be cached; the waitFor below then looks for the file
		// under the key built from the path and the page params.
		manager.doRequest("/homePage", new HashMap<String, String>(), "/homePage", new Paging(10), RequestManager.RequestMethod.GET, true);
		assertTrue(waitFor(() -> recorder.status != null));
		int sections = recorder.data.length();
		// The key is rebuilt from startIndex 0 and pageSize 10, the pair the test expects
		// Paging(10) to send, so it names the file the request wrote.
		assertTrue(waitFor(() -> RequestManager.cache.store.getFile(RequestManager.buildCacheKey("/homePage", pageParams())).exists()));

		recorder.data = null;
		// Reads the file back without a new request; only the section count is compared with the
		// live answer.
		manager.loadCached("/homePage", null, new Paging(10), 300);
		assertTrue(waitFor(() -> recorder.data != null));
		assertEquals(sections, recorder.data.length());

		String key = RequestManager.buildCacheKey("/homePage", pageParams());
		// A different userId must give a different key, so one user's cached answers don't reach
		// another; it is set back to empty so later tests run as a guest.
		RequestManager.app.userId = "someone";
		assertNotEquals(key, RequestManager.buildCacheKey("/homePage", pageParams()));
		RequestManager.app.userId = "";
	}

	private static HashMap<String, String> pageParams() {
		HashMap<String, String> params = new HashMap<>();
		params.put("startIndex", "0");
		params.put("pageSize", "10");
		return params;
	}

	@Test
	public void anUnreachableServerReportsNoNetworkWithTheAppsMessage() throws Exception {
		// The server address comes from this system property; the old value is kept and restored
		// in finally so the other tests still reach the test server.
		String server = System.getProperty("gartezo.server");
		// The test relies on nothing answering at this local port, so the connection fails and the
		// manager takes its no-network path.
		System.setProperty("gartezo.server", "http://127.0.0.1:1");
		try {
			Recorder recorder = new Recorder();
			new RequestManager(recorder).doRequest("/homePage", new HashMap<String, String>(), "/homePage", null, RequestManager.RequestMethod.GET, false);
			// The first event must be noNetwork: no data and no cache callback may come before it.
			assertTrue(waitFor(() -> !recorder.events.isEmpty()));
			assertEquals("noNetwork /homePage", recorder.events.get(0));
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		} finally {
			System.setProperty("gartezo.server", server);
		}
	}
}
