/*
 * Shows a connected accessory's state and drives its software and language-pack update flow from
 * messages sent by a bound local service. onCreate finds every view, hides it, builds two dialogs
 * and binds the service. When the binding arrives, onServiceConnected registers a Handler that
 * holds the activity weakly, then replays the service's stored display state through
 * loadInitialDisplay. That replay feeds the same loadDisplay switch that live messages reach
 * through handleMessageFromService, so one set of cases draws both. Static fields keep the package
 * name and size between messages, and the language spinner is rebuilt from the service's language
 * list with a reset entry at index 0. onStart and onStop move the service out of and back into the
 * foreground, and onDestroy removes the handler and unbinds.
 */
package com.zalvidor.ama;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvidor.ama.MSIAccessoryManagementService.Messages;
import com.zalvidor.ama.MSIDisplayInfo.ConnectedDeviceUpdateState;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

/**
 * The activity is itself the ServiceConnection passed to bindService and unbindService. It is also
 * the listener for the language spinner, which onCreate registers.
 */
public class MainActivity extends AppCompatActivity implements ServiceConnection, AdapterView.OnItemSelectedListener {
    private static final String TAG ="MainActivity";

    /**
     * A new instance is made on every onServiceConnected and registered with the service through
     * addHandler. onDestroy and onServiceDisconnected remove it again. It stays null until the
     * first connection.
     */
    MSIAccessoryManagementServiceMessageHandler mMSIAccyMgmtSvcMessageHandler = null;
    /**
     * Taken from getApplication at the end of onCreate, so it is set before onStart, onStop or
     * onDestroy can run. It carries the running and visible flags that this activity sets and
     * clears.
     */
    MSIDeviceManagerApplication mMSIDeviceManagerApplication= null;

    // GUI components
    private TextView mDisplayDeviceModelLabel;
    /**
     * Device state and software version views: filled by DEVICE_STATUS_CONNECTED. The state text
     * is changed again by the two connected-only and disconnected messages.
     */
    private TextView mDisplayDeviceStateConnectedTitle;
    private TextView mDisplayDeviceStateConnected;

    private TextView mDisplayDeviceSwVersionTitle;
    private TextView mDisplayDeviceSwVersion;

    /**
     * Model-number views, filled from MSIDeviceInfo.modelNumber in the connected case.
     */
    private TextView mDisplayDeviceInfoLabel;
    private TextView mDisplayDeviceInfoTitle;
    private TextView mDisplayDeviceInfo;

    /**
     * The status line that most message cases rewrite. Checking, downloading, transferring, ready,
     * applying and error texts all land in mDisplaySwStatus.
     */
    private TextView mDisplaySwStatusLabel;
    private TextView mDisplaySwStatus;

    /**
     * Hold either the latest software version or the language package name, chosen by whether the
     * service reports a language update.
     */
    private TextView mDisplayLatestSwVersionTitle;
    private TextView mDisplayLatestSwVersionInfo;

    private TextView mDisplayPackageSizeTitle;
    private TextView mDisplayPackageSizeInfo;

    /**
     * Shown only while an update is being applied. It is hidden again by the up-to-date, error and
     * info-failed cases.
     */
    private TextView mDisplayDeviceUpdatingWarningMsg;
    private Button mButtonUpdateNow;
    private Button mButtonUpdateLater;

    /**
     * Percentage label paired with mProgressBarTransferring. updateProgress sets both together,
     * and the finished and error cases reset it to "0%".
     */
    private TextView mDisplayUpdateProgressPercentage;

    private View mHorizontalDivider;
    private ImageView mIconAccy;
    private ImageView mIconTick;
    private ImageView mIconWarningRed;
    private ImageView mIconInfo;
    /**
     * mProgressBarTransferring shows transfer percent. mLoadingBarApplyingUpdate appears only in
     * the applying stage and is hidden by the connected, up-to-date and error cases.
     */
    private ProgressBar mProgressBarTransferring;
    private ProgressBar mLoadingBarApplyingUpdate;

    // Language Setting GUI components
    private Spinner mDisplayLangSpinner;
    /**
     * The spinner and its title are shown or hidden together by displayLangSelection.
     */
    private TextView mDisplayLangSpinnerTitle;

    /**
     * Static flag set when the reset entry is picked. While it is true, picking the language the
     * service already has is not skipped, so that language pack is pushed again.
     */
    private static boolean mLangreset ;
    /**
     * Backing array of the current spinner adapter: the reset entry, then the service's languages.
     * onItemSelected indexes it by spinner position, so it must stay in step with the adapter that
     * displayLangSelection sets.
     */
    private static String[] mLangList;

    // Dialog
    private static Dialog mDialogUpdateSwNowPopup;
    /**
     * Both dialogs are static and rebuilt in every onCreate, so they belong to the newest
     * activity. Cancel is disabled both by touch outside and by back key, so only their own
     * buttons can close them.
     */
    private static Dialog mDialogUpdateSwLaterPopup;

    // Accessory Service
    private static String currentPackageInfo = "";
    /**
     * Written by the AVAILABLE, LANGUAGE_PACK_UPDATE and FILE_SIZE cases and read back by
     * TRANSFER_PROGRESS, which redraws the package fields on every tick. They are static, so
     * values survive the activity being recreated. A size of -1 means no size message has arrived
     * yet.
     */
    private static double currentPackageSize = -1;
    /**
     * Prints at most two decimals and drops trailing zeros. For example, 3.14159 prints as "3.14",
     * 1.5 as "1.5" and 2.0 as "2".
     */
    private static DecimalFormat twoDecimalPlacesFormat = new DecimalFormat( "#.##" );
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. The lifecycle methods
     * test it, while loadDisplay, the spinner callback and the dialog buttons expect it to be set.
     */
    private MSIAccessoryManagementService mMSIAccyMgmtSvc;
    /**
     * Records that onStart ran before the binding completed. onServiceConnected then makes the
     * deferred stopServiceForeground call and clears the flag.
     */
    private boolean isServiceStillForeground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every view field found below starts INVISIBLE, or GONE for the two buttons, and only
        // loadDisplay reveals them. The screen stays blank until the service binds and replays its
        // state.
        Log.d(TAG, "onCreate is running");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The "update now" confirmation dialog. Its buttons are wired each time
        // showDialogUpdateSwNowPopup runs, not here.
        mDialogUpdateSwNowPopup = new Dialog(this);
        mDialogUpdateSwNowPopup.setContentView(R.layout.update_sw_now_popup);
        mDialogUpdateSwNowPopup.setCanceledOnTouchOutside(false);
        mDialogUpdateSwNowPopup.setCancelable(false);

        mDialogUpdateSwLaterPopup = new Dialog(this);
        mDialogUpdateSwLaterPopup.setContentView(R.layout.update_sw_later_popup);
        mDialogUpdateSwLaterPopup.setCanceledOnTouchOutside(false);
        mDialogUpdateSwLaterPopup.setCancelable(false);

