package cn.gartezo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.gartezo.app.common.CacheUtil;
import cn.gartezo.app.common.Paths;
import cn.gartezo.app.common.SportPreferences;
import cn.gartezo.app.common.db.DatabaseManager;
import cn.gartezo.app.common.service.AutoClearCacheService;
import cn.gartezo.app.common.service.updateWelcomeInfo.UpdateWelcomeInfoService;
import cn.gartezo.app.model.Banner;
import cn.gartezo.app.module.guide.AppStartGuideActivity;

import java.util.Date;

/**
 * 启动页: starts the background upkeep, then shows the stored welcome page, or goes straight to
 * the start guide / MainActivity when there is none.
 */
public class AppStart extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The welcome page shown now is the one fetched on an earlier start; this run fetches the next.
        if (!MyApplication.isServiceRunning(this, ".common.service.updateWelcomeInfo.UpdateWelcomeInfoService")) {
            startService(new Intent(this, UpdateWelcomeInfoService.class));
        }
        startService(new Intent(this, AutoClearCacheService.class));

        Banner welcomePage = null;
        try {
            DatabaseManager manager = new DatabaseManager(this);
            welcomePage = manager.getWelcomePage();
            manager.db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A page past its timeoutTime is not shown; 0 means it has none.
        if (welcomePage != null && (welcomePage.timeoutTime.getTime() == 0 || welcomePage.timeoutTime.after(new Date()))) {
            Intent intent = new Intent(this, AppWelcomePage.class);
            intent.putExtra("welcomePage", welcomePage);
            startActivity(intent);
        } else if (SportPreferences.isFirstStartOfVersion()) {
            // as AppWelcomePage.navigateNext
            CacheUtil.save(Paths.file, false);
            Intent intent = new Intent(this, AppStartGuideActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in_500, R.anim.none_anim_500);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in_500, R.anim.none_anim_500);
        }
        finish();
    }
}
