/*
 * Exposes native phone features to the JavaScript of the app's WebView. Each @JavascriptInterface
 * method is a call the page can make, and most of them work through the MainActivity passed to the
 * constructor. The receipt-printer calls share one Bluetooth socket and one PrintUtil.
 * connectDevice opens the socket on a background task. printInit then wraps the socket's output
 * stream in a PrintUtil. The print calls after that write through it, and they do nothing while it
 * is null. Login data and per-id sound play counts are kept in the private preferences file named
 * "js".
 */
package com.quaderio.riderteam;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.zxing.integration.android.IntentIntegrator;
import com.quaderio.riderteam.utils.BluetoothUtil;
import com.quaderio.riderteam.utils.CommonUtil;
import com.quaderio.riderteam.utils.MapNaviUtils;
import com.quaderio.riderteam.utils.PrintUtil;
import com.quaderio.riderteam.utils.SaveNetPhotoUtils;

import java.io.IOException;
import java.util.Date;

/**
 * Although it extends MainActivity, the work goes through the mainActivity reference held here.
 * The printer fields belong to this object, so state left by one bridge call is seen by later
 * calls only through the same instance.
 */
public class JavascriptInterface extends MainActivity { // 继承自主要类

    private final MainActivity mainActivity; //定义主类对象
    JavascriptInterface(MainActivity mainactivity){
        this.mainActivity = mainactivity;
    }// 给对象赋值

