/*
 * Launches the app through Host without and with a connected headset and checks which screens come
 * up, in order, and what MainActivity shows.
 */
package com.zalvidor.ama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 1: the launcher starts the splash screen, which routes after 500 ms. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Shared with the other tests; the id must name a TextView on the activity's screen, or the
     * cast fails.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutAccessoryTheNoDeviceScreenComesUp() {
        Host host = new Host();
        MSIAccessoryManagementService service = host.service(MSIAccessoryManagementService.class);
        Activity splash = host.launch();
        // Back during the splash delay must not finish it: at 400 ms it is alive, at 500 ms the
        // no-device screen comes up, and with no headset the service has stopped itself.
        splash.onBackPressed();
        host.advance(400);
        assertFalse(splash.isFinishing());
        host.advance(100);
        assertEquals(Arrays.asList("SplashScreenActivity", "NoDeviceConnectedActivity"), host.screens());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withAccessoryMainActivityShowsIt() {
        Host host = new Host();
        host.pairConnectedHeadset("00:11:22:33:44:55", "WM500", "SN0001", "1.2.3");
        host.launch();
        host.advance(500);
        Activity main = host.top();
        assertEquals(Arrays.asList("SplashScreenActivity", "MainActivity"), host.screens());
        assertEquals("Connected", text(main, R.id.TV_DEVICE_STATE_CONNECTED));
        assertEquals("1.2.3", text(main, R.id.TV_DEVICE_SW_VERSION));
        assertEquals("WM500", text(main, R.id.TV_DEVICE_INFO));
    }
}
