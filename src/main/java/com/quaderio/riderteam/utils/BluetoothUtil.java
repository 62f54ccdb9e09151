/*
 * Static Bluetooth helpers. They check whether the default adapter is on, ask the user to enable
 * it through the system dialog, and open an RFCOMM socket to a device's serial port profile
 * record, which is how the receipt printer is reached.
 */
package com.quaderio.riderteam.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * 蓝牙开关与小票打印机连接
 */
public class BluetoothUtil {

    private static final String TAG = "BluetoothUtil";
    /**
     * 串口服务（SPP）的UUID，小票打印机通过它通信
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The activity's onActivityResult receives this code when the enable dialog closes.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * 蓝牙是否已打开
     */
    public static boolean isBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, and that case counts as
        // off.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 请求用户打开蓝牙
     */
    public static void openBluetooth(Activity activity) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    /**
     * 连接设备的串口服务
     * @return 已连接的socket，连接失败时为null
     */
    public static BluetoothSocket connectDevice(BluetoothDevice device) {
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // connect blocks until the link is up or fails, so callers should keep this off the
            // main thread.
            socket.connect();
            return socket;
        } catch (IOException e) {
            Log.i(TAG, "connectDevice: 连接失败，原因：" + e.getMessage());
            // The socket is null here only when creating it threw. Otherwise the half-open socket
            // is closed, and any error from that close is ignored.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }
    }
}