    /**
     * 输出toast提示
     * @param message
     */
    @android.webkit.JavascriptInterface
    public void showToast(String message){
        // The toast uses mainActivity as its context, not this object.
        Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 打印机搜索
     */
    @android.webkit.JavascriptInterface
    public void startDiscovery() {
        // Request code 1008 is passed to MainActivity's own permission check. When that check
        // reports no permission, the user gets a toast and discovery is not started.
        boolean hasLocationPermission = mainActivity.checkSelfPermission(1008);
        if (!hasLocationPermission)
        {
            Toast.makeText(mainActivity, "连接蓝牙打印机，需要手机位置权限，请授权～", Toast.LENGTH_LONG).show();
            return;
        }

        // 开始搜索
        Log.i("WMAPP-MainActivity", "startDiscovery: startDiscovery");
        // The adapter reports found devices later as system broadcasts, so nothing is returned to
        // the page here.
        mainActivity.mBluetoothAdapter.startDiscovery();
    }

    /**
     * 关闭搜索
     */
    @android.webkit.JavascriptInterface
    public void cancelDiscovery() {
        Log.i("WMAPP-MainActivity", "cancelDiscovery");
        mainActivity.mBluetoothAdapter.cancelDiscovery();
    }

    /**
     * 启动默认浏览器打开网址
     * @param url
     */
    @android.webkit.JavascriptInterface
    public void openURL(String url) {
        // If no installed app can handle the parsed URI, startActivity throws
        // ActivityNotFoundException, and it is not caught here.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        mainActivity.startActivity(intent);
    }

    /**
     * 检查蓝牙状态
     * @return 蓝牙开关开闭状态
     */
    @android.webkit.JavascriptInterface
    public boolean checkBluetoothState()
    {
        // When the adapter is off, this asks BluetoothUtil to turn it on and still returns false
        // for this call. connectDevice relies on that false to skip connecting until the page
        // calls again.
        if(!BluetoothUtil.isBluetoothOn())
        {
            BluetoothUtil.openBluetooth(mainActivity);
            return false;
        }

        return true;
    }

    /**
     * 获取App的版本号
     * @return
     */
    @android.webkit.JavascriptInterface
    public String appVersion() {
        return CommonUtil.getAppVersion(mainActivity);
    }

    /**
     * 扫描二维码
     */
    @android.webkit.JavascriptInterface
    public void scan() {
        // 实例化 IntentIntegrator 对象
        IntentIntegrator intentIntegrator = new IntentIntegrator(mainActivity);
        // 开始扫描
        intentIntegrator.initiateScan();
    }

    /**
     * 检查蓝牙打印机失联
     */
    @android.webkit.JavascriptInterface
    public boolean isBTLost()
    {
        // 蓝牙失联或蓝牙socket为null时，都视为失联
        return BluetoothStateReceiver.BT_IS_LOST || mSocket == null;
    }

    /**
     * 检查系统网络是否可用
     * @return
     */
    @android.webkit.JavascriptInterface
    public boolean isNetworkAvailable()
    {
        // Returns true only when there is an active network and it reports connected. A null
        // active network counts as unavailable.
        ConnectivityManager manager = (ConnectivityManager)
                mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return !(networkInfo == null || !networkInfo.isConnected());
    }

    /* 打印机部分功能：start */

    // 用于IO通信的 对象
    PrintUtil printUtil = null;

    /**
     * 初始化小票打印机，必须要执行此操作，后边打印的部分才能正常
     */
    @android.webkit.JavascriptInterface
    public String printInit() {

        // Return codes for the page: "0" when no socket has been connected or its output stream
        // cannot be obtained, "-1" when the receiver has flagged the link as lost, and "1" when
        // the printer was initialised and print calls can proceed.
        if(mSocket == null)
        {
            Log.i("WMAPP-MainActivity", "[mSocket == null]打印机还未连接，请先连接小票机！");
            return "0";
        }

                if(BluetoothStateReceiver.BT_IS_LOST){
                    Log.i("WMAPP-MainActivity", "[BluetoothStateReceiver.BT_IS_LOST]小票机失连");
                    // Clearing printUtil turns every later print call into a no-op until printInit
                    // succeeds again.
                    printUtil = null;
                    return "-1";
                }else {
                    try {
                        // A new PrintUtil is built on every successful call, so calling printInit
                        // after a reconnect picks up the new socket's stream. The charset name
                        // passed is GBK.
                        printUtil = new PrintUtil(mSocket.getOutputStream(), "GBK");
                        Log.i("WMAPP-MainActivity", "printInit: ....................");
                        printUtil.initPrinter();
                        return "1";
                    } catch (IOException e) {
                        Log.i("WMAPP-MainActivity", "获取PrintUtil失败，原因：" + e.getMessage());
                        e.printStackTrace();
                        return "0";
                    }
                }
    }

    /**
     * 打印分隔线（必须先对PrintUtil对象进行初始化）
     */
    @android.webkit.JavascriptInterface
    public void printLine(int lineCount) {
        // Every print method below uses this guard: without a successful printInit the call is
        // logged and dropped. IOExceptions from writing are only printed, so JavaScript gets no
        // signal of a failed write.
        if(printUtil == null)
        {
            Log.i("WMAPP-MainActivity", "printLine: printUtil=null");
            return;
        }

        Log.i("WMAPP-MainActivity", "printLine: " + lineCount);

        try {
            this.printUtil.printLine(lineCount);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打印中文文本（必须先对PrintUtil对象进行初始化）
     */
    @android.webkit.JavascriptInterface
    public void printMiddleText(String middleText) {
        if(printUtil == null)
        {
            Log.i("WMAPP-MainActivity", "printMiddleText: printUtil=null");
            return;
        }

        Log.i("WMAPP-MainActivity", "printMiddleText: " + middleText);

        try {
            this.printUtil.printMiddleText(middleText);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * 打印大号文本（必须先对PrintUtil对象进行初始化）
     */
    @android.webkit.JavascriptInterface
    public void printLargeText(String largeText) {
        if(printUtil == null)
        {
            Log.i("WMAPP-MainActivity", "printLargeText: printUtil=null");
            return;
        }

        Log.i("WMAPP-MainActivity", "printLargeText: " + largeText);

        try {
            this.printUtil.printLargeText(largeText);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 两列打印（可用于商品名和数量）
     */
    @android.webkit.JavascriptInterface
    public void printTwoColumn(String name, String quantity) {
        if(printUtil == null)
        {
            Log.i("WMAPP-MainActivity", "printTwoColumn: printUtil=null");
            return;
        }

        Log.i("WMAPP-MainActivity", "printTwoColumn: " + name + " # " + quantity);

        try {
            printUtil.printTwoColumn(name, quantity);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 三列打印（可用于商品名，可用于商品名数量和商品金额）
     */
    @android.webkit.JavascriptInterface
    public void printThreeColumn(String name, String quantity, String price) {
        if(printUtil == null)
        {
            Log.i("WMAPP-MainActivity", "printThreeColumn: printUtil=null");
            return;
        }

        Log.i("WMAPP-MainActivity", "printThreeColumn: " + name + " # " + quantity + " # " + price);

        try {
            printUtil.printThreeColumn(name, quantity, price);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打印文本
     */
    @android.webkit.JavascriptInterface
    public void printText(String text) {
        if(printUtil == null)
        {
            Log.i("WMAPP-MainActivity", "printText: printUtil=null");
            return;
        }

        Log.i("WMAPP-MainActivity", "printText: " + text);

        try {
            printUtil.printText(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 调整打印机打印样式
     * @param align 0左1居中2右
     */
    @android.webkit.JavascriptInterface
    public void printAlignment(int align) {
        if(printUtil == null)
        {
            Log.i("WMAPP-MainActivity", "printAlignment: printUtil=null");
            return;
        }

        Log.i("WMAPP-MainActivity", "printAlignment: " + align);

        try {
            printUtil.printAlignment(align);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打印二维码
     * @param data
     */
    @android.webkit.JavascriptInterface
    public void printQRCode(String data) {
        if(printUtil == null)
        {
            Log.i("WMAPP-MainActivity", "printQRCode: " + data);
            return;
        }

        Log.i("WMAPP-MainActivity", "printQRCode: " + data);
        try {
            printUtil.printQRCode(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 极光推送设置别名，传空字符串时删除别名
     * @param alias 别名
     */
    @android.webkit.JavascriptInterface
    public void jPushSetAlias(String alias) {
        // The sequence is the current time in whole seconds, truncated to int. It is passed to
        // JPush as the operation's sequence number.
        int sequence = (int) (new Date().getTime() / 1000);
        // Only the empty string deletes the alias. A null alias is not equal to "", so it goes to
        // setAlias.
        if(!"".equals(alias)) {
            JPushInterface.setAlias(mainActivity, sequence, alias);
        }
        else {
            JPushInterface.deleteAlias(mainActivity, sequence);
        }
    }

    /**
     * 极光推送获取RegID
     * @return RegID
     */
    @android.webkit.JavascriptInterface
    public String jPushGetRegID() {
        return JPushInterface.getRegistrationID(mainActivity);
    }

    /**
     * 极光推送设置角标
     */
    @android.webkit.JavascriptInterface
    public void setBadgeNumber(int i) {
        // The number is passed unchanged to JPush as the badge count.
        JPushInterface.setBadgeNumber(mainActivity, i);
    }

    /**
     * 打印机连接
     */
    @android.webkit.JavascriptInterface
    public void connectDevice(String address)
    {
        // Same permission gate as startDiscovery, but with request code 1001.
        boolean hasLocationPermission = mainActivity.checkSelfPermission(1001);
        if (!hasLocationPermission)
        {
            Toast.makeText(mainActivity, "连接蓝牙打印机，需要手机位置权限，请授权～", Toast.LENGTH_LONG).show();
            return;
        }

        // 如果耗时操作冷却时间还未到，放弃本次连接
        if(new Date().getTime() - lastDoingTime < 30 * 2)
        {
            // 30 * 2 means 60 milliseconds since lastDoingTime. A call inside that window only
            // gets this toast. Because lastDoingTime starts at 0, the first call always passes.
            Toast.makeText(mainActivity, "提示，小票打印机正在努力连接中，请勿频繁连接...", Toast.LENGTH_LONG).show();
        }
        else if(this.checkBluetoothState() && !"".equals(address))
        {
            //这里可能有耗时操作，增加冷却时间，防止频繁点击引起的重复操作
            lastDoingTime = new Date().getTime();
            // Reached only when Bluetooth is already on and the address is non-empty. A call that
            // found Bluetooth off has just asked for it to be turned on and has to be repeated.
            Toast.makeText(mainActivity, "提示，正在连接小票打印机...", Toast.LENGTH_LONG).show();
            // getRemoteDevice throws IllegalArgumentException when the address is not a valid
            // Bluetooth MAC address.
            BluetoothDevice device = mainActivity.mBluetoothAdapter.getRemoteDevice(address);
            // The task runs on AsyncTask's executor. Its handle is kept in mConnectTask.
            mConnectTask = new ConnectBluetoothTask(address).execute(device);
        }
        // This check runs after every branch, including the cooldown one, and it only logs.
        if (BluetoothStateReceiver.BT_IS_LOST)
        {
            Log.i("WMAPP-MainActivity", "connectDevice: 小票机失连，请重启小票机，然后重新连接");
        }
    }

    /**
     * The socket is shared by printInit, isBTLost and the connect task. It is replaced on the
     * task's background thread and read by bridge calls.
     */
    private BluetoothSocket mSocket;
    private String btAddress;
    private AsyncTask mConnectTask;
    /**
     * Epoch milliseconds when connectDevice last started a connection attempt; it is used for the
     * 60 ms cooldown.
     */
    private long lastDoingTime = 0;

    /**
     * Connects on a background thread, then reports the outcome in toasts and, on success, to the
     * page.
     */
    class ConnectBluetoothTask extends AsyncTask<BluetoothDevice,Integer,BluetoothSocket>
    {
        private String address = "";

        public ConnectBluetoothTask(String addr){
            super();
            address = addr;
        }

        @Override
        protected void onPreExecute(){
            showToast("正在连接小票打印机，请稍候...");
            super.onPreExecute();
        }

        @Override
        protected BluetoothSocket doInBackground(BluetoothDevice... bluetoothDevices){
            // Any previous socket is closed first, so a reconnect drops the old link even if the
            // new connection fails. Errors from close are only printed.
            if (mSocket!=null){
                try {
                    mSocket.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // mSocket takes the new result at once, null included, so isBTLost and printInit can
            // see it before onPostExecute runs.
            mSocket = BluetoothUtil.connectDevice(bluetoothDevices[0]);
            return mSocket;
        }

        @Override
        protected void onPostExecute(BluetoothSocket result){
            // Success needs a socket that is non-null and reports connected. Clearing BT_IS_LOST
            // and calling the page's bt_state function tells both the receiver state and the page
            // that the link is back.
            if (result != null && result.isConnected()) {
                showToast("恭喜，连接小票打印机成功~");
                Log.i("WMAPP-MainActivity", "onReceive: action=ACL_CONNECTED - ConnectBluetoothTask");
                BluetoothStateReceiver.BT_IS_LOST = false;
                MainActivity.webView.loadUrl("javascript: bt_state('ACL_CONNECTED')");
            } else {
                showToast("错误，连接小票机打印机失败~");
            }
            super.onPostExecute(result);
        }
    }

    /* 打印机部分功能：end */

    /**
     * 保存远程图片到系统相册
     */
    @android.webkit.JavascriptInterface
    public void saveImageToPhotosAlbum(String url, String imageName) {

        // Permission request code 1004. Without that permission the call returns silently.
        boolean hasPermission = mainActivity.checkSelfPermission(1004);
        if (!hasPermission) return;

        SaveNetPhotoUtils.savePhoto(mainActivity, url, imageName);

    }

    /**
     * 设置状态栏颜色
     */
    @android.webkit.JavascriptInterface
    public void setStatusBarColor(String colorString) {
        // Bridge calls arrive off the UI thread, so the window change is posted to it. A string
        // Color.parseColor cannot read throws IllegalArgumentException, which is caught and
        // logged. Below API 21 nothing happens.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// 如果 API level 是大于等于 21(Android 5.0) 时
                    try {
                        mainActivity.getWindow().setStatusBarColor(Color.parseColor(colorString));
                    } catch (Exception e) {
                        Log.e("WMAPP-MainActivity", "设置状态栏背景色错误：" + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * 启动位置监听
     */
    @android.webkit.JavascriptInterface
    public void startLocationUpdate()
    {
        // Request code 1009. Without permission nothing starts and the page is not told.
        boolean hasLocationPermission = mainActivity.checkSelfPermission(1009);
        if (!hasLocationPermission)
        {
            return;
        }
        mainActivity.initGPS();
    }

    /**
     * 停止位置监听
     */
    @android.webkit.JavascriptInterface
    public void stopLocationUpdate() {
        mainActivity.stopGPS();
    }

    /**
     * 获取当前位置
     */
    @Override
    @android.webkit.JavascriptInterface
    public String getLocation() {
        // Returns an empty string, not null, when the permission check with code 1001 fails.
        // Otherwise the value comes from mainActivity.getLocation.
        boolean hasLocationPermission = mainActivity.checkSelfPermission(1001);
        if (!hasLocationPermission)
        {
            return "";
        }
        return mainActivity.getLocation();
    }

    /**
     * 设置全屏
     */
    @Override
    @android.webkit.JavascriptInterface
    public void setFullScreen(final boolean isFullScreen)
    {
        // The window change is posted to the UI thread, as in setStatusBarColor.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.setFullScreen(isFullScreen);
            }
        });
    }

    /**
     * 获取系统状态栏的高度
     */
    @android.webkit.JavascriptInterface
    public int getStatusBarHeight() {
        Resources resources = mainActivity.getApplicationContext().getResources();
        //获取status_bar_height资源的ID
        int resourceId = resources.getIdentifier("status_bar_height","dimen", "android");
        //根据资源ID获取响应的尺寸值
        int statusBarHeight = 0;
        // getIdentifier returns 0 when the platform has no such resource, and the method then
        // returns 0 pixels.
        if(resourceId>0)
        {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * 保存登录信息到本地存储
     */
    @android.webkit.JavascriptInterface
    public void login(String userToken, int userId, String userName) {
        // commit writes synchronously, so the values are stored before the call returns to
        // JavaScript. Only the user id and name are logged below, not the token.
        SharedPreferences sp = mainActivity.getSharedPreferences("js", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("token", userToken);
        editor.putInt("userId", userId);
        editor.putString("userName", userName);
        editor.commit();

        Log.i("WMAPP-MainActivity", "login: userId=" + userId + ", userName=" + userName);
    }

    /**
     * 清空本地存储的登录信息
     */
    @android.webkit.JavascriptInterface
    public void logout() {
        SharedPreferences sp = mainActivity.getSharedPreferences("js", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Only these three keys are removed. Play-sound counters stored in the same file survive
        // logout.
        editor.remove("token");
        editor.remove("userId");
        editor.remove("userName");
        editor.commit();
    }

    /**
     * 本地保存translateId声音播放次数
     */
    @android.webkit.JavascriptInterface
    public void setPlaySoundTimes(String translateId, int playTimes) {

        Log.i("WMAPP-MainActivity", "setPlaySoundTimes: type=" + translateId + ", times=" + playTimes);

        // There is one counter per translateId. For example, translateId "7" is stored under
        // play_sound_times_7.
        String key = "play_sound_times_" + translateId;

        SharedPreferences sp = mainActivity.getSharedPreferences("js", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, playTimes);
        editor.commit();
    }
    @android.webkit.JavascriptInterface
    public int getPlaySoundTimes(String translateId) {
        String key = "play_sound_times_" + translateId;

        SharedPreferences sp = mainActivity.getSharedPreferences("js", Context.MODE_PRIVATE);
        // Defaults to 1 when setPlaySoundTimes has never been called for that id.
        return sp.getInt(key, 1);
    }


    /**
     * 高德地图进行導航
     * @param startLat
     * @param startLng
     * @param startDesc
     * @param endLat
     * @param endLng
     * @param endDesc
     */
    @android.webkit.JavascriptInterface
    public void openGaoDeNavi(double startLat, double startLng, String startDesc, double endLat, double endLng, String endDesc) {
        boolean installGaoDeMap = MapNaviUtils.isGdMapInstalled(mainActivity);
        if (installGaoDeMap) {
            MapNaviUtils.openGaoDeNavi(mainActivity, startLat, startLng, startDesc, endLat, endLng, endDesc);
        } else {
            //高德地图没安装，引导用户去下载
            AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity);
            dialog.setMessage("您还未安装高德地图，下载高德地图？");
            // "Download" opens MapNaviUtils.DOWNLOAD_GAODE_MAP in whatever app handles the link.
            // Cancel only dismisses the dialog.
            dialog.setPositiveButton("下载", (dialog12, which) -> {
                Uri uri = Uri.parse(MapNaviUtils.DOWNLOAD_GAODE_MAP);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mainActivity.startActivity(intent);
            });
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.show();
        }
    }

    /**
     * 百度地图进行導航
     * @param startLat
     * @param startLng
     * @param startDesc
     * @param endLat
     * @param endLng
     * @param endDesc
     */
    @android.webkit.JavascriptInterface
    public void openBaiDuNavi(double startLat, double startLng, String startDesc, double endLat, double endLng, String endDesc) {

        boolean installBaiduMap = MapNaviUtils.isBaiduMapInstalled(mainActivity);
        if (installBaiduMap) {
            MapNaviUtils.openBaiDuNavi(mainActivity, startLat, startLng, startDesc, endLat, endLng, endDesc);
        } else {//百度地图没安装，引导用户去下载
            AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity);
            dialog.setMessage("您还未安装百度地图，下载百度地图？");
            dialog.setNegativeButton("取消", null);
            // Same download prompt as openGaoDeNavi, using the Baidu link.
            dialog.setPositiveButton("下载", (dialog1, which) -> {
                Uri uri = Uri.parse(MapNaviUtils.DOWNLOAD_BAIDU_MAP);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mainActivity.startActivity(intent);
            });
            dialog.show();//打开窗口
        }
    }

    /**
     * 打电话
     * @param phoneNumber
     */
    @android.webkit.JavascriptInterface
    public void callPhone(String phoneNumber) {
        // ACTION_CALL places the call directly instead of opening the dialer, so the permission
        // check with code 1002 comes first. Without that permission the call returns silently.
        boolean hasPermission = mainActivity.checkSelfPermission(1002);
        if (!hasPermission) return;

        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        mainActivity.startActivity(intent);
    }

}
