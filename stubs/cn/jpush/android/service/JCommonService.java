/*
 * Stand-in for the JPush Android SDK's JCommonService, the service that an app's push service extends: a plain
 * Service here, as the SDK and its push server can't be had.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
