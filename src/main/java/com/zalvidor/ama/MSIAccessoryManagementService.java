/*
 * Runs a sticky background service that ties the app to a Bluetooth accessory through a bound GAIA
 * Bluetooth service, tracks the accessory's connection and update state, and drives firmware and
 * language-pack upgrades. onStartCommand turns start intents into internal messages that
 * handleMessage processes on a private HandlerThread. Events from the GAIA service arrive through
 * BluetoothServiceMessageHandler in handleMessageFromService, and results go out to app handlers
 * registered with addHandler. When the accessory reports its info, the service saves it, fetches
 * and parses an XML update-info file on a worker thread, then downloads and unzips the package and
 * reads its manifest before an upgrade starts. A three-hour timer on the creating thread repeats
 * that check, and onStartCommand must run first because it creates mMainHandler.
 */
package com.zalvidor.ama;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.webkit.URLUtil;

import com.qualcomm.qti.gaiacontrol.services.BluetoothService;
import com.qualcomm.qti.gaiacontrol.services.GAIABREDRService;
import com.qualcomm.qti.gaiacontrol.services.GAIAGATTBLEService;
import com.qualcomm.qti.libraries.vmupgrade.codes.ResumePoints;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * MSI Accessory Management Service
 * <p>
 * It is started when a MSI device has been connected or when the app is launched.
 * Users can interact with the MSI device by binding to this service.
 * <p>
 * It connects to the GAIAGATTBLEService or GAIABREDRService and provides the function to interact with MSI device.
 * The functions include:
 * - check MSI device connection status
 * - get current MSI device status
 * - perform FW update on MSI device
 * - change language
 * - etc
 */
public class MSIAccessoryManagementService extends Service implements ServiceConnection, Handler.Callback, MSIGaiaManager.MSIGaiaManagerListener {
    /*  Static Constants    */
    private static final String TAG = "MSIAccyMagmtService";

    /**
     * Notification channel id that onCreate registers on API 26 and later. Both the running
     * notification and the update notification are built on it, so the same id must be used
     * everywhere.
     */
    private static final String MSI_AMS_NOTIFICATION_CHANNEL_ID = "MSI_AMS_NOTIFICATION_CHANNEL";

    /**
     * Preference keys for the last accessory. retrieveLastConnectedDeviceInfo reads the first
     * three back at service start. The address key is read when the sticky service is restarted
     * with no intent, to reconnect to that device.
     */
    private static final String SP_LAST_CONNECTED_DEVICE_MODEL_NUMBER = "LAST_CONNECTED_DEVICE_MODEL_NUMBER";
    private static final String SP_LAST_CONNECTED_DEVICE_SERIAL_NUMBER = "LAST_CONNECTED_DEVICE_SERIAL_NUMBER";
    private static final String SP_LAST_CONNECTED_DEVICE_SW_VERSION = "LAST_CONNECTED_DEVICE_SW_VERSION";
    /**
     * The stored address comes from mConnectedDevice, not from the MSIDeviceInfo, so it is
     * whatever Bluetooth device the connection was made to.
     */
    private static final String SP_LAST_CONNECTED_DEVICE_BLUETOOTH_ADDRESS = "LAST_CONNECTED_DEVICE_BLUETOOTH_ADDRESS";
    /**
     * Written only by sendAcceptConfirmation while a language update is flagged, and read by
     * retrieveLastLanguageUsed at service start.
     */
    private static final String SP_LAST_LANGUAGE_USED = "LAST_LANGUAGE_USED";

    /**
     * Update-info file location. getUpdateInfoFileURL picks it only for model "WM500"; every other
     * model gets a null URL.
     */
    private static final String WM500_UPDATE_INFO_FILE_URL = "https://updates.example/firmware/wm500.xml";
    /**
     * Used instead of the regular location whenever a file named debug_sandbox.txt exists in the
     * app's external downloads folder.
     */
    private static final String WM500_UPDATE_INFO_FILE_URL_SANDBOX = "https://updates-stage.example/firmware/wm500.xml";

    /**
     * Hours between update checks. TimeUnit turns 3 hours into 10,800,000 ms, which is passed to
     * startFwCheckTimeOut.
     */
    private static final long FW_CHECK_TIMEOUT_HOUR = 3;

   	/**
   	 * Tick and total for the wait-for-upgrade CountDownTimer. 10000 ms at 1000 ms per tick gives
   	 * roughly ten isUpgrading checks before onFinish decides the outcome.
   	 */
   	private static final long UPGRADE_COMPLETE_CHECKING_INTERVAL_TIME = 1000;
   	private static final long UPGRADE_COMPLETE_MAX_WAITING_TIME = 10000;

    /**
     * Fallback language. It is used when nothing is stored, or when the downloaded package has no
     * pack for the stored name.
     */
    private static final String DEFAULT_FW_LANGUAGE = "English";

    /* Static Public Constants  */
    public static final String ACTION_DEVICE_CONNECTED = "MSIAccessoryManagementService.DEVICE_CONNECTED";
    /**
     * Start-intent actions recognised by onStartCommand. An ACTION_DEVICE_CONNECTED intent must
     * carry the device in BluetoothDevice.EXTRA_DEVICE.
     */
    public static final String ACTION_APP_LAUNCHED = "MSIAccessoryManagementService.APP_LAUNCHED";

    /* Interface Constants  */
    @interface Messages {
        /**
         * Message.what codes sent to every registered app handler. DEVICE_STATUS_CONNECTED carries
         * the MSIDeviceInfo. CONNECTED_ONLY is sent as soon as the GAIA link is up, before any
         * device info is known.
         */
        int DEVICE_STATUS_CONNECTED = 1;
        int DEVICE_STATUS_DISCONNECTED = 2;
        int DEVICE_STATUS_CONNECTED_ONLY = 3;

        /**
         * Update-check codes. AVAILABLE carries the MSIUpdatePackageInfo, PACKAGE_FILE_SIZE
         * carries the byte count as an Integer, and LANGUAGE_PACK_UPDATE carries the language
         * name.
         */
        int SW_UPDATE_STATUS_CHECKING = 100;
        int SW_UPDATE_STATUS_ERROR_WHILE_CHECKING = 101;
        int SW_UPDATE_STATUS_UP_TO_DATE = 102;
        int SW_UPDATE_STATUS_DOWNLOADING = 103;
        int SW_UPDATE_STATUS_ERROR_WHILE_DOWNLOADING = 104;
        int SW_UPDATE_STATUS_AVAILABLE = 105;
        int SW_UPDATE_PACKAGE_FILE_SIZE = 106;
        int SW_UPDATE_STATUS_LANGUAGE_PACK_UPDATE = 107;

        /**
         * Upgrade codes. TRANSFER_PROGRESS carries an Integer percent that only rises within one
         * transfer.
         */
        int UPGRADE_STATUS_STARTED = 200;
        int UPGRADE_STATUS_TRANSFER_STARTED = 201;
        int UPGRADE_STATUS_TRANSFER_PROGRESS = 202;
        int UPGRADE_STATUS_TRANSFER_FINISHED = 203;
        int UPGRADE_STATUS_FINISHED = 204;
        int UPGRADE_APPLYING = 205;
        /**
         * Sent by the wait timer's onFinish when upgrading had stopped by the end but no tick saw
         * it, so device info was never requested.
         */
        int UPGRADE_STATUS_FINISHED_GET_DEVICE_INFO_FAILED = 206;
        int UPGRADE_STATUS_ERROR = 299;
    }

    /**
     * Separate request codes keep the running and update PendingIntents apart. Both wrap the same
     * MainActivity intent, and the system treats equal intents with equal codes as one
     * PendingIntent.
     */
    private @interface PendingIntentRequestID {
        int MSI_PENDING_INTENT_UPDATE_REQUEST_ID = 1;
        int MSI_PENDING_INTENT_RUNNING_REQUEST_ID = 2;
    }

    /**
     * RUNNING is the foreground-service notification. UPDATE is posted by onTransferCompleted and
     * cancelled by closeNotificationBar when the accessory disconnects.
     */
    private @interface NotificationManagerID {
        int MSI_AMS_NOTIFICATION_MANAGER_UPDATE_ID = 1;
        int MSI_AMS_NOTIFICATION_MANAGER_RUNNING_ID = 2;
    }

    /**
     * what codes for mMainHandler, handled by handleMessage on the service's HandlerThread. They
     * are numbered independently of Messages, which go to app handlers.
     */
    private @interface InternalMessages {
        int MSI_MSG_APP_LAUNCHED = 1;
        int MSI_MSG_DEVICE_CONNECTED = 2;
        int MSI_MSG_GAIA_BLUETOOTH_SERVICE_CONNECTED = 3;
        int MSI_MSG_MSI_DEVICE_CONNECTED = 4;
        int MSI_MSG_UPDATE_PACKAGE_DOWNLOADED = 5;
        int MSI_MSG_TRANSFER_COMPLETED = 6;
        int MSI_MSG_UPDATE_CONFIRMATION = 7;
        /**
         * Posted when the system restarts this sticky service with a null intent.
         */
        int MSI_MSG_SERVICE_START_NO_INTENT = 8;
        int MSI_MSG_UPDATE_LANG_PACKAGE = 9;
    }

