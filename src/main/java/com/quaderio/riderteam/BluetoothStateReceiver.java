/*
 * Turns Bluetooth broadcasts into a static connection flag, short toasts and JavaScript calls into
 * MainActivity's static webView: bt_state(...) for link and adapter changes, onBTFound(name,
 * address) for discovered devices. Each page call runs only when webView is non-null, so events
 * that arrive while no page is loaded reach the page only as the flag. When the adapter turns on
 * and MainActivity is not alive, the activity is started first.
 */
package com.quaderio.riderteam;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.quaderio.riderteam.utils.CommonUtil;

public class BluetoothStateReceiver extends BroadcastReceiver {

    private static final String TAG = "StateReceiver";
    /**
     * Starts true; link connect and adapter on set it false, link disconnect and adapter off set
     * it true.
     */
    public static boolean BT_IS_LOST = true;

    public BluetoothStateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.i(TAG, "onReceive: action="+action);

        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            BT_IS_LOST = false;
            Toast.makeText(context, "恭喜，小票打印机已连接~", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "BluetoothDevice.ACTION_ACL_CONNECTED");
            if(MainActivity.webView != null){
                MainActivity.webView.loadUrl("javascript: bt_state('ACL_CONNECTED')");
            }
        }else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            BT_IS_LOST = true;
            Toast.makeText(context, "抱歉，小票打印机已失去连接，请检查~", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "BluetoothDevice.ACTION_ACL_DISCONNECTED");
            if(MainActivity.webView != null){
                MainActivity.webView.loadUrl("javascript: bt_state('ACL_DISCONNECTED')");
            }
        }else if(BluetoothDevice.ACTION_FOUND.equals(action)){
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A null device name comes back null from escapeJs and is concatenated as the text
            // null, so the page receives 'null' as the name.
            if(MainActivity.webView != null){
                // 通知前端发现了蓝牙设备
                MainActivity.webView.evaluateJavascript("onBTFound('"+escapeJs(device.getName())+"', '"+device.getAddress()+"')", null);
            }
        }else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing extra gives -1; that and the turning-on and turning-off states match no
            // case and are ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Log.i(TAG, "onReceive: action=STATE_OFF");
                    Toast.makeText(context, "蓝牙已关闭", Toast.LENGTH_SHORT).show();
                    BT_IS_LOST = true;
                    if(MainActivity.webView != null){
                        MainActivity.webView.loadUrl("javascript: bt_state('STATE_OFF')");
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.i(TAG, "onReceive: action=STATE_ON");
                    Toast.makeText(context, "蓝牙已开启", Toast.LENGTH_SHORT).show();
                    BT_IS_LOST = false;

                    // 判断是否启动app
                    if(!CommonUtil.isMainActivityAlive(context)) {
                        Intent myIntent = new Intent(context, MainActivity.class);
                        // A receiver context is not an activity, so Android requires
                        // FLAG_ACTIVITY_NEW_TASK here or startActivity throws.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(myIntent);

                        Log.i(TAG, "onReceive: 蓝牙已开启，重新启动MainActivity");
                    }

                    // Right after a relaunch webView may still be null, and STATE_ON is then not
                    // delivered to the page.
                    if(MainActivity.webView != null){
                        MainActivity.webView.loadUrl("javascript: bt_state('STATE_ON')");
                    }
                    break;
            }
        }
    }

    // 转义后再放入 JavaScript 单引号字符串
    static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the ones added by later replacements are not doubled
        // again; for example it's becomes it\'s.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    private void playAudio(Context context){
    }
}
