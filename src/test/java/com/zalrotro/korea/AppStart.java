package com.zalrotro.korea;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.zalrotro.korea.couple.relayia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: does the host's part and no more. It starts the launcher activity named in the
 * manifest, lets it run (logo animation, data copy) and starts each screen it hands on to, as
 * Android would, until the home screen is up; each screen is saved as target/screens/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshPrefs();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This device's Wi-Fi is off, so the launch screen asks nothing about it.
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = TestSupport.start(launch).get();
        TestSupport.snap(main.getWindow().getDecorView(), "1-launch");

        ShadowActivity host = shadowOf(main);
        Activity home = null;
        int shot = 2;
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            TestSupport.idle(200);
            Intent started = host.getNextStartedActivity();
            if (started == null && home != null) {
                break;
            }
            if (started == null || started.getComponent() == null) {
                // nothing new, or a system screen such as the permission request
                Thread.sleep(20);
                continue;
            }
            Activity screen = TestSupport.start(started).get();
            TestSupport.snap(screen.getWindow().getDecorView(), shot++ + "-" + screen.getClass().getSimpleName());
            if (screen.getClass().getSimpleName().equals("Start_Activity")) {
                home = screen;
            } else if (screen.getClass().getSimpleName().equals("Guide_Activity")) {
                // The user closes the guide; its result goes back to the launch screen.
                screen.findViewById(R.id.g_ib_title_exit).performClick();
                host.receiveResult(started, shadowOf(screen).getResultCode(), null);
            }
        }
        assertNotNull("the home screen was reached", home);
    }
}
