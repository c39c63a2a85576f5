/*
 * Starts MSIAccessoryManagementService with ACTION_DEVICE_CONNECTED when a headset profile
 * connection reaches the connected state; other broadcasts and states are ignored.
 */
package com.zalvidor.ama;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MSIServiceStarter extends BroadcastReceiver
{
    private static final String TAG = "MSIServiceStarter";

    MSIDeviceManagerApplication mMSIDeviceManagerApplication = null;

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        String action = intent.getAction();

        // The cast assumes the application class is MSIDeviceManagerApplication and throws
        // ClassCastException otherwise.
        mMSIDeviceManagerApplication = (MSIDeviceManagerApplication)context.getApplicationContext();

        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // A missing extra yields -1, which never equals STATE_CONNECTED.
            int newState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
            if(newState == BluetoothProfile.STATE_CONNECTED)
            {
                Log.i(TAG, "Headset Connected!! Starting Service....");

                // Copying the broadcast keeps its extras, such as the device, while class and
                // action are replaced.
                Intent startIntent = new Intent(intent);
                startIntent.setClass(context, MSIAccessoryManagementService.class);
                startIntent.setAction(MSIAccessoryManagementService.ACTION_DEVICE_CONNECTED);
                // When no screen is in the foreground, startForegroundService is used, which
                // obliges the service to call startForeground soon after it starts.
                if(mMSIDeviceManagerApplication.getIsApplicationVisible() == true)
                {
                    Log.d(TAG, "Application visible. Starting Service");
                    context.startService(startIntent);
                }
                else
                {
                    Log.d(TAG, "Application not visible. Starting foreground Service");
                    context.startForegroundService(startIntent);
                }
            }
        }
    }
}
