package com.quaderio.riderteam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts MainActivity as the launcher does and hands the tests the bridge that it registered on its WebView. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected JavascriptInterface bridge;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // This is set before setup() so the activity is created with it already true.
        BluetoothStateReceiver.BT_IS_LOST = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (JavascriptInterface) shadowOf(MainActivity.webView).getJavascriptInterface("android");
    }

    @After
    public void stopApp() {
        // A test may already have destroyed the activity. Destroying it twice would unregister the
        // Bluetooth receiver twice, which throws.
        if (MainActivity.webView != null) {
            controller.destroy();
        }
    }

    /** What the app last sent to the page. */
    protected String lastUrl() {
        return shadowOf(MainActivity.webView).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds, for work that another thread hands back. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // This waits at most 500 rounds of 10 ms, about 5 seconds. Each round first runs whatever
        // other threads posted to the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
