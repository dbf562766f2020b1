/*
 * Turns an incoming intent into the match photo share screen. It cancels notification 999, copies
 * the matchId and picNames string extras unchanged, and starts ShareMatchPicActivity with them.
 */
package cn.gartezo.app.module.image;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public class MatchPicShareService extends IntentService {

    /**
     * The no-argument constructor lets the system create the service; the name is only used for
     * its worker thread.
     */
    public MatchPicShareService() {
        super("MatchPicShareService");
    }

    public MatchPicShareService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(999);
        // 解析来自比赛的参数
        String matchId = intent.getStringExtra("matchId");
        String picNames = intent.getStringExtra("picNames");

        Intent shareIntent = new Intent(getApplicationContext(), ShareMatchPicActivity.class);
        // A service has no task of its own, so the activity must be started with NEW_TASK.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra("matchId", matchId);
        shareIntent.putExtra("picNames", picNames);

        startActivity(shareIntent);
    }
}
