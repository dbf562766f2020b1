/*
 * Restarts the welcome-info update service whenever its alarm broadcast arrives and a service by
 * that name is not running.
 */
package cn.gartezo.app.common.service.updateWelcomeInfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.gartezo.app.MyApplication;

public class UpdateWelcomeInfoAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 如果UpdateWelcomeInfoService已经停掉，那就再启动一次
        if (!MyApplication.isServiceRunning(MyApplication.getInstance(), ".common.service.updateWelcomeInfo.UpdateWelcomeInfoService")) {
            // The started service schedules the next alarm itself, so the check cycle continues.
            context.startService(new Intent(context, UpdateWelcomeInfoService.class));
        }
    }
}
