/*
 * Restarts the coordinate upload service when its alarm broadcast arrives, unless MyApplication
 * reports the service, looked up by its relative name, as already running.
 */
package cn.gartezo.app.module.baidu_lbs.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.gartezo.app.MyApplication;

public class AutoUploadCoordinateAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MyApplication myApplication = MyApplication.getInstance();
        String serviceName = ".module.baidu_lbs.location.AutoUploadCoordinateService";
        boolean serviceRunning = MyApplication.isServiceRunning(myApplication, serviceName);  //该服务是否正在运行之中
        // Starting it only when stopped avoids a second onStartCommand on a running service.
        if(!serviceRunning){   //如果上传定位服务没有在运行，那么启动之
            Intent uploadServiceIntent = new Intent(context, AutoUploadCoordinateService.class);
            context.startService(uploadServiceIntent);
        }
    }
}
