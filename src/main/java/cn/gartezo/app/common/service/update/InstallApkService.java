/*
 * IntentService that reads the "filePath" extra of each queued intent on its worker thread, then
 * returns.
 */
package cn.gartezo.app.common.service.update;

import android.app.IntentService;
import android.content.Intent;

public class InstallApkService extends IntentService {
    public InstallApkService() {
        super(InstallApkService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filePath = intent.getStringExtra("filePath");

    }
}
