/*
 * Keeps process-wide flags for which screens exist and which are in the foreground, plus whether a
 * notification is showing. Activities set their flags from lifecycle callbacks, and
 * MSIServiceStarter reads getIsApplicationVisible to pick how to start the service. Every getter
 * and setter logs the value it handles.
 */
package com.zalvidor.ama;

import android.app.Application;
import android.util.Log;

public class MSIDeviceManagerApplication extends Application
{

    private static final String TAG = "MSIDevManagerApp";
    /**
     * NoDeviceConnectedActivity sets its visible flag in onStart and onStop and its running flag
     * in onCreate and onDestroy, so it can be running while not visible.
     */
    private boolean isMainActivityVisible = false;
    private boolean isNoDeviceConnectedActivityVisible = false;
    private boolean isSplashScreenActivityVisible = false;
    private boolean isMainActivityRunning = false;
    private boolean isNoDeviceConnectedActivityRunning = false;
    private boolean isNotificationVisible = false; // if notification visible then mainactivity should be shown even if no device connected

    public boolean getIsApplicationVisible()
    {
        // The app counts as visible when any one of the three screens is in the foreground;
        // running flags and the notification flag play no part. The non-short-circuit | evaluates
        // every operand, which makes no difference on plain boolean fields.
        boolean isApplicationVisible = (isMainActivityVisible | isSplashScreenActivityVisible | isNoDeviceConnectedActivityVisible);
        Log.d(TAG, "getIsApplicationVisible: "+ isApplicationVisible);
        return isApplicationVisible;
    }

    public void setMainActivityVisible(boolean isMainActivityVisible)
    {
        Log.d(TAG, "setMainActivityVisible: "+ isMainActivityVisible);
        this.isMainActivityVisible = isMainActivityVisible;
    }

    public void setNoDeviceConnectedActivityVisible(boolean isNoDeviceConnectedActivityVisible)
    {
        Log.d(TAG, "setNoDeviceConnectedActivityVisible: "+ isNoDeviceConnectedActivityVisible);
        this.isNoDeviceConnectedActivityVisible = isNoDeviceConnectedActivityVisible;
    }

    public void setSplashScreenActivityVisible(boolean isSplashScreenActivityVisible)
    {
        Log.d(TAG, "setSplashScreenActivityVisible: "+ isSplashScreenActivityVisible);
        this.isSplashScreenActivityVisible = isSplashScreenActivityVisible;
    }

    public void setMainActivityRunning(boolean isMainActivityRunning)
    {
        Log.d(TAG, "setMainActivityRunning: "+ isMainActivityRunning);
        this.isMainActivityRunning = isMainActivityRunning;
    }

    /**
     * Running flags have their own getters, whereas visible flags are only exposed combined
     * through getIsApplicationVisible.
     */
    public boolean getMainActivityRunning()
    {
        Log.d(TAG, "getMainActivityRunning: "+ isMainActivityRunning);
        return isMainActivityRunning;
    }

    public void setNoDeviceConnectedActivityRunning(boolean isNoDeviceConnectedActivityRunning)
    {
        Log.d(TAG, "setNoDeviceConnectedActivityRunning: "+ isNoDeviceConnectedActivityRunning);
        this.isNoDeviceConnectedActivityRunning = isNoDeviceConnectedActivityRunning;
    }

    public boolean getNoDeviceConnectedActivityRunning()
    {
        Log.d(TAG, "getNoDeviceConnectedActivityRunning: "+ isNoDeviceConnectedActivityRunning);
        return isNoDeviceConnectedActivityRunning;
    }

    public void setIsNotificationVisible(boolean isNotificationVisible)
    {
        Log.d(TAG, "setIsNotificationVisible: "+ isNotificationVisible);
        this.isNotificationVisible = isNotificationVisible;
    }

    public boolean getIsNotificationVisible()
    {
        Log.d(TAG, "getIsNotificationVisible: "+ isNotificationVisible);
        return isNotificationVisible;
    }

}