    /*  Interface Objects */
    private boolean mStarted = false;
    /**
     * Set true when an upgrade-finished event arrives. Only setUpgradeCompleteStatus clears it
     * again.
     */
    private boolean mIsUpgradeComplete = false;
    /**
     * Selected language-pack name. setLanguage only accepts names that are keys of the downloaded
     * package's languagePacks.
     */
    private String mLanguage = null;
    /**
     * True from startLangPackUpdate until setLangUpdating(false). It picks the notification text
     * in onTransferCompleted and makes sendAcceptConfirmation store the language.
     */
    private boolean mLangUpdating = false;

    /**
     * Device info last reported, or restored from preferences at start. It is null when the stored
     * model is "UNAVAILABLE" or the stored version is invalid, and while null the periodic check
     * stops rescheduling itself.
     */
    private MSIDeviceInfo mLastConnectedDeviceInfo = null;
    /**
     * Manifest data of the package unpacked on disk. clearDownloadedUpdatePackage resets it to
     * null, which also happens when the manifest cannot be read.
     */
    private MSIUpdatePackageInfo mDownloadedUpdatePackageInfo = null;
    /**
     * Folder under the app's external downloads directory. The zip is downloaded here, extracted
     * here and its manifest.xml read from here, and clearDownloadedUpdatePackage empties it.
     */
    private String mUpdatePackageDir = null;
    private SharedPreferences mSharedPreferences = null;

    /*  Internal Objects */
    private MSIDeviceManagerApplication mMSIDeviceManagerApplication = null;

    // Interface to the GAIA Bluetooth service
    private final IBinder mBinder = new LocalBinder();
    /**
     * Handler registered with the GAIA service; a new one is created on every onServiceConnected.
     */
    private Handler mGAIABluetoothServiceMessageHandler = null;
    /**
     * Bound GAIA service. It is null until onServiceConnected and again after
     * onServiceDisconnected or onDestroy.
     */
    private BluetoothService mGAIABluetoothService = null;
    /**
     * Device to connect to. It comes from the start intent's extra, from the first device of the
     * headset proxy, or from the stored address.
     */
    private BluetoothDevice mConnectedDevice = null;

    /**
     * Created on each binding with transport 0 or 1. It receives GAIA packets from
     * handleMessageFromService and calls back through sendGAIAPacket and onMSIDeviceDetected.
     */
    private MSIGaiaManager mMSIGaiaManager = null;
    /**
     * App handlers. Add, remove and send are synchronized on the service because the update worker
     * thread also calls sendMessageToListener.
     */
    private final List<Handler> mAppListeners = new ArrayList<>();

    /**
     * Highest whole percent reported so far. It is reset to 0 on transfer start, on upgrade error
     * and on confirmation 4.
     */
    private int mUpgradeProgressPercentage = 0;

    /**
     * Created once in onStartCommand on mMainThread's looper, with this service as callback, so
     * handleMessage runs on that thread.
     */
    private static Handler mMainHandler = null;
    private HandlerThread mMainThread = null;
    /**
     * Tracks whether mFwCheckTimeOutRunnable is posted. mHandler uses the looper of the thread
     * that constructed the service, so the periodic check runs there, not on mMainThread.
     */
    private boolean isFwCheckTimeOutRunning = false;
    private FwCheckTimeOutRunnable mFwCheckTimeOutRunnable = new FwCheckTimeOutRunnable();
    private final Handler mHandler = new Handler();
    /**
     * True while a checkAndDownloadSWUpdatePackage worker runs. onFwCheckTimeOut skips a new check
     * while it is set.
     */
    private boolean isFileDownloadInProgress = false;
    /**
     * Lets DEVICE_CONNECTED avoid a second startServiceForeground call; stopServiceForeground
     * clears it.
     */
    private boolean isServiceForeground = false;
    /**
     * Update stage reported by getCurrentDisplayInfo. It is advanced along the whole path:
     * connected, checking, downloading, downloaded, available, transfer, applying or error.
     */
    private int mConnectedDeviceUpdateState = MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_NO_DEVICE_CONNECTED;
    /**
     * -1 until a firmware or language-pack file size has been measured.
     */
    private int mUpdateFirmwareSize = -1;
    /**
     * Set by the first DEVICE_CONNECTED message and never cleared, so APP_LAUNCHED looks for a
     * connected headset only before any device has connected.
     */
    private boolean hasDeviceConnectBefore = false;
    public static NoDeviceConnectedActivity mNoDeviceConnectedActivity;
    /**
     * Headset profile proxy delivered to mProfileListener. It is static, and onDestroy closes it
     * and sets it to null.
     */
    private static BluetoothHeadset mBluetoothHeadset;

    /**
     * Static flag set when device info arrives and cleared when the GAIA link reports
     * disconnected.
     */
    private static boolean isMsiDeviceConnected = false;


