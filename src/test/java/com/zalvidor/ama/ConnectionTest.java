/*
 * Drives the app through Host as Android would: each test pairs the accessory, sends headset
 * broadcasts, launches, hides, shows or recreates screens and lets time pass. It then checks the
 * service's foreground notification, the stored device preferences, the screens that came up and
 * their texts. Host is built per test instance, so each test starts with the app's statics reset
 * and fresh service instances.
 */
package com.zalvidor.ama;

import static com.zalvidor.ama.LaunchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.qualcomm.qti.gaiacontrol.services.GAIABREDRService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import standin.Accessory;

/** Jobs 2 to 5 and 12 to 14: the accessory's connection and the service's life. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Package-visible so that UpdateTest pairs its accessory at the same address; AppStart pairs
     * this one by default too.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    private final Host mHost = new Host();
    private final MSIDeviceManagerApplication mApp = (MSIDeviceManagerApplication) RuntimeEnvironment.getApplication();

    /**
     * Looked up on each call: after Host stops or restarts the service its controller holds a new
     * instance, and a kept reference would point at the destroyed one.
     */
    private MSIAccessoryManagementService service() {
        return mHost.service(MSIAccessoryManagementService.class);
    }

    @Test
    public void accessoryConnectingStartsTheServiceAndMainActivityShowsIt() {
        // Only paired, not listed on the headset proxy, so the broadcast alone must start the
        // service; the stored preferences show it read serial, version and address.
        Accessory.pair(ADDRESS, "WM500", "SN0042", "2.0.1");
        mHost.headsetStateChanged(ADDRESS, BluetoothProfile.STATE_CONNECTED);
        assertNotNull(shadowOf(service()).getLastForegroundNotification());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mApp);
        assertEquals("SN0042", preferences.getString("LAST_CONNECTED_DEVICE_SERIAL_NUMBER", null));
        assertEquals("2.0.1", preferences.getString("LAST_CONNECTED_DEVICE_SW_VERSION", null));
        assertEquals(ADDRESS, preferences.getString("LAST_CONNECTED_DEVICE_BLUETOOTH_ADDRESS", null));

        mHost.launch();
        // The splash screen routes after 500 ms of app time, so MainActivity is on top only after
        // this.
        mHost.advance(500);
        assertEquals("Connected", text(mHost.top(), R.id.TV_DEVICE_STATE_CONNECTED));
        assertEquals("2.0.1", text(mHost.top(), R.id.TV_DEVICE_SW_VERSION));
    }

    @Test
    public void otherHeadsetStatesStartNothing() {
        // These literals are the platform's values for
        // BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED and BluetoothProfile.EXTRA_STATE; the
        // receiver is called directly, and neither call may queue a service start.
        Intent intent = new Intent("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        intent.putExtra("android.bluetooth.profile.extra.STATE", BluetoothProfile.STATE_DISCONNECTED);
        new MSIServiceStarter().onReceive(mApp, intent);
        new MSIServiceStarter().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED)
                .putExtra("android.bluetooth.profile.extra.STATE", BluetoothProfile.STATE_CONNECTED));
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void noDeviceScreenOpensMainActivityWhenTheAccessoryArrives() {
        mHost.launch();
        mHost.advance(500);
        Activity noDevice = mHost.top();
        // Back moves the task to the back instead of finishing, so this screen is still there to
        // open MainActivity when the accessory connects.
        noDevice.onBackPressed();
        assertTrue(shadowOf(noDevice).isTaskMovedToBack());

        Accessory.pair(ADDRESS, "WM500", "SN0042", "2.0.1");
        mHost.headsetStateChanged(ADDRESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(Arrays.asList("SplashScreenActivity", "NoDeviceConnectedActivity", "MainActivity"), mHost.screens());
    }

    @Test
    public void noDeviceScreenRechecksWhenItComesBack() {
        mHost.launch();
        mHost.advance(500);
        // While the screen is stopped the connection opens nothing; only coming back rechecks and
        // opens MainActivity as the third screen.
        mHost.hideTop();
        Accessory.pair(ADDRESS, "WM500", "SN0042", "2.0.1");
        mHost.headsetStateChanged(ADDRESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(2, mHost.screens().size());
        mHost.showTop();
        assertEquals("MainActivity", mHost.screens().get(2));
    }

    @Test
    public void launchWithoutBluetoothOrHeadsetStopsTheService() throws Exception {
        // Taken before launch: Host destroys a service that stopped itself with no screen bound
        // and offers a new instance, so service() would no longer return this one.
        MSIAccessoryManagementService withoutHeadset = service();
        mHost.launch();
        assertTrue(shadowOf(withoutHeadset).isStoppedBySelf());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).hasActiveProfileProxy(BluetoothProfile.HEADSET));
        // Read by field name, so renaming mMainThread breaks this test; the thread must end within
        // 5 s of the service stopping.
        Field field = MSIAccessoryManagementService.class.getDeclaredField("mMainThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(withoutHeadset);
        thread.join(5000);
        assertFalse(thread.isAlive());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MSIAccessoryManagementService bluetoothOff = service();
        mHost.launch();
        assertTrue(shadowOf(bluetoothOff).isStoppedBySelf());
    }

    @Test
    public void stickyRestartReconnectsToTheLastDeviceInTheForeground() {
        Accessory.pair(ADDRESS, "WM500", "SN0042", "2.0.1");
        // The service reconnects to this stored address, since Host restarts it with a null intent
        // and START_FLAG_RETRY, as Android does.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("LAST_CONNECTED_DEVICE_BLUETOOTH_ADDRESS", ADDRESS).commit();
        MSIAccessoryManagementService service = mHost.restartSticky(MSIAccessoryManagementService.class);
        assertTrue(service.isMsiDeviceConnected());
        assertEquals(ADDRESS, mHost.service(GAIABREDRService.class).getDevice().getAddress());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Destroying the service must unbind it, with the service itself as the connection, and
        // leave no main-looper task; Robolectric reports Duration.ZERO when none is scheduled.
        mHost.stop(MSIAccessoryManagementService.class);
        assertTrue(shadowOf(mApp).getUnboundServiceConnections().contains(service));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void serviceRunsInTheForegroundWhileMainActivityIsHidden() {
        mHost.pairConnectedHeadset(ADDRESS, "WM500", "SN0042", "2.0.1");
        mHost.launch();
        mHost.advance(500);
        // Hiding MainActivity moves the service to the foreground with the background message;
        // showing it again ends that and clears the app's flag.
        assertFalse(mApp.getIsNotificationVisible());
        mHost.hideTop();
        Notification running = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Accessory Manager", shadowOf(running).getContentTitle());
        assertEquals(mApp.getString(R.string.app_running_background_msg), shadowOf(running).getContentText());
        assertTrue(mApp.getIsNotificationVisible());
        mHost.showTop();
        assertTrue(shadowOf(service()).isForegroundStopped());
        assertFalse(mApp.getIsNotificationVisible());
    }

    @Test
    public void disconnectShowsDisconnected() {
        Accessory accessory = mHost.pairConnectedHeadset(ADDRESS, "WM500", "SN0042", "2.0.1");
        mHost.launch();
        mHost.advance(500);
        Activity beforeRotation = mHost.top();
        // The old instance keeps its last text, Connected; only the recreated one must show
        // Disconnected and hide the language spinner.
        mHost.recreateTop();
        accessory.disconnect();
        mHost.pump();
        assertEquals("Disconnected", text(mHost.top(), R.id.TV_DEVICE_STATE_CONNECTED));
        assertEquals("Connected", text(beforeRotation, R.id.TV_DEVICE_STATE_CONNECTED));
        assertEquals(View.INVISIBLE, mHost.top().findViewById(R.id.TV_LANG_SPINNER).getVisibility());
        assertFalse(service().isMsiDeviceConnected());
    }

    @Test
    public void mainActivityRebuildsTheScreenForTheServiceState() throws Exception {
        mHost.pairConnectedHeadset(ADDRESS, "WM500", "SN0042", "2.0.1");
        mHost.launch();
        mHost.advance(500);
        // Each raw state value is set on the private field by name and paired with the status text
        // that a newly built MainActivity, started from the current top, must show.
        Field state = MSIAccessoryManagementService.class.getDeclaredField("mConnectedDeviceUpdateState");
        state.setAccessible(true);
        String[][] expected = {{"2", ""}, {"3", "Checking for updates..."}, {"5", "Software is up to date."}};
        for (String[] each : expected) {
            state.set(service(), Integer.parseInt(each[0]));
            mHost.top().startActivity(new Intent(mApp, MainActivity.class));
            mHost.pump();
            assertEquals("Connected", text(mHost.top(), R.id.TV_DEVICE_STATE_CONNECTED));
            assertEquals(each[1], text(mHost.top(), R.id.TV_SOFTWARE_STATUS));
        }
        // With the accessory gone and the state set to 1, starting MainActivity must route to the
        // no-device screen instead.
        Accessory.at(ADDRESS).disconnect();
        state.set(service(), 1);
        mHost.top().startActivity(new Intent(mApp, MainActivity.class));
        mHost.pump();
        assertEquals("NoDeviceConnectedActivity", mHost.screens().get(mHost.screens().size() - 1));
    }
}
