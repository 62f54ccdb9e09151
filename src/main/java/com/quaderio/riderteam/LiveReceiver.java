/*
 * Relaunches MainActivity in a new task whenever a broadcast arrives while the activity is not
 * alive. Before launching, it marks the launch as coming from the background. A static helper
 * checks whether a given service class is listed as running.
 */
package com.quaderio.riderteam;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quaderio.riderteam.utils.CommonUtil;

import java.util.List;

public class LiveReceiver extends BroadcastReceiver {
    /**
     * 打印Log
     */
    protected static final String TAG = "LiveReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {

        Log.i(TAG, "接收到广播=" + intent.getAction());

        if(!CommonUtil.isMainActivityAlive(context)) {

            MainActivity.setIsFromBackground();

            Intent intentI = new Intent(context, MainActivity.class);
            // NEW_TASK is required because a receiver's context is not an activity.
            intentI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentI);
            Log.i(TAG, "onReceive: 接收到系统广播，尝试启动 MainActivity~~~");
        }

    }

    /**
     * 判断服务是否存活
     * @param context
     * @param className
     * @return
     */
    public static boolean isServiceRunning(Context context,String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The match is on the exact fully qualified class name. An empty list returns false. On
        // Android 8.0 and later, this list holds only the caller's own services.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            ActivityManager.RunningServiceInfo serviceInfo = serviceList.get(i);
            ComponentName serviceName = serviceInfo.service;
            if (serviceName.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
}
