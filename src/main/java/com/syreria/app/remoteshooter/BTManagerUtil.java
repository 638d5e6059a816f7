/*
 * Keeps one shared placeholder camera record for the state where no camera is set.
 * createNoProductCameraData builds the object on first use and resets every field on each call,
 * taking the product name from a string resource. getNoProductCameraData returns null until create
 * has run, or after clearNoProductCamera.
 */
package com.syreria.app.remoteshooter;

/**
 * 未設定(NoProduct)用のカメラデータを保持するクラス
 */
public class BTManagerUtil {
    private static BTCameraData mNoProductCameraData = null;

    public static void createNoProductCameraData() {
        if(mNoProductCameraData == null){
            mNoProductCameraData = new BTCameraData();
        }
        // Fields are reset even when the object is reused, so an SSID set earlier by
        // updateNoProductCameraSSID is overwritten with "".
        mNoProductCameraData.mCameraLocalName = "";
        mNoProductCameraData.mSerialNumber = "";
        mNoProductCameraData.mServiceState = BTCamera.ServiceState.NOT_CONNECTED;
        mNoProductCameraData.mCameraProductName = RemoteshooterApplication.getRemoteshooterApplicationContext().getResources().getString(R.string.M_MSG_TOP_NO_SET);
        mNoProductCameraData.mBleProtocolVersion = -1;
        mNoProductCameraData.mCameraFirmwareVersion = "";
        mNoProductCameraData.mLensProductName = "";
        mNoProductCameraData.mLensFirmwareVersion = "";
        mNoProductCameraData.mSSID = "";
        mNoProductCameraData.mConnectedDeviceDisconnectedReason = 0;
        mNoProductCameraData.mAPState = 0;
        mNoProductCameraData.mTransferState = 0;
    }

    public static BTCameraData getNoProductCameraData(){
        return mNoProductCameraData;
    }

    public static void updateNoProductCameraSSID(String ssid){
        // Needs createNoProductCameraData to have run first; while the record is null this throws
        // NullPointerException.
        mNoProductCameraData.mSSID = ssid;
    }

    public static void clearNoProductCamera() {
        // The next create builds a new object, while references obtained earlier from
        // getNoProductCameraData still point to the old one.
        mNoProductCameraData = null;
    }

}
