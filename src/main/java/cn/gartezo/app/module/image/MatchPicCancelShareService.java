/*
 * On IntentService's worker thread, it cancels the notification with id 999. It then deletes the
 * stored share pictures for the Intent's albumId through a new DatabaseManager, whose database it
 * closes before returning.
 */
package cn.gartezo.app.module.image;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.gartezo.app.common.db.DatabaseManager;

/**
 * 退出赛事照片分享的服务
 */
public class MatchPicCancelShareService extends IntentService {

    /**
     * The system creates IntentService subclasses through a public no-argument constructor. This
     * one supplies the worker thread's name.
     */
    public MatchPicCancelShareService() {
        super("MatchPicCancelShareService");
    }

    public MatchPicCancelShareService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(999);
        String albumId = intent.getStringExtra("albumId");
        DatabaseManager databaseManager = new DatabaseManager(this);
        databaseManager.deleteSharePics(albumId);
        // Each handled intent opens its own DatabaseManager, so its db is closed here once the
        // delete has run.
        databaseManager.db.close();
    }
}
