/*
 * Drives the page's bridge methods and Bluetooth broadcasts under Robolectric, then checks what
 * reaches the page (loaded URLs or evaluated script), the toasts, the activities started and the
 * bytes written to the shadow printer socket. The static BluetoothStateReceiver.BT_IS_LOST flag
 * carries link state between broadcasts and bridge calls. printerSocket must run before connect,
 * since the connection is only confirmed when the page is told ACL_CONNECTED.
 */
package com.quaderio.riderteam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/** Jobs 3 to 7: discovery, the Bluetooth state relay and check, connecting and printing, as the page runs them. */
public class PrinterTest extends AppTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Every test works on this shadowed default adapter; it stays disabled unless a test enables
     * it.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** Location granted, Bluetooth on; the socket that the device will hand the app. */
    private BluetoothSocket printerSocket() throws IOException {
        // Without this grant, startDiscovery refuses to run and asks for the permission instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter).setEnabled(true);
        return adapter.getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    private void connect() throws Exception {
        // The outcome arrives later, so the test polls until the page has been sent the
        // ACL_CONNECTED state.
        bridge.connectDevice(ADDRESS);
        await(() -> "javascript: bt_state('ACL_CONNECTED')".equals(lastUrl()));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Draining the main looper lets the registered receivers handle the broadcast before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void discoveryNeedsLocationAndReportsFoundDevices() throws Exception {
        shadowOf(adapter).setEnabled(true);
        bridge.startDiscovery();
        // With location not granted, discovery stays off, a toast explains why and permission is
        // requested with code 1008.
        assertFalse(adapter.isDiscovering());
        assertEquals("连接蓝牙打印机，需要手机位置权限，请授权～", ShadowToast.getTextOfLatestToast());
        assertEquals(1008, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Called only to grant location; the returned socket is not used.
        printerSocket();
        bridge.startDiscovery();
        assertTrue(adapter.isDiscovering());
        bridge.cancelDiscovery();
        assertFalse(adapter.isDiscovering());

        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // The apostrophe must come out backslash-escaped and the percent sign untouched.
        shadowOf(device).setName("Tom's 58mm 100%");
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // run as script, not as a javascript: address, whose percent escapes would be decoded first
        assertEquals("onBTFound('Tom\\'s 58mm 100%', '" + ADDRESS + "')",
                shadowOf(MainActivity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void stateBroadcastsReachThePage() {
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        // Each connect or STATE_ON clears the lost flag, and each disconnect or STATE_OFF sets it.
        assertFalse(BluetoothStateReceiver.BT_IS_LOST);
        assertEquals("javascript: bt_state('ACL_CONNECTED')", lastUrl());
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        assertTrue(BluetoothStateReceiver.BT_IS_LOST);
        assertEquals("javascript: bt_state('ACL_DISCONNECTED')", lastUrl());
        Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        broadcast(on);
        assertFalse(BluetoothStateReceiver.BT_IS_LOST);
        assertEquals("javascript: bt_state('STATE_ON')", lastUrl());
        // While the activity is alive, STATE_ON starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertTrue(BluetoothStateReceiver.BT_IS_LOST);
        assertEquals("javascript: bt_state('STATE_OFF')", lastUrl());
        assertEquals("蓝牙已关闭", ShadowToast.getTextOfLatestToast());

        // With the activity destroyed, the same STATE_ON intent relaunches MainActivity.
        controller.destroy();
        new BluetoothStateReceiver().onReceive(app, on);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffAsksToSwitchOn() {
        // The adapter is off here, so the check returns false, asks the system to enable Bluetooth
        // and marks the link lost.
        assertFalse(bridge.checkBluetoothState());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(bridge.isBTLost());
    }

    @Test
    public void connectDeviceConnects() throws Exception {
        printerSocket();
        connect();
        assertFalse(bridge.isBTLost());
        assertEquals("恭喜，连接小票打印机成功~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedConnectionToasts() throws Exception {
        printerSocket().close(); // a closed socket fails to connect
        bridge.connectDevice(ADDRESS);
        await(() -> "错误，连接小票机打印机失败~".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(bridge.isBTLost());
    }

    @Test
    public void receiptComesOutAsEscPos() throws Exception {
        // printInit returns "0" before any connection, "1" once connected and "-1" after the link
        // drops.
        assertEquals("0", bridge.printInit());
        InputStream printer = shadowOf(printerSocket()).getOutputStreamSink();
        connect();
        bridge.printText("before init");
        // Printing before printInit writes nothing to the socket.
        assertEquals(0, printer.available());

        assertEquals("1", bridge.printInit());
        bridge.printAlignment(1);
        bridge.printLargeText("订单");
        bridge.printTwoColumn("米饭", "x2");
        bridge.printThreeColumn("鸡腿", "1", "12.00");
        bridge.printLine(1);
        bridge.printQRCode("42");

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[]{0x1B, 0x40, 0x1B, 0x61, 1, 0x1D, 0x21, 0x11});
        expected.write("订单\n".getBytes("GBK"));
        // Large text is wrapped in a character-size command and reset to normal size right after.
        expected.write(new byte[]{0x1D, 0x21, 0});
        // Rows fill 32 GBK byte columns: each Chinese character takes two bytes, so 4 + 26 + 2 =
        // 32, and for three columns 4 + 11 + 1 + 11 + 5 = 32.
        expected.write(("米饭" + " ".repeat(26) + "x2\n"
                + "鸡腿" + " ".repeat(11) + "1" + " ".repeat(11) + "12.00\n"
                + "-".repeat(32) + "\n").getBytes("GBK"));
        // Each length pair counts the bytes after it; storing "42" gives 5, the three command
        // bytes plus the two data bytes.
        expected.write(new byte[]{
                0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0,
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 6,
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31,
                0x1D, 0x28, 0x6B, 5, 0, 0x31, 0x50, 0x30, '4', '2',
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30});
        // Checking the count first shows that nothing beyond the expected bytes was written.
        assertEquals(expected.size(), printer.available());
        assertArrayEquals(expected.toByteArray(), printer.readNBytes(expected.size()));

        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        assertEquals("-1", bridge.printInit());
    }
}
