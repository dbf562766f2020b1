/*
 * Drives the album editor against the test server. The first test picks two photos, chooses the
 * new team from the dialog and presses the title bar's right button. It then finds the user's
 * album in the store and checks the album name, the team, both photo records, each file under
 * gartezo-image in the OSS client's root, and that the image host returns it. The second test,
 * with no team or sport chosen, expects a toast, an open editor and no album.
 */
package cn.gartezo.app.module.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.gartezo.app.ContentJobsTestBase;
import cn.gartezo.app.MyApplication;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J29: create a team album and upload photos (Feed tab "+" -> album). */
public class AlbumEditJobTest extends ContentJobsTestBase {

	@Test
	public void j29_createTeamAlbumUploadsPhotosAndFinishes() throws Exception {
		String[] me = newUser("相册作者");
		logInApp(me);
		String teamId = newTeam(me, "相册测试队" + me[0], 1);
		AlbumEditActivity a = launch(AlbumEditActivity.class, new Intent(MyApplication.getInstance(), AlbumEditActivity.class));
		pickPhotos(a, jpeg(), jpeg());
		// Dialog rows come from the loaded teams, so clicking before this flag is set would show
		// an incomplete list.
		assertTrue(waitFor(() -> a.teamsLoaded));
		a.selectTeamBtn.performClick();
		// The button text checked next confirms that row 1 is the team created above.
		clickDialogRow(1);
		assertEquals("选择团队：相册测试队" + me[0], a.selectTeamBtn.getText().toString());
		a.descriptionEdit.setText("春季训练合影");
		a.titleBar.getRightTextBtn().performClick();
		assertTrue(waitFor(a::isFinishing));
		// If the user has several albums the last one found wins. If there are none, album stays
		// null and the next line fails with an exception.
		JSONObject album = null;
		for (JSONObject x : server.store().albums.values()) {
			if (x.optString("creator").equals(me[0])) {
				album = x;
			}
		}
		// The description text becomes the album's name.
		assertEquals("春季训练合影", album.getString("albumName"));
		assertEquals(teamId, album.getString("teamId"));
		int pics = 0;
		for (JSONObject p : server.store().photos.values()) {
			// Counts only photos that belong to this album; the check below expects 2, one per
			// picked jpeg.
			if (p.optString("albumId").equals(album.getString("albumId"))) {
				pics++;
				assertTrue(new File(MyApplication.getInstance().ossClient.getRoot(), "gartezo-image/" + p.getString("picName")).isFile());
				// and the image host gives the uploaded photo back
				java.net.HttpURLConnection image = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "/images/" + p.getString("picName")).openConnection();
				assertEquals(200, image.getResponseCode());
			}
		}
		assertEquals(2, pics);
	}

	@Test
	public void albumWithoutTeamOrSportIsNotPosted() throws Exception {
		String[] me = newUser("没选团队的人");
		logInApp(me);
		AlbumEditActivity a = launch(AlbumEditActivity.class, new Intent(MyApplication.getInstance(), AlbumEditActivity.class));
		pickPhotos(a, jpeg());
		a.descriptionEdit.setText("没有归属的相册");
		a.titleBar.getRightTextBtn().performClick();
		// Waits for the toast because validation may run after the click returns. The test then
		// asserts that the editor stays open and that the store has no album by this creator.
		assertTrue(waitFor(() -> "请选择团队或运动项目".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(a.isFinishing());
		for (JSONObject x : server.store().albums.values()) {
			assertFalse(x.optString("creator").equals(me[0]));
		}
	}
}
