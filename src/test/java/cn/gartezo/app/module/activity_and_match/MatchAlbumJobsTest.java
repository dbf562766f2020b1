/*
 * Tests a match's photo album screen and the album edit form against the test server's store.
 * Photos and a copied match are put straight into server.store(), and the album screen is opened
 * from an intent built out of a deep-link URI. The first test finds rows by their shown text,
 * praises a photo, applies the "only mine" filter, and then checks the store and the screen. The
 * second test creates an album through the API, hands it to the edit form, and checks that saving
 * renames that album in place.
 */
package cn.gartezo.app.module.activity_and_match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.model.Album;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J24: a match's photo album (AlbumListFragment in NewMatchAlbumListActivity). */
public class MatchAlbumJobsTest extends AppTestBase {

	/**
	 * Photos are keyed by picName, so a second call with the same name replaces the earlier photo.
	 */
	static void photo(String matchId, String picName, String creator, String desc) throws Exception {
		server.store().photos.put(picName, new JSONObject().put("picName", picName).put("matchId", matchId).put("creator", creator)
				.put("picDesc", desc).put("createTime", System.currentTimeMillis()));
	}

	/**
	 * Linear scan over every praise record: ownerId holds the picture name and userId holds the
	 * user who praised it.
	 */
	static boolean praised(String picName, String userId) {
		for (JSONObject p : server.store().praises) {
			if (p.optString("ownerId").equals(picName) && p.optString("userId").equals(userId)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void j24BrowsePraiseAndFilterMatchAlbum() throws Exception {
		String me = loginUserThroughLoginActivity("13800000241");
		// Parsing M1's JSON text gives a separate object, so setting teamId on the copy leaves the
		// seeded M1 unchanged.
		server.store().matches.put("M24", new JSONObject(server.store().matches.get("M1").toString()).put("teamId", "M24"));
		photo("M24", "m24-goal.jpg", me, "破门瞬间");
		photo("M24", "m24-cup.jpg", "organizer", "颁奖典礼");
		// the match page's album service (and deep link 16) opens the album
		Intent intent = IntentFactory.buildIntentFromUri(RuntimeEnvironment.getApplication(), Uri.parse("gartezo://open?msg_type=16&id=M24"));
		Activity album = launch(NewMatchAlbumListActivity.class, intent);
		assertTrue(waitForText(album, "破门瞬间"));
		assertTrue(waitForText(album, "颁奖典礼"));
		// Starts at the description's parent and climbs until the ancestor holding a praise button
		// is reached, which is that photo's row, so the click praises the organizer's photo and
		// not the user's own.
		View cup = (View) MatchApplyJobsTest.find(album.getWindow().getDecorView(), "颁奖典礼").getParent();
		while (cup.findViewById(R.id.ll_btn_praise) == null) {
			cup = (View) cup.getParent();
		}
		cup.findViewById(R.id.ll_btn_praise).performClick();
		assertTrue(waitFor(() -> praised("m24-cup.jpg", me)));
		// only mine
		album.findViewById(R.id.ibtn_title_bar_right_second).performClick();
		// Waits for the organizer's photo to disappear first; the user's own photo must still be
		// shown after the filter.
		assertTrue(waitFor(() -> !texts(album.getWindow().getDecorView()).contains("颁奖典礼")));
		assertTrue(texts(album.getWindow().getDecorView()).contains("破门瞬间"));
	}

	@Test
	public void matchAlbumFormEditsTheAlbumItWasGiven() throws Exception {
		registerAndLogin("相册改名人");
		JSONObject made = postAsUser("/team/album/edit", "albumName", "旧相册名", "matchId", "M1").getJSONObject("data");
		// Counted before saving, so the last assertion can show the form edited the album rather
		// than adding a new one.
		int albums = server.store().albums.size();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditMatchAlbumActivity.class).putExtra("album", new Album(made));
		Activity form = launch(EditMatchAlbumActivity.class, intent);
		((EditText) form.findViewById(R.id.et_album_name)).setText("新相册名");
		form.findViewById(R.id.btn_create).performClick();
		assertTrue(waitFor(form::isFinishing));
		// The album is looked up by the albumId the create call returned.
		assertEquals("新相册名", server.store().albums.get(made.getString("albumId")).getString("albumName"));
		assertEquals(albums, server.store().albums.size());
	}
}
