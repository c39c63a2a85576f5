/*
 * Launch screen: it tells MSIAccessoryManagementService the app was launched and waits half a
 * second. It then opens MainActivity when a device is connected or a notification is showing, and
 * NoDeviceConnectedActivity otherwise, finishing itself either way. Its visible flag in the shared
 * application object counts the splash as the app being in the foreground.
 */
package com.zalvidor.ama;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class SplashScreenActivity extends AppCompatActivity
{
    /**
     * Delay in milliseconds before routing, as passed to postDelayed.
     */
    private static final int SPLASH_TIME_OUT = 500;
    private MSIDeviceManagerApplication mMSIDeviceManagerApplication;
    private static final String TAG = "SplashScreenActivity";
    private MSIAccessoryManagementService mMSIAccyMgmtSvc;
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        mMSIAccyMgmtSvc = new MSIAccessoryManagementService();
        mMSIDeviceManagerApplication = (MSIDeviceManagerApplication)getApplication();
        // The service start is requested before the delay begins, so the connection check runs at
        // least 500 ms after it.
        Intent appLaunchIntent = new Intent(getBaseContext(), MSIAccessoryManagementService.class);
        appLaunchIntent.setAction(MSIAccessoryManagementService.ACTION_APP_LAUNCHED);
        startService(appLaunchIntent);

        // The Handler is created on the UI thread; onDestroy cancels the runnable, so a destroyed
        // instance routes nothing. It still runs if the activity only stops within the delay.
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "onCreate isMsiDeviceConnected: "+mMSIAccyMgmtSvc.isMsiDeviceConnected());
                // A connected device wins; the notification flag is only consulted when none is
                // connected.
                if(mMSIAccyMgmtSvc.isMsiDeviceConnected())
                    startMainActivity();
                else
                {
                    if(mMSIDeviceManagerApplication.getIsNotificationVisible() == true) //if notification is visible then start mainactivity
                        startMainActivity();
                    else
                        startNoDeviceConnectedActivity();
                }
            }
        }, SPLASH_TIME_OUT);
    }

    private void startMainActivity()
    {
        Log.d(TAG, "start MainActivity");
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    private void startNoDeviceConnectedActivity()
    {
        Log.d(TAG, "start NoDeviceConnectedActivity");
        Intent mainIntent = new Intent(this, NoDeviceConnectedActivity.class);
        startActivity(mainIntent);
        finish();
    }

    @Override
    public void onStart()
    {
        Log.d(TAG, "Activity started");
        super.onStart();
        // The splash sets only a visible flag; it has no running flag in the application object.
        mMSIDeviceManagerApplication.setSplashScreenActivityVisible(true);
    }

    @Override
    public void onStop()
    {
        Log.d(TAG, "Activity stopped");
        super.onStop();
        // Cleared on stop, so while hidden the splash no longer makes MSIServiceStarter treat the
        // app as visible.
        mMSIDeviceManagerApplication.setSplashScreenActivityVisible(false);
    }


    @Override
    public void onDestroy()
    {
        Log.d(TAG, "Activity destroyed");
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "Activity resumed");
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "Activity paused");
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        // Back press is ignored on the splash screen
    }

}
