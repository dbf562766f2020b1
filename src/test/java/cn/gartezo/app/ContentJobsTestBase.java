package cn.gartezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Helpers of the album, photo, topic, comment, feed and chat job tests: users, teams and photos made through the API replacement. */
public abstract class ContentJobsTestBase extends AppTestBase {

	private static final AtomicInteger phones = new AtomicInteger((int) (System.nanoTime() % 90000000));

	/** POSTs the name/value pairs to the API replacement with the user's token cookie; returns the answer's data. */
	protected static Object call(String[] user, String path, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/v1" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (user != null) {
			c.setRequestProperty("Cookie", "token=" + user[1]);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			for (int b; (b = in.read()) >= 0; ) {
				bytes.write(b);
			}
		}
		JSONObject answer = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		if (answer.getJSONObject("status").getInt("code") != 30001) {
			throw new AssertionError(path + ": " + answer);
		}
		return answer.get("data");
	}

	/** Registers a new user with the server's SMS code; returns {userId, token}. */
	protected static String[] newUser(String nickName) throws Exception {
		String tel = "139" + String.format("%08d", phones.incrementAndGet() % 100000000);
		call(null, "/user/code/" + tel);
		JSONObject s = (JSONObject) call(null, "/user/add", "telephone", tel, "code", server.store().smsCodes.get(tel),
				"password", "secret1", "nickName", nickName);
		return new String[] {s.getString("userId"), s.getString("token")};
	}

	/** Leaves the app logged in as the user, as LoginActivity does (token cookie, userId, loggedIn). */
	protected static void logInApp(String[] user) {
		MyApplication app = MyApplication.getInstance();
		app.cookieStore.saveToken(user[1]);
		app.userId = user[0];
		app.loggedIn = true;
	}

	/** A new team the user owns; returns its id. */
	protected static String newTeam(String[] user, String name, int sportId) throws Exception {
		return ((JSONObject) call(user, "/team/add", "teamName", name, "sportId", String.valueOf(sportId))).getString("teamId");
	}

	/** A new album (of the team, or of the match) with one photo; returns {albumId, picName}. */
	protected static String[] newAlbumWithPhoto(String[] user, String teamId, String matchId, String name) throws Exception {
		String albumId = ((JSONObject) call(user, "/team/album/edit", "albumName", name, "teamId", teamId, "matchId", matchId)).getString("albumId");
		String picName = java.util.UUID.randomUUID() + ".jpg";
		call(user, "/team/album/addPic", "albumId", albumId, "picName", picName);
		return new String[] {albumId, picName};
	}

	/** Runs the service the app started last (as Android would); returns it. */
	protected static android.app.Service runStartedService() throws Exception {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Class<? extends android.app.Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Service.class);
		// onCreate/onStartCommand are called directly: the controller's calls idle the main looper (see open)
		android.app.Service s = Robolectric.buildService(cls, next).get();
		s.onCreate();
		s.onStartCommand(next, 0, 1);
		return s;
	}

	/** Whether the server keeps a praise of the user on the owner. */
	protected static boolean praisedBy(String[] user, String ownerId) {
		for (JSONObject p : server.store().praises) {
			if (p.optString("ownerId").equals(ownerId) && p.optString("userId").equals(user[0])) {
				return true;
			}
		}
		return false;
	}

	/** A small JPEG on disk, as the photo picker returns. */
	protected static String jpeg() throws Exception {
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		File f = File.createTempFile("pick", ".jpg");
		f.deleteOnExit();
		javax.imageio.ImageIO.write(img, "jpg", f);
		return f.getAbsolutePath();
	}

	/** Answers the photo picker the activity opened last with the given files. */
	protected static void pickPhotos(Activity activity, String... paths) {
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		ArrayList<String> list = new ArrayList<>();
		for (String p : paths) {
			list.add(p);
		}
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", list));
	}

	/** Clicks the row of the list in the dialog shown last. */
	protected static void clickDialogRow(int position) {
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = findList(d.getWindow().getDecorView());
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	protected static ListView findList(android.view.View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}
}
