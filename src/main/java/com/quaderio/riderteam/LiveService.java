/*
 * Long-lived service paired with MyDeamonService. Each start binds to it, and when that binding
 * drops, the connection starts and rebinds it again. Each start also does one of two things: if
 * the intent's "from" extra is not "main" and MainActivity is not alive, it relaunches the
 * activity; otherwise it becomes a foreground service with a persistent notification. START_STICKY
 * asks the system to recreate the service after it is killed, in which case the intent may be
 * null. Clients that bind get a ProcessService binder that reports this service's name.
 */
package com.quaderio.riderteam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.quaderio.riderteam.utils.CommonUtil;

public class LiveService extends Service
{
    /**
     * 打印Log
     */
    protected static final String TAG = "LiveService";
    MyBinder myBinder;
    MyServiceConnection myServiceConnection;

    public LiveService() {
    }

    /**
     * 初始化Binder和辅助进程服务连接
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The binder is created once per instance and returned to every client from onBind.
        if(myBinder == null){
            myBinder = new MyBinder();
        }
        myServiceConnection = new MyServiceConnection();
    }

    /* 重写onStartCommand方法实现跟辅助进程相互绑定 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Binds on every start, not only the first. BIND_IMPORTANT asks that the bound service be
        // kept at this client's importance.
        bindService(new Intent(this, MyDeamonService.class), myServiceConnection, Service.BIND_IMPORTANT);

        // 系统重启服务时intent可能为null
        String from = intent != null ? intent.getStringExtra("from") : null;
        // A start with from="main" always takes the notification branch. A system restart with a
        // null intent while MainActivity is gone relaunches it and does not call startForeground.
        if (!"main".equals(from) && !CommonUtil.isMainActivityAlive(getApplicationContext()))
        {
            MainActivity.setIsFromBackground();

            Intent intentI = new Intent(getApplicationContext(), MainActivity.class);
            intentI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentI);
            Log.i(TAG, "onReceive: 启动MainActivity, 已被杀死！");
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and later the channel must exist before a notification naming it is
                // shown. Creating it again with the same id does not make a duplicate.
                NotificationChannel channel = new NotificationChannel("com.quaderio.riderteam", "com.quaderio.riderteam", NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);
            }
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("com.quaderio.riderteam");
            }
            builder.setContentText("常驻系统通知，正在后台运行...");
            builder.setContentTitle("微播调度端");
            builder.setSmallIcon(R.drawable.icon);
            builder.setTicker("微播调度端后台运行中");
            builder.setAutoCancel(true);
            builder.setWhen(System.currentTimeMillis());
            Intent nfIntent = new Intent(getApplicationContext(), MainActivity.class);
            builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, nfIntent, Intent.FLAG_ACTIVITY_NEW_TASK));
            // 250 is the notification id. The notification stays up while the service runs in the
            // foreground.
            startForeground(250, builder.build());

        }

        return Service.START_STICKY;
    }


    @Override
    public void onDestroy() {
        // Unbinds the connection made in onStartCommand. onServiceDisconnected is not called for
        // an explicit unbind, so this does not start the restart logic below.
        unbindService(myServiceConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    /**
     * Implements the AIDL ProcessService interface. Its only method returns this service's name.
     */
    class MyBinder extends ProcessService.Stub{

        @Override
        public String getServiceName() throws RemoteException {
            return "LiveService";
        }
    }

    class MyServiceConnection implements ServiceConnection
    {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            Log.i(TAG, "MyDeamonService连接成功");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "MyDeamonService被干掉");
            // Runs when the other service's process goes away. That service is started and rebound
            // with the same connection, and this repeats after every later loss.
            startService(new Intent(LiveService.this, MyDeamonService.class));
            bindService(new Intent(LiveService.this, MyDeamonService.class), myServiceConnection, Service.BIND_IMPORTANT);
        }
    }
}
