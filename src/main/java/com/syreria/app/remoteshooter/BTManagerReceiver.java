/*
 * Turns incoming broadcast intents into Message objects and forwards them to one registered
 * Handler. onReceive logs the intent, picks a numeric what code from the action string, and copies
 * selected extras into a new Bundle in obj, or into obj or arg1 directly. registerHandler and
 * unRegisterHandler set or clear the single target. While no handler is registered, each message
 * is still built but never sent.
 */
package com.syreria.app.remoteshooter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class BTManagerReceiver extends BroadcastReceiver {
    /**
     * Tag passed to PhotoGateUtil.writeLog so that every received intent can be traced in the log.
     */
    private static String LOG_TAG = "com.syreria.app.remoteshooter.BTManagerReceiver";
    private final int EVENTTYPE_CONNECT_SUCCESS = 101;
    private final int EVENTTYPE_CONNECT_FAILED = 102;

    /**
     * Only destination for built messages; it is replaced by registerHandler and cleared by
     * unRegisterHandler, and null means messages are dropped.
     */
    private Handler mHandler = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logging happens before the action is examined, so unrecognized actions are recorded too.
        PhotoGateUtil.writeLog(LOG_TAG, "intent[" + intent.toString() + "]");

        String action = intent.getAction();

        Bundle extras = intent.getExtras();
        // The cast requires the application object to be a RemoteshooterApplication; any other
        // type throws ClassCastException here.
        RemoteshooterApplication rsApp = (RemoteshooterApplication)context.getApplicationContext();
        rsApp.getAppStatus();

        // A pooled Message starts with what 0 and obj null, and an action that matches no case
        // keeps those defaults and is still sent.
        Message message = Message.obtain();

        switch (action) {
            case "reservedPhotoReceiverStart":
                message.what = 100;
                break;

            case "reservedPhotoReceiverClose":
                message.what = 101;
                // getInt boxes the count into an Integer in obj and yields 0 when the key is
                // absent, so the handler must unbox it from obj.
                message.obj = extras.getInt("ReservedCount");
                break;
            case "reservedPhotoReceiverObjectCount":
                message.what = 104;
                message.obj = extras.getInt("ReservedCount");
                // This case carries two numbers: the current count in obj and the overall total in
                // arg1.
                message.arg1 = extras.getInt("ReservedAllNum");
                break;
            case "reservedPhotoReceiverOpenFailed":
                message.what = 103;
                break;
            case "reservedPhotoReceiverFinish":
                message.what = 102;
                message.obj = extras.getInt("ReservedCount");
                break;

            case "RECIEVE_NOTIFY_SDP":
                // When the intent has no extras, what stays 0 and obj stays null, so the handler
                // receives the default message rather than code 7.
                if(extras != null) {
                    message.what = 7;
                    // Only the two named strings are forwarded, in a new Bundle instead of the
                    // intent's own extras.
                    Bundle bundle = new Bundle();
                    bundle.putString("cameraName", extras.getString("cameraName"));
                    bundle.putString("ssid", extras.getString("ssid"));
                    message.obj = bundle;
                }
                break;

            case "RECIEVE_NOTIFY_READIMAGE":
                message.what = 8;
                // TODO:必要であれば実装
                break;

            case "RECIEVE_SDP_FIND":
                if(extras != null) {
                    message.what = 3;
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("BLEDetectedCamera", extras.getStringArrayList("BLEDetectedCamera"));
                    bundle.putStringArrayList("BLEDetectedCameraSerialNumber", extras.getStringArrayList("BLEDetectedCameraSerialNumber"));
                    message.obj = bundle;
                }
                break;

            case "pairingRegistToInvalidCamera":
            // Both actions fall through to code 5; the invalid-camera flag defaults to false when
            // the intent omits it.
            case "getDetectedCamera":
                if(extras != null) {
                    message.what = 5;
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("BLEDetectedCamera", extras.getStringArrayList("BLEDetectedCamera"));
                    bundle.putStringArrayList("BLEDetectedCameraSerialNumber", extras.getStringArrayList("BLEDetectedCameraSerialNumber"));
                    bundle.putBoolean("BLEDetectedSelectInvalidCamera", extras.getBoolean("BLEDetectedSelectInvalidCamera", false));
                    message.obj = bundle;
                }
                break;

            case "RECEIVE_SUPPORTED_RED_RECONNECT_FIND":
                if(extras != null) {
                    message.what = 30;
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("BLEDetectedCameraSupportedRED", extras.getBoolean("BLEDetectedCameraSupportedRED", false));
                    message.obj = bundle;
                }
                break;

            case "RECEIVE_SUPPORTED_RED_PAIRING_FIND":
                if(extras != null) {
                    message.what = 29;
                    Bundle bundle = new Bundle();
                    // The two-argument getString returns "" when the key is missing or null, so
                    // the handler always finds non-null name and serial strings.
                    bundle.putString("BLEDetectedCameraProductName", extras.getString("BLEDetectedCameraProductName", ""));
                    bundle.putString("BLEDetectedCameraSerialNumber", extras.getString("BLEDetectedCameraSerialNumber", ""));
                    bundle.putBoolean("BLEDetectedCameraSupportedRED", extras.getBoolean("BLEDetectedCameraSupportedRED", false));
                    message.obj = bundle;
                }
                break;

            case "receiveDisconnect_RED":
                message.what = 31;
                {
                    Bundle bundle = new Bundle();
                    // The raw ArrayList cast throws ClassCastException if something other than an
                    // ArrayList is stored under this key; a missing entry passes through as null.
                    bundle.putSerializable("BLEPairingCameraObj", (ArrayList)extras.getSerializable("BLEPairingCameraObj"));
                    bundle.putString("SerialNumber", extras.getString("SerialNumber"));
                    message.obj = bundle;
                }
                break;

            case "receivePairingCompleted":
                message.what = 9;
                {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("BLEPairingCameraObj", (ArrayList)extras.getSerializable("BLEPairingCameraObj"));
                    bundle.putString("BLECurrentCamera", extras.getString("BLECurrentCamera"));
                    String targetSerial = extras.getString("TargetSerial");
                    // TargetSerial is added only when present, so the forwarded Bundle lacks the
                    // key entirely when the intent did not carry it.
                    if(targetSerial != null) {
                        bundle.putString("TargetSerial", targetSerial);
                    }
                    message.obj = bundle;
                }
                break;

            case "receiveReconnectCompleted":
                message.what = 12;
                {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("BLEPairingCameraObj", (ArrayList)extras.getSerializable("BLEPairingCameraObj"));
                    // Both the current camera and the target serial are optional here and are
                    // copied only when non-null.
                    String currentCamera = extras.getString("BLECurrentCamera");
                    if(currentCamera != null) {
                        bundle.putString("BLECurrentCamera", currentCamera);
                    }
                    String targetSerial = extras.getString("TargetSerial");
                    if(targetSerial != null) {

                        bundle.putString("TargetSerial", targetSerial);
                    }
                    message.obj = bundle;
                }
                break;

            case "receiveReservedPhotoReceiver":
                message.what = 13;
                {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("BLEPairingCameraObj", (ArrayList)extras.getSerializable("BLEPairingCameraObj"));
                    bundle.putString("CameraSSID", extras.getString("CameraSSID"));
                    bundle.putString("SerialNumber", extras.getString("SerialNumber"));
                    message.obj = bundle;
                }
                break;

            case "receiveDisconnect":
                message.what = 11;
                {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("BLEPairingCameraObj", (ArrayList)extras.getSerializable("BLEPairingCameraObj"));
                    bundle.putString("SerialNumber", extras.getString("SerialNumber"));
                    message.obj = bundle;
                }
                break;

            case "getPairingCamera":
                message.what = 14;
                {
                    Bundle bundle = new Bundle();
                    String currentCamera = extras.getString("BLECurrentCamera");
                    if(currentCamera != null) {
                        bundle.putString("BLECurrentCamera", currentCamera);
                    }
                    String targetSerial = extras.getString("TargetSerial");
                    if(targetSerial != null) {
                        bundle.putString("TargetSerial", targetSerial);
                    }
                    bundle.putSerializable("BLEPairingCameraObj", (ArrayList)extras.getSerializable("BLEPairingCameraObj"));
                    message.obj = bundle;
                }
                break;

            case "getConnectedCamera":
                message.what = 15;
                // Here obj is the string list itself rather than a Bundle, so the handler must
                // cast it to a list.
                message.obj = extras.getStringArrayList("BLEConnectedCamera");
                break;

            case "receiveWLANConnectableState":
                message.what = 16;
                {
                    // A missing WLANConnectable reads as false and a missing Function reads as 0.
                    boolean connectable = extras.getBoolean("WLANConnectable", false);
                    int function = extras.getInt("Function");
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("WLANConnectable", connectable);
                    bundle.putString("SSID", extras.getString("SSID"));
                    bundle.putString("key_SerialNumber", extras.getString("key_SerialNumber"));
                    bundle.putInt("Function", function);
                    message.obj = bundle;
                }
                break;

            case "updateTransferState":
                message.what = 17;
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("SerialNumber", extras.getString("SerialNumber"));
                    bundle.putInt("APState", extras.getInt("APState"));
                    bundle.putInt("TransferState", extras.getInt("TransferState"));
                    message.obj = bundle;
                }
                break;

            case "getServiceStatus":
                message.what = 20;
                {
                    Bundle bundle = new Bundle();
                    bundle.putInt("APState", extras.getInt("APState"));
                    bundle.putInt("TransferState", extras.getInt("TransferState"));
                    bundle.putString("CameraLocalName", extras.getString("CameraLocalName"));
                    bundle.putString("CameraSerialNumber", extras.getString("CameraSerialNumber"));
                    bundle.putInt("WifiStatus", extras.getInt("WifiStatus"));
                    message.obj = bundle;
                }
                break;

            case "getCameraData":
                message.what = 21;
                {
                    // Only the first element is forwarded, so the list must hold at least one
                    // item; get(0) on an empty list throws IndexOutOfBoundsException.
                    ArrayList<?> array = (ArrayList<?>)extras.getSerializable("CameraData");
                    message.obj = array.get(0);
                }
                break;

            case "updateAPState":
                message.what = 19;
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("CameraSSID", extras.getString("CameraSSID"));
                    bundle.putInt("APState", extras.getInt("APState"));
                    bundle.putString("SerialNumber", extras.getString("SerialNumber"));
                    bundle.putString("key_SerialNumber", extras.getString("key_SerialNumber"));
                    message.obj = bundle;
                }
                break;

            case "notifyFWUpdateState":
                message.what = 22;
                // The update state goes in arg1 and obj is left null.
                message.arg1 = extras.getInt("fwUpdateState");
                break;

            // This and the following bare cases are pure signals that carry only a what code and
            // no payload.
            case "targetFirmwareUpCamera":
                message.what = 23;
                break;

            case "terminalBTSettingTurnOn":
                message.what = 25;
                break;

            case "terminalBTSettingTurnOff":
                message.what = 26;
                break;

            case "receiveReservedPhotoReceiveStateOnFromOtherCamera":
                message.what = 27;
                {
                    Bundle b = new Bundle();
                    b.putString("CameraLocalName", extras.getString("CameraLocalName"));
                    b.putString("CameraSerialNumber", extras.getString("CameraSerialNumber"));
                    message.obj = b;
                }
                break;

            case "receiveReservedPhotoReceiveStateOffFromOtherCamera":
                message.what = 28;
                {
                    Bundle b = new Bundle();
                    b.putString("CameraLocalName", extras.getString("CameraLocalName"));
                    b.putString("CameraSerialNumber", extras.getString("CameraSerialNumber"));
                    message.obj = b;
                }
                break;

            case "shooting_S1_S2":
                message.what = 24;
                break;

            case "actionHandOverfailed":
                message.what = 106;
                break;

            case "actionHandOverSuccess":
                message.what = 105;
                break;
        }

        // sendMessage queues the message on the handler's looper, so processing happens after
        // onReceive returns rather than inside it.
        if (null != mHandler) {
            mHandler.sendMessage(message);
        }
    }

    /**
     * Handler登録
     * @param handler
     */
    public void registerHandler(Handler handler) {
        // Replaces any earlier handler, which means only one target receives messages at a time.
        mHandler = handler;
    }

    /**
     * Handler登録解除
     */
    public void unRegisterHandler() {
        // After this call broadcasts are still logged but no longer forwarded.
        mHandler = null;
    }
}
