/*
 * Robolectric tests covering MainActivity's start-up wiring and the keep-alive components around
 * it: the page, the bridge, the service, the job and the receiver. They also cover the bridge
 * calls that use push, the scanner, location and full screen. Each test starts from the activity
 * that AppTest set up, and keepAlivePartsRelaunchOnlyWhenActivityIsGone destroys and rebuilds it.
 */
package com.quaderio.riderteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Jobs 1, 10, 12, 15, 16 and 21 to 23: the start, its wiring, and the keep-alive parts around it. */
public class MainActivityTest extends AppTest {

    @Test
    public void startLoadsPageWithBridgeAndStartsServices() {
        // A normal start loads the page_url resource with JavaScript on and the bridge registered.
        assertEquals(activity.getString(R.string.page_url), lastUrl());
        assertTrue(MainActivity.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
        // The first started service must be LiveService carrying from=main.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LiveService.class.getName(), service.getComponent().getClassName());
        assertEquals("main", service.getStringExtra("from"));
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertEquals(JobServiceCompat.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof BluetoothStateReceiver));
        // A launch not marked as from the background stays in front.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void keepAlivePartsRelaunchOnlyWhenActivityIsGone() throws Exception {
        // While the activity exists (webView is non-null), a boot broadcast starts nothing.
        new LiveReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());

        controller.destroy();
        // After destroy, the same broadcast relaunches MainActivity.
        new LiveReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // marked as from background: the relaunched activity moves its task to the back
        controller = Robolectric.buildActivity(MainActivity.class, relaunch).setup();
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
        controller.destroy();

        // The activity is gone at this point, so LiveService started without an extra relaunches
        // it. Started with from=main, it shows a foreground notification and starts nothing.
        Robolectric.buildService(LiveService.class).create().startCommand(0, 1);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        LiveService service = Robolectric.buildService(LiveService.class, new Intent().putExtra("from", "main"))
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(app).getNextStartedActivity());

        JobServiceCompat job = Robolectric.buildService(JobServiceCompat.class).create().get();
        // onStartJob returning true means the work continues. After the main looper is idled, the
        // job has finished and MainActivity has been started.
        assertTrue(job.onStartJob(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(job).getIsJobFinished());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        MyDeamonService deamon = Robolectric.buildService(MyDeamonService.class).create().startCommand(0, 1).get();
        // The daemon's binder answers getServiceName, and its last bound connection is the
        // MyServiceConnection from onStartCommand.
        assertEquals("MyDeamonService", ProcessService.Stub.asInterface(deamon.onBind(null)).getServiceName());
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        assertTrue(bound.get(bound.size() - 1) instanceof MyDeamonService.MyServiceConnection);
    }

    @Test
    public void pushThroughTheBridge() {
        // The registration id must be non-empty. The alias and badge number are kept in the
        // "jpush" preferences, and an empty alias removes the key.
        assertNotEquals("", bridge.jPushGetRegID());
        SharedPreferences push = app.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        bridge.jPushSetAlias("rider-7");
        assertEquals("rider-7", push.getString("alias", null));
        bridge.jPushSetAlias("");
        assertFalse(push.contains("alias"));
        bridge.setBadgeNumber(3);
        assertEquals(3, push.getInt("badgeNumber", 0));
    }

    @Test
    public void scanResultReachesThePage() {
        // A fake zxing scan activity is registered so that IntentIntegrator finds a scanner
        // instead of showing its install dialog.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        bridge.scan();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled scan sends nothing to the page. A successful one escapes the apostrophe
        // before calling onScanResult.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, new Intent());
        assertNull(shadowOf(MainActivity.webView).getLastEvaluatedJavascript());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "order's 42%"));
        assertEquals("onScanResult('order\\'s 42%')", shadowOf(MainActivity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void scanWithoutScannerOffersInstall() {
        // With no scanner installed, scan offers to install one through a dialog.
        bridge.scan();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void locationOnlyWithPermission() {
        // Without permission, getLocation returns an empty string and requests code 1001.
        assertEquals("", bridge.getLocation());
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        bridge.startLocationUpdate();
        // The fix is given a time before it is simulated, and the main looper is idled because the
        // listener runs there.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"lat\":31.25,\"lng\":121.5}", bridge.getLocation());
    }

    @Test
    public void fullScreenOnAndOff() {
        // The window's FLAG_FULLSCREEN bit is checked after idling the main looper, both set and
        // cleared.
        bridge.setFullScreen(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        bridge.setFullScreen(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
