/*
 * Whenever started, this service binds to LiveService with BIND_IMPORTANT, and when that
 * connection drops it starts LiveService and binds to it again. Clients that bind to it get a
 * ProcessService binder whose getServiceName reports "MyDeamonService". Its binder and connection
 * are created in onCreate, before onStartCommand and onBind can use them.
 */
package com.quaderio.riderteam;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * 辅助进程服务，与LiveService相互绑定，一方被杀死时由另一方重新拉起
 */
public class MyDeamonService extends Service
{
    /**
     * 打印Log
     */
    protected static final String TAG = "MyDeamonService";
    MyBinder myBinder;
    MyServiceConnection myServiceConnection;

    @Override
    public void onCreate() {
        super.onCreate();
        myBinder = new MyBinder();
        myServiceConnection = new MyServiceConnection();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start binds again with the same connection object. START_STICKY asks the system to
        // recreate the service after its process is killed.
        bindService(new Intent(this, LiveService.class), myServiceConnection, Service.BIND_IMPORTANT);
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        unbindService(myServiceConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    class MyBinder extends ProcessService.Stub {

        @Override
        public String getServiceName() throws RemoteException {
            return "MyDeamonService";
        }
    }

    class MyServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.i(TAG, "LiveService连接成功");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "LiveService被干掉");
            // onServiceDisconnected fires when LiveService's process goes away. LiveService is
            // started explicitly before rebinding so that it keeps running on its own, not only
            // while bound.
            startService(new Intent(MyDeamonService.this, LiveService.class));
            bindService(new Intent(MyDeamonService.this, LiveService.class), myServiceConnection, Service.BIND_IMPORTANT);
        }
    }
}
