/*
 * Runs on the IntentService worker thread: it cancels notification 888, deletes the failed-upload
 * rows for the album in the "albumId" extra, then calls deleteSharePics for that album and closes
 * the database.
 */
package cn.gartezo.app.module.image;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.gartezo.app.common.db.DatabaseManager;

public class CancelUploadFailedImageService extends IntentService {

	/**
	 * Android creates the service through this no-argument constructor.
	 */
	public CancelUploadFailedImageService() {
		super("CancelUploadFailedImageService");
	}

	public CancelUploadFailedImageService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(888);

		String albumId = intent.getStringExtra("albumId");

		DatabaseManager databaseManager = new DatabaseManager(this);

		databaseManager.db.beginTransaction();
		try {
			databaseManager.db
					.execSQL(
							"DELETE FROM t_album_pic_upload_failed_info WHERE albumId = ?",
							new Object[] { albumId });

			// Reached only when the delete succeeds. If it throws, endTransaction rolls the delete
			// back, yet deleteSharePics below still runs.
			databaseManager.db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			databaseManager.db.endTransaction();
		}

		databaseManager.deleteSharePics(albumId);

		databaseManager.db.close();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