    /*  Public Member Functions   */
    @Override
    public void onCreate() {
        // Shared preferences hold the last device, address and language. They must exist before
        // onStartCommand calls the retrieve methods.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mMSIDeviceManagerApplication = (MSIDeviceManagerApplication) getApplication();
        // Package folder path. downloadFile creates it with mkdirs when the zip is first saved.
        mUpdatePackageDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/UpdatePackage";

        // create notification channel for API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(MSI_AMS_NOTIFICATION_CHANNEL_ID,
                    "MSIAccyMgmtSvcNotificationChannel", importance);
            channel.setDescription("MSI Accessory Management Service Notification Channel");
            // Register the channel with the system; you can't change the importance or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Called on every onCreate with the same id; creating a channel that already exists
            // keeps its importance.
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service is being destroyed!!");
        // Drops the pending three-hour check so the runnable cannot fire after destruction.
        mHandler.removeCallbacks(mFwCheckTimeOutRunnable);
        if (mMainThread != null) {
            // quitSafely lets messages that are already due run, then stops the service's
            // HandlerThread looper.
            mMainThread.quitSafely();
        }
        if (mGAIABluetoothService != null) {
            // The handler is detached before unbinding so the GAIA service stops posting into this
            // instance.
            mGAIABluetoothService.removeHandler(mGAIABluetoothServiceMessageHandler);
            unbindService(this);
        }
        if (mBluetoothHeadset != null) {
            // Releases the headset proxy. Clearing the static field makes the next instance
            // request a fresh proxy.
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            mBluetoothHeadset = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients in this process cast the binder to LocalBinder and call getService to use the
        // service's methods directly.
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start creates the thread, handler and restored state; later starts just
        // dispatch their trigger.
        if (mStarted) {
            Log.d(TAG, "Service already running!");
        } else {
            mStarted = true;
            mMainThread = new HandlerThread("MSIAccyMgmtSvcMainThread");
            mMainThread.start();
            mMainHandler = new Handler(mMainThread.getLooper(), this);
            mLastConnectedDeviceInfo = retrieveLastConnectedDeviceInfo();
            mDownloadedUpdatePackageInfo = retrieveDownloadedUpdatePackageInfo();
            // Must come after retrieveDownloadedUpdatePackageInfo, because the language check
            // consults mDownloadedUpdatePackageInfo to decide whether the stored language is still
            // offered.
            mLanguage = retrieveLastLanguageUsed();
            Log.i(TAG, "Service started!");
        }
        // A null intent means the system recreated the sticky service after killing it.
        if (intent == null) {
            Log.d(TAG, "Trigger : No Intent");
            Message.obtain(mMainHandler, InternalMessages.MSI_MSG_SERVICE_START_NO_INTENT).sendToTarget();
        } else if (ACTION_DEVICE_CONNECTED.equals(intent.getAction())) {
            Log.d(TAG, "Trigger : ACTION_DEVICE_CONNECTED.");
            // The device is stored in the field before posting, so the message handler and later
            // bind callbacks see the same device.
            mConnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Message.obtain(mMainHandler, InternalMessages.MSI_MSG_DEVICE_CONNECTED, mConnectedDevice).sendToTarget();
        } else if (ACTION_APP_LAUNCHED.equals(intent.getAction())) {
            Log.d(TAG, "Trigger : ACTION_APP_LAUNCHED.");
            Message.obtain(mMainHandler, InternalMessages.MSI_MSG_APP_LAUNCHED).sendToTarget();
        } else {
            // Any other action is only logged.
            Log.d(TAG, "Trigger : " + intent.getAction());
        }
        // START_STICKY makes the system recreate the service after it is killed, with a null
        // intent, which leads to the reconnect-to-last-address branch.
        return START_STICKY;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false for unknown codes lets the Handler fall back to its own handleMessage.
        boolean returnValue = true;
        switch (msg.what) {
            case InternalMessages.MSI_MSG_SERVICE_START_NO_INTENT: {
                // "UNAVAILABLE" is returned when no address was ever stored.
                String lastDeviceAddress = mSharedPreferences.getString(SP_LAST_CONNECTED_DEVICE_BLUETOOTH_ADDRESS, "UNAVAILABLE");
                Log.d(TAG, "MSI msg: Service start no Intent. Try to reconnect to " + lastDeviceAddress);

                // Retrieve last connected device
                if (lastDeviceAddress != "UNAVAILABLE"){
                    // The device is rebuilt from its stored address, so the reconnect needs no
                    // scan.
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    mConnectedDevice = bluetoothAdapter.getRemoteDevice(lastDeviceAddress);

                    if (mGAIABluetoothService == null){
                        // Start and bind GAIA Service if it's not bound before.
                        Log.d(TAG, "MSI msg: Start and bind GAIABREDRService");
                        // startService keeps the GAIA service alive apart from this binding.
                        // bindService leads to onServiceConnected, which posts
                        // GAIA_BLUETOOTH_SERVICE_CONNECTED, and that message connects to
                        // mConnectedDevice.
                        startService(new Intent(getBaseContext(), GAIABREDRService.class));
                        bindService(new Intent(this, GAIABREDRService.class), this, Context.BIND_AUTO_CREATE);
                    }else {
                        // if GAIA Service is already bound, do not connect to device again when the app is updating.
                        if (!mGAIABluetoothService.isUpgrading()){
                            // Connects only when the service is not upgrading and the link is not
                            // already connected.
                            if (mGAIABluetoothService.getConnectionState() != BluetoothProfile.STATE_CONNECTED){
                                // Connect to device if its not connected.
                                Log.d(TAG, "MSI msg: Connect to device");
                                mGAIABluetoothService.connectToDevice(mConnectedDevice.getAddress());
                            }
                        }
                    }
                }
                // Start foreground service
                startServiceForeground();
            }
            break;
            // Sent when the app starts. It is used to find an accessory that is already connected
            // as a headset.
            case InternalMessages.MSI_MSG_APP_LAUNCHED: {
                Log.d(TAG, "MSI msg: DM App launched");
                // If device is connected before but do not launch main page, do not connect to device again.
                if (!hasDeviceConnectBefore){
                    // hasDeviceConnectBefore will NOT be reset anywhere, which means it can only connect one time in app's lifecycle.
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // With Bluetooth off there is nothing to connect to, so the service stops
                    // itself.
                    if (bluetoothAdapter.isEnabled()) {
                        if (mBluetoothHeadset == null) {
                            // getProfileProxy answers asynchronously; mProfileListener stores the
                            // proxy and then calls connectToConnectedHeadsetDevice.
                            bluetoothAdapter.getProfileProxy(this, mProfileListener, BluetoothProfile.HEADSET);
                        } else {
                            // The proxy is already held, so the connected headsets are checked at
                            // once.
                            connectToConnectedHeadsetDevice();
                        }
                    } else {
                        stopSelf();
                    }
                }
            } break;
            case InternalMessages.MSI_MSG_DEVICE_CONNECTED: {
                Log.d(TAG, "MSI msg: Device connected");
                // Marks that a device has connected, so later APP_LAUNCHED messages do not search
                // the headset list again.
                hasDeviceConnectBefore = true;
                // Goes foreground only when no app screen is visible and it is not already
                // foreground.
                if (!mMSIDeviceManagerApplication.getIsApplicationVisible() && !isServiceForeground) {
                    startServiceForeground();
                }

                if (mGAIABluetoothService == null) {
                    Log.d(TAG, "MSI msg: Start and bind GAIABREDRService");

                    // The connection is deferred: onServiceConnected posts
                    // GAIA_BLUETOOTH_SERVICE_CONNECTED, which connects to mConnectedDevice.
                    startService(new Intent(getBaseContext(), GAIABREDRService.class));
                    bindService(new Intent(this, GAIABREDRService.class), this, Context.BIND_AUTO_CREATE);
                } else {
                    // Link not up yet: connect, unless an upgrade is running to a different
                    // device.
                    if (mGAIABluetoothService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
                        Log.d(TAG, "MSI msg: Connect to device");

                        // While upgrading, only reconnect to the device that is being upgraded.
                        if (mGAIABluetoothService.isUpgrading()){
                            // Addresses are compared ignoring case. During an upgrade a different
                            // device arriving here is not connected.
                            if (mConnectedDevice.getAddress().equalsIgnoreCase(mGAIABluetoothService.getDevice().getAddress())){
                                Log.d(TAG, "MSI msg: Currently connected device is the last connected device");
                                mGAIABluetoothService.connectToDevice(mConnectedDevice.getAddress());
                            }
                        }else {
                            mGAIABluetoothService.connectToDevice(mConnectedDevice.getAddress());
                        }
                    } else {
                        // Link already up: device info is requested now, or after the running
                        // upgrade ends.
                        if (mConnectedDevice != null) {
                            if (mGAIABluetoothService.isUpgrading()){
                                // if app is performing upgrade and user reconnects the device, wait until upgrade is finished.
                                // if upgrade is finished, get the the device info.
                                // Otherwise, return the error message to reconnect the device.
                                Log.d(TAG, "MSI msg: Start count down timer to wait for upgrade completed.");

                                // CountDownTimer posts its callbacks on this HandlerThread's
                                // looper. With 10000 and 1000 ms it checks about once a second;
                                // the first tick that sees no upgrade cancels and requests info,
                                // and if still upgrading at the end an error is sent.
                                new CountDownTimer(UPGRADE_COMPLETE_MAX_WAITING_TIME, UPGRADE_COMPLETE_CHECKING_INTERVAL_TIME) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                       if (!mGAIABluetoothService.isUpgrading()){
                                            Log.d(TAG, "MSI msg: Cancel timer.");
                                            cancel();
                                            Log.d(TAG, "MSI msg: Request device info after upgrade completed.");
                                            mMSIGaiaManager.requestDeviceInfo();
                                        }else {
                                            Log.d(TAG, "MSI msg: Waiting for upgrade complete.");
                                        }
                                    }
                                    @Override
                                    public void onFinish() {
                                        Log.d(TAG, "MSI msg: Count down timer finish.");
                                        // Failed to perform upgrade successfully.
                                        if (mGAIABluetoothService.isUpgrading()){
                                            Log.d(TAG, "MSI msg: Failed to perform upgrade successfully. Please reconnect device.");
                                            // Upgrade still running after about ten seconds is
                                            // reported to listeners as an upgrade error.
                                            sendMessageToListener(Messages.UPGRADE_STATUS_ERROR, null);
                                        }else {
                                            sendMessageToListener(Messages.UPGRADE_STATUS_FINISHED_GET_DEVICE_INFO_FAILED, null);
                                        }
                                    }
                                }.start();

                            }else {
                                Log.d(TAG, "MSI msg: Request device info immediately.");
                                // Request for the MSI info immediately.
                                mMSIGaiaManager.requestDeviceInfo();
                            }
                        }
                    }
                }
            }
            break;
            // Posted from onServiceConnected once a GAIA service is bound.
            case InternalMessages.MSI_MSG_GAIA_BLUETOOTH_SERVICE_CONNECTED: {
                Log.d(TAG, "MSI msg: GAIA Bluetooth service connected");
                // mConnectedDevice is null when the service was bound before any device was
                // chosen; then no connection is attempted.
                if (mConnectedDevice != null) {
                    mGAIABluetoothService.connectToDevice(mConnectedDevice.getAddress());
                }
            }
            break;
            case InternalMessages.MSI_MSG_MSI_DEVICE_CONNECTED: {
                Log.d(TAG, "MSI msg: MSI device connected");

                // Runs here because onMSIDeviceDetected posts to mMainHandler, so this work is
                // done on the service thread.
                onMSIDeviceConnected((MSIDeviceInfo) msg.obj);

                // if NoDeviceConnectedActivity is running and the application is visible and MainActivity is not running
                // start MainActivity.
                if (mMSIDeviceManagerApplication.getNoDeviceConnectedActivityRunning() &&
                        mMSIDeviceManagerApplication.getIsApplicationVisible() &&
                        !mMSIDeviceManagerApplication.getMainActivityRunning()) {
                    Log.d(TAG, "start MainActivity");
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service
                    // context.
                    Intent i = new Intent(this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
            break;
            case InternalMessages.MSI_MSG_UPDATE_PACKAGE_DOWNLOADED: {
                Log.d(TAG, "MSI msg: Update package downloaded");
                // obj is the package info the worker thread handed over; processing it here moves
                // the state change onto the service thread.
                onUpdatePackageDownloaded((MSIUpdatePackageInfo) msg.obj);
            }
            break;
            case InternalMessages.MSI_MSG_UPDATE_LANG_PACKAGE: {
                Log.d(TAG, "MSI msg: Update lang package");
                // Posted by startLangPackUpdate.
                onUpdateLangPackage();
            }
            break;
            case InternalMessages.MSI_MSG_TRANSFER_COMPLETED: {
                Log.d(TAG, "MSI msg: Transfer completed");
                // Posted when the transfer is complete and the device waits for the user's
                // confirmation; shows the update notification.
                onTransferCompleted();
            }
            break;
            case InternalMessages.MSI_MSG_UPDATE_CONFIRMATION: {
                // Only logged; no action is taken.
                Log.d(TAG, "MSI msg: Update confirmation");
            }
            break;
            default:
                // Unknown codes fall through to the Handler's default handling.
                returnValue = false;
        }
        return returnValue;
    }

    /**
     * Receives the headset profile proxy that APP_LAUNCHED requested.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d(TAG, "BluetoothProfile.ServiceListener onServiceConnected");
            if (profile == BluetoothProfile.HEADSET) {
                // The proxy is stored in the static field before use, so later APP_LAUNCHED
                // messages reuse it.
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                connectToConnectedHeadsetDevice();
            }
        }
        @Override
        public void onServiceDisconnected(int profile) {
            Log.d(TAG, "onServiceDisconnected: Headset Profile proxy " + profile);
            if (profile == BluetoothProfile.HEADSET) {
                Log.d(TAG, "onServiceDisconnected: Headset Profile proxy disconnected");
                // Losing the proxy is reported to listeners as a device disconnect.
                mBluetoothHeadset = null;
                // Notify Applications
                sendMessageToListener(Messages.DEVICE_STATUS_DISCONNECTED, null);
            }
        }
    };

    /**
     * Requires mBluetoothHeadset to be non-null. With two connected headsets only the first in the
     * list is used, and with none the service stops.
     */
    private void connectToConnectedHeadsetDevice() {
        // The headset proxy is available; connect to the first connected headset device.
        List<BluetoothDevice> connectedDevices = mBluetoothHeadset.getConnectedDevices();
        if (!connectedDevices.isEmpty()) {
            Log.d(TAG, "Found a connected headset device. Attempting to connect");
            mConnectedDevice = connectedDevices.get(0);
            // Reuses the same DEVICE_CONNECTED path as the start intent, so binding and connecting
            // happen in one place.
            Message.obtain(mMainHandler, InternalMessages.MSI_MSG_DEVICE_CONNECTED, mConnectedDevice).sendToTarget();
        } else {
            Log.d(TAG, "No connected headset device. Stop the Service");
            // Nothing to manage, so the service ends; a later start intent begins again.
            stopSelf();
        }
    }

    /**
     * Reflects the last device-info or GAIA disconnected event, not a live query of the link.
     */
    public boolean isMsiDeviceConnected(){
        Log.d(TAG, "CHECK device connect: isMsiDeviceConnected  " + isMsiDeviceConnected);
        return isMsiDeviceConnected;
    }

    /**
     * Send User confirmation
     *
     * @param confirmCode confirmation code
     * @param accepted    true = accepted, false = rejected
     */
    public void sendAcceptConfirmation(final int confirmCode, final boolean accepted) {
        // Accepting moves the state to applying; a rejection is still forwarded to the GAIA
        // service but leaves the state as it was.
        if (accepted) {
            sendMessageToListener(Messages.UPGRADE_APPLYING, null);
            mConnectedDeviceUpdateState = MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_DEVICE_APPLYING_UPDATE;
        }
        Log.d(TAG, "Send user input to continue skip/apply update package");
        // Requires a bound GAIA service; confirmCode is the id that arrived in
        // onReceiveUpgradeMessage.
        mGAIABluetoothService.sendConfirmation(confirmCode, accepted);

        //Save the last language used
        //Update will be triggered manually, store the language after accept update the firmware
        if(mLangUpdating){
            // Runs whenever a language update is flagged, whether accepted or not, so the chosen
            // language is what retrieveLastLanguageUsed returns after a restart.
            storeLastLangUsed(mLanguage);
        }
    }

    /**
     * Does nothing unless an upgrade is in progress; a bound GAIA service is required.
     */
    public void abortUpgrade() {
        if (mGAIABluetoothService.isUpgrading()) {
            mGAIABluetoothService.abortUpgrade();
        }
    }

    /**
     * Holds the service through a WeakReference so queued messages do not keep a destroyed service
     * in memory; messages that arrive after collection are dropped.
     */
    static class BluetoothServiceMessageHandler extends Handler {

        private final WeakReference<MSIAccessoryManagementService> mService;

        BluetoothServiceMessageHandler(MSIAccessoryManagementService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MSIAccessoryManagementService service = mService.get();
            if (service != null) {
                service.handleMessageFromService(msg);
            }
        }
    }

    /**
     * getService is package-private, so only classes in this package can reach the service through
     * the binder.
     */
    public class LocalBinder extends Binder {
        MSIAccessoryManagementService getService() {
            return MSIAccessoryManagementService.this;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "Connected to Service :" + name);

        // A fresh handler for each binding; onServiceDisconnected removes and drops the old one.
        mGAIABluetoothServiceMessageHandler = new BluetoothServiceMessageHandler(this);

        if (name.getClassName().equals(GAIAGATTBLEService.class.getName())) {
            mGAIABluetoothService = ((GAIAGATTBLEService.LocalBinder) service).getService();
            // transport 0: BLE
            mMSIGaiaManager = new MSIGaiaManager(this, 0);
            mGAIABluetoothService.addHandler(mGAIABluetoothServiceMessageHandler);
        } else if (name.getClassName().equals(GAIABREDRService.class.getName())) {
            mGAIABluetoothService = ((GAIABREDRService.LocalBinder) service).getService();
            // transport 1: BR/EDR
            mMSIGaiaManager = new MSIGaiaManager(this, 1);
            mGAIABluetoothService.addHandler(mGAIABluetoothServiceMessageHandler);
        }
        // Posts the connected message only when one of the two known classes matched.
        if (mGAIABluetoothService != null) {
            Message.obtain(mMainHandler, InternalMessages.MSI_MSG_GAIA_BLUETOOTH_SERVICE_CONNECTED).sendToTarget();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "Disconnected from Service :" + name);
        // The handler is removed and the fields cleared so null checks elsewhere treat the service
        // as unbound.
        mGAIABluetoothService.removeHandler(mGAIABluetoothServiceMessageHandler);
        mGAIABluetoothServiceMessageHandler = null;
        mGAIABluetoothService = null;
    }

    /**
     * Adding a handler already present does nothing, so one handler never gets the same message
     * twice.
     */
    public synchronized void addHandler(final Handler handler) {
        if (!mAppListeners.contains(handler)) {
            mAppListeners.add(handler);
        }
    }

    /**
     * Removing an absent handler does nothing.
     */
    public synchronized void removeHandler(final Handler handler) {
        if (mAppListeners.contains(handler)) {
            mAppListeners.remove(handler);
        }
    }

    /**
     * Builds a separate Message for every handler, because one Message cannot be sent twice.
     * Delivery is asynchronous on each handler's own looper, and the return value tells whether
     * any listener existed.
     */
    private synchronized boolean sendMessageToListener(final int msgCode, final Object msgObject) {
        if (!mAppListeners.isEmpty()) {
            for (int i = 0; i < mAppListeners.size(); i++) {
                mAppListeners.get(i).obtainMessage(msgCode, msgObject).sendToTarget();
            }
        }
        return !mAppListeners.isEmpty();
    }

    /**
     * msg.what is the event code from the GAIA service; codes not listed are ignored.
     */
    protected void handleMessageFromService(final Message msg) {
        switch (msg.what) {
            case 0: { // connection state has changed
                // obj carries the new state as a boxed int and is unboxed here.
                switch ((int) msg.obj) {
                    case BluetoothProfile.STATE_CONNECTING:
                        Log.d(TAG, "CONNECTION_STATE_HAS_CHANGED: Device Connecting");
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        Log.d(TAG, "CONNECTION_STATE_HAS_CHANGED: Device Connected");
                        // Only the link is up; the full CONNECTED message follows once device info
                        // arrives in onMSIDeviceConnected.
                        sendMessageToListener(Messages.DEVICE_STATUS_CONNECTED_ONLY, null);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        Log.d(TAG, "CONNECTION_STATE_HAS_CHANGED: Device Disconnecting");
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        Log.d(TAG, "CONNECTION_STATE_HAS_CHANGED: Device Disconnected");
                        // On disconnect the update notification is removed and the static flag
                        // cleared before listeners are told.
                        closeNotificationBar(this);
                        isMsiDeviceConnected = false;
                        sendMessageToListener(Messages.DEVICE_STATUS_DISCONNECTED, null);
                        break;
                    default:
                        Log.d(TAG, "CONNECTION_STATE_HAS_CHANGED: Unknown Device State");
                        break;
                }

                break;
            }

            case 3: { // GAIA packet received
                final byte[] packet = (byte[]) msg.obj;
                // The manager parses the packet; it may answer through sendGAIAPacket or report a
                // device through onMSIDeviceDetected.
                mMSIGaiaManager.onReceiveGAIAPacket(packet);
                break;
            }

            case 4: { // GAIA ready
                Log.d(TAG, "GAIA_READY");
                // Device info is not requested during an upgrade; the DEVICE_CONNECTED wait timer
                // requests it once the upgrade ends.
                if (!mGAIABluetoothService.isUpgrading()) {
                    Log.d(TAG, "called requestDeviceInfo()");
                    mMSIGaiaManager.requestDeviceInfo();
                }
                break;
            }

            case 7: { // upgrade message
                // arg1 carries the upgrade event type and obj its data.
                onReceiveUpgradeMessage(msg.arg1, msg.obj);
                break;
            }
        }
    }

    /**
     * xData is a boxed Integer for step changes and confirmations, and a boxed Double for
     * progress.
     */
    private void onReceiveUpgradeMessage(final int eventType, final Object xData) {
        switch (eventType) {
            case 0: { // upgrade finished
                Log.d(TAG, "Upgrade Finished!");
                // Undoes the enableUpgrade(true) made in performSWUpdate; the error branch does
                // the same.
                mGAIABluetoothService.enableUpgrade(false);
                mIsUpgradeComplete = true;
                sendMessageToListener(Messages.UPGRADE_STATUS_FINISHED, null);
            }
            break;
            case 2: { // upgrade step has changed
                int step = (int) xData;
                Log.d(TAG, "Upgrade Step has Changed : " + ResumePoints.getLabel(step));
                // Step 0 is treated as the start of the transfer, so state and progress are reset
                // there.
                if (step == 0) {
                    sendMessageToListener(Messages.UPGRADE_STATUS_TRANSFER_STARTED, null);
                    mConnectedDeviceUpdateState = MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_DEVICE_TRANSFER_STARTED;
                    mUpgradeProgressPercentage = 0;
                }
            }
            break;
            case 4: { // upload progress
                double progress = (double) xData;
                Log.d(TAG, "Upgrade Upload Progress : " + progress + "%");
                // Truncates to whole percent. For example, 37.2 then 37.9 both give 37, so only
                // the first is sent, and a lower value is never sent.
                int percent = (int) progress;
                if (percent > mUpgradeProgressPercentage) {
                    mUpgradeProgressPercentage = percent;
                    sendMessageToListener(Messages.UPGRADE_STATUS_TRANSFER_PROGRESS, percent);
                }
            }
            break;
            // Id 1, labelled "TRANSFER COMPLETE", waits for the user's answer through
            // sendAcceptConfirmation. Every other id is confirmed with true right away.
            case 1: { // request confirmation
                int confirmId = (int) xData;
                Log.d(TAG, "Upgrade Request Confirmation : " + getConfirmationTypeString(confirmId));

                // Wait for user selection
                if (confirmId == 1) {
                    sendMessageToListener(Messages.UPGRADE_STATUS_TRANSFER_FINISHED, null);
                    mConnectedDeviceUpdateState = MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_DEVICE_TRANSFER_FINISHED;
                    // The notification is shown from the service thread through
                    // onTransferCompleted.
                    Message.obtain(mMainHandler, InternalMessages.MSI_MSG_TRANSFER_COMPLETED).sendToTarget();
                } else { // Send default reply
                    Log.d(TAG, "Sending Confirmation");

                    mGAIABluetoothService.sendConfirmation(confirmId, true);

                    // 4: WARNING FILE IS DIFFERENT
                    if (confirmId == 4) {
                        // Id 4 is confirmed and also reported to listeners as an error, with
                        // progress reset.
                        sendMessageToListener(Messages.UPGRADE_STATUS_ERROR, null);
                        mConnectedDeviceUpdateState = MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_UPDATE_ERROR;
                        mUpgradeProgressPercentage = 0;
                    }
                }
            }
            break;
            case 3: { // upgrade error
                // An error ends upgrade mode, resets progress and sets the error state.
                mGAIABluetoothService.enableUpgrade(false);
                Log.d(TAG, "Upgrade Error!");
                sendMessageToListener(Messages.UPGRADE_STATUS_ERROR, null);
                mConnectedDeviceUpdateState = MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_UPDATE_ERROR;
                mUpgradeProgressPercentage = 0;
            }
            break;
        }
    }

    @Override
    public boolean sendGAIAPacket(byte[] packet) {
        // Returns false when no GAIA service is bound or the send fails.
        return mGAIABluetoothService != null && mGAIABluetoothService.sendGAIAPacket(packet);
    }

    /**
     * Check MSI Device detected
     *
     * @param deviceInfo - detected device
     */
    @Override
    public void onMSIDeviceDetected(final MSIDeviceInfo deviceInfo) {
        // Callback from MSIGaiaManager, moved onto the service thread as
        // MSI_MSG_MSI_DEVICE_CONNECTED.
        Message.obtain(mMainHandler, InternalMessages.MSI_MSG_MSI_DEVICE_CONNECTED, deviceInfo).sendToTarget();
    }

    /**
     * Order: listeners are told, then the device is remembered and saved, the update check starts
     * on a worker thread, and the three-hour timer is restarted. storeLastConnectedDeviceInfo also
     * reads mConnectedDevice for the address.
     */
    public void onMSIDeviceConnected(final MSIDeviceInfo deviceInfo) {
        Log.d(TAG, "Detected MSI Device!");
        Log.d(TAG, "Model Number  : " + deviceInfo.modelNumber);
        Log.d(TAG, "Serial Number : " + deviceInfo.serialNumber);
        Log.d(TAG, "SW Version    : " + deviceInfo.swVersion.toString());

        isMsiDeviceConnected = true;

        // Notify Applications
        sendMessageToListener(Messages.DEVICE_STATUS_CONNECTED, deviceInfo);
        // Check if software update information is available
        mConnectedDeviceUpdateState = MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_DEVICE_CONNECTED;
        mLastConnectedDeviceInfo = deviceInfo;
        storeLastConnectedDeviceInfo(deviceInfo);
        checkAndDownloadSWUpdatePackage(deviceInfo);
        // startFwCheckTimeOut removes any pending run, so each detection restarts the three-hour
        // count from now.
        startFwCheckTimeOut(TimeUnit.HOURS.toMillis(FW_CHECK_TIMEOUT_HOUR));
    }

    /**
     * Check whether the update package is meant for the device model
     *
     * @param updatePackageInfo - update package
     * @param deviceInfo        - connected device
     */
    private static boolean isUpdatePackageApplicable(final MSIUpdatePackageInfo updatePackageInfo, final MSIDeviceInfo deviceInfo) {
        // Compares the model number only; versions are ignored here.
        return (updatePackageInfo.modelNumber.equals(deviceInfo.modelNumber));
    }

    private static boolean isSWUpdateNeeded(final MSIUpdatePackageInfo updatePackageInfo, final MSIDeviceInfo deviceInfo) {
        // An update is needed when the models match and the package's SW version is not the same
        // as the device's by isSameAs.
        return (updatePackageInfo.modelNumber.equals(deviceInfo.modelNumber) && !updatePackageInfo.swVersion.isSameAs(deviceInfo.swVersion));
    }

    private boolean isLocalCopyPresent(final MSIUpdatePackageInfo updatePackageInfo) {
        // Counts as present when model, SW version and LP version all match the unpacked package;
        // file contents are not compared.
        return (mDownloadedUpdatePackageInfo != null &&
                updatePackageInfo.modelNumber.equals(mDownloadedUpdatePackageInfo.modelNumber) &&
                updatePackageInfo.swVersion.isSameAs(mDownloadedUpdatePackageInfo.swVersion) &&
                updatePackageInfo.lpVersion.isSameAs(mDownloadedUpdatePackageInfo.lpVersion));
    }

    private void onUpdatePackageDownloaded(final MSIUpdatePackageInfo updatePackageInfo) {
        // Checked against mLastConnectedDeviceInfo, which onMSIDeviceConnected set before the
        // check started.
        if (isUpdatePackageApplicable(updatePackageInfo, mLastConnectedDeviceInfo)) {
            mDownloadedUpdatePackageInfo = updatePackageInfo;
            if (isSWUpdateNeeded(updatePackageInfo, mLastConnectedDeviceInfo)) {
                sendMessageToListener(Messages.SW_UPDATE_STATUS_AVAILABLE, mDownloadedUpdatePackageInfo);
                mConnectedDeviceUpdateState = MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_UPDATE_AVAILABLE;

                // The upgrade starts automatically only when GAIA is ready; otherwise the state
                // stays UPDATE_AVAILABLE.
                if (mGAIABluetoothService.isGaiaReady()) {
                    Log.d(TAG, "Initiate a software update.");
                    performSWUpdate(mDownloadedUpdatePackageInfo.fwFile);
                }
            } else {
                sendMessageToListener(Messages.SW_UPDATE_STATUS_UP_TO_DATE, null);
                mConnectedDeviceUpdateState = MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_IS_UP_TO_DATE;
            }
        } else {
            Log.d(TAG, "The downloaded Update Package is no longer applicable! Deleting!");
            // A package for another model is deleted from disk and forgotten.
            clearDownloadedUpdatePackage();
        }
    }

    private void onUpdateLangPackage() {
        String fwToUpgrade = null;

        if(mDownloadedUpdatePackageInfo != null) {
            // languagePacks maps a name to a full path under the package folder, built in
            // retrieveDownloadedUpdatePackageInfo. If there is no package, or no pack for
            // mLanguage, nothing happens.
            fwToUpgrade = mDownloadedUpdatePackageInfo.languagePacks.get(mLanguage);
        }

        if (fwToUpgrade != null) {  //Check if language package is available for the requested language
            File fwFile = new File(fwToUpgrade);
            // The measured size is stored for getCurrentDisplayInfo and also sent to listeners.
            mUpdateFirmwareSize = (int) fwFile.length();
            Log.d(TAG, "Language Package File Size : " + mUpdateFirmwareSize + " bytes");

            sendMessageToListener(Messages.SW_UPDATE_PACKAGE_FILE_SIZE, mUpdateFirmwareSize);
            //LANG PACK UPDATE
            sendMessageToListener(Messages.SW_UPDATE_STATUS_LANGUAGE_PACK_UPDATE, mLanguage);
            mConnectedDeviceUpdateState = MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_UPDATE_AVAILABLE;

            // As for firmware, the transfer starts only when GAIA is ready.
            if (mGAIABluetoothService.isGaiaReady()) {
                Log.d(TAG, "Initiate a software update.");
                performSWUpdate(fwToUpgrade);
            }
        }
    }

    /**
     * Requires a bound GAIA service. enableUpgrade(true) is called before startUpgrade, and the
     * finish or error events call enableUpgrade(false).
     */
    private void performSWUpdate(final String fwPath) {
        Log.d(TAG, "Starting Update!");
        sendMessageToListener(Messages.UPGRADE_STATUS_STARTED, null);

        mGAIABluetoothService.enableUpgrade(true);
        mGAIABluetoothService.startUpgrade(new File(fwPath));
    }

    /**
     * Runs network and file work on a new thread. Results reach listeners through synchronized
     * sendMessageToListener, and the package reaches the service thread as
     * MSI_MSG_UPDATE_PACKAGE_DOWNLOADED.
     */
    private void checkAndDownloadSWUpdatePackage(final MSIDeviceInfo deviceInfo) {
        new Thread() {
            public void run() {
                String updatePackageFile = null;
                String updatePackageURL = null;
                MSIUpdatePackageInfo updatePackageInfo = new MSIUpdatePackageInfo();

                // get the SW version File Info URL

                isFileDownloadInProgress = true;
                // Null for any model other than WM500.
                String urlToFile = getUpdateInfoFileURL(deviceInfo);
                // The info file is saved in the downloads root, not the package folder, so
                // clearDownloadedUpdatePackage leaves it in place.
                String saveFolder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

                sendMessageToListener(Messages.SW_UPDATE_STATUS_CHECKING, null);
                mConnectedDeviceUpdateState = MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_CHECKING_FOR_UPDATE;

                // Download / Copy the version file from the URL
                String updateInfoFile = downloadFile(urlToFile, saveFolder);

                // Parse the version file and get the URL of the binaries
                if (updateInfoFile != null) {
                    try (FileInputStream file = new FileInputStream(updateInfoFile)) {
                        XmlPullParserFactory pullParserFactory;
                        pullParserFactory = XmlPullParserFactory.newInstance();
                        pullParserFactory.setNamespaceAware(true);
                        XmlPullParser parser = pullParserFactory.newPullParser();

                        // A null encoding lets the parser detect it from the document.
                        parser.setInput(file, null);
                        int eventType = parser.getEventType();

                        // For each known start tag the next event is read, and its text is kept
                        // only if it is TEXT. An empty element yields END_TAG instead, leaving
                        // that field unset.
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                switch (parser.getName()) {
                                    case "SWPackage":
                                        break;
                                    case "ModelNumber":
                                        if (parser.next() == XmlPullParser.TEXT) {
                                            updatePackageInfo.modelNumber = parser.getText();
                                        }
                                        break;
                                    case "SWVersion":
                                        if (parser.next() == XmlPullParser.TEXT) {
                                            updatePackageInfo.swVersion.fromString(parser.getText());
                                        }
                                        break;
                                    case "LPVersion":
                                        if (parser.next() == XmlPullParser.TEXT) {
                                            updatePackageInfo.lpVersion.fromString(parser.getText());
                                        }
                                        break;
                                    case "PackageURL":
                                        if (parser.next() == XmlPullParser.TEXT) {
                                            updatePackageURL = parser.getText();
                                        }
                                        break;
                                }
                            }
                            eventType = parser.next();
                        }
                    } catch (IOException ie) {
                        Log.e(TAG, "IO Exception", ie);
                    } catch (SecurityException se) {
                        Log.e(TAG, "Security Exception", se);
                    } catch (XmlPullParserException e) {
                        Log.e(TAG, "XML Pull Parser Exception", e);
                    }
                }

                // Display Error if parsing unsuccessful
                if (updatePackageInfo.modelNumber == null || !updatePackageInfo.swVersion.isValid() || !updatePackageInfo.lpVersion.isValid() || updatePackageURL == null) {
                    // Any missing field is an error, including when the info file failed to
                    // download and nothing was parsed.
                    Log.d(TAG, "Could not parse Update Package Info File : " + updateInfoFile);
                    sendMessageToListener(Messages.SW_UPDATE_STATUS_ERROR_WHILE_CHECKING, null);
                    mConnectedDeviceUpdateState = MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_ERROR_WHILE_CHECKING_FOR_UPDATE;
                } else {    // Success
                    Log.d(TAG, "Update Package Model Number : " + updatePackageInfo.modelNumber);
                    Log.d(TAG, "Update Package SW Version   : " + updatePackageInfo.swVersion.toString());
                    Log.d(TAG, "Update Package LP Version   : " + updatePackageInfo.lpVersion.toString());
                    Log.d(TAG, "Update Package URL          : " + updatePackageURL);
                    // Set only when a usable package file is on hand, either freshly extracted or
                    // reused from disk.
                    boolean isPackageFileAvailable = false;

                    // Get the binary
                    if (isUpdatePackageApplicable(updatePackageInfo, deviceInfo)) {
                        // Check if local copy is available (here we dont check based on MD5)
                        if (!isLocalCopyPresent(updatePackageInfo)) {
                            // Delete previously downloaded update package
                            clearDownloadedUpdatePackage();

                            // Notify user about download
                            sendMessageToListener(Messages.SW_UPDATE_STATUS_DOWNLOADING, null);
                            // Old package files are removed first, so the folder holds only the
                            // new download.
                            mConnectedDeviceUpdateState = MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_DOWNLOADING_UPDATE;

                            // download the binary
                            updatePackageFile = downloadFile(updatePackageURL, mUpdatePackageDir);
                            // downloadFile returns null on any failure.
                            if (updatePackageFile != null) {
                                File tempFile = new File(updatePackageFile);
                                // A zero-length file is treated as a failed download, because
                                // isPackageFileAvailable stays false.
                                if (tempFile.length() > 0) {
                                    Log.d(TAG, "Update Package File Downloaded!!!");
                                    // handle ZIP file
                                    if (tempFile.getName().toLowerCase().endsWith(".zip")) {
                                        // Extract ZIP file
                                        MSIUpdatePackageInfo newUpdatePackageInfo = extractUpdatePackageFromZip(updatePackageFile);
                                        // The manifest-parsed info from the zip replaces the
                                        // XML-derived info, so fwFile and languagePacks come from
                                        // the extracted files.
                                        if (newUpdatePackageInfo != null) {
                                            Log.d(TAG, "New Update Package Available !!!");
                                            isPackageFileAvailable = true;
                                            updatePackageInfo = newUpdatePackageInfo;

                                            //Calculate file size
                                            File fwFile = new File(updatePackageInfo.fwFile);
                                            mUpdateFirmwareSize = (int) fwFile.length();
                                            Log.d(TAG, "Firmware File Size : " + mUpdateFirmwareSize + " bytes");
                                            sendMessageToListener(Messages.SW_UPDATE_PACKAGE_FILE_SIZE, mUpdateFirmwareSize);
                                        }
                                    }
                                    // Set for any non-empty file. If it was not a zip or
                                    // extraction failed, the error branch below overwrites this
                                    // state.
                                    mConnectedDeviceUpdateState = MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_DOWNLOADED_UPDATE;
                                }
                            } else {
                                Log.d(TAG, "Update Package File Download Failed!!!");
                            }
                        } else {
                            // A matching local package is reused without downloading, and its size
                            // is sent again.
                            isPackageFileAvailable = true;
                            updatePackageInfo = mDownloadedUpdatePackageInfo;
                            //Calculate file size
                            File fwFile = new File(updatePackageInfo.fwFile);
                            mUpdateFirmwareSize = (int) fwFile.length();
                            Log.d(TAG, "Firmware File Size : " + mUpdateFirmwareSize + " bytes");

                            sendMessageToListener(Messages.SW_UPDATE_PACKAGE_FILE_SIZE, mUpdateFirmwareSize);
                        }
                        // Hand the package over to the main thread
                        if (isPackageFileAvailable) {
                            // The package info is handed to the service thread, which decides
                            // between up to date and available.
                            Message.obtain(mMainHandler, InternalMessages.MSI_MSG_UPDATE_PACKAGE_DOWNLOADED, updatePackageInfo).sendToTarget();
                        } else {
                            sendMessageToListener(Messages.SW_UPDATE_STATUS_ERROR_WHILE_DOWNLOADING, null);
                            mConnectedDeviceUpdateState = MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_ERROR_WHILE_DOWNLOADING_UPDATE;
                        }
                    } else {
                        // The info file names a different model than the device, which is reported
                        // as up to date.
                        sendMessageToListener(Messages.SW_UPDATE_STATUS_UP_TO_DATE, null);
                        mConnectedDeviceUpdateState = MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_IS_UP_TO_DATE;
                    }
                }
                // Cleared at the end of every path, since parser exceptions are caught above.
                isFileDownloadInProgress = false;
            }
        }.start();
    }

    /**
     * Saves the URL's content under storageDir with a file name guessed from the URL, for example
     * a URL ending in /pkg.zip gives pkg.zip. Returns the saved path, or null on a malformed URL,
     * I/O or security error.
     */
    private String downloadFile(final String urlToFile, final String storageDir) {
        final int BUFFER_LENGTH = 1024;
        String saveFile = null;

        String fileName = URLUtil.guessFileName(urlToFile, null, null);
        saveFile = storageDir + "/" + fileName;

        try {
            int totalSize;
            byte[] data;
            Log.d(TAG, "Downloading File : " + urlToFile);
            Log.d(TAG, "Downloading to   : " + saveFile);

            URL url = new URL(urlToFile);
            URLConnection connection = url.openConnection();

            connection.connect();

            totalSize = connection.getContentLength();

            if (totalSize > 0) {
                Log.d(TAG, "File Size : " + totalSize + " bytes");
                // Buffer is one hundredth of the size, at least 1024 bytes. For example, 250,000
                // bytes gives 2,500, while 50,000 gives 500, raised to 1024.
                data = new byte[Math.max(totalSize / 100, BUFFER_LENGTH)];
            } else {
                data = new byte[BUFFER_LENGTH];
                Log.d(TAG, "File Size : Unknown!");
            }

            (new File(storageDir)).mkdirs();
            // An existing file with the same name is overwritten.
            File file = new File(saveFile);

            // Both streams are closed by try-with-resources, including when a read or write fails.
            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                DataInputStream dataInputStream = new DataInputStream(inputStream);

                int downloadedSize = 0;
                int count;

                // Copies until read returns -1 at the end of the stream.
                while ((count = dataInputStream.read(data)) > 0) {
                    fileOutputStream.write(data, 0, count);
                    downloadedSize += count;
                    Log.d(TAG, "Downloaded : " + (downloadedSize * 100 / totalSize) + " %");
                }
            }

        } catch (MalformedURLException me) {
            // Each failure turns the result into null, which callers treat as a failed download.
            saveFile = null;
            Log.e(TAG, "Malformed URL", me);
        } catch (IOException ie) {
            saveFile = null;
            Log.e(TAG, "IO Exception", ie);
        } catch (SecurityException se) {
            saveFile = null;
            Log.e(TAG, "Security Exception", se);
        }
        return saveFile;
    }

    private boolean useSandboxFileURL() {
        boolean useSandbox = false;
        // Only the file's presence matters; its contents are never read.
        String path = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/debug_sandbox.txt";
        File f = new File(path);
        if (f.exists()) {
            Log.d(TAG, "sandbox file exists using sandbox url: " + path);
            useSandbox = true;
        }
        return useSandbox;
    }

    private String getUpdateInfoFileURL(final MSIDeviceInfo deviceInfo) {
        String url = null;

        // Only model "WM500" has an update-info location.
        if ("WM500".equals(deviceInfo.modelNumber)) {
            if (useSandboxFileURL()) {
                url = WM500_UPDATE_INFO_FILE_URL_SANDBOX;
            } else {
                url = WM500_UPDATE_INFO_FILE_URL;
            }
        }
        return url;
    }

    private MSIUpdatePackageInfo extractUpdatePackageFromZip(String updatePackageFile) {
        // Output folder is the zip's own folder with a trailing slash. For example,
        // .../UpdatePackage/pkg.zip gives .../UpdatePackage/.
        String outputFolder = updatePackageFile.substring(0, updatePackageFile.lastIndexOf('/')) + "/";
        try (FileInputStream fis = new FileInputStream(updatePackageFile);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            //now iterate through each item in the zip file
            while ((ze = zis.getNextEntry()) != null) {
                //if the current zip file is a directory
                if (ze.isDirectory()) {
                    // Directory entries are skipped and no folders are created.
                    continue;
                }
                //we have an entry in the zip file and we need to decompress it
                String filename = ze.getName();
                File outFile = new File(outputFolder + filename);
                // skip entries that would end up outside the output folder
                if (!outFile.getCanonicalPath().startsWith(new File(outputFolder).getCanonicalPath() + File.separator)) {
                    // An entry such as "../x" resolves to a canonical path outside the output
                    // folder and is skipped.
                    zis.closeEntry();
                    continue;
                }
                // Each entry is written in full, overwriting any file with that name.
                try (FileOutputStream fout = new FileOutputStream(outFile)) {
                    //reading and writing
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                }
                zis.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partly extracted package is not used: it is deleted and no package is returned.
            clearDownloadedUpdatePackage();
            return null;
        }
        // The zip must hold manifest.xml at its top level; otherwise
        // retrieveDownloadedUpdatePackageInfo clears the folder and returns null.
        return retrieveDownloadedUpdatePackageInfo();
    }

    public void clearDownloadedUpdatePackage() {
        // Deletes the direct children of the package folder, including the downloaded zip.
        // File.delete cannot remove a non-empty subfolder.
        File file = new File(mUpdatePackageDir);
        if (file.isDirectory()) {
            Log.d(TAG, "Deleting contents of : " + file.getAbsolutePath());
            // list() is only called after isDirectory has been checked.
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                Log.d(TAG, "Deleting : " + children[i]);
                new File(file, children[i]).delete();
            }
        }
        mDownloadedUpdatePackageInfo = null;
    }

    /**
     * Reads manifest.xml from the package folder at service start and after each extraction. Valid
     * means the parse ended without an exception, not that every field was present.
     */
    public MSIUpdatePackageInfo retrieveDownloadedUpdatePackageInfo() {
        boolean isPackageInfoValid = false;
        MSIUpdatePackageInfo updatePackageInfo = new MSIUpdatePackageInfo();
        try (FileInputStream file = new FileInputStream(mUpdatePackageDir + "/manifest.xml")) {
            XmlPullParserFactory pullParserFactory;
            pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();

            parser.setInput(file, null);
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    switch (parser.getName()) {
                        case "SWPackage":   // Nothing to do here
                            break;
                        case "ModelNumber":
                            if (parser.next() == XmlPullParser.TEXT) {
                                updatePackageInfo.modelNumber = parser.getText();
                            }
                            break;
                        case "SWVersion":
                            if (parser.next() == XmlPullParser.TEXT) {
                                updatePackageInfo.swVersion.fromString(parser.getText());
                            }
                            break;
                        case "LPVersion":
                            if (parser.next() == XmlPullParser.TEXT) {
                                updatePackageInfo.lpVersion.fromString(parser.getText());
                            }
                            break;
                        case "FW":
                            if (parser.next() == XmlPullParser.TEXT) {
                                // FW and LP texts are names relative to the package folder and
                                // become full paths here.
                                updatePackageInfo.fwFile = mUpdatePackageDir + "/" + parser.getText();
                            }
                            break;
                        case "LP":
                            // The attribute is read before next(), while the parser is still on
                            // the START_TAG, because attributes are only available there. LP
                            // elements without a name are skipped.
                            String name = parser.getAttributeValue(null, "name");
                            if (name != null) {
                                if (parser.next() == XmlPullParser.TEXT) {
                                    String file_path = parser.getText();
                                    if (file_path != null) {
                                        file_path = mUpdatePackageDir + "/" + file_path;
                                        updatePackageInfo.languagePacks.put(name, file_path);
                                    }
                                }
                            }
                            break;
                    }

                }
                eventType = parser.next();
            }
            // Reached only when the whole document was parsed.
            isPackageInfoValid = true;
        } catch (FileNotFoundException fe) {
            Log.e(TAG, "File Not Found Exception", fe);
        } catch (IOException ie) {
            Log.e(TAG, "IO Exception", ie);
        } catch (SecurityException se) {
            Log.e(TAG, "Security Exception", se);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "XML Pull Parser Exception", e);
        }

        // An unreadable or missing manifest wipes the folder, so the next check downloads again.
        if (!isPackageInfoValid) {
            clearDownloadedUpdatePackage();
            updatePackageInfo = null;
        }
        return updatePackageInfo;
    }

    public void storeLastConnectedDeviceInfo(final MSIDeviceInfo deviceInfo) {
        // apply writes the values asynchronously. The address comes from mConnectedDevice, which
        // must be set.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(SP_LAST_CONNECTED_DEVICE_MODEL_NUMBER, deviceInfo.modelNumber);
        editor.putString(SP_LAST_CONNECTED_DEVICE_SERIAL_NUMBER, deviceInfo.serialNumber);
        editor.putString(SP_LAST_CONNECTED_DEVICE_SW_VERSION, deviceInfo.swVersion.toString());
        editor.putString(SP_LAST_CONNECTED_DEVICE_BLUETOOTH_ADDRESS, mConnectedDevice.getAddress());
        editor.apply();
    }

    /**
     * Persisted so retrieveLastLanguageUsed can restore it at the next service start.
     */
    public void storeLastLangUsed(String language) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(SP_LAST_LANGUAGE_USED, language);
        editor.apply();
    }

    /**
     * Missing keys give "UNAVAILABLE"; a model of "UNAVAILABLE" or an invalid version yields null.
     */
    public MSIDeviceInfo retrieveLastConnectedDeviceInfo() {
        MSIDeviceInfo deviceInfo = new MSIDeviceInfo();
        deviceInfo.modelNumber = mSharedPreferences.getString(SP_LAST_CONNECTED_DEVICE_MODEL_NUMBER, "UNAVAILABLE");
        deviceInfo.serialNumber = mSharedPreferences.getString(SP_LAST_CONNECTED_DEVICE_SERIAL_NUMBER, "UNAVAILABLE");
        deviceInfo.swVersion.fromString(mSharedPreferences.getString(SP_LAST_CONNECTED_DEVICE_SW_VERSION, "UNAVAILABLE"));

        if (deviceInfo.modelNumber.equals("UNAVAILABLE") || !deviceInfo.swVersion.isValid()) {
            deviceInfo = null;
        }

        return deviceInfo;
    }

    /**
     * For example, a stored "French" stays only if there is no package or the package offers
     * French; otherwise English is used.
     */
    public String retrieveLastLanguageUsed() {
        String lang = mSharedPreferences.getString(SP_LAST_LANGUAGE_USED, DEFAULT_FW_LANGUAGE);

        // A stored "UNAVAILABLE" value is mapped to the default language.
        if (lang.equals("UNAVAILABLE")){
            lang = DEFAULT_FW_LANGUAGE;
        }else {
            //Check if the language can be changed.
            if (mDownloadedUpdatePackageInfo == null || mDownloadedUpdatePackageInfo.languagePacks.containsKey(lang)){
                //Use the last language. downloadedUpdatePackageInfo is null while the firmware is newest.
            }else {
                //Set to default language
                lang = DEFAULT_FW_LANGUAGE;
            }
        }

        // The result becomes mLanguage in onStartCommand.
        return lang;
    }

    public void startServiceForeground() {
        // Tapping the running notification opens MainActivity with its parent back stack.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the back stack for the Intent (but not the Intent itself).
        stackBuilder.addNextIntentWithParentStack(notificationIntent);

        // Gets a PendingIntent containing the entire back stack.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(PendingIntentRequestID.MSI_PENDING_INTENT_RUNNING_REQUEST_ID,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Built on the channel created in onCreate, which API 26 and later require.
        NotificationCompat.Builder appRunningNotification = new NotificationCompat.Builder(this, MSI_AMS_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_running_background_msg))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.mipmap.ic_launcher_accy_manager)
                .setContentIntent(pendingIntent);

        // Uses the RUNNING id; a later call with the same id replaces the notification.
        startForeground(NotificationManagerID.MSI_AMS_NOTIFICATION_MANAGER_RUNNING_ID, appRunningNotification.build());
        isServiceForeground = true;
        // Tells the application object that the running notification is shown.
        mMSIDeviceManagerApplication.setIsNotificationVisible(true);
    }

    /**
     * Passing true also removes the running notification.
     */
    public void stopServiceForeground() {
        stopForeground(true);
        isServiceForeground = false;
        mMSIDeviceManagerApplication.setIsNotificationVisible(false);
    }

    /**
     * Read by callers after an upgrade-finished event.
     */
    public boolean getUpgradeCompleteStatus() {
        return mIsUpgradeComplete;
    }

    public void setUpgradeCompleteStatus(boolean isUpgradeComplete) {
        this.mIsUpgradeComplete = isUpgradeComplete;
    }

    /**
     * Returns null when no package is unpacked; otherwise the languagePacks keys.
     */
    public String[] getLanguageList() {
        String[] langArray = null;
        if(mDownloadedUpdatePackageInfo != null) {
            Set<String> langSet = mDownloadedUpdatePackageInfo.languagePacks.keySet();
            langArray = langSet.toArray(new String[0]);
        }
        return langArray;
    }

    public String getLanguage(){
        return mLanguage;
    }

    /**
     * Names the package does not offer, or any name when there is no package, are ignored.
     */
    public void setLanguage(String lang){
        if(mDownloadedUpdatePackageInfo != null) {
            if (mDownloadedUpdatePackageInfo.languagePacks.containsKey(lang)) {
                mLanguage = lang;
            }
        }
    }
    /**
     * The flag is set before posting, so the notification and confirmation logic already see a
     * language update when the message runs on the service thread.
     */
    public void startLangPackUpdate(){
        mLangUpdating = true;
        Message.obtain(mMainHandler, InternalMessages.MSI_MSG_UPDATE_LANG_PACKAGE, null).sendToTarget();
    }

    /**
     * True between startLangPackUpdate and setLangUpdating(false).
     */
    public boolean getLangUpdating(){
        return mLangUpdating;
    }

    public void setLangUpdating(boolean isUpdating){
        mLangUpdating = isUpdating;
    }

    /**
     * Cancels only the update notification; the foreground notification stays.
     */
    public void closeNotificationBar(Context context) {
        Log.d(TAG, "Close notification bar");
        NotificationManagerCompat.from(context).cancel(NotificationManagerID.MSI_AMS_NOTIFICATION_MANAGER_UPDATE_ID);
    }

    /**
     * Posts the tap-to-open update notification. The firmware text reads
     * mDownloadedUpdatePackageInfo, so a package must be held.
     */
    private void onTransferCompleted() {
        //Open DM App on tap of notification
        Intent notificationIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the back stack for the Intent (but not the Intent itself).
        stackBuilder.addNextIntentWithParentStack(notificationIntent);

        // Gets a PendingIntent containing the entire back stack.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(PendingIntentRequestID.MSI_PENDING_INTENT_UPDATE_REQUEST_ID,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // code, and setAutoCancel removes the notification when tapped.
        NotificationCompat.Builder updateNotification = null;
        if (mLangUpdating){
            updateNotification = new NotificationCompat.Builder(this, MSI_AMS_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher_accy_manager)
                    .setContentTitle("Update Language package Now!")
                    .setContentText("Language " + mLanguage + " is ready for your Motorola device")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
        }
        else {
            updateNotification = new NotificationCompat.Builder(this, MSI_AMS_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher_accy_manager)
                    .setContentTitle("Update to the latest Software Now!")
                    .setContentText("Version " + mDownloadedUpdatePackageInfo.swVersion.toString() + " is ready for your Motorola device")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
        }
        // Reusing the UPDATE id replaces any earlier update notification.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Set an id for the notification
        notificationManager.notify(NotificationManagerID.MSI_AMS_NOTIFICATION_MANAGER_UPDATE_ID, updateNotification.build());
    }

    /**
     * One shared instance, so removeCallbacks in startFwCheckTimeOut and onDestroy can find the
     * pending post.
     */
    private class FwCheckTimeOutRunnable implements Runnable {
        @Override
        public void run() {
            onFwCheckTimeOut();
        }
    }

    /**
     * Skips the check while a download runs, no service is bound, or an upgrade is running, but
     * reschedules anyway. When no device info is known the cycle stops.
     */
    private void onFwCheckTimeOut() {
        isFwCheckTimeOutRunning = false;
        if (mLastConnectedDeviceInfo != null) {
            // Check if software update information is available
            if (!isFileDownloadInProgress && mGAIABluetoothService != null && (!mGAIABluetoothService.isUpgrading())) {
                checkAndDownloadSWUpdatePackage(mLastConnectedDeviceInfo);
            }
            // Restart timer
            startFwCheckTimeOut(TimeUnit.HOURS.toMillis(FW_CHECK_TIMEOUT_HOUR));
        }
    }

    /**
     * Removes any pending run before posting, so at most one check is queued. For example,
     * 10,800,000 ms runs the check three hours later on mHandler's thread.
     */
    public void startFwCheckTimeOut(long milliSeconds) {
        if (isFwCheckTimeOutRunning) {
            mHandler.removeCallbacks(mFwCheckTimeOutRunnable);
        }
        // Set FW check timeout
        isFwCheckTimeOutRunning = true;
        mHandler.postDelayed(mFwCheckTimeOutRunnable, milliSeconds);
    }

    /**
     * Fills in more fields as the update advances: device and connection first, then size, then
     * package info, and progress during transfer. States not listed carry only the state value.
     */
    public MSIDisplayInfo getCurrentDisplayInfo(){
        MSIDisplayInfo msiDisplayInfo = new MSIDisplayInfo(mConnectedDeviceUpdateState);
        switch(mConnectedDeviceUpdateState){
            case MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_NO_DEVICE_CONNECTED:
                //no update required
                break;
            case MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_DEVICE_CONNECTED:
            case MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_CHECKING_FOR_UPDATE:
            case MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_ERROR_WHILE_CHECKING_FOR_UPDATE:
            case MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_IS_UP_TO_DATE:
            case MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_DOWNLOADING_UPDATE:
            case MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_ERROR_WHILE_DOWNLOADING_UPDATE:
                msiDisplayInfo.setCurrentDeviceInfo(mLastConnectedDeviceInfo);
                msiDisplayInfo.setCurrentConnectionStatus(isMsiDeviceConnected);
                break;
            case MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_DOWNLOADED_UPDATE:
                msiDisplayInfo.setCurrentDeviceInfo(mLastConnectedDeviceInfo);
                msiDisplayInfo.setUpdateFirmwareSize(mUpdateFirmwareSize);
                msiDisplayInfo.setCurrentConnectionStatus(isMsiDeviceConnected);
                break;
            case MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_UPDATE_AVAILABLE:
            case MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_DEVICE_TRANSFER_FINISHED:
            case MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_DEVICE_APPLYING_UPDATE:
            case MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_UPDATE_ERROR:
                msiDisplayInfo.setCurrentDeviceInfo(mLastConnectedDeviceInfo);
                msiDisplayInfo.setUpdateFirmwareSize(mUpdateFirmwareSize);
                msiDisplayInfo.setUpdatePackageInfo(mDownloadedUpdatePackageInfo);
                msiDisplayInfo.setCurrentConnectionStatus(isMsiDeviceConnected);
                break;
            case MSIDeviceUpdateState.MSI_DEV_UPDATE_STATUS_DEVICE_TRANSFER_STARTED:
                msiDisplayInfo.setCurrentDeviceInfo(mLastConnectedDeviceInfo);
                msiDisplayInfo.setUpdateFirmwareSize(mUpdateFirmwareSize);
                msiDisplayInfo.setUpdatePackageInfo(mDownloadedUpdatePackageInfo);
                msiDisplayInfo.setUpgradeProgressPercentage(mUpgradeProgressPercentage);
                msiDisplayInfo.setCurrentConnectionStatus(isMsiDeviceConnected);
                break;
        }

        return msiDisplayInfo;
    }

    /**
     * Labels used only in the log line for confirmation requests.
     */
    private String getConfirmationTypeString(int confirmationID) {
        switch (confirmationID) {
            case 1:
                return "TRANSFER COMPLETE";
            case 2:
                return "COMMIT";
            case 3:
                return "IN PROGRESS";
            case 4:
                return "WARNING FILE IS DIFFERENT";
            case 5:
                return "BATTERY LOW";
            default:
                return "Unknown";
        }
    }
}
