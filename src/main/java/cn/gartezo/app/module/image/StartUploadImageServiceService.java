/*
 * Collects the images of one album whose upload failed earlier from the local failed-upload table
 * and passes them, as one list, to UploadImageService with needGenerateDynamicState set to false.
 * It runs on the IntentService worker thread, so the database read stays off the main thread.
 */
package cn.gartezo.app.module.image;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.db.DatabaseManager;
import cn.gartezo.app.model.LocalPhoto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StartUploadImageServiceService extends IntentService {

    /**
     * IntentService subclasses need this no-argument constructor so the system can instantiate the
     * service.
     */
    public StartUploadImageServiceService(){
        super("StartUploadImageServiceService");
    }

    public StartUploadImageServiceService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	// The notification with id 888 is cancelled before the album id is checked, so it happens
    	// even when no upload is started.
    	notificationManager.cancel(888);

        String albumId = intent.getStringExtra("albumId");

        // With a missing or empty albumId nothing is queried or started.
        if(!StringUtils.isEmpty(albumId)){
            DatabaseManager db = new DatabaseManager(this);
            List<LocalPhoto> imageList = new ArrayList<>();
            // images of this album whose upload failed earlier
            String sql = "SELECT albumId,imageName,imagePath,imageDesc FROM t_album_pic_upload_failed_info WHERE albumId = ?";
            // The album id is passed as a bound argument, not joined into the SQL text.
            Cursor c = db.db.rawQuery(sql, new String[]{albumId});
            LocalPhoto p = null;
            while(c.moveToNext()){
                p = new LocalPhoto();
                p.albumId = c.getString(c.getColumnIndex("albumId"));
                p.picName = c.getString(c.getColumnIndex("imageName"));
                p.filePath = c.getString(c.getColumnIndex("imagePath"));
                p.picDesc = c.getString(c.getColumnIndex("imageDesc"));
                imageList.add(p);
            }
            c.close();

            Intent i = new Intent(this, UploadImageService.class);
            i.putExtra("albumId", albumId);
            i.putExtra("imageList", (Serializable)imageList);
            i.putExtra("needGenerateDynamicState", false);
            // The list is complete in the intent before the database is closed, so closing it
            // afterwards does not affect the upload service.
            this.startService(i);
            db.db.close();
        }
    }
}
