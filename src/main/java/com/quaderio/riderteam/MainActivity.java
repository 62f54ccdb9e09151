/*
 * Hosts the dispatch page in a WebView with JavaScript and DOM storage turned on, and exposes a
 * bridge object to the page that calls back into this activity for permissions, GPS, the last
 * location and full screen. During creation it also listens for Bluetooth broadcasts, starts
 * LiveService if it isn't running, schedules a periodic job and initialises push. The static
 * webView field doubles as the "activity is alive" signal that CommonUtil reads, so it is set in
 * onCreate and cleared in onDestroy. A static flag set through setIsFromBackground makes only the
 * next onCreate send the task to the back.
 */
package com.quaderio.riderteam;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.api.JPushInterface;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * 主界面：用WebView展示调度页面，并注册JavaScript桥（JavascriptInterface）
 */
public class MainActivity extends Activity {

    protected static final String TAG = "WMAPP-MainActivity";

    /**
     * 页面所在的WebView，界面销毁后为null
     */
    public static WebView webView;

    /**
     * 由保活组件（LiveReceiver、LiveService、JobServiceCompat）拉起时为true，启动后退到后台
     */
    private static boolean isFromBackground = false;

    BluetoothAdapter mBluetoothAdapter;
    private BluetoothStateReceiver mBluetoothStateReceiver;

    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    /**
     * Last fix written by the GPS listener on the main looper. It stays null until the first fix,
     * and getLocation returns an empty string until then.
     */
    private Location mLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before anything else in onCreate so that code polling MainActivity.webView sees
        // the activity as alive for its whole lifetime.
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // 页面内的链接仍在WebView中打开
        webView.setWebViewClient(new WebViewClient());
        // The page reaches the bridge as the global object named android, and AppTest looks the
        // bridge up by the same name, so renaming it breaks both.
        webView.addJavascriptInterface(new JavascriptInterface(this), "android");
        setContentView(webView);
        webView.loadUrl(getString(R.string.page_url));

        // 监听蓝牙连接、搜索和开关状态
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothStateReceiver = new BluetoothStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Paired with unregisterReceiver in onDestroy. Each new activity instance registers its
        // own receiver.
        registerReceiver(mBluetoothStateReceiver, filter);

        // 启动常驻服务
        if (!LiveReceiver.isServiceRunning(this, LiveService.class.getName())) {
            // The tests show that LiveService started without this extra starts MainActivity
            // itself, while "main" makes it post its foreground notification and start nothing.
            Intent intent = new Intent(this, LiveService.class);
            intent.putExtra("from", "main");
            startService(intent);
        }

        // 定时任务，界面被杀死后重新拉起
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // Job id 1 is reused on every launch, so scheduling again replaces the pending job rather
        // than adding another. The period of 15 * 60 * 1000 = 900000 ms is 15 minutes, which is
        // the platform's minimum for periodic jobs.
        jobScheduler.schedule(new JobInfo.Builder(1, new ComponentName(this, JobServiceCompat.class))
                .setPeriodic(15 * 60 * 1000)
                .build());

        JPushInterface.init(this);

        if (isFromBackground) {
            // The flag is cleared before moving back, so only the one launch that followed
            // setIsFromBackground goes to the back and a later user launch stays in front.
            isFromBackground = false;
            Log.i(TAG, "onCreate: 后台拉起，退到后台");
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBluetoothStateReceiver);
        // Clearing the static reference is what turns CommonUtil.isMainActivityAlive false.
        // AppTest also checks it to avoid destroying the activity twice.
        webView = null;
        super.onDestroy();
    }

    /**
     * 标记下一次启动来自后台保活组件
     */
    static void setIsFromBackground() {
        // The flag is static so it outlives the destroyed activity and is read and reset by the
        // next instance's onCreate.
        isFromBackground = true;
    }

    /**
     * 检查请求码对应的权限，未授权时发起申请
     * @param requestCode 1001、1008、1009定位，1002拨号，1004存储
     * @return 是否已授权
     */
    boolean checkSelfPermission(int requestCode) {
        String permission;
        // This overloads Context.checkSelfPermission(String), which the call below still picks by
        // its argument type. Every code other than 1002 and 1004, including unknown codes, maps to
        // fine location. For example, 1002 checks CALL_PHONE.
        switch (requestCode) {
            case 1002:
                permission = Manifest.permission.CALL_PHONE;
                break;
            case 1004:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            default:
                permission = Manifest.permission.ACCESS_FINE_LOCATION;
                break;
        }
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is asynchronous: this returns false at once, and the answer arrives later
        // through the activity's permission-result callback with the same requestCode.
        requestPermissions(new String[]{permission}, requestCode);
        return false;
    }

    /**
     * 开启GPS位置监听
     */
    void initGPS() {
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The listener is built only once and then reused, so stopGPS can remove the same object
        // that initGPS registered.
        if (mLocationListener == null) {
            // API 30以下LocationListener没有默认方法，需全部实现
            mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mLocation = location;
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
        }
        // Asks for GPS updates at most every 1000 ms with no minimum distance, delivered on the
        // main looper. It needs fine location permission, which the 1001, 1008 and 1009 codes of
        // checkSelfPermission request.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener, Looper.getMainLooper());
    }

    /**
     * 关闭GPS位置监听
     */
    void stopGPS() {
        // This guard lets stopGPS be called before initGPS without failing.
        if (mLocationManager != null && mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    /**
     * 最近一次定位，{"lat":…,"lng":…}，尚未定位时为空串
     */
    public String getLocation() {
        if (mLocation == null) {
            return "";
        }
        // Uses Java's double-to-string formatting. For example, a fix at 31.25, 121.5 gives
        // {"lat":31.25,"lng":121.5}.
        return "{\"lat\":" + mLocation.getLatitude() + ",\"lng\":" + mLocation.getLongitude() + "}";
    }

    /**
     * 设置全屏
     */
    public void setFullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * 扫码结果交给页面
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for request codes that aren't the scanner's, and
        // getContents is null when the scan was cancelled. In both cases nothing is sent to the
        // page. MainActivityTest shows the escaping: order's 42% becomes onScanResult('order\'s
        // 42%').
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            webView.evaluateJavascript("onScanResult('" + BluetoothStateReceiver.escapeJs(result.getContents()) + "')", null);
        }
        // super is still called for every request code, including scan results.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
