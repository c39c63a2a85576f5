/*
 * Bundles one snapshot of what the screen should show about the connected device. The update state
 * is chosen at construction; device info, update package info, firmware size, progress percentage
 * and connection status are set afterwards through setters. The state has no setter, so a new
 * state means a new object.
 */
package com.zalvidor.ama;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MSIDisplayInfo
{
    @IntDef({ConnectedDeviceUpdateState.NO_CONNECTED_DEVICE_STATE,ConnectedDeviceUpdateState.CONNECTED_DEVICE_INFO_RETRIEVED_STATE,
            ConnectedDeviceUpdateState.CONNECTED_DEVICE_CHECKING_FOR_UPDATE_STATE,
            ConnectedDeviceUpdateState.CONNECTED_DEVICE_CHECKING_FOR_UPDATE_ERROR_STATE,
            ConnectedDeviceUpdateState.CONNECTED_DEVICE_UP_TO_DATE_STATE,
            ConnectedDeviceUpdateState.CONNECTED_DEVICE_DOWNLOADING_UPDATE_STATE,ConnectedDeviceUpdateState.CONNECTED_DEVICE_DOWNLOADING_UPDATE_ERROR_STATE,
            ConnectedDeviceUpdateState.CONNECTED_DEVICE_UPDATE_DOWNLOAD_COMPLETE_STATE,
            ConnectedDeviceUpdateState.CONNECTED_DEVICE_STARTING_UPDATE_STATE,
            ConnectedDeviceUpdateState.CONNECTED_DEVICE_UPDATE_TRANSFER_IN_PROGRESS_STATE,
            ConnectedDeviceUpdateState.CONNECTED_DEVICE_UPDATE_TRANSFER_COMPLETE,
            ConnectedDeviceUpdateState.CONNECTED_DEVICE_APPLYING_UPDATE_STATE,
            ConnectedDeviceUpdateState.CONNECTED_DEVICE_UPDATE_ERROR_STATE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectedDeviceUpdateState
    {
        // Values run from 1 to 13 without gaps; 0 is not among them.
        int NO_CONNECTED_DEVICE_STATE = 1;
        int CONNECTED_DEVICE_INFO_RETRIEVED_STATE = 2;
        int CONNECTED_DEVICE_CHECKING_FOR_UPDATE_STATE = 3;
        int CONNECTED_DEVICE_CHECKING_FOR_UPDATE_ERROR_STATE = 4;
        int CONNECTED_DEVICE_UP_TO_DATE_STATE = 5;
        int CONNECTED_DEVICE_DOWNLOADING_UPDATE_STATE = 6;
        int CONNECTED_DEVICE_DOWNLOADING_UPDATE_ERROR_STATE = 7;
        int CONNECTED_DEVICE_UPDATE_DOWNLOAD_COMPLETE_STATE = 8;
        int CONNECTED_DEVICE_STARTING_UPDATE_STATE = 9;
        int CONNECTED_DEVICE_UPDATE_TRANSFER_IN_PROGRESS_STATE = 10;
        int CONNECTED_DEVICE_UPDATE_TRANSFER_COMPLETE = 11;
        int CONNECTED_DEVICE_APPLYING_UPDATE_STATE = 12;
        int CONNECTED_DEVICE_UPDATE_ERROR_STATE = 13;
    }

    private int mCurrentDisplayState;
    private MSIDeviceInfo mCurrentDeviceInfo;
    /**
     * Stays -1 until setUpdateFirmwareSize is called; the setter accepts any int without checks.
     */
    private int mUpdateFirmwareSize = -1;
    private MSIUpdatePackageInfo mUpdatePackageInfo;
    /**
     * Not range-checked: the setter stores whatever percentage it is given, and it reads 0 until
     * set.
     */
    private int mUpgradeProgressPercentage;
    private boolean mCurrentConnectionStatus;

    /**
     * Only the state is set here; device and package info stay null, progress 0 and connection
     * status false until their setters run.
     */
    public MSIDisplayInfo(int connectedDeviceUpdateState)
    {
        mCurrentDisplayState = connectedDeviceUpdateState;

    }

    public int getCurrentDisplayState()
    {
        return mCurrentDisplayState;
    }

    public MSIDeviceInfo getCurrentDeviceInfo()
    {
        return mCurrentDeviceInfo;
    }

    public void setCurrentDeviceInfo(MSIDeviceInfo info)
    {
        mCurrentDeviceInfo = info;
    }

    public int getUpdateFirmwareSize()
    {
        return mUpdateFirmwareSize;
    }

    public void setUpdateFirmwareSize(int transferSize)
    {
        mUpdateFirmwareSize = transferSize;
    }

    public MSIUpdatePackageInfo getUpdatePackageInfo()
    {
        return mUpdatePackageInfo;
    }

    public void setUpdatePackageInfo(MSIUpdatePackageInfo info)
    {
        mUpdatePackageInfo = info;
    }

    public int getUpgradeProgressPercentage()
    {
        return mUpgradeProgressPercentage;
    }

    public void setUpgradeProgressPercentage(int percentage)
    {
        mUpgradeProgressPercentage = percentage;
    }

    public boolean getCurrentConnectionStatus()
    {
        return mCurrentConnectionStatus;
    }

    public void setCurrentConnectionStatus(boolean connectionStatus)
    {
        mCurrentConnectionStatus = connectionStatus;
    }
}
