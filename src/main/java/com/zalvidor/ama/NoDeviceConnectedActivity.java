/*
 * Screen shown while no headset is connected. It records its running and visible state in
 * MSIDeviceManagerApplication, and each time it comes to the foreground it hands over to
 * MainActivity if a device is connected or a notification is showing.
 */
package com.zalvidor.ama;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class NoDeviceConnectedActivity extends AppCompatActivity
{
    private static final String TAG = "NoDevConnectedActivity";
    private MSIDeviceManagerApplication mMSIDeviceManagerApplication;
    private MSIAccessoryManagementService mMSIAccyMgmtSvc;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate is running");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_no_device_connected);

        mMSIDeviceManagerApplication = (MSIDeviceManagerApplication)getApplication();
        // Cleared again in onDestroy, so this flag spans the instance's whole lifetime rather than
        // its time on screen.
        mMSIDeviceManagerApplication.setNoDeviceConnectedActivityRunning(true);

        mMSIAccyMgmtSvc = new MSIAccessoryManagementService();

    }

    @Override
    public void onStart()
    {
        Log.d(TAG, "Activity started");
        super.onStart();

        // Feeds getIsApplicationVisible, which MSIServiceStarter uses to choose between
        // startService and startForegroundService.
        mMSIDeviceManagerApplication.setNoDeviceConnectedActivityVisible(true);

        Log.d(TAG, "isMsiDeviceConnected: "+ mMSIAccyMgmtSvc.isMsiDeviceConnected());
        if(mMSIAccyMgmtSvc.isMsiDeviceConnected() || mMSIDeviceManagerApplication.getIsNotificationVisible())
        {
            // This activity is not finished, so it stays in the back stack beneath MainActivity.
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "Activity stopped");
        super.onStop();

        mMSIDeviceManagerApplication.setNoDeviceConnectedActivityVisible(false);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Activity destroyed");

        mMSIDeviceManagerApplication.setNoDeviceConnectedActivityRunning(false);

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
        // Sends the task to the background instead of finishing, so a Back press does not destroy
        // this activity and its running flag stays true.
        moveTaskToBack(true);
    }
}
