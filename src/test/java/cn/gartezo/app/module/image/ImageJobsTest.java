/*
 * Covers match and team albums, photo viewing, praise and comments, descriptions, leaderboards,
 * sharing and retries against the test server store. Uploads go through UploadImageService. Each
 * startService is followed by runStartedService, because a started service does not run by itself.
 * The tests then poll the store or the shadow notification and broadcast lists. app() and photosOf
 * are shared helpers. photosOf counts the stored photos with a given creator and matchId.
 */
package cn.gartezo.app.module.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.gartezo.app.ContentJobsTestBase;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.LocalPhoto;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.module.activity_and_match.NewMatchAlbumListActivity;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** J30-J39: match and team albums, photos, the photo viewers, leaderboards and photo sharing. */
public class ImageJobsTest extends ContentJobsTestBase {

	private static MyApplication app() {
		return MyApplication.getInstance();
	}

	private static int photosOf(String[] user, String matchId) {
		int n = 0;
		for (JSONObject p : server.store().photos.values()) {
			// A photo counts only when both its creator and its matchId match.
			if (p.optString("creator").equals(user[0]) && p.optString("matchId").equals(matchId)) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void j30_uploadPhotosToMatchAlbumThroughTheUploadService() throws Exception {
		String[] me = newUser("赛事摄影");
		logInApp(me);
		Album album = new Album();
		// An album carrying only a matchId is a new match album, not yet on the server.
		album.matchId = "M1";
		NewEditMatchAlbumActivity a = launch(NewEditMatchAlbumActivity.class, new Intent(app(), NewEditMatchAlbumActivity.class).putExtra("album", album));
		pickPhotos(a, jpeg(), jpeg());
		android.support.v7.widget.RecyclerView rows = (android.support.v7.widget.RecyclerView) a.findViewById(cn.gartezo.app.R.id.rv_list);
		// Two rows appear once both picked photos are bound.
		assertTrue(waitFor(() -> rows.getChildCount() == 2));
		String[] descs = {"发令枪响的一刻", "冲线前最后十米"};
		for (int i = 0; i < 2; i++) {
			// Tapping a thumbnail opens the edit popup, and its save stores that row's
			// description.
			rows.getChildAt(i).findViewById(cn.gartezo.app.R.id.sdv_image).performClick();
			a.editPopup.descInput.setText(descs[i]);
			a.editPopup.popupWindow.getContentView().findViewById(cn.gartezo.app.R.id.btn_save).performClick();
		}
		// The picture names are read before saving, because the activity finishes and is not
		// queried afterwards.
		String[] names = {a.picList.get(0).picName, a.picList.get(1).picName};
		// a slow network under /team/album/addPic: a description sent before its photo is in the album is lost
		okhttp3.OkHttpClient client = com.zhy.http.okhttp.OkHttpUtils.getInstance().getOkHttpClient();
		// Delays every addPic request by 300 ms (300,000,000 ns) on the calling thread. Each
		// description must therefore wait until its photo has been added.
		com.zhy.http.okhttp.OkHttpUtils.initClient(client.newBuilder().addInterceptor(chain -> {
			if (chain.request().url().encodedPath().endsWith("/team/album/addPic")) {
				java.util.concurrent.locks.LockSupport.parkNanos(300_000_000L);
			}
			return chain.proceed(chain.request());
		}).build());
		a.titleBar.getRightTextBtn().performClick();
		// Saving finishes the screen and starts the upload service, which the next line runs.
		assertTrue(waitFor(a::isFinishing));
		runStartedService();
		assertTrue(waitFor(() -> photosOf(me, "M1") == 2));
		for (int i = 0; i < 2; i++) {
			String name = names[i];
			// Waits for each photo's description to be non-empty before comparing its exact text.
			assertTrue(waitFor(() -> server.store().photos.get(name).optString("picDesc").length() > 0));
			assertEquals(descs[i], server.store().photos.get(name).getString("picDesc"));
		}
		// Puts the original HTTP client back for later tests.
		com.zhy.http.okhttp.OkHttpUtils.initClient(client);
	}

	@Test
	public void j31_browseMatchPhotoAndPraiseIt() throws Exception {
		String[] owner = newUser("照片作者");
		// Element 1 of the helper's result is the photo name, which praisedBy checks.
		String pic = newAlbumWithPhoto(owner, "", "M1", "浏览")[1];
		String[] me = newUser("看照片的人");
		logInApp(me);
		NewPersonalMatchAlbumActivity list = launch(NewPersonalMatchAlbumActivity.class, new Intent(app(), NewPersonalMatchAlbumActivity.class)
				.putExtra("matchId", "M1").putExtra("creator", owner[0]).putExtra("nickName", "照片作者"));
		assertTrue(waitFor(() -> list.albumItems.size() == 1));
		// Tapping the only album opens the photo browser, whose praise button is tested next.
		list.adapter.itemClickListener.onItemClick(0);
		Activity browse = startNext();
		assertTrue(browse instanceof NewAlbumImageBrowseActivity);
		browse.findViewById(cn.gartezo.app.R.id.ll_btn_praise).performClick();
		assertTrue(waitFor(() -> praisedBy(me, pic)));
	}

	@Test
	public void j32_seePhotoPraisesAndComments() throws Exception {
		String[] owner = newUser("照片主人");
		String pic = newAlbumWithPhoto(owner, "", "M1", "评论")[1];
		String[] fan = newUser("点赞的球迷");
		// ownerType and messageType 23 target a photo, where 3 targets a topic elsewhere.
		call(fan, "/praise", "ownerId", pic, "ownerType", "23");
		call(fan, "/comment/edit", "ownerId", pic, "messageType", "23", "content", "拍得真好");
		logInApp(owner);
		Activity a = launch(PicPraiseAndCommentDetailActivity.class, new Intent(app(), PicPraiseAndCommentDetailActivity.class).putExtra("picName", pic));
		assertTrue(waitForText(a, "拍得真好"));
		assertTrue(texts(a.getWindow().getDecorView()).toString().contains("点赞的球迷"));
	}

	@Test
	public void j33_editPhotoDescription() throws Exception {
		String[] me = newUser("改描述的人");
		logInApp(me);
		String pic = newAlbumWithPhoto(me, "", "M1", "描述")[1];
		// Starts from an empty description, so the saved text is only the new one.
		EditPicDescActivity a = launch(EditPicDescActivity.class, new Intent(app(), EditPicDescActivity.class).putExtra("picName", pic).putExtra("picDesc", ""));
		((android.widget.EditText) a.findViewById(cn.gartezo.app.R.id.et_edit_text)).setText("终点冲刺");
		a.titleBar.getRightTextBtn().performClick();
		assertTrue(waitFor(a::isFinishing));
		assertEquals("终点冲刺", server.store().photos.get(pic).getString("picDesc"));
	}

	@Test
	public void j34_viewOneUsersMatchPhotos() throws Exception {
		String[] owner = newUser("个人相册主");
		String pic = newAlbumWithPhoto(owner, "", "M2", "个人")[1];
		// Sets the description through the API so the personal album has text to show.
		call(owner, "/album/editPic", "picName", pic, "picDesc", "起跑瞬间");
		NewPersonalMatchAlbumActivity a = launch(NewPersonalMatchAlbumActivity.class, new Intent(app(), NewPersonalMatchAlbumActivity.class)
				.putExtra("matchId", "M2").putExtra("creator", owner[0]).putExtra("nickName", "个人相册主"));
		assertTrue(waitForText(a, "起跑瞬间"));
		assertTrue(texts(a.getWindow().getDecorView()).contains("个人相册主的赛事相册"));
	}

	@Test
	public void j35_leaderboardsFromTheMatchAlbum() throws Exception {
		String[] top = newUser("榜首摄影师");
		newAlbumWithPhoto(top, "", "M2", "榜单");
		Activity albums = launch(NewMatchAlbumListActivity.class, new Intent(app(), NewMatchAlbumListActivity.class).putExtra("matchId", "M2"));
		// The result of this wait is not asserted; the click below needs the view to exist.
		waitFor(() -> albums.findViewById(cn.gartezo.app.R.id.ll_btn_sort_by_creator) != null);
		albums.findViewById(cn.gartezo.app.R.id.ll_btn_sort_by_creator).performClick();
		Activity board = startNext();
		assertTrue(board instanceof MatchAlbumRankingTabActivity);
		assertTrue(waitForText(board, "榜首摄影师"));
	}

	@Test
	public void j36_shareUploadedMatchPhotosFromTheNotification() throws Exception {
		String[] me = newUser("分享照片的人");
		logInApp(me);
		// An empty albumName with a matchId creates a match album for the upload service.
		String albumId = ((JSONObject) call(me, "/team/album/edit", "albumName", "", "matchId", "M1")).getString("albumId");
		LocalPhoto photo = new LocalPhoto();
		photo.picName = java.util.UUID.randomUUID() + ".jpg";
		photo.filePath = jpeg();
		ArrayList<LocalPhoto> list = new ArrayList<>();
		list.add(photo);
		app().startService(new Intent(app(), UploadImageService.class).putExtra("albumId", albumId).putExtra("matchId", "M1").putExtra("imageList", list));
		runStartedService();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The upload done, the test expects notification 999, whose content intent is started as a
		// service to stand for a tap.
		assertTrue(waitFor(() -> shadowOf(nm).getNotification(999) != null));
		Notification n = shadowOf(nm).getNotification(999);
		app().startService(shadowOf(n.contentIntent).getSavedIntent());
		runStartedService();
		assertTrue(waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null));
		Activity share = startNext();
		assertTrue(waitFor(() -> ReflectionHelpers.getField(share, "shareInfo") != null));
		// The share title is built from the match name.
		assertEquals("2030城市足球联赛的精彩照片", ((ShareInfo) ReflectionHelpers.getField(share, "shareInfo")).title);
		share.findViewById(cn.gartezo.app.R.id.ll_btn_share_wx).performClick();
	}

	@Test
	public void j37_viewPictureAndSaveIt() throws Exception {
		ArrayList<String> urls = new ArrayList<>();
		urls.add(server.baseUrl() + "/images/seed/feed.jpg");
		Activity a = launch(AlbumImageBrowseActivity.class, new Intent(app(), AlbumImageBrowseActivity.class).putExtra("extra_images", urls));
		a.findViewById(cn.gartezo.app.R.id.ibtn_function).performClick();
		runStartedService();
		// String.valueOf turns a missing toast into "null", so the check fails without an
		// exception.
		assertTrue(waitFor(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("已保存至")));
	}

	@Test
	public void j38_browseTeamAlbumsAsMember() throws Exception {
		String[] me = newUser("队长");
		logInApp(me);
		String teamId = newTeam(me, "相册浏览队" + me[0], 1);
		newAlbumWithPhoto(me, teamId, "", "队内训练相册");
		Activity a = launch(AlbumListTabActivity.class, new Intent(app(), AlbumListTabActivity.class).putExtra("teamId", teamId)
				.putExtra("sportId", 1).putExtra("hasManagementAuthority", true));
		assertTrue(waitForText(a, "队内训练相册"));
	}

	@Test
	public void j39_manageAlbumAddsPhotosThroughTheUploadService() throws Exception {
		String[] me = newUser("相册管理员");
		logInApp(me);
		String[] made = newAlbumWithPhoto(me, "", "M1", "管理");
		Album album = new Album(((JSONObject) call(me, "/team/album/edit", "albumId", made[0], "albumName", "管理")));
		ManageAlbumActivity a = launch(ManageAlbumActivity.class, new Intent(app(), ManageAlbumActivity.class).putExtra("album", album));
		assertTrue(waitFor(() -> a.albumPics.size() == 1));
		// The right button starts the photo picker for result, which pickPhotos answers.
		a.titleBar.getRightTextBtn().performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		pickPhotos(a, jpeg());
		runStartedService();
		// The new photo is first in albumPics; it must be stored with retryCount 0. The count of 2
		// below is the original photo plus the new one.
		assertTrue(waitFor(() -> server.store().photos.get(a.albumPics.get(0).picName) != null && a.albumPics.get(0).retryCount == 0));
		assertEquals(2, photosOf(me, "M1"));
	}

	@Test
	public void j39_photoTheServerDoesNotAddStaysNotUploaded() throws Exception {
		String[] me = newUser("相册被删的人");
		logInApp(me);
		String[] made = newAlbumWithPhoto(me, "", "M1", "将删");
		Album album = new Album(((JSONObject) call(me, "/team/album/edit", "albumId", made[0], "albumName", "将删")));
		ManageAlbumActivity a = launch(ManageAlbumActivity.class, new Intent(app(), ManageAlbumActivity.class).putExtra("album", album));
		assertTrue(waitFor(() -> a.albumPics.size() == 1));
		// The album is deleted before the upload, so the server does not add the photo.
		call(me, "/team/album/delete", "albumId", made[0]);
		a.titleBar.getRightTextBtn().performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		pickPhotos(a, jpeg());
		runStartedService();
		// Waits for the finish broadcast, after which the photo's retryCount is 2.
		assertTrue(waitFor(() -> shadowOf(app()).getBroadcastIntents().stream()
				.anyMatch(i -> ManageAlbumActivity.updateStateFinishAction.equals(i.getAction()))));
		assertEquals(2, a.albumPics.get(0).retryCount);
	}

	@Test
	public void j39_failedUploadIsRetriedFromItsNotification() throws Exception {
		String[] me = newUser("重传照片的人");
		logInApp(me);
		String albumId = ((JSONObject) call(me, "/team/album/edit", "albumName", "", "matchId", "M2")).getString("albumId");
		LocalPhoto photo = new LocalPhoto();
		photo.picName = java.util.UUID.randomUUID() + ".jpg";
		// This path does not exist yet, so the first upload fails: notification 888 is posted and
		// no photo is stored.
		photo.filePath = jpeg() + ".later.jpg";
		ArrayList<LocalPhoto> list = new ArrayList<>();
		list.add(photo);
		app().startService(new Intent(app(), UploadImageService.class).putExtra("albumId", albumId).putExtra("matchId", "M2").putExtra("imageList", list));
		runStartedService();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(waitFor(() -> shadowOf(nm).getNotification(888) != null));
		assertEquals(0, photosOf(me, "M2"));
		// the picture is there now: tapping the notification uploads it again
		java.nio.file.Files.copy(java.nio.file.Paths.get(jpeg()), java.nio.file.Paths.get(photo.filePath));
		app().startService(shadowOf(shadowOf(nm).getNotification(888).contentIntent).getSavedIntent());
		runStartedService();
		// The tapped service starts another service, which the second runStartedService runs.
		assertTrue(waitFor(() -> shadowOf(app()).peekNextStartedService() != null));
		runStartedService();
		assertTrue(waitFor(() -> photosOf(me, "M2") == 1));
	}
}
