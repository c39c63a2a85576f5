/*
 * Runs the update flow against UpdateServer, which serves a fresh temporary folder per test and
 * records each request as host and path. Tests first connect with nothing published, so the first
 * check fails, then publish the update-info file and package and move the main looper's clock 3
 * hours to make the check repeat. waitFor then pumps in real time until the status text matches.
 * The accessory records the image it receives, which tests compare with what was published.
 */
package com.zalvidor.ama;

import static com.zalvidor.ama.LaunchTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Message;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import com.qualcomm.qti.gaiacontrol.services.GAIABREDRService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Accessory;
import standin.UpdateServer;

/** Jobs 6 to 11: update check, transfer, apply, later, error and language pack. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final String ADDRESS = ConnectionTest.ADDRESS;
    /**
     * Path under the served folder at which the app's check asks for the update-info file, as the
     * recorded requests show.
     */
    private static final String XML = "firmware/wm500.xml";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    /**
     * Built with the test instance, before startServer runs, so the app's statics are reset for
     * each test.
     */
    private final Host mHost = new Host();
    private UpdateServer mServer;
    private Accessory mAccessory;

    @Before
    public void startServer() throws Exception {
        mServer = UpdateServer.start(mFolder.getRoot());
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** The update-info file and the package it names, with a 256 KiB firmware and language packs. */
    private void publish(String model, String version, String... languages) throws IOException {
        // These first lines are shared: the update-info file adds the package URL, the zip's
        // manifest the firmware and language entries.
        String info = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SWPackage>\n  <ModelNumber>" + model
                + "</ModelNumber>\n  <SWVersion>" + version + "</SWVersion>\n  <LPVersion>1.0</LPVersion>\n";
        write(XML, (info + "  <PackageURL>https://updates.example/packages/wm500.zip</PackageURL>\n</SWPackage>\n").getBytes());
        StringBuilder manifest = new StringBuilder(info).append("  <FW>fw.bin</FW>\n");
        File zip = new File(mFolder.getRoot(), "packages/wm500.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("fw.bin"));
            // 262144 zero bytes: shown as 0.25 MB, and the accessory must receive exactly this
            // many.
            out.write(new byte[256 * 1024]);
            for (String language : languages) {
                manifest.append("  <LP name=\"").append(language).append("\">lp_").append(language).append(".bin</LP>\n");
                out.putNextEntry(new ZipEntry("lp_" + language + ".bin"));
                // Each pack holds only its name's bytes, so a test can tell which one reached the
                // accessory.
                out.write(language.getBytes());
            }
            // The manifest goes last, once every language entry has been appended to it.
            out.putNextEntry(new ZipEntry("manifest.xml"));
            out.write(manifest.append("</SWPackage>\n").toString().getBytes());
        }
    }

    private void write(String path, byte[] content) throws IOException {
        File file = new File(mFolder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private MSIAccessoryManagementService service() {
        return mHost.service(MSIAccessoryManagementService.class);
    }

    private String status() {
        return text(mHost.top(), R.id.TV_SOFTWARE_STATUS);
    }

    private void awaitStatus(String status) {
        // Waits up to 10 s of real time, pumping; the failure message shows the status last seen.
        assertTrue("status " + status + ", was " + status(), mHost.waitFor(() -> status.equals(status()), 10000));
    }

    /** The accessory connects with nothing published yet: the first check fails, MainActivity shows. */
    private void connect(String model, String version) {
        mAccessory = mHost.pairConnectedHeadset(ADDRESS, model, "SN0042", version);
        mHost.launch();
        mHost.advance(500);
        awaitStatus("Error while checking for updates...");
    }

    /** The check that repeats 3 hours later. */
    private void recheck(String status) {
        // Only moves the main looper's clock; awaitStatus then pumps so that what fell due runs.
        ShadowLooper.idleMainLooper(3, TimeUnit.HOURS);
        awaitStatus(status);
    }

    private void reconnectWithVersion(String version) {
        // The accessory reports the new version, and a fresh connected broadcast makes the app
        // read it again.
        mAccessory.setVersion(version);
        mHost.headsetStateChanged(ADDRESS, BluetoothProfile.STATE_CONNECTED);
    }

    @Test
    public void updateCheckDownloadsAndUnpacksThePackage() throws Exception {
        connect("WM500", "1.0.0");
        publish("WM500", "1.0.0");
        recheck("Software is up to date.");
        assertEquals("0.25 MB", text(mHost.top(), R.id.TV_PACKAGE_SIZE_INFO));
        // Three requests: the failed first check, the recheck, and the package download.
        assertEquals(Arrays.asList("updates.example/firmware/wm500.xml", "updates.example/firmware/wm500.xml",
                "updates.example/packages/wm500.zip"), mServer.requests());

        // With this file in the app's external downloads folder the next check must go to the
        // staging host, and no package is fetched after it, leaving four requests.
        new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "debug_sandbox.txt").createNewFile();
        ShadowLooper.idleMainLooper(3, TimeUnit.HOURS);
        assertTrue(mHost.waitFor(() -> mServer.requests().size() == 4, 10000));
        awaitStatus("Software is up to date.");
        assertEquals("updates-stage.example/firmware/wm500.xml", mServer.requests().get(3));
        assertEquals(4, mServer.requests().size());
    }

    @Test
    public void checkErrorsAndPackagesThatDoNotApply() throws Exception {
        connect("WM500", "1.0.0");
        // A version with a letter in it must make the check show an error; then info for another
        // model must count as up to date, and a newer version whose package is gone must end in
        // the download error.
        write(XML, "<SWPackage><ModelNumber>WM500</ModelNumber><SWVersion>1.x.0</SWVersion></SWPackage>".getBytes());
        ShadowLooper.idleMainLooper(3, TimeUnit.HOURS);
        assertTrue(mHost.waitFor(() -> mServer.requests().size() == 2, 10000));
        awaitStatus("Error while checking for updates...");

        publish("WM400", "2.0.0");
        recheck("Software is up to date.");

        publish("WM500", "2.0.0");
        new File(mFolder.getRoot(), "packages/wm500.zip").delete();
        ShadowLooper.idleMainLooper(3, TimeUnit.HOURS);
        assertTrue(mHost.waitFor(() -> service().getCurrentDisplayInfo().getCurrentDisplayState()
                == MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_ERROR_WHILE_DOWNLOADING_UPDATE, 10000));
    }

    @Test
    public void otherModelsAreNotChecked() {
        connect("WM400", "1.0.0");
        // A WM400 accessory must cause no request at all.
        assertTrue(mServer.requests().isEmpty());
    }

    /** The package is published after the accessory connects; the firmware is transferred at once. */
    private void transfer(String... languages) throws Exception {
        connect("WM500", "1.0.0");
        publish("WM500", "1.1.0", languages);
        recheck("Updated software package is Ready!");
    }

    private void clickInDialog(int button, int dialogButton) {
        // Opens the button's dialog, clicks a button in the newest dialog and checks that the
        // dialog closed.
        mHost.top().findViewById(button).performClick();
        ShadowDialog.getLatestDialog().findViewById(dialogButton).performClick();
        mHost.pump();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private boolean linkUpgrading() {
        // Whether the GAIA link service still reports an upgrade in progress.
        return mHost.service(GAIABREDRService.class).isUpgrading();
    }

    @Test
    public void newerPackageIsTransferredAndAwaitsTheUser() throws Exception {
        transfer();
        Activity main = mHost.top();
        assertEquals(View.VISIBLE, main.findViewById(R.id.BUTTON_UPDATE_NOW).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.BUTTON_LATER).getVisibility());
        assertEquals("1.1.0", text(main, R.id.TV_LATEST_SW_VERSION_INFO));
        // The whole 256 KiB firmware reached the accessory before the user chose, and notification
        // 1 asks to update; a disconnect must cancel it.
        assertEquals(256 * 1024, mAccessory.getReceivedImage().length);
        assertEquals("Update to the latest Software Now!", shadowOf(shadowOf(notifications()).getNotification(1)).getContentTitle());

        mAccessory.disconnect();
        mHost.pump();
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void applyingTheUpdateShowsTheNewVersion() throws Exception {
        transfer();
        // Cancel leaves the upgrade open on the link; Accept shows the warning, removes
        // notification 1 and ends at "Update finished !" with the accessory disconnected.
        clickInDialog(R.id.BUTTON_UPDATE_NOW, R.id.BUTTON_CANCEL);
        assertTrue(linkUpgrading());

        clickInDialog(R.id.BUTTON_UPDATE_NOW, R.id.BUTTON_ACCEPT);
        assertEquals(View.VISIBLE, mHost.top().findViewById(R.id.TV_DEVICE_UPDATING_WARNING_MSG).getVisibility());
        assertNull(shadowOf(notifications()).getNotification(1));
        assertEquals("Update finished !", status());
        assertEquals("Disconnected", text(mHost.top(), R.id.TV_DEVICE_STATE_CONNECTED));

        // Back with the new version, the check finds nothing newer and a toast reports the
        // completed update.
        reconnectWithVersion("1.1.0");
        awaitStatus("Software is up to date.");
        assertEquals("1.1.0", text(mHost.top(), R.id.TV_DEVICE_SW_VERSION));
        assertEquals(mHost.top().getString(R.string.toast_sw_update_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reconnectingWhileUpgradingWaitsThenFails() throws Exception {
        transfer();
        // A connect broadcast while the upgrade is open: the status holds for 9 s and turns into
        // the upgrade error by 10.1 s.
        mHost.headsetStateChanged(ADDRESS, BluetoothProfile.STATE_CONNECTED);
        mHost.advance(9000);
        assertEquals("Updated software package is Ready!", status());
        mHost.advance(1100);
        assertEquals("Upgrade Error! Please reconnect device.", status());
    }

    @Test
    public void updateLaterClosesItsDialogAndSendsNothing() throws Exception {
        transfer();
        // Later closes its dialog with OK but leaves the upgrade open and the package ready.
        clickInDialog(R.id.BUTTON_LATER, R.id.BUTTON_OK);
        assertTrue(linkUpgrading());
        assertEquals("Updated software package is Ready!", status());
    }

    @Test
    public void upgradeErrorsShowTheError() throws Exception {
        transfer();
        // Aborting ends the link's upgrade and shows the error; once the next check makes the
        // package ready again, the raw service message below must lead to the update-error state
        // too.
        service().abortUpgrade();
        mHost.pump();
        assertFalse(linkUpgrading());
        assertEquals("Upgrade Error! Please reconnect device.", status());

        recheck("Updated software package is Ready!");
        service().handleMessageFromService(Message.obtain(null, 7, 1, 0, 4));
        mHost.pump();
        assertEquals("Upgrade Error! Please reconnect device.", status());
        assertEquals(MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_UPDATE_ERROR, service().getCurrentDisplayInfo().getCurrentDisplayState());
    }

    @Test
    public void chosenLanguagePackIsTransferredAndStored() throws Exception {
        connect("WM500", "1.0.0");
        publish("WM500", "1.0.0", "English", "French");
        recheck("Software is up to date.");
        Spinner spinner = mHost.top().findViewById(R.id.TV_LANG_SPINNER);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // The placeholder plus the two packs, English chosen at first; the test does not fix the
        // order of the two, so French is picked wherever it is.
        assertEquals(3, spinner.getCount());
        assertEquals("Select a language", spinner.getItemAtPosition(0));
        assertEquals("English", spinner.getSelectedItem());
        spinner.setSelection(spinner.getItemAtPosition(1).equals("French") ? 1 : 2);
        awaitStatus("Updated language package is Ready!");
        assertEquals("Language Package:", text(mHost.top(), R.id.TV_LATEST_SW_VERSION_TITLE));
        assertEquals("French", text(mHost.top(), R.id.TV_LATEST_SW_VERSION_INFO));
        // Only the chosen pack's bytes reach the accessory; Accept stores its name as the last
        // language, and reconnecting at the same version shows the language toast.
        assertArrayEquals("French".getBytes(), mAccessory.getReceivedImage());

        clickInDialog(R.id.BUTTON_UPDATE_NOW, R.id.BUTTON_ACCEPT);
        assertEquals("French", PreferenceManager.getDefaultSharedPreferences(mHost.top())
                .getString("LAST_LANGUAGE_USED", null));
        reconnectWithVersion("1.0.0");
        awaitStatus("Software is up to date.");
        assertEquals(mHost.top().getString(R.string.toast_lang_update_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firmwareUpdateReappliesTheLanguage() throws Exception {
        // The stored German choice must make the app send German's pack once the accessory comes
        // back with the new firmware.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("LAST_LANGUAGE_USED", "German").commit();
        transfer("English", "German");
        clickInDialog(R.id.BUTTON_UPDATE_NOW, R.id.BUTTON_ACCEPT);
        reconnectWithVersion("1.1.0");
        awaitStatus("Updated language package is Ready!");
        assertArrayEquals("German".getBytes(), mAccessory.getReceivedImage());
    }
}