        // The update buttons use GONE rather than INVISIBLE, so they take no layout space until a
        // transfer finishes.
        mButtonUpdateNow = findViewById(R.id.BUTTON_UPDATE_NOW);
        mButtonUpdateNow.setVisibility(View.GONE);
        mButtonUpdateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogUpdateSwNowPopup();
            }
        });

        mButtonUpdateLater = findViewById(R.id.BUTTON_LATER);
        mButtonUpdateLater.setVisibility(View.GONE);
        mButtonUpdateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogUpdateSwLaterPopup();
            }
        });

        mDisplayDeviceModelLabel = findViewById(R.id.TV_DEVICE_MODEL_LABEL);
        mDisplayDeviceModelLabel.setVisibility(View.INVISIBLE);

        mDisplayDeviceStateConnectedTitle = findViewById(R.id.TV_DEVICE_STATE_CONNECTED_TITLE);
        // ScrollingMovementMethod lets text longer than the view scroll inside it rather than
        // being cut off.
        mDisplayDeviceStateConnectedTitle.setMovementMethod(new ScrollingMovementMethod());
        mDisplayDeviceStateConnectedTitle.setVisibility(View.INVISIBLE);

        mDisplayDeviceStateConnected = findViewById(R.id.TV_DEVICE_STATE_CONNECTED);
        mDisplayDeviceStateConnected.setVisibility(View.INVISIBLE);

        mDisplayDeviceSwVersionTitle = findViewById(R.id.TV_DEVICE_SW_VERSION_TITLE);
        mDisplayDeviceSwVersionTitle.setVisibility(View.INVISIBLE);

        mDisplayDeviceSwVersion = findViewById(R.id.TV_DEVICE_SW_VERSION);
        mDisplayDeviceSwVersion.setVisibility(View.INVISIBLE);

        mDisplayDeviceInfoLabel = findViewById(R.id.TV_DEVICE_INFO_LABEL);
        mDisplayDeviceInfoLabel.setVisibility(View.INVISIBLE);

        mDisplayDeviceInfoTitle = findViewById(R.id.TV_DEVICE_INFO_TITLE);
        mDisplayDeviceInfoTitle.setMovementMethod(new ScrollingMovementMethod());
        mDisplayDeviceInfoTitle.setVisibility(View.INVISIBLE);

        mDisplayDeviceInfo = findViewById(R.id.TV_DEVICE_INFO);
        mDisplayDeviceInfo.setMovementMethod(new ScrollingMovementMethod());
        mDisplayDeviceInfo.setVisibility(View.INVISIBLE);

        mDisplaySwStatusLabel = findViewById(R.id.TV_SOFTWARE_STATUS_LABEL);
        mDisplaySwStatusLabel.setVisibility(View.INVISIBLE);

        mDisplaySwStatus = findViewById(R.id.TV_SOFTWARE_STATUS);
        mDisplaySwStatus.setMovementMethod(new ScrollingMovementMethod());
        mDisplaySwStatus.setVisibility(View.INVISIBLE);

        // handle Spinner
        mDisplayLangSpinnerTitle = findViewById(R.id.TV_LANG_SPINNER_TITLE);
        mDisplayLangSpinnerTitle.setVisibility(View.INVISIBLE);

        mDisplayLangSpinner = findViewById(R.id.TV_LANG_SPINNER);
        mDisplayLangSpinner.setVisibility(View.INVISIBLE);
        mDisplayLangSpinner.setOnItemSelectedListener(this);

        mDisplayLatestSwVersionTitle = findViewById(R.id.TV_LATEST_SW_VERSION_TITLE);
        mDisplayLatestSwVersionTitle.setVisibility(View.INVISIBLE);

        mDisplayLatestSwVersionInfo = findViewById(R.id.TV_LATEST_SW_VERSION_INFO);
        mDisplayLatestSwVersionInfo.setVisibility(View.INVISIBLE);

        mDisplayPackageSizeTitle = findViewById(R.id.TV_PACKAGE_SIZE_TITLE);
        mDisplayPackageSizeTitle.setVisibility(View.INVISIBLE);

        mDisplayPackageSizeInfo = findViewById(R.id.TV_PACKAGE_SIZE_INFO);
        mDisplayPackageSizeInfo.setVisibility(View.INVISIBLE);

        mDisplayDeviceUpdatingWarningMsg = findViewById(R.id.TV_DEVICE_UPDATING_WARNING_MSG);
        mDisplayDeviceUpdatingWarningMsg.setVisibility(View.INVISIBLE);

        mDisplayUpdateProgressPercentage = findViewById(R.id.TV_UPDATDE_PROGRESS_PERCENTAGE);
        // Preset so the label reads 0% when a transfer first shows it, before any progress
        // message.
        mDisplayUpdateProgressPercentage.setText("0%");
        mDisplayUpdateProgressPercentage.setVisibility(View.INVISIBLE);

        mHorizontalDivider = findViewById(R.id.HD_HORIZONTAL_DIVIDER);
        mHorizontalDivider.setVisibility(View.INVISIBLE);

        mIconAccy = findViewById(R.id.IV_ICON_ACCY);
        mIconAccy.setVisibility(View.INVISIBLE);

        mIconTick = findViewById(R.id.IV_ICON_TICK);
        mIconInfo = findViewById(R.id.IV_ICON_INFO);
        mIconWarningRed = findViewById(R.id.IV_ICON_WARNING_RED);
        mIconTick.setVisibility(View.INVISIBLE);
        mIconInfo.setVisibility(View.INVISIBLE);
        mIconWarningRed.setVisibility(View.INVISIBLE);

        mLoadingBarApplyingUpdate = findViewById(R.id.PB_APPLYING_UPDATE_LOADING_BAR);
        mLoadingBarApplyingUpdate.setVisibility(View.INVISIBLE);

        mProgressBarTransferring = findViewById(R.id.PB_UPDATE_PROGRESS_BAR_HORIZONTAL);
        mProgressBarTransferring.setProgress(0);
        mProgressBarTransferring.setVisibility(View.INVISIBLE);

        // BIND_AUTO_CREATE creates the service if it is not running. The result reaches
        // onServiceConnected later on the main thread, after onCreate has returned.
        bindService(new Intent(getBaseContext(), MSIAccessoryManagementService.class), MainActivity.this, Context.BIND_AUTO_CREATE);

        mMSIDeviceManagerApplication = (MSIDeviceManagerApplication)getApplication();
        // onDestroy sets this back to false.
        mMSIDeviceManagerApplication.setMainActivityRunning(true);
    }

    /**
     * Listeners are reassigned on each show, and each setOnClickListener replaces the one set
     * before. Exceptions in the handlers are caught and logged, including a null service, so a
     * failed click leaves the app running.
     */
    private void showDialogUpdateSwNowPopup(){
        Button buttonPopupCancel = mDialogUpdateSwNowPopup.findViewById(R.id.BUTTON_CANCEL);
        Button buttonPopupAccept = mDialogUpdateSwNowPopup.findViewById(R.id.BUTTON_ACCEPT);

        buttonPopupCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    dismissDialog(mDialogUpdateSwNowPopup);
                } catch (Exception e) {
                    Log.d(TAG, "Error msg button Cancel on click: " + e);
                }

            }
        });

        buttonPopupAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // The dialog is dismissed before the service calls, so it closes even if
                    // closeNotificationBar or sendAcceptConfirmation throws.
                    dismissDialog(mDialogUpdateSwNowPopup);
                    mMSIAccyMgmtSvc.closeNotificationBar(MainActivity.this);
                    mMSIAccyMgmtSvc.sendAcceptConfirmation(1, true);
                } catch (Exception e) {
                    Log.d(TAG, "Error msg button Accept on click: " + e);
                }
            }
        });

        mDialogUpdateSwNowPopup.show();
    }

    /**
     * Purely informational: OK only dismisses the dialog, and nothing is sent to the service. The
     * buttons stay visible, so the user can still choose Update Now later.
     */
    public void showDialogUpdateSwLaterPopup() {
        Button buttonPopupOk = mDialogUpdateSwLaterPopup.findViewById(R.id.BUTTON_OK);
        buttonPopupOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dismissDialog(mDialogUpdateSwLaterPopup);
                } catch (Exception e) {
                    Log.d(TAG, "Error msg button Ok on click: " + e);
                }

            }
        });

        mDialogUpdateSwLaterPopup.show();
    }

    /**
     * Static wrapper so the anonymous listeners can close a dialog passed to them.
     */
    public static void dismissDialog(Dialog dialog){
        dialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // The running flag is cleared and the handler removed from the service before unbinding.
        mMSIDeviceManagerApplication.setMainActivityRunning(false);
        if (mMSIAccyMgmtSvc != null) {
            mMSIAccyMgmtSvc.removeHandler(mMSIAccyMgmtSvcMessageHandler);
        }
        // Matches the bindService call in onCreate, with this activity as the connection.
        unbindService(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {

        // If the service is already bound, it leaves foreground while the screen is visible.
        // Otherwise the request waits in isServiceStillForeground for onServiceConnected.
        Log.d(TAG, "Activity started");
        if (mMSIAccyMgmtSvc != null) {
            mMSIAccyMgmtSvc.stopServiceForeground();
        } else {
            isServiceStillForeground = true;
        }
        mMSIDeviceManagerApplication.setMainActivityVisible(true);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Puts the service back into foreground once the activity leaves the screen. Before
        // binding completes there is no service to call.
        Log.d(TAG, "Activity stopped");
        if (mMSIAccyMgmtSvc != null) {
            mMSIAccyMgmtSvc.startServiceForeground();
        }
        mMSIDeviceManagerApplication.setMainActivityVisible(false);
        super.onStop();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "Activity resumed");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "Activity paused");
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back moves the whole task behind other apps instead of finishing, so the activity and
        // its binding survive. onStop then returns the service to foreground.
        moveTaskToBack(true);
    }

    // Spinner
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // On selecting a spinner item
        String item = parent.getItemAtPosition(position).toString();

        // Spinner selections made by displayLangSelection land on the service's current language,
        // and this check drops them. Example: the service has "English" and the spinner reports
        // "English", so it returns. After the reset entry was picked, mLangreset is true and the
        // same pick goes on to restart that language's update.
        if ( item.equals(mMSIAccyMgmtSvc.getLanguage()) && !mLangreset) {
            return;
        }
        // Showing selected spinner item
        TextView lTV = (TextView)parent.getChildAt(0);
        lTV.setGravity(Gravity.RIGHT);
        // mLangList backs the adapter, so mLangList[position] is the same text as item.
        Toast.makeText(getApplicationContext(), mLangList[position], Toast.LENGTH_SHORT).show();
        // Picking the reset entry only arms mLangreset, and no update starts. The next real
        // language pick then clears it.
        if (item.equals(getResources().getString(R.string.lang_reset_entry))) {
            mLangreset = true;
            return;
        } else {
            mLangreset = false;
        }

        // start update
        mMSIAccyMgmtSvc.setLanguage(item);
        mMSIAccyMgmtSvc.startLangPackUpdate();
        displayLangSelection(false);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Nothing selected
    }

    /**
     * msg.what selects the loadDisplay case and msg.obj carries its payload. The payload type must
     * match what that case casts to.
     */
    protected void handleMessageFromService(Message msg) {
        loadDisplay(msg.what, msg.obj);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.d(TAG, "Connected to Service :" + className);

        // Create new Message Handler upon a Service Connection
        mMSIAccyMgmtSvcMessageHandler = new MSIAccessoryManagementServiceMessageHandler(this);

        // Only a binder from MSIAccessoryManagementService is cast to its LocalBinder. Any other
        // component name leaves the service field unchanged.
        if (className.getClassName().equals(MSIAccessoryManagementService.class.getName())) {
            mMSIAccyMgmtSvc = ((MSIAccessoryManagementService.LocalBinder) service).getService();
            // Register to MSIAccyMgmtSvc Message Handler
            mMSIAccyMgmtSvc.addHandler(mMSIAccyMgmtSvcMessageHandler);
            // Makes the stopServiceForeground call that onStart could not make before the binding
            // existed.
            if (isServiceStillForeground) {
                mMSIAccyMgmtSvc.stopServiceForeground();
                isServiceStillForeground = false;
            }
            // Runs after addHandler, so live messages from the service queue behind this replay on
            // the main thread.
            loadInitialDisplay();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Remove from Service Message Handler and reset Service Message Handler
        mMSIAccyMgmtSvc.removeHandler(mMSIAccyMgmtSvcMessageHandler);
        mMSIAccyMgmtSvcMessageHandler = null;

        // Reset Service Reference as it is no longer valid
        mMSIAccyMgmtSvc = null;
    }

    /**
     * Each case sets view visibility directly and text through displayTextView. When reached from
     * the handler this runs on the main thread, where runOnUiThread runs at once, so the order of
     * calls is kept. Most cases change only the views they name and leave the rest as earlier
     * messages left them.
     */
    private void loadDisplay(int msgid, Object msgData) {
        switch (msgid) {

            case Messages.DEVICE_STATUS_CONNECTED: // connected device info
                Log.d(TAG,  "UI msg: Device status - connected");

                // Cast back to original data format
                MSIDeviceInfo deviceInfo = (MSIDeviceInfo) msgData;

                mHorizontalDivider.setVisibility(View.VISIBLE);
                mDisplayDeviceModelLabel.setVisibility(View.VISIBLE);

                mDisplayDeviceStateConnectedTitle.setVisibility(View.VISIBLE);
                mDisplayDeviceStateConnected.setVisibility(View.VISIBLE);

                mDisplayDeviceSwVersionTitle.setVisibility(View.VISIBLE);
                mDisplayDeviceSwVersion.setVisibility(View.VISIBLE);

                mDisplayDeviceInfoLabel.setVisibility(View.VISIBLE);
                mDisplayDeviceInfoTitle.setVisibility(View.VISIBLE);
                mDisplayDeviceInfo.setVisibility(View.VISIBLE);

                mDisplaySwStatusLabel.setVisibility(View.VISIBLE);
                mDisplaySwStatus.setVisibility(View.VISIBLE);

                mIconAccy.setVisibility(View.VISIBLE);
                mIconTick.setVisibility(View.INVISIBLE);
                mLoadingBarApplyingUpdate.setVisibility(View.INVISIBLE);
                // The connected case hides the tick and the applying loading bar. Icons left by an
                // earlier update stage are cleared when the device reconnects.
                displayTextView(mDisplayDeviceStateConnectedTitle, "Device state:");
                displayTextView(mDisplayDeviceSwVersionTitle, "Software Version:");
                displayTextView(mDisplayDeviceStateConnected, "Connected");
                displayTextView(mDisplayDeviceSwVersion, deviceInfo.swVersion.toString());
                displayTextView(mDisplayDeviceInfoTitle, "Model Number  : ");
                displayTextView(mDisplayDeviceInfo, deviceInfo.modelNumber);
                break;

            case Messages.DEVICE_STATUS_DISCONNECTED: // device disconnected
                Log.d(TAG, "UI msg: Device status - disconnected");
                // Only the state text and the spinner change, so the device details stay on screen
                // as they were.
                displayTextView(mDisplayDeviceStateConnected, "Disconnected");
                displayLangSelection(false);
                break;

            // Rewrites the state text without the device payload, for a device that is back but
            // whose info was not resent.
            case Messages.DEVICE_STATUS_CONNECTED_ONLY: // device connected, state only
                Log.d(TAG, "UI msg: Device status - update connected state only");
                displayTextView(mDisplayDeviceStateConnected, "Connected");
                break;

            case Messages.SW_UPDATE_STATUS_CHECKING: // checking for updates
                Log.d(TAG, "UI msg: Update status - checking");
                mDisplaySwStatus.setVisibility(View.VISIBLE);
                displayTextView(mDisplaySwStatus, "Checking for updates...");
                break;

            case Messages.SW_UPDATE_STATUS_ERROR_WHILE_CHECKING: // error while checking for updates
                Log.d(TAG, "UI msg: Update status - error while checking");
                mDisplaySwStatus.setVisibility(View.VISIBLE);
                displayTextView(mDisplaySwStatus, "Error while checking for updates...");
                break;

            case Messages.SW_UPDATE_STATUS_UP_TO_DATE: // no updates available
                Log.d(TAG, "UI msg: Update status - up to date");
                // Hides the latest-version, size and warning views that an earlier update may have
                // left visible.
                mDisplaySwStatusLabel.setVisibility(View.VISIBLE);
                mDisplaySwStatus.setVisibility(View.VISIBLE);

                mDisplayLatestSwVersionTitle.setVisibility(View.INVISIBLE);
                mDisplayLatestSwVersionInfo.setVisibility(View.INVISIBLE);
                mDisplayPackageSizeTitle.setVisibility(View.INVISIBLE);
                mDisplayPackageSizeInfo.setVisibility(View.INVISIBLE);
                mDisplayDeviceUpdatingWarningMsg.setVisibility(View.INVISIBLE);

                mIconTick.setVisibility(View.VISIBLE);
                mIconWarningRed.setVisibility(View.INVISIBLE);
                mLoadingBarApplyingUpdate.setVisibility(View.INVISIBLE);
                displayTextView(mDisplaySwStatus, "Software is up to date.");

                // handle a package newly provisioned
                boolean bUpgradeSwComp = false;

                // The service's completion flag is read once and then cleared. A later up-to-date
                // message therefore shows no second toast. A language completion also clears the
                // service's language-updating flag.
                if (mMSIAccyMgmtSvc.getUpgradeCompleteStatus()) {
                    boolean bLangUpdate = mMSIAccyMgmtSvc.getLangUpdating();
                    if (bLangUpdate) {
                        Toast.makeText(this, R.string.toast_lang_update_complete, Toast.LENGTH_LONG).show();
                        mMSIAccyMgmtSvc.setLangUpdating(false);
                    } else {
                        bUpgradeSwComp = true;
                        Toast.makeText(this, R.string.toast_sw_update_complete, Toast.LENGTH_LONG).show();
                    }
                    mMSIAccyMgmtSvc.setUpgradeCompleteStatus(false);
                }

                // After a software upgrade, a set language other than "English" is pushed again
                // automatically and the spinner stays hidden. For example, "French" starts
                // startLangPackUpdate, while "English" or null shows the spinner. If the service
                // has no language list, the spinner is left as it was.
                if (bUpgradeSwComp) {
                    // check language support
                    String[] langList = mMSIAccyMgmtSvc.getLanguageList();
                    String currentLang = mMSIAccyMgmtSvc.getLanguage();
                    if (langList != null) {
                        if ( (currentLang != null) && ( !currentLang.equals("English")) ) {
                            // start update
                            mMSIAccyMgmtSvc.startLangPackUpdate();
                            displayLangSelection(false);
                        } else {
                            displayLangSelection(true);
                        }
                    }
                } else if (!mMSIAccyMgmtSvc.getLangUpdating()) {
                    // not language updating (when it is happening, we don't perturb)
                    displayLangSelection(true);
                }
                break;

            case Messages.SW_UPDATE_STATUS_DOWNLOADING: // downloading updates
                Log.d(TAG, "UI msg: Update status - downloading");
                mDisplaySwStatus.setVisibility(View.VISIBLE);
                displayTextView(mDisplaySwStatus, "Downloading updates...");
                break;

            case Messages.SW_UPDATE_STATUS_AVAILABLE: // software update available
                Log.d(TAG, "UI msg: Software update - available");

                // Cast received Message object Update Package Info
                MSIUpdatePackageInfo updatePackageInfo = (MSIUpdatePackageInfo) msgData;
                // Returns out of loadDisplay entirely, so a null package leaves every view
                // untouched.
                if (updatePackageInfo == null) {
                    return;
                }

                // These fields get their text here but stay hidden until UPGRADE_STATUS_STARTED or
                // TRANSFER_PROGRESS makes them visible.
                displayTextView(mDisplayLatestSwVersionTitle, "Latest Software Version:");
                displayTextView(mDisplayLatestSwVersionInfo, updatePackageInfo.swVersion.toString());
                // currentPackageInfo holds the language name during a language update, or the
                // version string otherwise. TRANSFER_PROGRESS shows it on every tick.
                if (mMSIAccyMgmtSvc.getLangUpdating()) {
                    currentPackageInfo = mMSIAccyMgmtSvc.getLanguage();
                } else {
                    currentPackageInfo = updatePackageInfo.swVersion.toString();
                }
                break;

            case Messages.SW_UPDATE_STATUS_LANGUAGE_PACK_UPDATE: // language pack update
                Log.d(TAG, "UI msg: Language Pack Update");

                // The payload must be the language name as a String.
                String  lang = (String) msgData;
                displayTextView(mDisplayLatestSwVersionTitle, "Language Package:");
                displayTextView(mDisplayLatestSwVersionInfo, lang);
                currentPackageInfo = lang;
                break;

            case Messages.SW_UPDATE_PACKAGE_FILE_SIZE: // update package file size
                Log.d(TAG, "UI msg: Update package file size");

                // Package size in bytes, shown in MB
                double packageSize = (Integer) msgData / 1024.0 / 1024.0;
                displayTextView(mDisplayPackageSizeTitle, "Package Size:");
                displayTextView(mDisplayPackageSizeInfo, twoDecimalPlacesFormat.format(packageSize) + " MB");
                // Saved so TRANSFER_PROGRESS can redraw the size without another size message.
                currentPackageSize = packageSize;
                break;

            case Messages.UPGRADE_STATUS_STARTED: // upgrade started
                Log.d(TAG,  "UI msg: Upgrade status - started");

                // Only reveals the package views. Their text comes from earlier AVAILABLE,
                // LANGUAGE_PACK_UPDATE and FILE_SIZE messages.
                mDisplayLatestSwVersionTitle.setVisibility(View.VISIBLE);
                mDisplayLatestSwVersionInfo.setVisibility(View.VISIBLE);
                mDisplayPackageSizeTitle.setVisibility(View.VISIBLE);
                mDisplayPackageSizeInfo.setVisibility(View.VISIBLE);

                break;

            case Messages.UPGRADE_STATUS_TRANSFER_STARTED: // transfer started
                Log.d(TAG,  "UI msg: Upgrade status - transfer started");

                // The info icon replaces the tick and the progress bar appears. The status text
                // depends on whether the service reports a language update.
                mDisplaySwStatus.setVisibility(View.VISIBLE);
                mDisplayLatestSwVersionInfo.setVisibility(View.VISIBLE);
                mDisplayUpdateProgressPercentage.setVisibility(View.VISIBLE);

                mIconTick.setVisibility(View.INVISIBLE);
                mIconInfo.setVisibility(View.VISIBLE);
                mProgressBarTransferring.setVisibility(View.VISIBLE);
                if(mMSIAccyMgmtSvc.getLangUpdating()) {
                    displayTextView(mDisplaySwStatus, "Transferring language package...");
                } else {
                    displayTextView(mDisplaySwStatus, "Transferring software package...");
                }
                break;

            case Messages.UPGRADE_STATUS_TRANSFER_PROGRESS: // transferring, progress in percent
                // Cast received Message object Update Package Info
                Integer transferProgress = (Integer) msgData;

                // Every visibility and text is set again on each tick. A single progress message
                // can therefore draw the whole transfer view, even when the start message was
                // missed.
                mDisplaySwStatus.setVisibility(View.VISIBLE);
                mDisplayLatestSwVersionInfo.setVisibility(View.VISIBLE);
                mDisplayUpdateProgressPercentage.setVisibility(View.VISIBLE);

                mIconTick.setVisibility(View.INVISIBLE);
                mIconInfo.setVisibility(View.VISIBLE);
                mProgressBarTransferring.setVisibility(View.VISIBLE);

                mDisplayLatestSwVersionTitle.setVisibility(View.VISIBLE);
                mDisplayPackageSizeTitle.setVisibility(View.VISIBLE);
                mDisplayPackageSizeInfo.setVisibility(View.VISIBLE);

                if(mMSIAccyMgmtSvc.getLangUpdating()) {
                    displayTextView(mDisplaySwStatus, "Transferring language package...");
                    displayTextView(mDisplayLatestSwVersionTitle, "Language Package:");
                } else {
                    displayTextView(mDisplaySwStatus, "Transferring software package...");
                    displayTextView(mDisplayLatestSwVersionTitle, "Latest Software Version:");
                }

                // Reads the static values set by earlier cases. Before any size message,
                // currentPackageSize is still -1 and prints as "-1 MB".
                displayTextView(mDisplayLatestSwVersionInfo, currentPackageInfo);

                displayTextView(mDisplayPackageSizeTitle, "Package Size:");
                displayTextView(mDisplayPackageSizeInfo, twoDecimalPlacesFormat.format(currentPackageSize) +" MB");
                updateProgress(transferProgress);
                break;

            case Messages.UPGRADE_STATUS_TRANSFER_FINISHED: // transfer finished
                Log.d(TAG,  "UI msg: Upgrade status - transfer finished");

                mDisplaySwStatus.setVisibility(View.VISIBLE);
                // The label and bar are reset to zero and hidden, so a later transfer starts from
                // an empty bar.
                mDisplayUpdateProgressPercentage.setText("0%");
                mDisplayUpdateProgressPercentage.setVisibility(View.INVISIBLE);

                mIconInfo.setVisibility(View.VISIBLE);
                mProgressBarTransferring.setProgress(0);
                mProgressBarTransferring.setVisibility(View.INVISIBLE);

                // The Update Now and Later buttons appear only after a transfer finishes; 205, 206
                // and 299 hide them again with GONE.
                mButtonUpdateNow.setVisibility(View.VISIBLE);
                mButtonUpdateLater.setVisibility(View.VISIBLE);

                // Chooses the ready text by update kind, as the transfer cases do.
                if (mMSIAccyMgmtSvc.getLangUpdating()) {
                    displayTextView(mDisplaySwStatus, "Updated language package is Ready!");
                } else {
                    displayTextView(mDisplaySwStatus, "Updated software package is Ready!");
                }
                break;

            // An upgrade error hides the package details, progress, icons and update buttons,
            // leaving only the status text.
            case Messages.UPGRADE_STATUS_ERROR: // upgrade error
                Log.d(TAG,  "UI msg: Upgrade status - error");

                // Clears both icons and both progress indicators. Nothing suggests an update is
                // still under way, and only the error text remains.
                mDisplaySwStatus.setVisibility(View.VISIBLE);
                mDisplayLatestSwVersionTitle.setVisibility(View.INVISIBLE);
                mDisplayLatestSwVersionInfo.setVisibility(View.INVISIBLE);
                mDisplayPackageSizeTitle.setVisibility(View.INVISIBLE);
                mDisplayPackageSizeInfo.setVisibility(View.INVISIBLE);
                mDisplayDeviceUpdatingWarningMsg.setVisibility(View.INVISIBLE);

                mDisplayUpdateProgressPercentage.setText("0%");
                mDisplayUpdateProgressPercentage.setVisibility(View.INVISIBLE);

                mIconInfo.setVisibility(View.INVISIBLE);
                mIconWarningRed.setVisibility(View.INVISIBLE);

                mProgressBarTransferring.setProgress(0);
                mProgressBarTransferring.setVisibility(View.INVISIBLE);
                mLoadingBarApplyingUpdate.setVisibility(View.INVISIBLE);
                mButtonUpdateNow.setVisibility(View.GONE);
                mButtonUpdateLater.setVisibility(View.GONE);

                displayTextView(mDisplaySwStatus, "Upgrade Error! Please reconnect device.");
                break;

            case Messages.UPGRADE_STATUS_FINISHED: // upgrade finished
                Log.d(TAG,  "UI msg: Upgrade status - finished");

                // Adds the tick and the finished text. Every other view keeps the state the
                // applying stage left.
                mIconTick.setVisibility(View.VISIBLE);
                displayTextView(mDisplaySwStatus, "Update finished !");
                break;

            case Messages.UPGRADE_APPLYING: // applying update
                Log.d(TAG,  "UI msg: Upgrade - applying");

                // The warning icon and loading bar replace the info icon. The buttons are set to
                // GONE so an update being applied cannot be accepted again.
                mDisplaySwStatus.setVisibility(View.VISIBLE);
                mDisplayDeviceUpdatingWarningMsg.setVisibility(View.VISIBLE);

                mIconInfo.setVisibility(View.INVISIBLE);
                mIconWarningRed.setVisibility(View.VISIBLE);
                mLoadingBarApplyingUpdate.setVisibility(View.VISIBLE);

                mButtonUpdateNow.setVisibility(View.GONE);
                mButtonUpdateLater.setVisibility(View.GONE);

                if (mMSIAccyMgmtSvc.getLangUpdating()) {
                    displayTextView(mDisplaySwStatus, "Applying language package...please wait...");
                } else {
                    displayTextView(mDisplaySwStatus, "Applying software package...please wait...");
                }
                break;

            case Messages.UPGRADE_STATUS_FINISHED_GET_DEVICE_INFO_FAILED:
                // This message is received when Upgrade was sent successfully but
                // Accessory Manager Service failed to get latest device information after reboot
                Log.d(TAG,  "UI msg: Upgrade status - upgrade finished but failed to get latest device info");

                // Resets the same views as the upgrade-error case. Only the final message text
                // differs.
                mDisplaySwStatus.setVisibility(View.VISIBLE);

                mDisplayLatestSwVersionTitle.setVisibility(View.INVISIBLE);
                mDisplayLatestSwVersionInfo.setVisibility(View.INVISIBLE);
                mDisplayPackageSizeTitle.setVisibility(View.INVISIBLE);
                mDisplayPackageSizeInfo.setVisibility(View.INVISIBLE);
                mDisplayDeviceUpdatingWarningMsg.setVisibility(View.INVISIBLE);

                mDisplayUpdateProgressPercentage.setText("0%");
                mDisplayUpdateProgressPercentage.setVisibility(View.INVISIBLE);

                mIconInfo.setVisibility(View.INVISIBLE);
                mIconWarningRed.setVisibility(View.INVISIBLE);
                mProgressBarTransferring.setProgress(0);
                mProgressBarTransferring.setVisibility(View.INVISIBLE);
                mLoadingBarApplyingUpdate.setVisibility(View.INVISIBLE);
                mButtonUpdateNow.setVisibility(View.GONE);
                mButtonUpdateLater.setVisibility(View.GONE);

                displayTextView(mDisplaySwStatus, "Failed to retrieve latest device info! Please reconnect device.");
                break;

            default:
                // Unknown ids are logged and change nothing on screen.
                Log.d(TAG, "Received Unknown Message: " + msgid);
                break;
        }
    }

    // Language support
    private void displayLangSelection(boolean visibility) {
        // True rebuilds the adapter from the service's list. A null or empty list leaves the
        // spinner as it was. False only hides the spinner and its title.
        if(visibility) {
            String[] langList = mMSIAccyMgmtSvc.getLanguageList();
            if (langList != null) {
                if (langList.length > 0) {
                    // One slot longer than the service list: the reset entry sits at index 0 and
                    // the languages shift up by one. Example: ["English","French"] becomes [reset,
                    // "English", "French"].
                    mLangList = new String[langList.length+1];
                    mLangList[0] = getResources().getString(R.string.lang_reset_entry);
                    System.arraycopy(langList, 0, mLangList, 1, langList.length);
                    ArrayAdapter<String> lAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mLangList);
                    lAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mDisplayLangSpinner.setAdapter(lAdapter);
                    mDisplayLangSpinnerTitle.setVisibility(View.VISIBLE);
                    mDisplayLangSpinner.setVisibility(View.VISIBLE);
                    // getPosition returns the language's index in mLangList, or -1 if the
                    // service's language is missing. When this selection triggers onItemSelected,
                    // that method's first check drops it, because the item equals the service's
                    // language.
                    int rowPosition = lAdapter.getPosition(mMSIAccyMgmtSvc.getLanguage());
                    mDisplayLangSpinner.setSelection(rowPosition);
                }
            }
        } else {
            mDisplayLangSpinnerTitle.setVisibility(View.INVISIBLE);
            mDisplayLangSpinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first, so the output is twice the
     * input length. An empty array gives "".
     */
    private static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns the signed byte into 0..255, so shifting right by 4 gives an
            // index of 0..15. Example: bytes {0x0A, (byte)0xFF} give "0AFF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * runOnUiThread runs the Runnable at once on the UI thread and posts it from any other thread.
     * The final parameters are captured by the Runnable.
     */
    public void displayTextView(final TextView textView, final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                textView.setText(msg);
            }
        });
    }

    /**
     * Sets the bar and the percent label in one Runnable so they change together. Example: 42 sets
     * the bar to 42 and the label to "42%".
     */
    protected void updateProgress(final int progress) {
        runOnUiThread(new Runnable() {
            public void run() {
                mProgressBarTransferring.setProgress(progress);
                String progressMessage = progress + "%";
                mDisplayUpdateProgressPercentage.setText(progressMessage);
            }
        });
    }

    /**
     * Rebuilds the screen after (re)binding by replaying the same message ids the service sends
     * live, in the order they would have arrived. Order matters: DEVICE_STATUS_CONNECTED first
     * makes the device views visible, the file size and package messages fill currentPackageSize
     * and currentPackageInfo before the progress message redraws from them, and
     * DEVICE_STATUS_DISCONNECTED comes last so "Disconnected" overrides "Connected".
     */
    private void loadInitialDisplay() {
        // Retrieve current display info from Accessory Management Service
        MSIDisplayInfo currentDisplayInfo = mMSIAccyMgmtSvc.getCurrentDisplayInfo();
        // The service's stored state picks which sequence of messages below is replayed.
        int currentDisplayState = currentDisplayInfo.getCurrentDisplayState();
        boolean connectionStatus = false;
        MSIDeviceInfo deviceInfo = null;
        MSIUpdatePackageInfo updatePackageInfo = null;
        // Stays 0 unless the case reads a size from the display info.
        int updateFirmwareSize = 0;

        switch (currentDisplayState) {
            case ConnectedDeviceUpdateState.NO_CONNECTED_DEVICE_STATE:
                Log.d(TAG, "Loading Initial Display Status: NO_CONNECTED_DEVICE_STATE. No initial display required");
                // When the service also reports no device, the screen switches to
                // NoDeviceConnectedActivity and finish ends this one, whose onDestroy then
                // unbinds. If a device is connected but its state has not moved on yet, the screen
                // stays blank until live messages arrive.
                if (!mMSIAccyMgmtSvc.isMsiDeviceConnected()) {
                    Log.d(TAG, "start NoDeviceConnectedActivity");
                    Intent intent = new Intent(MainActivity.this, NoDeviceConnectedActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;

            case ConnectedDeviceUpdateState.CONNECTED_DEVICE_INFO_RETRIEVED_STATE:
                // Each connected-state case below starts with DEVICE_STATUS_CONNECTED to show the
                // device views, then the messages for its stage. If the connection has dropped, it
                // ends with DEVICE_STATUS_DISCONNECTED.
                connectionStatus = currentDisplayInfo.getCurrentConnectionStatus();
                deviceInfo = currentDisplayInfo.getCurrentDeviceInfo();
                Log.d(TAG, "Loading Initial Display: CONNECTED_DEVICE_INFO_RETRIEVED_STATE.Connection Status: " + connectionStatus);

                loadDisplay(Messages.DEVICE_STATUS_CONNECTED, deviceInfo);
                if (!connectionStatus) {
                    loadDisplay(Messages.DEVICE_STATUS_DISCONNECTED, null);
                }
                break;

            case ConnectedDeviceUpdateState.CONNECTED_DEVICE_CHECKING_FOR_UPDATE_STATE:
                connectionStatus = currentDisplayInfo.getCurrentConnectionStatus();
                deviceInfo = currentDisplayInfo.getCurrentDeviceInfo();
                Log.d(TAG, "Loading Initial Display: CONNECTED_DEVICE_CHECKING_FOR_UPDATE_STATE.Connection Status: " + connectionStatus);

                loadDisplay(Messages.DEVICE_STATUS_CONNECTED, deviceInfo);
                loadDisplay(Messages.SW_UPDATE_STATUS_CHECKING, null);
                if (!connectionStatus) {
                    loadDisplay(Messages.DEVICE_STATUS_DISCONNECTED, null);
                }
                break;

            case ConnectedDeviceUpdateState.CONNECTED_DEVICE_CHECKING_FOR_UPDATE_ERROR_STATE:
                connectionStatus = currentDisplayInfo.getCurrentConnectionStatus();
                deviceInfo = currentDisplayInfo.getCurrentDeviceInfo();
                Log.d(TAG, "Loading Initial Display: CONNECTED_DEVICE_CHECKING_FOR_UPDATE_ERROR_STATE.Connection Status: " + connectionStatus);

                loadDisplay(Messages.DEVICE_STATUS_CONNECTED, deviceInfo);
                loadDisplay(Messages.SW_UPDATE_STATUS_ERROR_WHILE_CHECKING, null);
                if (!connectionStatus) {
                    loadDisplay(Messages.DEVICE_STATUS_DISCONNECTED, null);
                }
                break;

            case ConnectedDeviceUpdateState.CONNECTED_DEVICE_UP_TO_DATE_STATE:
                connectionStatus = currentDisplayInfo.getCurrentConnectionStatus();
                deviceInfo = currentDisplayInfo.getCurrentDeviceInfo();
                Log.d(TAG, "Loading Initial Display: CONNECTED_DEVICE_UP_TO_DATE_STATE.Connection Status: " + connectionStatus);

                loadDisplay(Messages.DEVICE_STATUS_CONNECTED, deviceInfo);
                loadDisplay(Messages.SW_UPDATE_STATUS_UP_TO_DATE, null);
                if (!connectionStatus) {
                    loadDisplay(Messages.DEVICE_STATUS_DISCONNECTED, null);
                }
                break;

            case ConnectedDeviceUpdateState.CONNECTED_DEVICE_DOWNLOADING_UPDATE_STATE:
                connectionStatus = currentDisplayInfo.getCurrentConnectionStatus();
                deviceInfo = currentDisplayInfo.getCurrentDeviceInfo();
                Log.d(TAG, "Loading Initial Display: CONNECTED_DEVICE_DOWNLOADING_UPDATE_STATE.Connection Status: " + connectionStatus);

                loadDisplay(Messages.DEVICE_STATUS_CONNECTED, deviceInfo);
                loadDisplay(Messages.SW_UPDATE_STATUS_DOWNLOADING, null);
                if (!connectionStatus) {
                    loadDisplay(Messages.DEVICE_STATUS_DISCONNECTED, null);
                }
                break;

            // The download error state draws nothing.
            case ConnectedDeviceUpdateState.CONNECTED_DEVICE_DOWNLOADING_UPDATE_ERROR_STATE:
                break;

            case ConnectedDeviceUpdateState.CONNECTED_DEVICE_UPDATE_DOWNLOAD_COMPLETE_STATE:
                connectionStatus = currentDisplayInfo.getCurrentConnectionStatus();
                deviceInfo = currentDisplayInfo.getCurrentDeviceInfo();
                // This stage shows only the device and the size. The size text is filled but stays
                // hidden, because no message here reveals the package fields.
                updateFirmwareSize = currentDisplayInfo.getUpdateFirmwareSize();
                Log.d(TAG, "Loading Initial Display: CONNECTED_DEVICE_UPDATE_DOWNLOAD_COMPLETE_STATE.Connection Status: " + connectionStatus);

                loadDisplay(Messages.DEVICE_STATUS_CONNECTED, deviceInfo);
                // The int size is autoboxed to Integer, the type the file size case casts to.
                loadDisplay(Messages.SW_UPDATE_PACKAGE_FILE_SIZE, updateFirmwareSize);
                if (!connectionStatus) {
                    loadDisplay(Messages.DEVICE_STATUS_DISCONNECTED, null);
                }
                break;

            case ConnectedDeviceUpdateState.CONNECTED_DEVICE_STARTING_UPDATE_STATE:
                connectionStatus = currentDisplayInfo.getCurrentConnectionStatus();
                deviceInfo = currentDisplayInfo.getCurrentDeviceInfo();
                updateFirmwareSize = currentDisplayInfo.getUpdateFirmwareSize();
                updatePackageInfo = currentDisplayInfo.getUpdatePackageInfo();
                Log.d(TAG, "Loading Initial Display: CONNECTED_DEVICE_STARTING_UPDATE_STATE.Connection Status: " + connectionStatus);

                // As in the download-complete stage, the size and version texts are filled but
                // stay hidden, because UPGRADE_STATUS_STARTED is not replayed.
                loadDisplay(Messages.DEVICE_STATUS_CONNECTED, deviceInfo);
                loadDisplay(Messages.SW_UPDATE_PACKAGE_FILE_SIZE, updateFirmwareSize);
                loadDisplay(Messages.SW_UPDATE_STATUS_AVAILABLE, updatePackageInfo);
                if (!connectionStatus) {
                    loadDisplay(Messages.DEVICE_STATUS_DISCONNECTED, null);
                }
                break;

            case ConnectedDeviceUpdateState.CONNECTED_DEVICE_UPDATE_TRANSFER_IN_PROGRESS_STATE:
                connectionStatus = currentDisplayInfo.getCurrentConnectionStatus();
                deviceInfo = currentDisplayInfo.getCurrentDeviceInfo();
                updateFirmwareSize = currentDisplayInfo.getUpdateFirmwareSize();
                updatePackageInfo = currentDisplayInfo.getUpdatePackageInfo();
                // The stored percentage is replayed as one progress message. For example, 37 shows
                // a bar at 37 and "37%".
                int progress = currentDisplayInfo.getUpgradeProgressPercentage();
                Log.d(TAG, "Loading Initial Display: CONNECTED_DEVICE_UPDATE_TRANSFER_IN_PROGRESS_STATE.Connection Status: " + connectionStatus);

                loadDisplay(Messages.DEVICE_STATUS_CONNECTED, deviceInfo);
                loadDisplay(Messages.SW_UPDATE_PACKAGE_FILE_SIZE, updateFirmwareSize);
                loadDisplay(Messages.SW_UPDATE_STATUS_AVAILABLE, updatePackageInfo);
                // TRANSFER_STARTED runs before the progress message, so the status text and icons
                // match a live transfer.
                loadDisplay(Messages.UPGRADE_STATUS_TRANSFER_STARTED, null);
                loadDisplay(Messages.UPGRADE_STATUS_TRANSFER_PROGRESS, progress);
                if (!connectionStatus) {
                    loadDisplay(Messages.DEVICE_STATUS_DISCONNECTED, null);
                }
                break;

            case ConnectedDeviceUpdateState.CONNECTED_DEVICE_UPDATE_TRANSFER_COMPLETE:
                connectionStatus = currentDisplayInfo.getCurrentConnectionStatus();
                deviceInfo = currentDisplayInfo.getCurrentDeviceInfo();
                updateFirmwareSize = currentDisplayInfo.getUpdateFirmwareSize();
                updatePackageInfo = currentDisplayInfo.getUpdatePackageInfo();
                Log.d(TAG, "Loading Initial Display: CONNECTED_DEVICE_UPDATE_TRANSFER_COMPLETE.Connection Status: " + connectionStatus);

                loadDisplay(Messages.DEVICE_STATUS_CONNECTED, deviceInfo);
                loadDisplay(Messages.SW_UPDATE_PACKAGE_FILE_SIZE, updateFirmwareSize);
                loadDisplay(Messages.SW_UPDATE_STATUS_AVAILABLE, updatePackageInfo);
                loadDisplay(Messages.UPGRADE_STATUS_TRANSFER_STARTED, null);
                // The bar is set to 100 and then TRANSFER_FINISHED resets it to 0 and hides it.
                // The lasting effect is the ready text and the visible update buttons.
                loadDisplay(Messages.UPGRADE_STATUS_TRANSFER_PROGRESS, 100);
                loadDisplay(Messages.UPGRADE_STATUS_TRANSFER_FINISHED, null);
                if (!connectionStatus) {
                    loadDisplay(Messages.DEVICE_STATUS_DISCONNECTED, null);
                }
                break;

            case ConnectedDeviceUpdateState.CONNECTED_DEVICE_APPLYING_UPDATE_STATE:
                connectionStatus = currentDisplayInfo.getCurrentConnectionStatus();
                deviceInfo = currentDisplayInfo.getCurrentDeviceInfo();
                updateFirmwareSize = currentDisplayInfo.getUpdateFirmwareSize();
                updatePackageInfo = currentDisplayInfo.getUpdatePackageInfo();
                Log.d(TAG, "Loading Initial Display: CONNECTED_DEVICE_APPLYING_UPDATE_STATE.Connection Status: " + connectionStatus);

                loadDisplay(Messages.DEVICE_STATUS_CONNECTED, deviceInfo);
                loadDisplay(Messages.SW_UPDATE_PACKAGE_FILE_SIZE, updateFirmwareSize);
                loadDisplay(Messages.SW_UPDATE_STATUS_AVAILABLE, updatePackageInfo);
                loadDisplay(Messages.UPGRADE_STATUS_TRANSFER_STARTED, null);
                loadDisplay(Messages.UPGRADE_STATUS_TRANSFER_PROGRESS, 100);
                loadDisplay(Messages.UPGRADE_STATUS_TRANSFER_FINISHED, null);
                // TRANSFER_FINISHED shows the update buttons, and UPGRADE_APPLYING, coming after
                // it, sets them to GONE again. Reversing the two would leave the buttons visible
                // during the apply.
                loadDisplay(Messages.UPGRADE_APPLYING, null);
                if (!connectionStatus) {
                    loadDisplay(Messages.DEVICE_STATUS_DISCONNECTED, null);
                }
                break;

            case ConnectedDeviceUpdateState.CONNECTED_DEVICE_UPDATE_ERROR_STATE:
                connectionStatus = currentDisplayInfo.getCurrentConnectionStatus();
                deviceInfo = currentDisplayInfo.getCurrentDeviceInfo();
                updateFirmwareSize = currentDisplayInfo.getUpdateFirmwareSize();
                updatePackageInfo = currentDisplayInfo.getUpdatePackageInfo();
                Log.d(TAG, "Loading Initial Display: CONNECTED_DEVICE_UPDATE_ERROR_STATE.Connection Status: " + connectionStatus);

                loadDisplay(Messages.DEVICE_STATUS_CONNECTED, deviceInfo);
                loadDisplay(Messages.SW_UPDATE_PACKAGE_FILE_SIZE, updateFirmwareSize);
                loadDisplay(Messages.SW_UPDATE_STATUS_AVAILABLE, updatePackageInfo);
                // The error case hides the package fields that the size and available messages
                // just filled.
                loadDisplay(Messages.UPGRADE_STATUS_ERROR, null);
                if (!connectionStatus) {
                    loadDisplay(Messages.DEVICE_STATUS_DISCONNECTED, null);
                }
                break;

            default:
                // Logged only, so the screen keeps the hidden state set in onCreate.
                Log.e(TAG, "Unexpected Initial Display Info State: " + currentDisplayState);
                break;
        }
    }

    /**
     * Static, so it holds no hidden reference to the activity, and the activity is reached only
     * through a WeakReference while messages wait in the queue. It is built in onServiceConnected
     * on the main thread, so the no-argument Handler uses the main Looper and messages reach
     * loadDisplay there.
     */
    static class MSIAccessoryManagementServiceMessageHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        MSIAccessoryManagementServiceMessageHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            // Once the activity has been collected, messages are dropped.
            if (activity != null) {
                activity.handleMessageFromService(msg);
            }
        }
    }
}
