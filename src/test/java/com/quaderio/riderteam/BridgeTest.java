/*
 * Robolectric tests that call the bridge MainActivity registered, just as the page would, and
 * check the side effects: saved files, toasts, started intents, window state, shared preferences,
 * dialogs and permission requests. AppTest gives each test a freshly set-up activity and destroys
 * it afterwards.
 */
package com.quaderio.riderteam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.quaderio.riderteam.utils.MapNaviUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs 2, 8, 9, 11, 13, 14 and 17 to 20: the other bridge calls, as the page runs them. */
public class BridgeTest extends AppTest {

    @Test
    public void savePictureDownloadsIntoPictures() throws Exception {
        // These bytes need not form a real image, because the saved file is compared with them
        // byte for byte.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request counter proves that the first call, made without permission, downloaded
            // nothing.
            requests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/rider.png");
            // Only /rider.png gets a 200 response with a body. Any other path gets 404, and -1
            // tells HttpServer there is no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
            if (found) {
                exchange.getResponseBody().write(image);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        try {
            bridge.saveImageToPhotosAlbum(base + "/rider.png", "a.png");
            // Without storage permission, the bridge asks with request code 1004 and does not
            // download.
            assertEquals(1004, shadowOf(activity).getLastRequestedPermission().requestCode);

            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            bridge.saveImageToPhotosAlbum(base + "/rider.png", "a.png");
            // The toast is posted from the worker thread, so await keeps idling the main looper
            // until it appears.
            await(() -> "图片已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
            assertArrayEquals(image, Files.readAllBytes(new File(pictures, "a.png").toPath()));
            assertEquals(1, requests.get());

            bridge.saveImageToPhotosAlbum(base + "/missing.png", "b.png");
            await(() -> "图片保存失败".equals(ShadowToast.getTextOfLatestToast()));
            // A 404 must lead to the failure toast and leave no file behind.
            assertFalse(new File(pictures, "b.png").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void toastLinkVersionAndNetwork() {
        bridge.showToast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());

        bridge.openURL("https://example.com/order/7");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/order/7", view.getDataString());

        // This expects the build's versionName to be 1.0.1.
        assertEquals("1.0.1", bridge.appVersion());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A connected network reports available; a disconnected network and no active network both
        // report unavailable.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(bridge.isNetworkAvailable());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(bridge.isNetworkAvailable());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(bridge.isNetworkAvailable());
    }

    @Test
    public void statusBarColourAndHeight() {
        bridge.setStatusBarColor("#FF0000");
        // The test idles the main looper before checking, because the colour change is expected to
        // happen there.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        // An unparsable colour string must leave the previous red colour unchanged.
        bridge.setStatusBarColor("not a colour");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());

        // The bridge's height must equal the platform's status_bar_height dimension in pixels.
        int id = app.getResources().getIdentifier("status_bar_height", "dimen", "android");
        assertTrue(bridge.getStatusBarHeight() > 0);
        assertEquals(app.getResources().getDimensionPixelSize(id), bridge.getStatusBarHeight());
    }

    @Test
    public void loginStoreAndPlaySoundTimes() {
        // Login data lives in the "js" preferences file, and logout must empty that whole file.
        SharedPreferences js = app.getSharedPreferences("js", Context.MODE_PRIVATE);
        bridge.login("token-1", 7, "李雷");
        assertEquals("token-1", js.getString("token", null));
        assertEquals(7, js.getInt("userId", 0));
        assertEquals("李雷", js.getString("userName", null));
        bridge.logout();
        assertTrue(js.getAll().isEmpty());

        // Play-sound counts default to 1 for an unknown key and are stored per key, so setting t1
        // leaves t2 at 1.
        assertEquals(1, bridge.getPlaySoundTimes("t1"));
        bridge.setPlaySoundTimes("t1", 3);
        assertEquals(3, bridge.getPlaySoundTimes("t1"));
        assertEquals(1, bridge.getPlaySoundTimes("t2"));
    }

    @Test
    public void mapNavigationOrDownloadDialog() {
        // With neither map app installed, both calls show a dialog and start no activity.
        bridge.openGaoDeNavi(31.2, 121.4, "店", 31.3, 121.5, "客");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.reset();
        bridge.openBaiDuNavi(31.2, 121.4, "店", 31.3, 121.5, "客");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Registering both packages makes the bridge launch the map apps directly.
        for (String map : new String[]{MapNaviUtils.PN_GAODE_MAP, MapNaviUtils.PN_BAIDU_MAP}) {
            PackageInfo info = new PackageInfo();
            info.packageName = map;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        bridge.openGaoDeNavi(31.2, 121.4, "店", 31.3, 121.5, "客");
        Intent gaode = shadowOf(app).getNextStartedActivity();
        assertEquals(MapNaviUtils.PN_GAODE_MAP, gaode.getPackage());
        // Place names are percent-encoded as UTF-8 (店 becomes %E5%BA%97), and the coordinates pass
        // through unchanged.
        assertEquals("amapuri://route/plan?sourceApplication=quaderio-rider&sname=%E5%BA%97&slat=31.2&slon=121.4"
                + "&dlat=31.3&dlon=121.5&dname=%E5%AE%A2&dev=0", gaode.getDataString());

        bridge.openBaiDuNavi(31.2, 121.4, "店", 31.3, 121.5, "客");
        Intent baidu = shadowOf(app).getNextStartedActivity();
        assertEquals(MapNaviUtils.PN_BAIDU_MAP, baidu.getPackage());
        // The Baidu coordinates are shifted, so the regex captures the four numbers and compares
        // them to expected values within 1e-6.
        Matcher m = Pattern.compile("baidumap://map/direction\\?mode=driving&origin=latlng:([\\d.]+),([\\d.]+)\\|name:%E5%BA%97"
                + "&destination=latlng:([\\d.]+),([\\d.]+)\\|name:%E5%AE%A2").matcher(baidu.getDataString());
        assertTrue(baidu.getDataString(), m.matches());
        double[] expected = {31.205818, 121.406547, 31.305631, 121.506577};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], Double.parseDouble(m.group(i + 1)), 1e-6);
        }
        // Converting the Baidu destination back with BD09ToGCJ02 must recover 31.3, 121.5 within
        // 1e-5.
        LatLng back = MapNaviUtils.BD09ToGCJ02(new LatLng(Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4))));
        assertEquals(31.3, back.latitude, 1e-5);
        assertEquals(121.5, back.longitude, 1e-5);
    }

    @Test
    public void callPhoneNeedsPermission() {
        // Without CALL_PHONE, the bridge asks with code 1002 and places no call.
        bridge.callPhone("10086");
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).getNextStartedActivity(); // the permission request
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once granted, the bridge dials directly with ACTION_CALL to tel:10086.
        bridge.callPhone("10086");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }
}
