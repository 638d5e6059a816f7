/*
 * Long-lived Android service that turns intent actions from the app into BLE scans, camera
 * connections and Wi-Fi transfer steps, and reports the outcome as broadcasts limited to the app's
 * own package. Scan results pass from mScanCallback through the analyze methods, which sort them
 * by advertised service UUID, into the scanCallback handlers. Those handlers either list a new
 * camera in mDetectedCamera or call connect on a paired one. A successful connection returns
 * through didConnect, where a new camera is stored by addPairing and a known one refreshed by
 * updateCameraInfos, both persisting through PhotoGateUtil. ControlFFIR and ReservedPhotoReceiver
 * carry the Wi-Fi hand-over and reserved photo transfer, and their progress codes are handled in
 * handleMessage. While a transfer, WLAN function launch or Wi-Fi connection is flagged, disconnect
 * handling does not restart the reconnect scan.
 */
package com.syreria.app.remoteshooter;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import com.syreria.app.analytics.firebaseanalytics.FirebaseEventHandler;
import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.common.PairingCameraType;
import com.syreria.app.remoteshooter.common.REDCameraInfo;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.component.dialog.DeleteConfirmDialogManager;
import com.syreria.app.remoteshooter.notification.AWSUtil;
import com.syreria.app.remoteshooter.notification.NotificationUtils;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives camera events two ways: through the BTCamera callbacks and as Handler messages. The int
 * event codes below form one set, so each value must stay unique within it.
 *
 * This service scans BLE advertisements and matches them against paired cameras. It then pairs or
 * reconnects, and drives the shutter through S1/S2/S0 writes.
 *
 * Foreground side of the camera Bluetooth link: runs BLE scans, records paired cameras and keeps
 * mCameraInfos in step with the repository's pairing-camera list, which is addressed by the same
 * index.
 *
 * コアクラスです。
 * Wi-fi受信及びBluetoothの初期化を司ります。
 *
 * 連携カメラとの接続を受け持つService
 */
public class BTManagerService extends Service implements BTCamera.BTCameraCallbacks, Handler.Callback {

    /**
     * With this declaration order, Pairing has ordinal 0 and Reconnect has ordinal 1. These match
     * SCANMODE_PAIRING and SCANMODE_RECONNECT, so reordering the enum or renumbering the ints puts
     * the two out of step.
     *
     * The scan mode selects which callbacks act on an advertisement: pairing new cameras or
     * reconnecting known ones.
     *
     * Reconnect scans match one more service UUID than Pairing scans.
     *
     * Passed to scanStart when Bluetooth comes back on.
     *
     * 定数: スキャンモード
     */
    //スキャンモード
    enum ScanMode {
        Pairing,
        Reconnect
    }

    /**
     * Modes are queued in mShootingTask, so the order of entries in the queue is the order they
     * are handled.
     *
     * Ready is idle. S1_S2 and S1_S0 mean S1 has been requested and S2 or S0 follows. S2 and S0
     * mean the second write is in flight.
     */
    //撮影モード
    enum ShootingMode {
        Ready,
        S1_S2,
        S2,
        S1_S0,
        S0
    }

    private static final String LOG_TAG = BTManagerService.class.getSimpleName();

    /**
     * Handler
     */
    // BTCameraから渡されるBTの各Serviceが動作中であることを通知するイベントを受け取るハンドラ
    private Handler mHandler;

    // 検出カメラリスト
    public ArrayList<BTCamera> mDetectedCamera;

    public static final int MANUFACTURE_ID = 0x04D8;

    public static final int AP_PORT_NUMBER = 55740;

    // ************* 機能定義 ****************
    public static final int FUNCTION_NOT_SET = 0;
    /**
     * Codes 1 to 5 are the ones notifyFunctionLaunchRequest forwards to the camera; its range
     * check 0 < code < 6 has to be widened if a code is added after FUNCTION_FIRMWARE_UPDATE.
     */
    public static final int FUNCTION_PHOTO_RECEIVER = 1;
    public static final int FUNCTION_GPSINFO_ASSIST = 2;
    public static final int FUNCTION_CAMERA_VIEWER = 3;
    public static final int FUNCTION_REMOTE_VIEW = 4;
    public static final int FUNCTION_FIRMWARE_UPDATE = 5;

    // ************* スキャンモード定義 ****************
    public static final int SCANMODE_PAIRING = 0;
    public static final int SCANMODE_RECONNECT = 1;

    // ************* イベント定義 ****************
    public static final int RECIEVE_SDP_START = 2;
    public static final int RECIEVE_SDP_FIND = 3;
    public static final int RECIEVE_SDP_STOP = 4;
    public static final int RECIEVE_SDP_DETECTED_CAMERA = 5;
    public static final int CONNECT_GATT = 6;
    public static final int NOTIFY_SDP = 7;
    public static final int NOTIFY_READIMAGE = 8;
    public static final int NOTIFY_PAIRING_COMPLETED = 9;
    public static final int NOTIFY_CONNECT = 10;
    public static final int NOTIFY_DISCONNECT = 11;
    public static final int NOTIFY_RECONNECT_COMPLETED = 12;
    public static final int NOTIFY_RESERVED_PHOTO = 13;
    public static final int RECIEVE_SDP_PAIRING_CAMERA = 14;
    public static final int RECIEVE_SDP_CONNECTED_CAMERA = 15;
    public static final int NOTIFY_WLAN_CONNECTABLE = 16;
    public static final int NOTIFY_TRANSFERABLE = 17;
    public static final int NOTIFY_CANT_TRANSFER = 18;
    public static final int NOTIFY_APSTATE = 19;
    public static final int NOTIFY_SERVICE_STATUS = 20;
    public static final int NOTIFY_CAMERADATA = 21;
    public static final int NOTIFY_FWUPDATE_STATE = 22;
    public static final int NOTIFY_CHANGED_TARGET = 23;
    public static final int NOTIFY_SHOOTING_S2_COMPLETE = 24;
    public static final int NOTIFY_BT_TURN_ON = 25;
    public static final int NOTIFY_BT_TURN_OFF = 26;
    public static final int NOTIFY_RECEIVE_RESERVED_PHOTORECEIVE_STATE_ON_FROM_OTHER_CAMERA = 27;
    public static final int NOTIFY_RECEIVE_RESERVED_PHOTORECEIVE_STATE_OFF_FROM_OTHER_CAMERA = 28;
    public static final int RECEIVE_SUPPORTED_RED_PAIRING_FIND = 29;
    public static final int RECEIVE_SUPPORTED_RED_RECONNECT_FIND = 30;
    public static final int NOTIFY_DISCONNECT_RED = 31;
    public static final int RECEIVE_SUPPORTED_RED_REPAIRING_FIND = 32;
    public static final int NOTIFY_RESERVED_PHOTORECEIVER_START = 100;
    public static final int NOTIFY_RESERVED_PHOTORECEIVER_CLOSE = 101;
    public static final int NOTIFY_RESERVED_PHOTORECEIVER_FINISH = 102;
    public static final int NOTIFY_RESERVED_PHOTORECEIVER_OPEN_FAILED = 103;
    public static final int NOTIFY_RESERVED_PHOTORECEIVER_OBJECT_COUNT = 104;
    public static final int NOTIFY_HANDOVER_SUCCESS = 105;
    public static final int NOTIFY_HANDOVER_FAILED = 106;


    // ************* キーワード定義 ****************
    public static final String KEY_TARGET_CAMERA = "BLECurrentCamera";
    /**
     * sendBroadCastIntent and notifyCameraState do not reference these constants; they write the
     * same strings as literals, e.g. "BLEPairingCameraObj", "TargetSerial" and "CameraData", so
     * changing a constant here does not change what the broadcasts carry.
     */
    public static final String KEY_PAIRING_OBJ = "BLEPairingCameraObj";
    public static final String KEY_CAMERA_SERIAL_NUMBER = "CameraSerialNumber";
    public static final String KEY_LOCAL_NAME_LOWER = "cameraLocalName";
    public static final String KEY_SERIAL_NUMBER_LOWER = "serialNumber";
    public static final String KEY_CAMERADATA = "CameraData";
    public static final String KEY_AP_STATE = "APState";
    public static final String KEY_AP_STATE_LOWER = "apState";
    public static final String KEY_TRANSFER_STATE = "TransferState";
    public static final String KEY_TRANSFER_STATE_LOWER = "transferState";
    public static final String KEY_SCREEN_THROUGH = "isScreenThrough";
    public static final String KEY_TARGET_SERIAL = "TargetSerial";
    public static final String KEY_SERIAL_NUMBER = "SerialNumber";


    // ************* BT関連定義 ****************
    // Services
    public static final String SERVICE_GENERIC_ACCESS = "00001800-0000-1000-8000-00805f9b34fb";
    public static final String SERVICE_GENERIC_ATTRIBUTE = "00001801-0000-1000-8000-00805f9b34fb";
    /**
     * The Device Information UUID is upper case while the two entries above are lower case, and
     * the same mixed spellings appear as values in SERVICE_MAP, so a plain String comparison
     * against them must use the exact spelling.
     */
    public static final String SERVICE_DEVICE_INFORMATION = "0000180A-0000-1000-8000-00805F9B34FB";
    public static final String SERVICE_DEVICE_INFORMATION_EMU = "F24E2B80-03B5-49CD-A2F7-F633B940CEA0";
    public static final String SERVICE_FF_CONNECTED_DEVICE_INFORMATION = "91F1DE68-DFF6-466E-8B65-FF13B0F16FB8";
    public static final String SERVICE_FF_CONNECTED_DEVICE_INFORMATION_RED = "123D8F06-62A1-4935-9322-833C531EE225";
    public static final String SERVICE_FF_CAMERA_INFORMATION = "117C4142-EDD4-4C77-8696-DD18EEBB770A";
    public static final String SERVICE_FF_CAMERA_INFORMATION_RED = "A9D2B304-E8D6-4902-8336-352B772D7597";
    public static final String SERVICE_FF_CAMERA_SETTING = "4E941240-D01D-46B9-A5EA-67636806830B";
    public static final String SERVICE_FF_CAMERA_STATE = "4C0020FE-F3B6-40DE-ACC9-77D129067B14";
    public static final String SERVICE_FF_CAMERA_CONTROL = "6514EB81-4E8F-458D-AA2A-E691336CDFAC";
    public static final String SERVICE_FF_CURRENT_TIME = "E872B11F-D526-4AE1-9BB4-89A99D48FA59";
    public static final String SERVICE_FF_CURRENT_LOCATION = "3B46EC2B-48BA-41FD-B1B8-ED860B60D22B";
    public static final String SERVICE_FF_MOUNTED_LENS_INFORMATION = "15CA59FE-620C-464D-A987-223FAB660CDE";

    // Characteristic UUID からそれを含む Service UUID への変換テーブル
    public static final Map SERVICE_MAP;
    /**
     * Same keys as SERVICE_MAP; the difference is that characteristics of the camera-information
     * and connected-device-information services resolve to the _RED service UUIDs (A9D2… and
     * 123D…) instead of 117C… and 91F1….
     */
    public static final Map SERVICE_MAP_RED;
    static {
        // Raw HashMap keyed by characteristic UUID string. Every key is written in upper case, and
        // String keys are case-sensitive, so a lookup with a lower-case UUID string returns null.
        HashMap map = new HashMap();
        map.put("F398C909-9C5F-4865-B83A-7D0A35EACCBC","117C4142-EDD4-4C77-8696-DD18EEBB770A");   // Serial Number
        map.put("00002A00-0000-1000-8000-00805F9B34FB", "00001800-0000-1000-8000-00805f9b34fb");    // Device Name
        map.put("9C72C205-5740-4F17-9949-0D3FADF2F67A", "117C4142-EDD4-4C77-8696-DD18EEBB770A");   // Capture command
        map.put("4BF16F6D-7264-4E76-B0D2-52CDE16D2C7D", "117C4142-EDD4-4C77-8696-DD18EEBB770A");   // Transfer Setting
        map.put("389363E4-712E-4CF2-A72E-BFCF7FB6ADC1", "117C4142-EDD4-4C77-8696-DD18EEBB770A");   // Transfer Notice
        map.put("00002A25-0000-1000-8000-00805F9B34FB", "0000180A-0000-1000-8000-00805F9B34FB");    // Serial Number
        map.put("417CF7FF-54E3-442F-B77F-76E228252211", "117C4142-EDD4-4C77-8696-DD18EEBB770A");   // Transfer Notice
        map.put("CAE8C738-4BB6-4605-98C1-58331C87F3B6", "117C4142-EDD4-4C77-8696-DD18EEBB770A");   // Notify
        map.put("00002A26-0000-1000-8000-00805F9B34FB", "0000180A-0000-1000-8000-00805F9B34FB");    // Firmware Version
        map.put("49A12959-DFAA-4EB2-89CE-62548AD948F3", "117C4142-EDD4-4C77-8696-DD18EEBB770A");   // Image size
        map.put("E8E40D50-A625-4F1D-96ED-8CEC034F5690", "117C4142-EDD4-4C77-8696-DD18EEBB770A");   // Transfer Notice
        map.put("68887A7A-10A7-4A4A-AADD-6F9DB1ABAA0E", "15CA59FE-620C-464D-A987-223FAB660CDE");  // MountedLensType
        map.put("621A98D8-6314-4C3E-A683-EEA1D6166606", "15CA59FE-620C-464D-A987-223FAB660CDE");  // LensCompatibility
        map.put("85B9163E-62D1-49FF-A6F5-054B4630D4A1", "91F1DE68-DFF6-466E-8B65-FF13B0F16FB8");   // TimeZone
        map.put("A80BE3F8-8BCB-4ADD-A725-170B7A53ADC9", "91F1DE68-DFF6-466E-8B65-FF13B0F16FB8");   // Set Playload service cmd
        map.put("7EDE1988-B27E-43FC-80F4-6FEC994F0552", "91F1DE68-DFF6-466E-8B65-FF13B0F16FB8");   // UTC Time
        map.put("763514E8-C627-4B9E-B7E8-89074AD3CCC7", "91F1DE68-DFF6-466E-8B65-FF13B0F16FB8");   // Service Zone
        map.put("ABA356EB-9633-4E60-B73F-F52516DBD671", "91F1DE68-DFF6-466E-8B65-FF13B0F16FB8");   // Multi purpose 1
        map.put("EB4166B0-9CCA-445E-A4E4-75B3817FD57A", "91F1DE68-DFF6-466E-8B65-FF13B0F16FB8");   // Multi purpose 2
        map.put("F557D96B-8284-4667-8793-B971C1DECA2A", "91F1DE68-DFF6-466E-8B65-FF13B0F16FB8");   // Multi purpose 3
        map.put("BF6DC9CF-3606-4EC9-A4C8-D77576E93EA4", "4E941240-D01D-46B9-A5EA-67636806830B");    // Remote Image Mode
        map.put("BD45F887-A6BE-4CB7-8565-390DF38BF5BF", "4E941240-D01D-46B9-A5EA-67636806830B");    // physical whell lock
        map.put("8814441B-1D7B-4046-891D-D8F80864CC8E", "4E941240-D01D-46B9-A5EA-67636806830B");    // skin mode
        map.put("E809256A-915C-4967-92E8-53B7D4CAD213", "4E941240-D01D-46B9-A5EA-67636806830B");    // wb for movie image
        map.put("A68E3F66-0FCC-4395-8D4C-AA980B5877FA", "4C0020FE-F3B6-40DE-ACC9-77D129067B14");    // bluetooth local name
        map.put("BD17BA04-B76B-4892-A545-B73BA1F74DAE", "4C0020FE-F3B6-40DE-ACC9-77D129067B14");    // bluetooth ap state
        map.put("F9150137-5D40-4801-A8DC-F7FC5B01DA50", "4C0020FE-F3B6-40DE-ACC9-77D129067B14");    // bluetooth dcf file update state
        map.put("AD06C7B7-F41A-46F4-A29A-712055319122", "4C0020FE-F3B6-40DE-ACC9-77D129067B14");    // bluetooth manu id camera side
        map.put("049EC406-EF75-4205-A390-08FE209C51F0", "4C0020FE-F3B6-40DE-ACC9-77D129067B14");    // bluetooth service status
        map.put("34D8C8DE-E2A9-43FF-822C-7D945DD8D8E1", "4C0020FE-F3B6-40DE-ACC9-77D129067B14");    // Result
        map.put("600655E6-3637-42F1-8FB2-44EFC5C63B13", "6514EB81-4E8F-458D-AA2A-E691336CDFAC");    // RED Remote Pairing
        map.put("FB15C357-364F-49D3-B5C5-1E32C0DED038", "6514EB81-4E8F-458D-AA2A-E691336CDFAC");    // RED Data send WiFi available
        map.put("861442AB-B94E-4935-90D9-41E291D91374", "6514EB81-4E8F-458D-AA2A-E691336CDFAC");    // RED Control command
        map.put("7FCF49C6-4FF0-4777-A03D-1A79166AF7A8", "6514EB81-4E8F-458D-AA2A-E691336CDFAC");    // RED Remote Status
        map.put("B1307521-7AC5-4199-AAEE-9D094781CE69", "6514EB81-4E8F-458D-AA2A-E691336CDFAC");    // RED Multi purpose
        map.put("B9BFD37F-CCAD-4D36-A1EE-018E792B3EDF", "E872B11F-D526-4AE1-9BB4-89A99D48FA59");    // Current Time
        map.put("0F36EC14-29E5-411A-A1B6-64EE8383F090", "3B46EC2B-48BA-41FD-B1B8-ED860B60D22B");    // Current Location (Location and Speed)

        // Built once when the class is loaded; the unmodifiable wrapper makes put or remove by any
        // caller throw UnsupportedOperationException.
        SERVICE_MAP = Collections.unmodifiableMap(map);

        // ************************************************************************************************
        // RED用Characteristicの変換テーブル
        // ************************************************************************************************
        HashMap map_RED = new HashMap();
        map_RED.put("F398C909-9C5F-4865-B83A-7D0A35EACCBC", "A9D2B304-E8D6-4902-8336-352B772D7597");    // Serial Number
        map_RED.put("9C72C205-5740-4F17-9949-0D3FADF2F67A", "A9D2B304-E8D6-4902-8336-352B772D7597");    // Capture command
        map_RED.put("4BF16F6D-7264-4E76-B0D2-52CDE16D2C7D", "A9D2B304-E8D6-4902-8336-352B772D7597");    // Transfer Setting
        map_RED.put("389363E4-712E-4CF2-A72E-BFCF7FB6ADC1", "A9D2B304-E8D6-4902-8336-352B772D7597");    // Transfer Notice
        map_RED.put("417CF7FF-54E3-442F-B77F-76E228252211", "A9D2B304-E8D6-4902-8336-352B772D7597");
        map_RED.put("CAE8C738-4BB6-4605-98C1-58331C87F3B6", "A9D2B304-E8D6-4902-8336-352B772D7597");
        map_RED.put("49A12959-DFAA-4EB2-89CE-62548AD948F3", "A9D2B304-E8D6-4902-8336-352B772D7597");
        map_RED.put("E8E40D50-A625-4F1D-96ED-8CEC034F5690", "A9D2B304-E8D6-4902-8336-352B772D7597");
        map_RED.put("00002A00-0000-1000-8000-00805F9B34FB", "00001800-0000-1000-8000-00805f9b34fb");    // Device Name
        map_RED.put("00002A25-0000-1000-8000-00805F9B34FB", "0000180A-0000-1000-8000-00805F9B34FB");    // Serial Number
        map_RED.put("00002A26-0000-1000-8000-00805F9B34FB", "0000180A-0000-1000-8000-00805F9B34FB");    // Firmware version
        map_RED.put("68887A7A-10A7-4A4A-AADD-6F9DB1ABAA0E", "15CA59FE-620C-464D-A987-223FAB660CDE");  // MountedLensType
        map_RED.put("621A98D8-6314-4C3E-A683-EEA1D6166606", "15CA59FE-620C-464D-A987-223FAB660CDE");  // LensCompatibility
        map_RED.put("85B9163E-62D1-49FF-A6F5-054B4630D4A1", "123D8F06-62A1-4935-9322-833C531EE225");   // TimeZone
        map_RED.put("A80BE3F8-8BCB-4ADD-A725-170B7A53ADC9", "123D8F06-62A1-4935-9322-833C531EE225");   // Set Playload service cmd
        map_RED.put("7EDE1988-B27E-43FC-80F4-6FEC994F0552", "123D8F06-62A1-4935-9322-833C531EE225");   // UTC Time
        map_RED.put("763514E8-C627-4B9E-B7E8-89074AD3CCC7", "123D8F06-62A1-4935-9322-833C531EE225");   // Service Zone
        map_RED.put("ABA356EB-9633-4E60-B73F-F52516DBD671", "123D8F06-62A1-4935-9322-833C531EE225");   // Multi purpose 1
        map_RED.put("EB4166B0-9CCA-445E-A4E4-75B3817FD57A", "123D8F06-62A1-4935-9322-833C531EE225");   // Multi purpose 2
        map_RED.put("F557D96B-8284-4667-8793-B971C1DECA2A", "123D8F06-62A1-4935-9322-833C531EE225");   // Multi purpose 3
        map_RED.put("BF6DC9CF-3606-4EC9-A4C8-D77576E93EA4", "4E941240-D01D-46B9-A5EA-67636806830B");    // Remote Image Mode
        map_RED.put("BD45F887-A6BE-4CB7-8565-390DF38BF5BF", "4E941240-D01D-46B9-A5EA-67636806830B");    // physical whell lock
        map_RED.put("8814441B-1D7B-4046-891D-D8F80864CC8E", "4E941240-D01D-46B9-A5EA-67636806830B");    // skin mode
        map_RED.put("E809256A-915C-4967-92E8-53B7D4CAD213", "4E941240-D01D-46B9-A5EA-67636806830B");    // wb for movie image
        map_RED.put("A68E3F66-0FCC-4395-8D4C-AA980B5877FA", "4C0020FE-F3B6-40DE-ACC9-77D129067B14");    // bluetooth local name
        map_RED.put("BD17BA04-B76B-4892-A545-B73BA1F74DAE", "4C0020FE-F3B6-40DE-ACC9-77D129067B14");    // bluetooth ap state
        map_RED.put("F9150137-5D40-4801-A8DC-F7FC5B01DA50", "4C0020FE-F3B6-40DE-ACC9-77D129067B14");    // bluetooth dcf file update state
        map_RED.put("AD06C7B7-F41A-46F4-A29A-712055319122", "4C0020FE-F3B6-40DE-ACC9-77D129067B14");    // bluetooth manu id camera side
        map_RED.put("049EC406-EF75-4205-A390-08FE209C51F0", "4C0020FE-F3B6-40DE-ACC9-77D129067B14");    // bluetooth service status
        map_RED.put("34D8C8DE-E2A9-43FF-822C-7D945DD8D8E1", "4C0020FE-F3B6-40DE-ACC9-77D129067B14");    // Result
        map_RED.put("600655E6-3637-42F1-8FB2-44EFC5C63B13", "6514EB81-4E8F-458D-AA2A-E691336CDFAC");    // RED Remote Pairing
        map_RED.put("FB15C357-364F-49D3-B5C5-1E32C0DED038", "6514EB81-4E8F-458D-AA2A-E691336CDFAC");    // RED Data send WiFi available
        map_RED.put("861442AB-B94E-4935-90D9-41E291D91374", "6514EB81-4E8F-458D-AA2A-E691336CDFAC");    // RED Control command
        map_RED.put("7FCF49C6-4FF0-4777-A03D-1A79166AF7A8", "6514EB81-4E8F-458D-AA2A-E691336CDFAC");    // RED Remote Status
        map_RED.put("B1307521-7AC5-4199-AAEE-9D094781CE69", "6514EB81-4E8F-458D-AA2A-E691336CDFAC");    // RED Multi Purpose
        map_RED.put("B9BFD37F-CCAD-4D36-A1EE-018E792B3EDF", "E872B11F-D526-4AE1-9BB4-89A99D48FA59");    // Current Time
        map_RED.put("0F36EC14-29E5-411A-A1B6-64EE8383F090", "3B46EC2B-48BA-41FD-B1B8-ED860B60D22B");    // LocationAndSpeedCharacteristic
        SERVICE_MAP_RED = Collections.unmodifiableMap(map_RED);
    }

    private static int NOTIFICATION_MINIMUM_ID = 10; // Notification ID の最低値

    public final static String BT_PARAM_SCANMODE = "ScanMode";

    // Bluetooth
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Fetched in onCreate, set to null by enableBluetooth while the adapter is off, and fetched
     * again by enableBluetooth and by the STATE_ON branch of ConnectReceiver; scanStart checks it
     * for null before use.
     */
    private BluetoothLeScanner mBluetoothLeScanner;
    // カメラ管理用リスト
    private List<BTCameraInfo> mCameraInfos;
    /**
     * ロケーション情報取得
     */
    private LocationAndSpeed mLocationAndSpeed;
    /**
     * Non-null exactly while the notification posted by registerNotification is registered;
     * registerNotification returns early when it is set, and unRegisterNotification clears it.
     */
    private Notification mNotification;
    //通知マネージャ
    private NotificationManager mNotificationManager;
    /**
     * Registered in onCreate for connectivity and Bluetooth state changes, and unregistered in
     * onDestroy only when the start-up-service flag is set.
     */
    private ConnectReceiver mReceiver;
    /**
     * Last mode given to scanStart or setScanMode. The scan callbacks read it to decide whether a
     * result leads to pairing or to reconnecting, and the 10-second restart timer reuses it.
     */
    private ScanMode mScanMode;                     // Scanモード
    // SmartPhone名
    private String mSmartPhoneName;
    //SDK
    private ControlFFIR m_FFIRSDK;
    /**
     * Fetched from ReservedPhotoReceiver.GetInstance() in updateTransferState and
     * startReservedReceiving before each use.
     */
    private ReservedPhotoReceiver m_ReservedPhotoReceiver;
    /**
     * Holds only a deviceName built by scanCallbackNeedRePairing; the
     * RECEIVE_SUPPORTED_RED_RECONNECT_FIND broadcast checks it for null and carries just a flag.
     */
    public BTCamera reconnectREDCamera;
    private final String URI_FILE;
    //スキャン中
    private boolean m_isScanStarted;
    // WLAN操作要求区分
    private int m_requestFunction;
    // 予約受信中
    private boolean m_ReservedReceiving;
    /**
     * Filled from arg1 and arg2 of message 47 and forwarded by the
     * reservedPhotoReceiverObjectCount broadcast.
     */
    private int m_ReservedObjectCount;
    private int m_ReceivedAllNum;
    //Wi-Fi開始状態
    // Wlan機能起動
    private boolean m_WlanFunctionLaunch;
    /**
     * 連携起動Flg
     */
    // WLAN接続許可
    private boolean m_ConnectWiFi;
    // 自動転送用BTCamera
    private BTCamera mTransferCamera;
    /**
     * Partial wake lock tagged "CameraRemote". It is acquired in didConnect and when updateAPState
     * gets 1. It is released and nulled when the AP state goes to 0, when message 106 arrives, or
     * in didDisconnect once nothing is connected or receiving.
     */
    PowerManager.WakeLock mWakeLock;
    /**
     * Created and acquired only in updateAPState for value 1; released and nulled by value 0 and
     * by message 106.
     */
    WifiManager.WifiLock mWifiLock;
    //ペアリング登録中
    private boolean m_bIsPairingRegist;
    //(RED)カメラをペアリング中
    private boolean isREDCameraPairing;
    /**
     * These event codes are finals with fixed values, as is mBinder. URI_FILE is a blank final:
     * every constructor must assign it exactly once, or the class does not compile.
     */
    private final int EVENTTYPE_CONNECT_SUCCESS = 101;
    /**
     * These values equal the case labels 101, 102 and 200 in handleMessage, which use the literals
     * rather than these fields, so the two must be changed together.
     */
    private final int EVENTTYPE_CONNECT_FAILED = 102;
    private final int EVENTTYPE_START_RECEIVING = 200;
    /**
     * 通知用フラグ
     */
    boolean m_notifyWifiSetting;
    /**
     * Starts as the empty string, which makes ConnectReceiver skip its network checks. It becomes
     * null after the network leaves the camera access point, and message 9 then treats null like
     * empty and takes the SSID from the message.
     */
    private String m_CameraSSID = "";                    // 接続しているカメラのSSID
    /**
     * 下記パラメータはBTManagerServiceが管理する
     */
    private boolean isSearchFailed;
    /**
     * Set by cancel(); the next search-complete message (9) consumes it and returns to STANDBY
     * without the failure dialog.
     */
    private boolean m_IsCancel;
    /**
     * Mirrors the last adapter state. onCreate sets STATE_ON only when the adapter is on and has a
     * scanner, and ConnectReceiver copies every state change into it; scanStart and scanStop make
     * real scanner calls only while it equals STATE_ON.
     */
    private int m_iBTSettingState = 10;      // 端末のBluetooth設定の状態

    /**
     * One callback instance serves both startScan and stopScan; stopScan has to receive the same
     * object that started the scan.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        // Only logs; m_isScanStarted stays true, so the next attempt comes when the 10-second
        // timer runs scanStop and scanStart.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.d(LOG_TAG, "Scan failed. errorCode\uff1a" + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            outputDebugLog("onScanResult", "--> Start");
            // Drops results that are still delivered after scanStop has cleared the flag.
            if (!m_isScanStarted) {
                return;
            }
            try {
                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord == null) {
                    Log.d(LOG_TAG, "onScanResult: No Device Camera.");
                    return;
                }
                // Devices that advertise no service UUIDs cannot be routed below and are skipped.
                List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
                if (serviceUuids == null || serviceUuids.isEmpty()) {
                    PhotoGateUtil.writeLog(LOG_TAG, "Not contains FF Camera Information UUID.");
                    return;
                }
                outputDebugLog("onScanResult", scanRecord.getDeviceName());
                // 広告されたサービスUUIDで通常カメラ・REDペアリング・RED再接続を振り分ける
                if (serviceUuids.contains(ParcelUuid.fromString("117C4142-EDD4-4C77-8696-DD18EEBB770A"))
                        && !isREDCameraPairing) {
                    // 117C… is SERVICE_FF_CAMERA_INFORMATION; its advertisements are ignored while
                    // a RED pairing screen is open, so only the A9D2… branch acts then.
                    analyzeScanResult(result, scanRecord);
                } else if (serviceUuids.contains(ParcelUuid.fromString("A9D2B304-E8D6-4902-8336-352B772D7597"))
                        && isREDCameraPairing) {
                    // A9D2… (SERVICE_FF_CAMERA_INFORMATION_RED) is used only while
                    // isREDCameraPairing is set; outside RED pairing such an advertisement falls
                    // through to the 123D… test.
                    analyzeREDPairingScanResult(result, scanRecord);
                } else if (serviceUuids.contains(ParcelUuid.fromString("123D8F06-62A1-4935-9322-833C531EE225"))) {
                    // 123D… (SERVICE_FF_CONNECTED_DEVICE_INFORMATION_RED) reaches the reconnect
                    // analysis whatever isREDCameraPairing is; scanStart adds this UUID to the
                    // filters only in Reconnect mode.
                    analyzeREDReConnectScanResult(result, scanRecord);
                } else {
                    outputDebugLog("onScanResult", "Not Target Camera.");
                }
            } catch (Exception e) {
                // Any exception from the analysis is logged here, so one malformed advertisement
                // does not propagate into the scanner callback.
                Log.d(LOG_TAG, "onScanResult: Error. [" + e.getLocalizedMessage() + "]");
            }
            outputDebugLog("onScanResult", "<-- End");
        }
    };

    /**
     * Current step of the S1 write sequence. Only requestShootingS1_S2 and requestShootingS1_S0
     * leave Ready; didWrittedShootingRequest and the remoteReleaseEnd action bring it back.
     */
    private ShootingMode mShootingMode = ShootingMode.Ready;
    /**
     * Requests that arrive while a sequence runs wait here. Only S1_S2 and S1_S0 are ever added,
     * and dequeueShootingTaskWithTarget takes one each time the mode returns to Ready.
     */
    private Queue<ShootingMode> mShootingTask = new ArrayDeque<>();
    /**
     * Non-null exactly while a restart is scheduled; setScanTimer refuses to schedule a second
     * one.
     */
    private Timer mScanTimer;
    //Binder
    private final IBinder mBinder = new LocalBinder();
    /**
     * True once the self-binding made by setupLocalService is connected; setupLocalService and the
     * force-mode release read it before binding or unbinding.
     */
    private boolean isBindService;

    /**
     * The callbacks only flip isBindService. setupLocalService's else branch uses this binding in
     * place of the foreground notification.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            PhotoGateUtil.writeLogBuildTypeDebug(String.format("onServiceConnected. name[%s]", name));
            isBindService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            PhotoGateUtil.writeLogBuildTypeDebug(String.format("onServiceDisconnected. name[%s]", name));
            isBindService = false;
        }
    };

    public BTManagerService() {
        URI_FILE = "file://";
    }

    /**
     * Changes the stored mode without touching a running scan; the next scanStart call overwrites
     * it with its own argument.
     */
    public void setScanMode(ScanMode mScanMode) {
        this.mScanMode = mScanMode;
    }

    /**
     * バインダークラス
     * Hands bound clients in the same process the service instance itself.
     */
    public class LocalBinder extends Binder {
        BTManagerService getService () {
            return BTManagerService.this;
        }
    }

	/**
	 * Builds a serializable snapshot of every paired camera under "BLEPairingCameraObj". A null
	 * repository list yields a bundle without that key, while an empty list yields the key holding
	 * an empty list.
	 */
	private Bundle createBundleCameraData() {
		Bundle bundle = new Bundle();
		ArrayList<BTCameraData> btCameraDatas = new ArrayList<>();

		List<BTCamera> pairingCameras = BTManagerRepository.INSTANCE.getPairingCamera();
		if (pairingCameras == null) return bundle;

		for (BTCamera camera : pairingCameras) {
			BTCameraData btCameraData = new BTCameraData();
			btCameraData.mCameraLocalName = camera.localName;
			btCameraData.mSerialNumber = camera.cameraID;
			// NOT_CONNECTED is the default and is replaced below only when the camera has finished
			// reading its information characteristics.
			btCameraData.mServiceState = BTCamera.ServiceState.NOT_CONNECTED;
			btCameraData.mCameraProductName = camera.productName;
			btCameraData.mBleProtocolVersion = camera.bleProtocolVersion;
			btCameraData.mCameraFirmwareVersion = camera.FWVersion;
			btCameraData.isNeedRePairing = camera.isNeedRePairing;
			btCameraData.identificationNumber = camera.getIdentificationNumber();
			btCameraData.address = camera.getAddress();

			// Once the characteristic reads are complete, live values replace the stored ones;
			// otherwise the record keeps stored name, firmware and SSID and zeroes the AP,
			// transfer and disconnect-reason fields.
			if(camera.isFinReadCameraInfoCharacteristic()) {
				btCameraData.mServiceState = BTCamera.ServiceState.CONNECTED;
				btCameraData.mCameraFirmwareVersion = camera.getChCameraFirmwareVersionString();
				btCameraData.mLensProductName = camera.getChLensProductName();
				btCameraData.mLensFirmwareVersion = camera.getChLensFirmwareVersionString();
				btCameraData.mConnectedDeviceDisconnectedReason = camera.getChConnectedDeviceDisconnectedReason();
				btCameraData.mSSID = camera.getChCameraSSIDString();
				btCameraData.mBleProtocolVersion = camera.getChBleProtocolVersion();
				btCameraData.mAPState = camera.getApStateValue();
				btCameraData.mTransferState = camera.getTransferStateValue();
				btCameraData.mPassPhrase = camera.getChCameraWifiPassPhraseString();
				btCameraData.mMacAddress = camera.getChCameraMacAddressString();
			} else {
				btCameraData.mLensProductName = "";
				btCameraData.mLensFirmwareVersion = "";
				btCameraData.mSSID = camera.ssid;
				btCameraData.mConnectedDeviceDisconnectedReason = 0;
				btCameraData.mAPState = 0;
				btCameraData.mTransferState = 0;
			}
			btCameraDatas.add(btCameraData);
		}

		bundle.putSerializable("BLEPairingCameraObj", btCameraDatas);
		return bundle;
	}

	/**
	 * Sends a broadcast limited to this app's package. Each case below adds its own extras; an
	 * action without a case, such as "actionHandOverSuccess" or "terminalBTSettingTurnOn", goes
	 * out with only action and package.
	 */
	private void sendBroadCastIntent(String action) {
		Intent broadCastIntent = new Intent();

		broadCastIntent.setAction(action);
		broadCastIntent.setPackage( getApplicationContext().getPackageName());

		// Read once per call; the cases that need a target check it for null themselves.
		BTCamera targetCamera = BTManagerRepository.INSTANCE.getCurrentTarget();

		switch (action) {
			case "getServiceStatus":
				// All four keys are always present, so receivers need not test for them; with no
				// target they carry 0 or an empty string.
				if (targetCamera != null) {
					broadCastIntent.putExtra("APState", targetCamera.getApStateValue());
					broadCastIntent.putExtra("TransferState", targetCamera.getTransferStateValue());
					broadCastIntent.putExtra("CameraLocalName", targetCamera.localName);
					broadCastIntent.putExtra("CameraSerialNumber", targetCamera.cameraID);
				} else {
					// targetCameraが無いとき
					broadCastIntent.putExtra("APState", 0);
					broadCastIntent.putExtra("TransferState", 0);
					broadCastIntent.putExtra("CameraLocalName", "");
					broadCastIntent.putExtra("CameraSerialNumber", "");
				}
				Intent pairingContainedDraftIntent = new Intent(BTManagerService.this, MainActivity.class);
				pairingContainedDraftIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			case "getPairingCamera":
				broadCastIntent.putExtras(createBundleCameraData());
				if (targetCamera != null) {
					broadCastIntent.putExtra("BLECurrentCamera", targetCamera.localName);
					broadCastIntent.putExtra("TargetSerial", targetCamera.cameraID);
				}

				Intent pairingCameraIntent = new Intent(BTManagerService.this, MainActivity.class);
				pairingCameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			case "getDetectedCamera":
				ArrayList<String> detectedLocalName = new ArrayList<>();
				ArrayList<String> detectedSerialNumber = new ArrayList<>();
				// A null detected list still sends both keys as empty lists. The name and ID lists
				// stay index-aligned, so entry i of each describes the same camera.
				if (mDetectedCamera != null) {
					for (BTCamera camera : mDetectedCamera) {
						detectedLocalName.add(camera.localName);
						detectedSerialNumber.add(camera.cameraID);
					}
				}
				broadCastIntent.putExtra("BLEDetectedCamera", detectedLocalName);
				broadCastIntent.putExtra("BLEDetectedCameraSerialNumber", detectedSerialNumber);

				Intent cameraIntent = new Intent(BTManagerService.this, MainActivity.class);
				cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			case "getConnectedCamera":
				broadCastIntent.putExtra("BLEConnectedCamera", getConnectedCamera());

				Intent connectedCameraIntent = new Intent(BTManagerService.this, MainActivity.class);
				connectedCameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				break;
			// Same content as "getDetectedCamera"; scanCallbackPairingMode sends it after adding a
			// camera.
			case "RECIEVE_SDP_FIND":
				ArrayList<String> sdp_localName = new ArrayList<>();
				ArrayList<String> sdp_SerialNumberId = new ArrayList<>();
				if (mDetectedCamera != null) {
					for (BTCamera camera : mDetectedCamera) {
						sdp_localName.add(camera.localName);
						sdp_SerialNumberId.add(camera.cameraID);
					}
				}
				broadCastIntent.putExtra("BLEDetectedCamera", sdp_localName);
				broadCastIntent.putExtra("BLEDetectedCameraSerialNumber", sdp_SerialNumberId);

				Intent sdpIntent = new Intent(BTManagerService.this, MainActivity.class);
				sdpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			case "receivePairingCompleted":
				if (targetCamera != null) {
					// addPairing runs before the bundle is built, so the camera just confirmed is
					// already in the list carried. For a pairing coming from didConnect this is
					// the second addPairing call for the same camera, and it takes the update
					// branch.
					addPairing(targetCamera);
				}

				broadCastIntent.putExtras(createBundleCameraData());
				if (targetCamera != null) {
					broadCastIntent.putExtra("BLECurrentCamera", targetCamera.localName);
					broadCastIntent.putExtra("TargetSerial", targetCamera.cameraID);
				}

				Intent completeIntent = new Intent(BTManagerService.this, MainActivity.class);
				completeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			case "receiveReconnectCompleted":
				broadCastIntent.putExtras(createBundleCameraData());
				if (targetCamera != null) {
					broadCastIntent.putExtra("BLECurrentCamera", targetCamera.localName);
					broadCastIntent.putExtra("TargetSerial", targetCamera.cameraID);
				}

				Intent reconnectIntent = new Intent(BTManagerService.this, MainActivity.class);
				reconnectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			case "pairingRegistToInvalidCamera":
				ArrayList<String> invalidDetectedLocalName = new ArrayList<>();
				ArrayList<String> invalidDetectedSerialNumber = new ArrayList<>();
				if (mDetectedCamera != null) {
					for (BTCamera camera : mDetectedCamera) {
						invalidDetectedLocalName.add(camera.localName);
						invalidDetectedSerialNumber.add(camera.cameraID);
					}
				}
				broadCastIntent.putExtra("BLEDetectedCamera", invalidDetectedLocalName);
				broadCastIntent.putExtra("BLEDetectedCameraSerialNumber", invalidDetectedSerialNumber);
				// Sent when a pairing request found no matching detected camera; the current
				// detected list travels with the flag.
				broadCastIntent.putExtra("BLEDetectedSelectInvalidCamera", true);

				Intent detectedIntent = new Intent(BTManagerService.this, MainActivity.class);
				detectedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			case "receiveWLANConnectableState":
				broadCastIntent.putExtras(createBundleCameraData());
				broadCastIntent.putExtra("Function", m_requestFunction);
				if (targetCamera != null) {
					broadCastIntent.putExtra("WLANConnectable", targetCamera.m_bWLANConnectable);
					broadCastIntent.putExtra("SSID", targetCamera.getChCameraSSIDString());
					broadCastIntent.putExtra("key_SerialNumber", targetCamera.getChCameraSerialNumber());

					// A connectable answer marks a WLAN function as launched, which keeps
					// didDisconnect and bondingFailed from restarting the reconnect scan until
					// startScan clears the flag.
					if(targetCamera.m_bWLANConnectable) {
						m_WlanFunctionLaunch = true;
					}
				}
				Intent newConnectIntent = new Intent(BTManagerService.this, MainActivity.class);
				newConnectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Reset after it was copied into the intent, so a later connectable notification
				// without a new request reports function 0.
				m_requestFunction = 0;
				break;
			case "reservedPhotoReceiverStart":
				Intent recieverIntent = new Intent(BTManagerService.this, MainActivity.class);
				recieverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				break;
			case "reservedPhotoReceiverOpenFailed":
				Intent openFailed = new Intent(BTManagerService.this, MainActivity.class);
				openFailed.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				break;
			case "RECEIVE_SUPPORTED_RED_PAIRING_FIND":
				if (mDetectedCamera != null) {
					// Only the first detected camera is reported. Its cameraID is serial + "_" +
					// product (built in scanCallbackREDPairing), and the split expects a
					// five-character serial: "12345_ABC" gives serial "12345" and name "ABC". An
					// ID shorter than six characters throws StringIndexOutOfBoundsException.
					BTCamera camera = mDetectedCamera.get(0);
					String serial = camera.cameraID.substring(0, 5);
					String name = camera.cameraID.substring(6);
					broadCastIntent.putExtra("BLEDetectedCameraProductName", name);
					broadCastIntent.putExtra("BLEDetectedCameraSerialNumber", serial);
					broadCastIntent.putExtra("BLEDetectedCameraSupportedRED", true);
				}
				break;
			case "RECEIVE_SUPPORTED_RED_RECONNECT_FIND":
				if (reconnectREDCamera != null) {
					broadCastIntent.putExtra("BLEDetectedCameraSupportedRED", true);
				}
				break;
			case "reservedPhotoReceiverObjectCount":
				broadCastIntent.putExtra("ReservedCount", m_ReservedObjectCount);
				broadCastIntent.putExtra("ReservedAllNum", m_ReceivedAllNum);		//全枚数

				Intent objectCountIntent = new Intent(BTManagerService.this, MainActivity.class);
				objectCountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				break;
			case "reservedPhotoReceiverFinish":
		        // Both finish and close report the count the repository received from messages 111
		        // and 204, not m_ReservedObjectCount.
		        broadCastIntent.putExtra("ReservedCount", BTManagerRepository.INSTANCE.getReceivedCount());

		        Intent photoFinishIntent = new Intent(BTManagerService.this, MainActivity.class);
				photoFinishIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        break;
			case "reservedPhotoReceiverClose":
				broadCastIntent.putExtra("ReservedCount", BTManagerRepository.INSTANCE.getReceivedCount());

				Intent photoCloseIntent = new Intent(BTManagerService.this, MainActivity.class);
				photoCloseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
		}

		getApplicationContext().sendBroadcast(broadCastIntent);
	}

	/**
	 * Per-camera broadcasts. Every handled action reads fields of targetObject, so the camera
	 * argument must be non-null for those actions.
	 */
	private void sendBroadCastIntent(String action, BTCamera targetObject) {
		Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(action);
        broadCastIntent.setPackage( getApplicationContext().getPackageName());

		switch (action) {
			case "updateTransferState":
				broadCastIntent.putExtra("TransferState", targetObject.getTransferStateValue());
				broadCastIntent.putExtra("APState", targetObject.getApStateValue());
				broadCastIntent.putExtra("SerialNumber", targetObject.cameraID);
				break;
			case "updateAPState":
				broadCastIntent.putExtra("CameraSSID", targetObject.getChCameraSSIDString());
				broadCastIntent.putExtra("APState", targetObject.getApStateValue());
				broadCastIntent.putExtra("SerialNumber", targetObject.cameraID);
				broadCastIntent.putExtra("key_SerialNumber", targetObject.getChCameraSerialNumber());
				break;
			case "receiveDisconnect":
				broadCastIntent.putExtras(createBundleCameraData());
				broadCastIntent.putExtra("SerialNumber", targetObject.cameraID);

				Intent discoverIntent = new Intent(BTManagerService.this, MainActivity.class);
				discoverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			case "receiveDisconnect_RED":
				broadCastIntent.putExtras(createBundleCameraData());
				broadCastIntent.putExtra("SerialNumber", targetObject.cameraID);
				Intent discoverIntent_RED = new Intent(BTManagerService.this, MainActivity.class);
				discoverIntent_RED.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			// Both other-camera actions carry only name and ID; updateAPState and
			// updateTransferState pick one when a state belongs to a camera other than the current
			// target.
			case "receiveReservedPhotoReceiveStateOnFromOtherCamera":
			case "receiveReservedPhotoReceiveStateOffFromOtherCamera":
				broadCastIntent.putExtra("CameraLocalName", targetObject.localName);
				broadCastIntent.putExtra("CameraSerialNumber", targetObject.cameraID);

				break;
			case "receiveReservedPhotoReceiver":
				broadCastIntent.putExtras(createBundleCameraData());
				broadCastIntent.putExtra("Camera", targetObject.localName);
				broadCastIntent.putExtra("CameraSSID",  targetObject.getChCameraSSIDString());
				broadCastIntent.putExtra("SerialNumber", targetObject.cameraID);
				broadCastIntent.putExtra("CameraPassPhrase", targetObject.getChCameraWifiPassPhraseString());

				Intent testTest = new Intent(BTManagerService.this, MainActivity.class);
				testTest.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
		}

		getApplicationContext().sendBroadcast(broadCastIntent);
	}
	
	/**
	 * Turns each pair of hex digits into one byte, e.g. "0AFF" into {0x0A, (byte) 0xFF}. An
	 * odd-length string loses its last digit, and a non-hex character throws
	 * NumberFormatException.
	 */
	public static byte[] hex2bin(String hex) {
        int stringLength = hex.length();
        byte[] b = new byte[stringLength / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte)Integer.parseInt(hex.substring(i * 2, (i + 1) * 2), 16);
        }
        return b;
    }
	
    /**
     * Called with serialNO and localName, so the new entry's cameraID is serialNO + "_" +
     * localName, e.g. "1234_XYZ" from device name "1234XYZ". Only a camera not yet in
     * mDetectedCamera is added; a repeat advertisement just refreshes the existing entry inside
     * findNewDetectedCamera.
     */
    private void scanCallbackPairingMode(ScanResult result, String manufacturerName, String descriptor, ByteBuffer byKey) {
        Log.d(LOG_TAG, String.format("  scanCallbackPairingMode Start. [%s]", descriptor));
	    if(findNewDetectedCamera(result, manufacturerName, descriptor, byKey)) {
            // The scan is stopped before the entry is built and restarted at the end of this
            // block; scanStart would return at once if the flag were still set.
            clearScanTimer();
            scanStop();

	    	BTCamera entry = new BTCamera();
            entry.managerServiceContext = getApplicationContext();
            entry.setPairingMode();
            entry.setmBluetoothDevice(result.getDevice());
            entry.setCallbacks(this);
            entry.deviceName = mSmartPhoneName;
            entry.setTimeStamp(new Date().getTime());
            entry.localName = descriptor;
            entry.byPairingKey = byKey;
            
            entry.cameraID = manufacturerName + "_" +descriptor;
            entry.wakeupMode = 0x00;
            
            mDetectedCamera.add(entry);

	    	// Receivers get the whole detected list again, not only the new camera.
	    	sendBroadCastIntent("RECIEVE_SDP_FIND");

            scanStart(mScanMode);
	    }
    }



    /**
     * Reconnects a paired camera whose ID, serialNO + "_" + localName, is stored in mCameraInfos.
     * The first paired BTCamera with that ID that is not already connected takes the new device
     * and connects.
     */
    private void scanCallbackReconnectMode(ScanResult result, String manufacturerName, String descriptor) {
        String reconnectCameraID = manufacturerName + "_" +descriptor;
        // While the scan is still running, scanStart returns at once, so the scanStart calls in
        // this method only restart scanning when it had been stopped.
        if(!isPairing(reconnectCameraID)) {
            // ペアリング済みの場合のみ繋ぐ
            scanStart(mScanMode);
            return;
        }
        BTCamera connectCamera = null;

        List<BTCamera> pairingCameras = BTManagerRepository.INSTANCE.getPairingCamera();
        for(BTCamera camera : pairingCameras) {
            if(!camera.cameraID.equals(reconnectCameraID)) continue;
            // すでに接続済みの場合接続しない。
            if(camera.isConnected()) continue;

            // In Reconnect mode the scan keeps running during the connection attempt; only a
            // Pairing-mode scan is stopped first.
            if (mScanMode == ScanMode.Pairing) {
                clearScanTimer();
                scanStop();
            }

            camera.setmBluetoothDevice(result.getDevice());
            camera.deviceName = mSmartPhoneName;
            camera.localName = descriptor;
            camera.cameraID = reconnectCameraID;

            connectCamera = camera;
            break;
        }
        
        if ( connectCamera != null ) {
        	connectCamera.connect();
        } else {
            scanStart(mScanMode);
        }
    }

    /**
     * Called with (productName, serialNumber), so the parameter named manufacturerName holds the
     * serial and cameraID becomes serial + "_" + product, the form the RED pairing broadcast later
     * splits. The detected list is replaced, not appended to, leaving exactly one candidate for
     * pairingRegisterRED.
     */
    private void scanCallbackREDPairing(ScanResult result, String cameraProductName, String manufacturerName) {
        outputDebugLog("  scanCallbackREDPairing", String.format("Start. [%s]", cameraProductName));

        clearScanTimer();
        scanStop();

        BTCamera entry = new BTCamera();
        entry.setPairingMode();
        entry.managerServiceContext = getApplicationContext();
        entry.setmBluetoothDevice(result.getDevice());
        entry.setCallbacks(this);
        entry.productName = cameraProductName;
        entry.cameraID = manufacturerName + "_" + cameraProductName;
        entry.deviceName = mSmartPhoneName;
        entry.setTimeStamp(new Date().getTime());
        entry.setAddress(result.getDevice().getAddress());

        if(mDetectedCamera == null) {
            mDetectedCamera = new ArrayList<>();
        } else {
            mDetectedCamera.clear();
        }
        mDetectedCamera.add(entry);

        sendBroadCastIntent("RECEIVE_SUPPORTED_RED_PAIRING_FIND");

        outputDebugLog("  scanCallbackREDPairing", "End.");
    }

    /**
     * Called with (productName, serialNumber), so deviceName is the serial followed by the product
     * with no separator: "12345" and "ABC" give "12345ABC". The entry gets no device or callbacks;
     * it only records that a re-pairing prompt is due.
     */
    private void scanCallbackNeedRePairing(ScanResult result, String manufacturerName, String descriptor) {
        outputDebugLog("  scanCallbackNeedRePairing", String.format("Start. [%s: %s]", manufacturerName, descriptor));

        BTCamera entry = new BTCamera();
        entry.deviceName = String.format("%s%s", descriptor, manufacturerName);

    	reconnectREDCamera = entry;

    	sendBroadCastIntent("RECEIVE_SUPPORTED_RED_RECONNECT_FIND");

        outputDebugLog("  scanCallbackNeedRePairing", "End.");
    }

    /**
     * Matching is by Bluetooth address alone: the first paired camera whose stored address equals
     * the advertiser's and that is not connected takes the device and connects. Cameras without a
     * stored address are skipped; with no match, scanning continues.
     */
    private void scanCallbackREDReconnectMode(ScanResult result, String productName, String serialNO) {
        String loggerTag = "  scanCallbackREDReconnectMode";
        outputDebugLog(loggerTag, "Start.");
        BTManagerRepository btManagerRepository = BTManagerRepository.INSTANCE;
        List<BTCamera> cameras = btManagerRepository.getPairingCamera();

        BTCamera targetBtCamera = null;

        for (BTCamera camera : cameras) {
            if (camera.getAddress() == null) {
                continue;
            }
            if (camera.getAddress().equals(result.getDevice().getAddress())) {
                if (camera.isConnected()) {
                    continue;
                } else {
                    if (mScanMode == ScanMode.Pairing) {
                        clearScanTimer();
                        scanStop();
                    }

                    targetBtCamera = camera;
                    targetBtCamera.setmBluetoothDevice(result.getDevice());
                    targetBtCamera.deviceName = mSmartPhoneName;
                    break;
                }
            }
        }

        if (targetBtCamera != null) {
            targetBtCamera.connect();
        } else {
            scanStart(mScanMode);
        }

        outputDebugLog(loggerTag, "End.");
    }

    /**
     * Ends the scan and passes product name and device address to the repository with
     * DIALOG_TYPE.PAIRING; no BTCamera is created, so pairing stops here.
     */
    private void scanCallbackDeleteBondingInfo(ScanResult result, REDCameraInfo redCameraInfo) {
        String loggerTag = "  scanCallbackDeleteBondingInfo";
        outputDebugLog(loggerTag, "Start.");
        clearScanTimer();
        scanStop();
        BTManagerRepository.INSTANCE.updatePairedCameraExists(true,
                redCameraInfo.getProductName(),
                result.getDevice().getAddress(),
                DeleteConfirmDialogManager.DIALOG_TYPE.PAIRING);
        outputDebugLog(loggerTag, "End.");
    }


    /**
     * Linear search of mCameraInfos by serialNo, which holds the cameraID string copied in by
     * addPairing; an empty list gives false.
     */
    private boolean isPairing(String serialNO) {
        boolean ret = false;

        for (BTCameraInfo info : mCameraInfos) {
            if (serialNO.equals(info.serialNo)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Reads the paired list from storage on every call instead of using mCameraInfos, and compares
     * the given string with each record's address. Records without an address are skipped; a
     * missing stored list gives false.
     */
    public boolean isRegisteredCameraFromIdentifier(String uuid) {
        boolean isResult = false;

        List<BTCameraInfo> listPairedBTCameraInfo = PhotoGateUtil.getPairedCameraInformations();

        if (listPairedBTCameraInfo == null) {
            return isResult;
        }

        for (BTCameraInfo info : listPairedBTCameraInfo) {
            String peripheralUuid = info.address;

            outputDebugLog("isRegisteredCameraFromIdentifier", "Retrieved peripheral addressString: " + peripheralUuid);

            if (peripheralUuid == null) {
                outputDebugLog("isRegisteredCameraFromIdentifier", "Retrieved uuid is null");
                continue;
            }

            if (uuid.equals(peripheralUuid)) {
                isResult = true;
                break;
            }
        }

        return isResult;
    }

    /**
     * Handles the standard camera advertisement. The device name holds a four-character serial
     * followed by the local name, e.g. "1234XYZ" gives serial "1234" and local name "XYZ", so
     * names of four characters or fewer are dropped. The manufacturer data then decides between
     * pairing and reconnecting.
     */
    private void analyzeScanResult(ScanResult result, ScanRecord record) {
        Log.d(LOG_TAG, "analyzeScanResult --->");

        try {
            String deviceName = record.getDeviceName();

            if (deviceName == null || deviceName.isEmpty() || deviceName.length() <= 4) {
                PhotoGateUtil.writeLog(LOG_TAG, "No DeviceName Camera.");
                return;
            }

            Log.d(LOG_TAG, String.format("analyzeScanResult: DeviceName[%s]", deviceName));

            String serialNO = deviceName.substring(0, 4);
            String localName = deviceName.substring(4);

            byte[] manufacturerData = null;

            SparseArray<byte[]> dataSet = record.getManufacturerSpecificData();
            if (dataSet != null && dataSet.size() > 0) {
                // Takes the first manufacturer-specific entry whatever its company ID.
                manufacturerData = dataSet.valueAt(0);
            }

            // No manufacturer data: a Reconnect scan tries to reconnect by ID, while a Pairing
            // scan ignores the camera because no pairing key can be read.
            if (manufacturerData == null) {
                if (mScanMode == ScanMode.Reconnect) {
                    scanCallbackReconnectMode(result, serialNO, localName);
                    return;
                }
            } else {
                // Present but empty data is treated as unusable in both modes.
                if (manufacturerData.length == 0) {
                    return;
                }
            }

            if (manufacturerData != null) {
                String number;
                StringBuilder sbData = new StringBuilder();
                // Hex digits are appended without padding, so byte 0x05 shows as "5"; the string
                // only feeds the log line below and cannot be split back into bytes.
                for (byte fourBits : manufacturerData) {
                    number = Integer.toHexString(fourBits & 0xff).toUpperCase();
                    sbData.append(number);
                }

                PhotoGateUtil.writeLog(LOG_TAG, "SerialNumber:" + serialNO);
                PhotoGateUtil.writeLog(LOG_TAG, "LocalName:" + localName);
                PhotoGateUtil.writeLog(LOG_TAG, "ManufacturerData:[" + sbData + "]");

                // データタイプ確認
                // byte[0]のビット2が立っている場合はペアリングキーが格納されているので4バイトを取得（ビット1が立っている場合はbyte[5]以降、それ以外はbyte[1]以降）
                byte dataType = (byte) manufacturerData[0];
                // Example: data {0x03, a, b, c, d, k1, k2, k3, k4} has bit 0x01 set, so the key
                // starts at index 5 and is k1..k4; data {0x02, k1, k2, k3, k4} puts it at index 1.
                int bytePairingKeyOptionStartPosition = 1;

                if ((dataType & 0x01) == 0x01) {
                    bytePairingKeyOptionStartPosition = 5;

                    int i = 0;
                    while (i < 4) {
                        number = Integer.toHexString(manufacturerData[i + 1]);
                        i++;
                    }
                }

                if ((dataType & 0x02) == 0x02) {
                    try {
                        ByteBuffer byPairingKey;

                        byPairingKey = ByteBuffer.allocate(4);
                        // put throws when fewer than four bytes follow the start index; the inner
                        // catch logs it and the advertisement is dropped.
                        byPairingKey.put(manufacturerData, bytePairingKeyOptionStartPosition, 4);

                        // An advertisement carrying a key is acted on only in Pairing mode; in
                        // Reconnect mode it is ignored.
                        if (mScanMode == ScanMode.Pairing) {
                            byte[] by = byPairingKey.array();

                            StringBuilder sb = new StringBuilder();
                            for (byte b : by) {
                                sb.append(String.format("%02X", b));
                            }

                            PhotoGateUtil.writeLog(LOG_TAG, "PairingKey:" + sb);
                            scanCallbackPairingMode(result, serialNO, localName, byPairingKey);
                        }
                    } catch (Exception ex) {
                        Log.d(LOG_TAG, "analyzeScanResult: Pairing Key Error. [" + ex.getLocalizedMessage() + "]");
                    }
                } else {
                    PhotoGateUtil.writeLog(LOG_TAG, "[ADV]dataType:" + dataType);
                    // Without the key bit only Reconnect mode acts, reconnecting by serialNO + "_"
                    // + localName.
                    if (mScanMode == ScanMode.Reconnect) {
                        PhotoGateUtil.writeLog(LOG_TAG, "SerialNumber:" + serialNO);
                        PhotoGateUtil.writeLog(LOG_TAG, "LocalName:" + localName);
                        scanCallbackReconnectMode(result, serialNO, localName);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "analyzeScanResult: Error. [" + e.getLocalizedMessage() + "]");
        } finally {
            Log.d(LOG_TAG, "analyzeScanResult <---");
        }
    }

    /**
     * Handles RED advertisements. Utils parses product name and serial, and both must be
     * non-empty. An old pairing is flagged for re-pairing; then, in Pairing mode only, an unbonded
     * device becomes the detected candidate and a bonded one is reported to the repository.
     */
    private void analyzeREDPairingScanResult(ScanResult result, ScanRecord scanRecord) {
        String loggerTag = "analyzeREDPairingScanResult";
        outputDebugLog(loggerTag, "--->");

        try {
            REDCameraInfo redCameraInfo = Utils.INSTANCE.analyzeREDAdvertisement(getApplicationContext(), result);
            if (redCameraInfo == null) {
                outputDebugLog(loggerTag, "AdvertisementData Analyze Failed.");
                return;
            }

            if (redCameraInfo.getProductName().isEmpty()) {
                PhotoGateUtil.writeLog(LOG_TAG, loggerTag + ": No ProductName Camera.");
                return;
            }

            if (redCameraInfo.getSerialNumber().isEmpty()) {
                PhotoGateUtil.writeLog(LOG_TAG, loggerTag + ": No SerialNumber Camera.");
                return;
            }

            PairingCameraType pairingCameraType = Utils.INSTANCE.checkPairingType(
                    redCameraInfo.getProductName(),
                    redCameraInfo.getSerialNumber(),
                    result.getDevice().getAddress()
            );

            // Unlike the reconnect path there is no return after flagging, so in Pairing mode the
            // same advertisement still goes on to the bond check.
            if (pairingCameraType == PairingCameraType.PAIRING_OLD) {
                updateCameraInfos(redCameraInfo.getProductName(), redCameraInfo.getSerialNumber());
                scanCallbackNeedRePairing(
                        result,
                        redCameraInfo.getProductName(),
                        redCameraInfo.getSerialNumber()
                );
            }
            if (mScanMode != ScanMode.Pairing) {
                outputDebugLog(loggerTag, " Not Pairing Screen.");
                return;
            }

            boolean isBonded = Utils.INSTANCE.checkDevicePairedInfo(
                    getApplicationContext(),
                    redCameraInfo.getProductName(),
                    result.getDevice().getAddress()
            );

            if (!isBonded) {
                scanCallbackREDPairing(
                        result,
                        redCameraInfo.getProductName(),
                        redCameraInfo.getSerialNumber()
                );
            } else {
                scanCallbackDeleteBondingInfo(result, redCameraInfo);
            }
        } catch (Exception e) {
            outputDebugLog(loggerTag, "Err: " + e.getLocalizedMessage());
        } finally {
            outputDebugLog(loggerTag, "<---");
        }
    }

    /**
     * Handles RED reconnect advertisements; the device needs an address and a parsed product and
     * serial. Unpaired devices are ignored, old pairings are flagged for re-pairing and stop
     * there, and only a current pairing seen during a Reconnect scan reaches
     * scanCallbackREDReconnectMode.
     */
    private void analyzeREDReConnectScanResult(ScanResult result, ScanRecord scanRecord) {
        String loggerTag = "analyzeREDReConnectScanResult";
        outputDebugLog(loggerTag, "--->");

        try {
            String address = result.getDevice().getAddress();

            // Address Check
            if (address == null || address.isEmpty()) {
                return;
            }

            REDCameraInfo redCameraInfo = Utils.INSTANCE.analyzeREDAdvertisement(getApplicationContext(), result);
            if (redCameraInfo == null) {
                outputDebugLog(loggerTag, "AdvertisementData Analyze Failed.");
                return;
            }

            // ProductName Check
            if (redCameraInfo.getProductName().isEmpty()) {
                PhotoGateUtil.writeLog(LOG_TAG, loggerTag + ": No ProductName Camera.");
                return;
            }

            // SerialNumber Check
            if (redCameraInfo.getSerialNumber().isEmpty()) {
                PhotoGateUtil.writeLog(LOG_TAG, loggerTag + ": No SerialNumber Camera.");
                return;
            }

            PairingCameraType pairingCameraType = Utils.INSTANCE.checkPairingType(
                    redCameraInfo.getProductName(),
                    redCameraInfo.getSerialNumber(),
                    address
            );

            // Not Pairing
            if (pairingCameraType == PairingCameraType.NO_PAIRING) {
                return;
            // PairingCamera is old.
            } else if (pairingCameraType == PairingCameraType.PAIRING_OLD) {
                updateCameraInfos(redCameraInfo.getProductName(), redCameraInfo.getSerialNumber());
                scanCallbackNeedRePairing(result, redCameraInfo.getProductName(), redCameraInfo.getSerialNumber());
                return;
            }

            if (mScanMode != ScanMode.Reconnect) {
                outputDebugLog(loggerTag, "Display Pairing Screen.");
                return;
            }

            scanCallbackREDReconnectMode(result, redCameraInfo.getProductName(), redCameraInfo.getSerialNumber());
        } catch (Exception e) {
            Log.d(LOG_TAG, "analyzeSupportedREDScanResult: Error. [" + e.getLocalizedMessage() + "]");
        } finally {
            Log.d(LOG_TAG, "analyzeSupportedREDScanResult <---");
        }
    }

    /**
     * Sets the service up once. The Handler exists before ControlFFIR receives it, the receiver is
     * registered before any scan, and the repository's pairing list is emptied before stored
     * records are rebuilt into BTCamera objects. On a device without BLE support the method
     * returns first and none of these fields is initialised.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Android 5.0未満、端末BLE非搭載
        if (PhotoGateUtil.isBluetoothSupportedDevice(getApplicationContext()) == false) {

            PhotoGateUtil.writeLog(LOG_TAG, "Android 5.0未満、端末BLE非搭載");
            return;
        }
        mLocationAndSpeed = new LocationAndSpeed();

        // No camera is selected at start; a target is chosen later by the change or target
        // actions, or by didConnect after a pairing.
        BTManagerRepository.INSTANCE.setCurrentTarget(null);
        mSmartPhoneName = PhotoGateUtil.getName(RemoteshooterApplication.getRemoteshooterApplicationContext());

        // The same Handler is shared with PhotoGateUtil and ControlFFIR; created here, it delivers
        // their messages to handleMessage on the main thread.
        PhotoGateUtil.m_ServiceHandler = mHandler = new Handler(this);

        m_FFIRSDK = ControlFFIR.GetInstance();
        m_FFIRSDK.SetService(this);
        m_FFIRSDK.SetServeiceHandler(mHandler);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        // STATE_ON is recorded only when the adapter is on and has a scanner; otherwise scanStart
        // sets its flag without calling startScan until a later Bluetooth state change updates
        // m_iBTSettingState.
        if (mBluetoothAdapter.isEnabled() == true) {
            if (mBluetoothLeScanner != null) {
                m_iBTSettingState = BluetoothAdapter.STATE_ON;
            }
        }

        if (mReceiver == null) {
            mReceiver = new ConnectReceiver();
        }
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        iFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, iFilter);

        // ローカルサービス設定
        boolean bResetLocal;
        bResetLocal = false;
        // restrict false: the service goes foreground only if the start-up-service flag is already
        // set, otherwise it binds to itself.
        setupLocalService(false, bResetLocal);

        List<BTCameraInfo> btCameraInfoList;
        BTCameraInfo btCameraInfoItem;
        BTCamera camera;
        ByteBuffer by;

        BTManagerRepository.INSTANCE.setPairingCamera(new ArrayList<BTCamera>());

        mCameraInfos = PhotoGateUtil.getPairedCameraInformations();
        if (mCameraInfos == null) {
            mCameraInfos = new ArrayList<BTCameraInfo>();
        } else {
            btCameraInfoList = mCameraInfos;
            // Cameras are rebuilt in stored order and handed to the repository in that order, the
            // same sequence as mCameraInfos.
            for (int i = 0; i < btCameraInfoList.size(); i++) {
                btCameraInfoItem = btCameraInfoList.get(i);
                camera = new BTCamera();
                camera.managerServiceContext = getApplicationContext();
                camera.setCallbacks(this);
                by = ByteBuffer.allocate(4);
                // The stored key is copied into a fresh four-byte buffer; a stored key longer than
                // four bytes throws BufferOverflowException, which would end onCreate here.
                if (btCameraInfoItem.byPairingKey != null) {
                    camera.byPairingKey = by.put(btCameraInfoItem.byPairingKey);
                }
                camera.localName = btCameraInfoItem.localName;
                camera.cameraID = btCameraInfoItem.serialNo;
                // Marked as registered, so didConnect takes its reconnect branch instead of adding
                // the camera again.
                camera.m_bRegistPairing = true;
                camera.productName = btCameraInfoItem.productName;
                camera.FWVersion = btCameraInfoItem.firmwareVersion;
                camera.bleProtocolVersion = btCameraInfoItem.bleProtocolVersion;
                camera.ssid = btCameraInfoItem.ssid;
                camera.setChCameraSerialNumber(btCameraInfoItem.serialNumber);
                camera.setIdentificationNumber(btCameraInfoItem.identificationNumber);
                camera.setAddress(btCameraInfoItem.address);
                camera.passPhrase = btCameraInfoItem.passPhrase;
                camera.isNeedRePairing = btCameraInfoItem.isNeedRePairing;

                BTManagerRepository.INSTANCE.createAutoImportImageInfo(camera);
            }

            // A reconnect scan starts only when stored cameras exist and Bluetooth is already on.
            if (mBluetoothAdapter.isEnabled() == true) {
                scanStart(ScanMode.Reconnect);
            }
        }

        int pairingCameraNum = mCameraInfos.size();
        TraceUtility.sendTraceCategoryWithEvent(
                getApplicationContext(),
                TraceDefinition.GACategory.PAIRING,
                TraceDefinition.GAAction.PAIRING_CAMERA_NUM,
                "" + pairingCameraNum
        );
    }

    /**
     * When idle, the mode becomes S1_S2 and value 1 is written; didWrittedShootingRequest then
     * writes 2. When busy, the request is queued. If the first write cannot be issued, the mode
     * returns to Ready and completion is broadcast at once.
     */
    private void requestShootingS1_S2(BTCamera targetCamera) {
        if (targetCamera == null) {
            return;
        }

        if (mShootingMode == ShootingMode.Ready) {
            mShootingMode = ShootingMode.S1_S2;
            PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request(S1->S2):S1");
            if (targetCamera.setChShootingRequest(1) == false) {
                PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request(S1->S2):S1 Failed.");
                mShootingMode = ShootingMode.Ready;
                sendShootingCompleted();
            }
        } else {
            mShootingTask.add(ShootingMode.S1_S2);
        }
    }

    /**
     * Same pattern with 0 following 1. A first write that cannot be issued returns to Ready
     * without any broadcast, unlike the S1_S2 path.
     */
    private void requestShootingS1_S0(BTCamera targetCamera) {
        if (targetCamera == null) {
            return;
        }

        if (mShootingMode == ShootingMode.Ready) {
            mShootingMode = ShootingMode.S1_S0;
            PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request(S1->S0):S1");
            if (targetCamera.setChShootingRequest(1) == false) {
                PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request(S1->S0):S1 Failed.");
                mShootingMode = ShootingMode.Ready;
            }
        } else {
            mShootingTask.add(ShootingMode.S1_S0);
        }
    }

    /**
     * Broadcasts "shooting_S1_S2" to this package; it is sent when an S1_S2 sequence ends or a
     * write in it fails.
     */
    private void sendShootingCompleted() {
        Intent intent = new Intent();

        intent.setAction("shooting_S1_S2");
        intent.setPackage(getApplicationContext().getPackageName());

        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Advances the sequence on each write acknowledgement. For S1_S2: the ack of 1 sets S2 and
     * writes 2; the ack of 2 finds mode S2, falls to the end, broadcasts completion, returns to
     * Ready and starts the next queued request. S1_S0 runs the same way through S0 without the
     * broadcast. A failed ack returns early, leaving mode and queue as they are.
     */
    @Override
    public void didWrittedShootingRequest(boolean isSuccess, BTCamera camera) {
        if (!isSuccess) {
            PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request失敗:Value->" + camera.getChShootingRequest());
            // Only a failed write of value 2 is reported as completed.
            if (camera.getChShootingRequest() == 2) {
                sendShootingCompleted();
            }
            return;
        } else {
            if (mShootingMode == ShootingMode.S1_S2) {
                if (camera.getChShootingRequest() == 1) {
                    PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request:S2");
                    mShootingMode = ShootingMode.S2;
                    if (camera.setChShootingRequest(2) == false) {
                        mShootingMode = ShootingMode.Ready;
                        PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request:S2 Failed.");
                        sendShootingCompleted();
                    } else {
                        return;
                    }
                }// S1
            } else if (mShootingMode == ShootingMode.S1_S0) {
                if (camera.getChShootingRequest() == 1) {
                    PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request:S0");
                    mShootingMode = ShootingMode.S0;
                    if (camera.setChShootingRequest(0) == false) {
                        mShootingMode = ShootingMode.Ready;
                        PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request:S0 Failed.");
                    } else {
                        return;
                    }
                }// S1
            }
        }
        // Reached after the second write's acknowledgement, or after a second write that could not
        // be issued already set Ready.
        if ((mShootingMode == ShootingMode.S0) || (mShootingMode == ShootingMode.S2)) {
            if (mShootingMode == ShootingMode.S2) {
                sendShootingCompleted();
            }
            mShootingMode = ShootingMode.Ready;
        }

        dequeueShootingTaskWithTarget(camera);
    }

    /**
     * Runs one queued request only when idle; that request's own acknowledgements pull the next
     * one, so the queue drains one sequence at a time against the camera passed in.
     */
    private void dequeueShootingTaskWithTarget(BTCamera targetCamera) {
        // キューを処理
        if ((mShootingMode == ShootingMode.Ready) && (mShootingTask.size() > 0)) {
            ShootingMode mode = mShootingTask.poll();
            if (mode == ShootingMode.S1_S0) {
                PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request(S1_S0) Get Queueing Request");
                requestShootingS1_S0(targetCamera);
            } else {
                PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request(S1_S2) Get Queueing Request");
                requestShootingS1_S2(targetCamera);
            }
        }
    }

	/*
	 * カメラ状態を通知
	 */
	private void notifyCameraState() {
		// Reports only the current target, as a one-element list under "CameraData" plus a
		// top-level "CardState"; nothing is sent without a target. Fields are filled as in
		// createBundleCameraData, with card state added.
		BTCamera instance = BTManagerRepository.INSTANCE.getCurrentTarget();

		if(instance==null){
			return;
		}

		Intent intent = new Intent();
		intent.setAction("getCameraData");
		intent.setPackage(getApplicationContext().getPackageName());
		intent.putExtra("CardState",instance.getChCardState());


		Bundle extras = new Bundle();
		ArrayList<BTCameraData> arrayList = new ArrayList<BTCameraData>();

		BTCameraData data = new BTCameraData();
		data.mCameraLocalName = instance.localName;
		data.mSerialNumber = instance.cameraID;
		data.mServiceState = BTCamera.ServiceState.NOT_CONNECTED;
		data.mCameraProductName = instance.productName;
		data.mBleProtocolVersion = instance.bleProtocolVersion;
		data.mCameraFirmwareVersion = instance.FWVersion;

		if(instance.isFinReadCameraInfoCharacteristic()){
			data.mServiceState = BTCamera.ServiceState.CONNECTED;
			data.mCameraFirmwareVersion = instance.getChCameraFirmwareVersionString();
			data.mLensProductName = instance.getChLensProductName();
			data.mLensFirmwareVersion = instance.getChLensFirmwareVersionString();
			data.mConnectedDeviceDisconnectedReason = instance.getChConnectedDeviceDisconnectedReason();
			data.mSSID = instance.getChCameraSSIDString();
			data.mCardState = instance.getChCardState();
			data.mAPState = instance.getApStateValue();
			data.mTransferState = instance.getTransferStateValue();
			data.mPassPhrase =instance.getChCameraWifiPassPhraseString();
			data.mMacAddress = instance.getChCameraMacAddressString();
		}else{
			data.mLensProductName = "";
			data.mLensFirmwareVersion = "";
			data.mSSID = instance.ssid;
			data.mConnectedDeviceDisconnectedReason = 0;
			data.mCardState = 0;
			data.mAPState = 0;
			data.mTransferState = 0;

		}


		arrayList.add(data);
		extras.putSerializable("CameraData", arrayList);
		intent.putExtras(extras);
		getApplicationContext().sendBroadcast(intent);
	}


	/**
	 * Dispatches app requests by action string on the main thread, so the blocking steps such as
	 * enableBluetooth's waits hold it, while shooting and firmware requests move to new threads.
	 * Every path returns super.onStartCommand, so the platform's default start mode applies.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		String action = intent.getAction();

		PhotoGateUtil.writeLog(LOG_TAG, "Action:"+action);

		if(action == null){
			return super.onStartCommand(intent, flags, startId);
		}

		// Captured once; cases that change the target later in this call do not update this
		// variable.
		BTCamera mTargetCamera = BTManagerRepository.INSTANCE.getCurrentTarget();

		Bundle extras = intent.getExtras();

		switch (action) {
			case "actionSetupService": {
				setupLocalService(false, false);
				break;
			}
			// Enters force mode only once; restrict true makes setupLocalService post the
			// foreground notification even without the start-up-service flag.
			case "actionSetStartUpServiceForceMode": {
				if (!PhotoGateUtil.isStartUpServiceForceMode(getApplicationContext())) {
					PhotoGateUtil.setStartUpServiceForceMode(getApplicationContext(), true);
					setupLocalService(true, false);
				}
				break;
			}
			case "actionReleaseStartUpServiceForceMode": {
				if (PhotoGateUtil.isStartUpServiceForceMode(getApplicationContext())) {
					PhotoGateUtil.setStartUpServiceForceMode(getApplicationContext(), false);
					// foreStopCheck true turns off the restrict shortcut, so the service stays
					// foreground only if the start-up-service flag is set.
					setupLocalService(false, true);
					RemoteshooterApplication application = (RemoteshooterApplication) RemoteshooterApplication.getRemoteshooterApplicationContext();
					// With no main activity and no dialog left, the service unbinds itself, stops
					// and ends the whole process; nothing after killProcess runs.
					if (application.isMainActivityDestoroyed() && !application.isDialogActivityAlive()) {
						m_FFIRSDK.resetAPLaunch();
						if (isBindService) {
							isBindService = false;
							unbindService(mServiceConnection);
						}
						stopSelf();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}
				break;
			}
			// Returns to reconnect scanning: the flags that hold back reconnects are cleared,
			// paired cameras leave pairing mode and any reserved-receive notification is
			// cancelled. With Bluetooth off nothing happens, since this action does not switch it
			// on.
			case "startScan": {
				m_ConnectWiFi = false;
				m_WlanFunctionLaunch = false;
				isREDCameraPairing = false;
				if (!mBluetoothAdapter.isEnabled()) {
					break;
				}
				clearScanTimer();

				scanStop();
				setupLocalService(false, false);
				for (BTCamera inst : BTManagerRepository.INSTANCE.getPairingCamera()) {
					inst.clearPairingMode();
				}
				m_ReservedReceiving = false;
				NotificationUtils.cancelReservedRecieveDownload(getApplicationContext());

				scanStart(ScanMode.Reconnect);

				break;
			}
			// Mode and RED flag are set before Bluetooth is enabled, every paired camera is put in
			// pairing mode and disconnected, and the pairing scan starts from a separate thread
			// 100 ms later. enableBluetooth can hold this thread for up to two 3-second waits.
			case "startPairingScan": {
				m_ConnectWiFi = false;
				setScanMode(ScanMode.Pairing);

				if (extras != null) {
					// With no extras the flag keeps its previous value; a bundle without the key
					// sets it to false.
					isREDCameraPairing = extras.getBoolean("isREDCameraPairing", false);
				}

				if (!enableBluetooth()) {
					break;
				}
				clearScanTimer();
				scanStop();
				setupLocalService(false, false);
				for (BTCamera inst : BTManagerRepository.INSTANCE.getPairingCamera()) {
					inst.setPairingMode();
				}

				disconnectAll();

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(100);
							scanStart(ScanMode.Pairing);
						} catch (Exception e) {
						}
					}
				}).start();

				break;
			}
			case "stopScan": {
				clearScanTimer();
				scanStop();
				break;
			}
			// Disconnects every detected candidate but leaves mDetectedCamera and the scan as they
			// are.
			case "stopPairing": {
				if (mDetectedCamera != null) {
					for (BTCamera camera : mDetectedCamera) {
						camera.disconnect(true);
					}
				}
				break;
			}
			// Uses the single candidate left by scanCallbackREDPairing. m_bIsPairingRegist lets
			// didDisconnect and bondingFailed go past their pairing-scan early return, and
			// m_bRegistPairing false sends the coming connection into didConnect's new-pairing
			// branch.
			case "pairingRegisterRED": {
				BTCamera pairingTarget = null;
				if(mDetectedCamera != null && !mDetectedCamera.isEmpty() ) {
					pairingTarget  = mDetectedCamera.get(0);
				}
				if (pairingTarget != null) {
					clearScanTimer();
					scanStop();
					m_bIsPairingRegist = true;

					pairingTarget.disconnect(true);
					pairingTarget.cancelTimer();
					pairingTarget.m_bRegistPairing = false;
					pairingTarget.setPairingMode();
					pairingTarget.connect();

					//RED1台限定処理 最初に見つかったカメラをペアリング対象とする。
					BTManagerRepository.INSTANCE.setPairingTarget(pairingTarget);

				} else {
					sendBroadCastIntent("pairingRegistToInvalidCamera");
				}
				break;
			}
			case "clearReceivedNotifyInfo": {
				break;
			}
			case "remoteReleaseStart": {
				if (mTargetCamera == null) {
					break;
				}

				mTargetCamera.stratRemoteRelease();
				break;
			}
			// Also forces mShootingMode back to Ready, so a later shooting request can start even
			// if an acknowledgement never arrived; queued requests stay queued.
			case "remoteReleaseEnd": {
				if (mTargetCamera == null) {
					break;
				}
				mTargetCamera.stopRemoteRelease();
				mShootingMode = ShootingMode.Ready;
				break;
			}
			// Extras are read on this thread; only the camera write runs on the new one, using the
			// target captured above.
			case "fwUpdateRequest": {
				if(extras == null || mTargetCamera == null ) {
					break;
				}
				final int type = extras.getInt("Type");
				final String productName = extras.getString("ProductName");
				final String fileName = extras.getString("FileName");
				final int fileSize = extras.getInt("FileSize");
				final String version = extras.getString("Version");
				new Thread(( ) -> {
					mTargetCamera.setFWUpdateRequest(type, productName, fileName,fileSize,version);
				}).start();

				break;
			}
			case "getCameraData": {
				notifyCameraState();
				break;
			}
			// Each request runs on a new thread; requestShootingS1_S2 decides there whether to
			// start a sequence or queue it.
			case "shooting_S1_S2" :{
				new Thread(() -> requestShootingS1_S2(mTargetCamera)).start();
				break;
			}

			case "shooting_S1_S0" :{
				new Thread(() -> requestShootingS1_S0(mTargetCamera)).start();
				break;
			}
			case "movieRequest": {
				if (mTargetCamera == null) {
					break;
				}

				mTargetCamera.setChMovieRecRequest();

				break;
			}
			case "getServiceStatus" : {
				sendBroadCastIntent("getServiceStatus");
				break;
			}
			case "removePairingAll": {
				removePairingAll();
				break;
			}
			case "notifySmartPhoneName": {
				if (extras != null) {
					mSmartPhoneName = extras.getString("Name");
				}
				break;
			}
			// Looks the serial up in mCameraInfos, whose serialNo holds cameraID strings; an
			// unknown serial is only logged.
			case "removePairing": {
				BTCameraInfo targetCamera = null;
				if (extras != null) {
					String serialNumber = extras.getString("TargetSerial");
					for (BTCameraInfo camera : mCameraInfos) {
						if (camera.serialNo.equals(serialNumber)) {
							targetCamera = camera;
							break;
						}
					}
					if (targetCamera != null) {
						removePairing(targetCamera);
					} else {
						PhotoGateUtil.writeLog(LOG_TAG, "ACTION_REMOVE_PAIRING -> Unknown target：" + serialNumber);
					}
				}
				break;
			}
			// Only withdraws the notification; neither stopSelf nor stopForeground is called here.
			case "killService": {
				unRegisterNotification();

				break;
			}
			// changeAutoTransfer and resetTransfer differ only in which BTCamera reset they call;
			// both forget mTransferCamera.
			case "changeAutoTransfer": {
				if (mTransferCamera != null) {
					mTransferCamera.resetTransferState();
					mTransferCamera = null;
				}
				break;
			}
			case "resetTransfer": {
				if (mTransferCamera != null) {
					mTransferCamera.resetState();
					mTransferCamera = null;
				}
				break;
			}
			// Reports finish only when no reserved receive is in progress.
			case "checkAutoTransferCompleted": {
				if (!m_ReservedReceiving) {
					sendBroadCastIntent("reservedPhotoReceiverFinish");
				}
				break;
			}
			case "getDetectedCamera": {
				sendBroadCastIntent("getDetectedCamera");
				break;
			}
			case "getPairingCamera": {
				sendBroadCastIntent("getPairingCamera");
				break;
			}
			case "getConnectedCamera": {
				sendBroadCastIntent("getConnectedCamera");
				break;
			}
			// ConnectWiFi=1 sets m_ConnectWiFi, which keeps didDisconnect from restarting the
			// reconnect scan after the disconnects issued here; it stays set until startScan or
			// startPairingScan clears it.
			case "disconnectCamera": {
					int connectWiFi = intent.getIntExtra("ConnectWiFi", 0);
					if(connectWiFi ==1 ){
						m_ConnectWiFi = true;
					}
					Log.d(LOG_TAG,"Disconnect All.");
					disconnectAll();
				break;
			}
			// Puts every paired camera in pairing mode, drops its device reference, disconnects
			// all and withdraws the notification; no process or service is stopped in this case.
			case "killProcess":{
				for (BTCamera inst : BTManagerRepository.INSTANCE.getPairingCamera()) {
					inst.setPairingMode();
					inst.setmBluetoothDevice(null);
				}
				disconnectAll();
				unRegisterNotification();
				break;
			}
			// With Bluetooth off, it is switched on and a reconnect scan started, and the serial
			// is not used. Otherwise the target is cleared, every other camera that is connected
			// or connecting is disconnected, and the match becomes the target and connects if
			// needed; the loop does not break, so with duplicate IDs the last match wins.
			case "changeConnectCamera": {
				if (extras != null) {
					String serialNumber = intent.getExtras().getString("TargetSerial");

					if(!mBluetoothAdapter.isEnabled()){
						enableBluetooth();
						scanStart(ScanMode.Reconnect);

					}else{
						BTManagerRepository.INSTANCE.setCurrentTarget(null);

						// 接続先変更
						BTCamera targetCamera = null;
						for (BTCamera camera : BTManagerRepository.INSTANCE.getPairingCamera()) {
							if (camera.cameraID.equals(serialNumber)) {
								targetCamera = camera;
							}else if (camera.isConnected() || camera.getmState() == BTCamera.ServiceState.CONNECTING) {
									camera.disconnect(true);
							}
						}
						if (targetCamera != null) {
							BTManagerRepository.INSTANCE.setCurrentTarget(targetCamera);
							if (!targetCamera.isConnected()) {
								targetCamera.connect();
							}
						} else {
							PhotoGateUtil.writeLog(LOG_TAG, "ACTION_CHANGE_CONNECT_CAMERA -> Unknown target：" + serialNumber);
						}

					}
				}
				break;
			}
			// Only selects the target; nothing is connected or disconnected. An empty serial
			// clears the selection, and an unknown one leaves the previous target.
			case "targetConnectCamera": {
				BTCamera targetCamera = null;
				if (extras != null) {
					String serialNumber = extras.getString("TargetSerial");
					//空文字が渡されたらカレントターゲットはnull
					if (serialNumber.equals("")) {
						BTManagerRepository.INSTANCE.setCurrentTarget(null);
					} else {
						for (BTCamera camera : BTManagerRepository.INSTANCE.getPairingCamera()) {
							if (camera.cameraID.equals(serialNumber)) {
									PhotoGateUtil.writeLog(LOG_TAG, "ACTION_TARGET_CONNECT_CAMERA -> target：" + camera.cameraID);
									targetCamera = camera;
									break;
								}
						}
						if (targetCamera != null) {
							BTManagerRepository.INSTANCE.setCurrentTarget(targetCamera);
						} else {
							PhotoGateUtil.writeLog(LOG_TAG, "ACTION_TARGET_CONNECT_CAMERA -> Unknown target：" + serialNumber);
						}
					}
				}
				break;
			}
			// Makes the match the target and disconnects the other connected cameras; unlike
			// changeConnectCamera, cameras still connecting are left alone. An empty serial does
			// nothing, and the broadcast goes out only when a match was found.
			case "targetFirmwareUpCamera": {
				BTCamera targetCamera = null;
				if (extras != null) {
					String serialNumber = extras.getString("TargetSerial");
					if (!serialNumber.equals("")) {
						for (BTCamera camera : BTManagerRepository.INSTANCE.getPairingCamera()) {
							if (camera.cameraID.equals(serialNumber)) {
								targetCamera = camera;
							}else if(camera.isConnected()){
								camera.disconnect(true);
							}
						}
						if (targetCamera != null) {
							BTManagerRepository.INSTANCE.setCurrentTarget(targetCamera);

							Intent intentFWUP = new Intent();
							intentFWUP.setAction("targetFirmwareUpCamera");
							intentFWUP.setPackage(getApplicationContext().getPackageName());

							getApplicationContext().sendBroadcast(intentFWUP);
						} else {
							PhotoGateUtil.writeLog(LOG_TAG, "ACTION_TARGET_FIRMWAREUP_CAMERA -> Unknown target：" + serialNumber);
						}
					}
				}
				break;
			}
			// Same steps as pairingRegisterRED, but the candidate is the detected camera whose
			// cameraID equals the SerialNumber extra, and an analytics event with its product,
			// firmware and lens data follows. No match sends pairingRegistToInvalidCamera.
			case "pairingRegister": {
				BTCamera pairingTarget = null;
				if (extras != null) {
					String serialNumber = extras.getString("SerialNumber");
					for (BTCamera camera : mDetectedCamera) {
						if (camera.cameraID.equals(serialNumber)) {
							pairingTarget = camera;
							break;
						}
					}
					if (pairingTarget != null) {
						clearScanTimer();
						scanStop();
						m_bIsPairingRegist = true;

						pairingTarget.disconnect(true);
						pairingTarget.cancelTimer();
						pairingTarget.m_bRegistPairing = false;
						pairingTarget.setPairingMode();
						pairingTarget.connect();


						FirebaseEventHandler.sendCameraParingStart(FirebaseEventHandler.createFirebaseKeyInfo(
								pairingTarget.getChProductname(),
								pairingTarget.getChCameraFirmwareVersionString(),
								pairingTarget.getChLensProductName(),
								pairingTarget.getChLensFirmwareVersionString(),
								pairingTarget.getChBleProtocolVersion()
						));

					} else {
						PhotoGateUtil.writeLog(LOG_TAG, "ACTION_PAIRING_REGIST -> Unknown target：" + serialNumber);
						sendBroadCastIntent("pairingRegistToInvalidCamera");
					}
				}
				break;
			}
			// Registers a camera known only over Wi-Fi. The serial is recovered from an ID ending
			// in "_" + product + "__WiFi": product "ABC" and "777_ABC__WiFi" give "777", and the
			// rebuilt localName "ABC__WiFi" and cameraID "777_ABC__WiFi" reproduce the same ID.
			// Without the extra, a dummy serial is generated.
			case "registerWifiCamera":{
				targetLoop: {
					PhotoGateUtil.writeLog(LOG_TAG, "----> CustomIntent.ACTION_REGISTER_WIFI_CAMERA");
					if (extras == null) {
						break targetLoop;
					}

					String cameraProductName = extras.getString(PhotoGateUtil.KEY_CAMERA_PRODUCT_NAME);
					String ssid = extras.getString(PhotoGateUtil.KEY_CAMERA_SSID);
					String serialNumber;


					if (extras.get(PhotoGateUtil.KEY_CAMERA_SERIALNUMBER) != null) {

						serialNumber = extras.getString(PhotoGateUtil.KEY_CAMERA_SERIALNUMBER).replace("_" + cameraProductName + "__WiFi", "");
					} else {
						serialNumber = PhotoGateUtil.getNextregDummySerialNumberTargetProduct(cameraProductName);
					}

					//setCurrentTarget用と同じシリアルにする
					BTCamera pairingTarget = new BTCamera();
					pairingTarget.productName = cameraProductName;
					pairingTarget.localName = cameraProductName + "__WiFi";
					pairingTarget.cameraID = serialNumber + "_" + pairingTarget.localName;
					pairingTarget.byPairingKey = null;
					pairingTarget.wakeupMode = 0;
					// -1 makes isBLESupportCamera false for the stored record, since it accepts
					// only values of 0 or more.
					pairingTarget.bleProtocolVersion = -1;
					if(!TextUtils.isEmpty(ssid))pairingTarget.ssid = ssid;

					BTManagerRepository.INSTANCE.setCurrentTarget(pairingTarget);

					PhotoGateUtil.setCameraLocalName(pairingTarget.localName);
					PhotoGateUtil.setCurrentBLETarget(getApplicationContext(), pairingTarget.cameraID);

					// This broadcast runs addPairing on the target just set, so the Wi-Fi camera
					// is persisted here; addPairing treats a localName ending in "__WiFi" as
					// Wi-Fi-only.
					sendBroadCastIntent("receivePairingCompleted");
					PhotoGateUtil.writeLog(LOG_TAG, "<---- CustomIntent.ACTION_REGISTER_WIFI_CAMERA");
				}
				break;
			}
			// Only codes 1 to 5 are written to the camera and mark a WLAN launch in progress;
			// other codes leave requestResult true, so no report follows. When the write cannot be
			// issued, receiveWLANConnectableState is sent at once, which also resets
			// m_requestFunction.
			case "notifyFunctionLaunchRequest": {
				if (extras != null) {
					m_requestFunction = intent.getIntExtra("Function", 0);
					if (mTargetCamera == null) {
						PhotoGateUtil.writeLogBuildTypeDebug("選択されているカメラがありません");
						m_requestFunction = 0;
						break;
					}
					boolean requestResult = true;

					if (0 < m_requestFunction && m_requestFunction < 6) {

						BTManagerRepository.INSTANCE.setWLANFunctionLaunching(true);
						requestResult =
								mTargetCamera.setChFunctionLaunchRequest(m_requestFunction);

					}
					if (!requestResult) {
						sendBroadCastIntent("receiveWLANConnectableState");
					}
				}
				break;
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Service Binderとして振る舞う
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind, including the service's own from setupLocalService, receives the same
		// LocalBinder.
		return mBinder;
	}

	/**
	 * Cleans up only when the start-up-service flag is set: the notification with ID 2 is
	 * cancelled and the receiver from onCreate unregistered.
	 */
	@Override
	public void onDestroy() {
		PhotoGateUtil.writeLog(LOG_TAG, "---> onDestory");

		super.onDestroy();
		if (PhotoGateUtil.isStartUpService()) {
			mNotificationManager.cancel(2);
			unregisterReceiver(mReceiver);
		}
	}

	/**
	 * Schedules one restart 10 000 ms ahead on a daemon Timer thread. When it fires during a scan,
	 * scanStop clears mScanTimer and scanStart schedules the next one, so a running scan is
	 * stopped and started again every 10 seconds until scanStop is called from elsewhere.
	 */
	private void setScanTimer() {

		if (mScanTimer != null) {
			return;
		}

		mScanTimer = new Timer(true);
		mScanTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				// Runs on the Timer thread, so here scanStop and scanStart are called off the main
				// thread.
				if (m_isScanStarted) {
					PhotoGateUtil.writeLog(LOG_TAG, "再スキャン処理");
					scanStop();
					scanStart(mScanMode);
				}
			}
		}, 1000 * 10);

	}
	/**
	 * Cancelling drops the pending restart and ends the Timer's thread.
	 */
	private void clearScanTimer() {

		if (mScanTimer != null) {
			mScanTimer.cancel();
			mScanTimer = null;
		}
	}

	@Override
	public boolean scanStarted() {
		return m_isScanStarted;
	}

	/**
	 * Starts a filtered BLE scan unless one is already flagged. It needs an enabled adapter, a
	 * scanner and, above Android R, BLUETOOTH_SCAN permission; without the permission it returns
	 * silently with the flag still false. Flag and timer are set even when startScan is skipped
	 * for a non-STATE_ON state, so the timer retries until a real scan can start.
	 */
	@Override
	public void scanStart(ScanMode scanMode) {
		if (m_isScanStarted) {
			return;
		}

		if (mBluetoothAdapter.isEnabled() && null != mBluetoothLeScanner) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
				if (!PermissionUtil.isPermissionGranted(getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN)) {
					return;
				}
			}
			// The filter list is matched as alternatives: a device that advertises any one of
			// these UUIDs is reported.
			List<ScanFilter> filters = new ArrayList<ScanFilter>();
			filters.add(new ScanFilter.Builder()
					.setServiceUuid(ParcelUuid.fromString("117C4142-EDD4-4C77-8696-DD18EEBB770A"))
					.build());
			filters.add(new ScanFilter.Builder()
					.setServiceUuid(ParcelUuid.fromString("A9D2B304-E8D6-4902-8336-352B772D7597"))
					.build());

			if (scanMode == ScanMode.Reconnect) {
				Log.d(LOG_TAG, "scanStart(Reconnect)");
				filters.add(new ScanFilter.Builder()
						.setServiceUuid(ParcelUuid.fromString("123D8F06-62A1-4935-9322-833C531EE225"))
						.build());
			} else {
				Log.d(LOG_TAG, "scanStart(Pairing)");
			}
			ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
			// The mode is stored only when scanning is actually attempted; the early returns above
			// keep the previous mode.
			mScanMode = scanMode;

			if (m_iBTSettingState == BluetoothAdapter.STATE_ON) {
				mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
			}

			m_isScanStarted = true;

			setScanTimer();

		} else {
			Log.d(LOG_TAG, "Bluetooth が無効になっています。");
		}
	}

	/**
	 * Acts only on a scan this service flagged as running and then always clears the restart
	 * timer. The scanner call is skipped when the adapter is off or the recorded state is not
	 * STATE_ON, but the flag is cleared either way so a later scanStart can proceed.
	 */
	@Override
	public void scanStop() {
		outputDebugLog("scanStop", "Start");
		if (!m_isScanStarted) {
			return;
		}
		clearScanTimer();
		if (mBluetoothAdapter.isEnabled()) {
			if (m_iBTSettingState == BluetoothAdapter.STATE_ON) {
				mBluetoothLeScanner.stopScan(mScanCallback);
				outputDebugLog("scanStop", "Stopped.");
			}
		}
		m_isScanStarted = false;
	}

	@Override
	public ScanMode getCurrentScanMode() {
		return mScanMode;
	}

	/**
	 * Stores a paired camera in the repository list and in mCameraInfos. An existing entry matches
	 * by equal cameraID, or by equal product name and equal non-empty camera serial, and is
	 * overwritten in place. A new camera is handed to the repository and appended to mCameraInfos
	 * only when it has a product name; the list is then persisted.
	 */
	private void addPairing(BTCamera camera) {
		PhotoGateUtil.writeLog(LOG_TAG, String.format("---> addPairing[%s]", camera.productName));
		try {
			if (camera.localName == null || camera.localName.isEmpty()) {
				// A camera without a local name takes its SSID from the tenth character on; a
				// 12-character SSID leaves its last 3 characters.
				camera.localName = camera.ssid.substring(9);
			}

			boolean hasAddress = (null != camera.getAddress()) && !camera.getAddress().isEmpty();

			int valueIndex = 0;
			boolean addNewCamera = true;

			for (BTCamera value : BTManagerRepository.INSTANCE.getPairingCamera()) {
				// With an address, only cameras that already report a serial number are compared.
				if (hasAddress && ((null == value.getChCameraSerialNumber()) || value.getChCameraSerialNumber().isEmpty())) {
					// valueIndex still advances for skipped entries, so it stays equal to the
					// position in the repository list.
					valueIndex++;
					continue;
				}
				if ((value.cameraID.equals(camera.cameraID))
						|| ((value.productName.equals(camera.productName)) &&
						((null != value.getChCameraSerialNumber()) && !value.getChCameraSerialNumber().isEmpty()) &&
						((null != camera.getChCameraSerialNumber()) && !camera.getChCameraSerialNumber().isEmpty()) &&
						(value.getChCameraSerialNumber().equals(camera.getChCameraSerialNumber())))) {
					addNewCamera = false;
					break;
				}
				valueIndex++;
			}

			if (!addNewCamera) {
				PhotoGateUtil.writeLogBuildTypeDebug("---> CameraInfo (before update)");
				// If mCameraInfos is shorter than the repository list, get throws
				// IndexOutOfBoundsException here and the catch below ends the method before
				// anything is replaced or persisted.
				PhotoGateUtil.writeLogBuildTypeDebug(mCameraInfos.get(valueIndex).toString());
				PhotoGateUtil.writeLogBuildTypeDebug("<--- CameraInfo (before update)");
				// The incoming object replaces the stored one, so later lookups through the
				// repository see this instance.
				BTManagerRepository.INSTANCE.getPairingCamera().set(valueIndex, camera);
				mCameraInfos.get(valueIndex).localName = camera.localName;
				if (camera.byPairingKey != null) {
					mCameraInfos.get(valueIndex).byPairingKey = camera.byPairingKey.array();
				}
				mCameraInfos.get(valueIndex).wakeupMode = camera.wakeupMode;
				// A local name ending in "__WiFi" marks a Wi-Fi-only camera: its cameraID is
				// stored as serialNumber and firmware is cleared, while BLE cameras take the
				// values read over Bluetooth.
				if (camera.localName.endsWith("__WiFi")) {
					mCameraInfos.get(valueIndex).serialNumber = camera.cameraID;
					mCameraInfos.get(valueIndex).firmwareVersion = null;
					mCameraInfos.get(valueIndex).bleProtocolVersion = camera.bleProtocolVersion;
					mCameraInfos.get(valueIndex).ssid = camera.ssid;
				} else {
					mCameraInfos.get(valueIndex).serialNumber = camera.getChCameraSerialNumber();
					mCameraInfos.get(valueIndex).firmwareVersion = camera.getChCameraFirmwareVersionString();
					mCameraInfos.get(valueIndex).bleProtocolVersion = camera.getChBleProtocolVersion();
					mCameraInfos.get(valueIndex).ssid = camera.getChCameraSSIDString();
				}

				mCameraInfos.get(valueIndex).lenseProductName = camera.getChLensProductName();
				mCameraInfos.get(valueIndex).lenseFirmwareVersion = camera.getChLensFirmwareVersionString();

				mCameraInfos.get(valueIndex).identificationNumber = camera.getIdentificationNumber();
				mCameraInfos.get(valueIndex).address = camera.getAddress();
				mCameraInfos.get(valueIndex).passPhrase = camera.passPhrase;
				mCameraInfos.get(valueIndex).macAddress = camera.getChCameraMacAddressString();
				PhotoGateUtil.writeLogBuildTypeDebug("---> CameraInfo (after updated)");
				PhotoGateUtil.writeLogBuildTypeDebug(mCameraInfos.get(valueIndex).toString());
				PhotoGateUtil.writeLogBuildTypeDebug("<--- CameraInfo (after updated)");
			}

			// The repository is told about the camera first, then setCheckAutoTransfer looks for a
			// camera waiting for auto transfer.
			if (addNewCamera && !TextUtils.isEmpty(camera.productName)) {
				BTManagerRepository.INSTANCE.addAutoImportImageInfo(camera);
				setCheckAutoTransfer();
				BTCameraInfo info = new BTCameraInfo();
				if (camera.byPairingKey != null) {
					info.byPairingKey = camera.byPairingKey.array();
				}
				info.localName = camera.localName;
				info.serialNo = camera.cameraID;
				info.productName = camera.productName;
				info.wakeupMode = camera.wakeupMode;
				if (camera.localName.endsWith("__WiFi")) {
					info.bleProtocolVersion = camera.bleProtocolVersion;
				} else {
					// For BLE cameras the protocol version comes from the field when connected and
					// from the characteristic getter otherwise; address, MAC and pass phrase are
					// stored only for a connected camera, and an unconnected one keeps its ssid
					// field.
					if (camera.isConnected()) {
						info.bleProtocolVersion = camera.bleProtocolVersion;
					} else {
						info.bleProtocolVersion = camera.getChBleProtocolVersion();
					}
				}
				info.firmwareVersion = camera.getChCameraFirmwareVersionString();
				if(camera.isConnected()) {
					info.ssid = camera.getChCameraSSIDString();
					info.passPhrase = camera.passPhrase;
					info.address = camera.getAddress();
					info.identificationNumber = camera.getIdentificationNumber();
					info.macAddress = camera.getChCameraMacAddressString();
				} else {
					info.ssid = camera.ssid;
				}
				mCameraInfos.add(info);

				PhotoGateUtil.writeLogBuildTypeDebug("---> CameraInfo (new Registered)");
				PhotoGateUtil.writeLogBuildTypeDebug(mCameraInfos.get(valueIndex).toString());
				PhotoGateUtil.writeLogBuildTypeDebug("<--- CameraInfo (new Registered)");
			}

			PhotoGateUtil.setPairedCameraInformations(mCameraInfos);
			// A pairing key or a non-empty address turns on the start-up-service flag and moves
			// the service to the foreground; a camera with neither leaves the flag as it was.
			if ((null != camera.byPairingKey) || (!camera.getAddress().isEmpty())) {
				PhotoGateUtil.setStartUpService(true);
				setupLocalService(false, false);
			}

			// Set even when nothing was added, so didConnect treats the next connection of this
			// camera as a reconnect.
			camera.m_bRegistPairing = true;
			PhotoGateUtil.writeLog(LOG_TAG, "<--- addPairing");
		} catch (Exception e) {
			outputDebugLog("addPairing", String.format("Err: %s", e.getLocalizedMessage()));
		} finally {
			outputDebugLog("addPairing", "End");

		}
	}

	/**
	 * Existing registry information of camera Removed.
	 *
	 */
	private void removePairingAll() {
		// Clears the current serial and the stored records first; updateCameraInfos then finds the
		// list empty, clears the start-up-service flag and leaves the foreground. Each camera is
		// flagged for deletion and disconnected before the repository drops them all, and
		// receivers get the now empty list.
		BTManagerRepository.INSTANCE.setCurrentSerial("");
		updateCameraInfos(null, true, false, null);


		for (BTCamera value : BTManagerRepository.INSTANCE.getPairingCamera()) {
			// Set removal setting
			value.m_deleteFlg = true;
			value.setPairingMode();
			// Disconnect
			value.disconnect(true);
			value.setmBluetoothDevice(null);
		}
		BTManagerRepository.INSTANCE.removeAllCameraInfo();
		sendBroadCastIntent("getPairingCamera");
	}

	/**
	 * Removes one camera from storage and from the repository. The index passed to
	 * removeCameraInfo is the repository position of the matching camera when one exists,
	 * otherwise the position updateCameraInfos found in mCameraInfos, or -1 when neither list had
	 * it.
	 */
	private void removePairing(BTCameraInfo cameraInfo) {
		if (cameraInfo.serialNo.equals(BTManagerRepository.INSTANCE.getCurrentSerial())) {
			BTManagerRepository.INSTANCE.setCurrentSerial("");
		}

		int valueIndex = 0;
		valueIndex = updateCameraInfos(cameraInfo.serialNo, false, true, null);

		if (valueIndex == -1) {
			PhotoGateUtil.writeLog(LOG_TAG, "#removePairing/mCameraInfos -> Unknown target:" + cameraInfo.serialNo + " " + cameraInfo.localName);
		}

		if (BTManagerRepository.INSTANCE.getPairingCamera().size() > 0) {
			for (BTCamera value : BTManagerRepository.INSTANCE.getPairingCamera()) {
				if (value.cameraID.equals(cameraInfo.serialNo)) {
					valueIndex = BTManagerRepository.INSTANCE.getPairingCamera().indexOf(value);
					// Set removal setting
					value.m_deleteFlg = true;
					value.m_bRegistPairing = false;
					value.setPairingMode();
					// Disconnect
					value.disconnect(true);
					value.setmBluetoothDevice(null);
				}
			}
		}
		BTManagerRepository.INSTANCE.removeCameraInfo(valueIndex);
		setCheckAutoTransfer();
		System.gc();
		sendBroadCastIntent("getPairingCamera");
	}

	private void disconnectAll() {
		boolean isDisconnectForAutoTransfer = false;
		disconnectAll(isDisconnectForAutoTransfer);
	}

	/**
	 * With the flag set, each camera is marked as disconnected for auto transfer before its
	 * disconnect request; message 112 uses this form.
	 */
	private void disconnectAll(boolean isDisconnectForAutoTransfer) {
		for (BTCamera value : BTManagerRepository.INSTANCE.getPairingCamera()) {
			if (isDisconnectForAutoTransfer) {
				value.m_bDisconnectForAutoTransfer = true;
			}
			value.disconnect(true);
		}
	}

	/**
	 * Returns a new list of the paired cameras reporting connected, empty when none are.
	 */
	private ArrayList<BTCamera> getConnectedCamera() {
		ArrayList<BTCamera> connectedCamera = new ArrayList<BTCamera>();

		for (BTCamera value : BTManagerRepository.INSTANCE.getPairingCamera()) {
			if (value.isConnected()) {
				connectedCamera.add(value);

			}
		}

		return connectedCamera;
	}

	/**
	 * Returns true when no detected camera has the ID formed by joining the second and third
	 * arguments with "_", the cameraID scanCallbackPairingMode gives new entries. For a known
	 * camera it refreshes timestamp, timer and pairing key and returns false. Creates
	 * mDetectedCamera on first use.
	 */
	private boolean findNewDetectedCamera(ScanResult scanResult, String strBleProtocolVersion, String cameraID, ByteBuffer byPairingKey) {
		if (null == mDetectedCamera)
			mDetectedCamera = new ArrayList<BTCamera>();

		boolean bRetNew = true;
		String newCameraID = strBleProtocolVersion + "_" + cameraID;
		Date currentTime = new Date();
		long nowTime = currentTime.getTime();
		scanResult.getDevice();
		// A camera that was already detected only gets its timestamp, timer and key refreshed.
		for (BTCamera value : mDetectedCamera) {
			if (value.cameraID.equals(newCameraID)) {
				value.setTimeStamp(nowTime);
				value.setTimer();
				value.byPairingKey = byPairingKey;
				bRetNew = false;
				PhotoGateUtil.writeLog(LOG_TAG, "Detected.");
				break;
			}
		}

		return bRetNew;
	}

	/**
	 * Returns true at once when Bluetooth is already on. Otherwise it requests enabling, polls for
	 * a scanner every 1 ms for up to 3000 ms, posts a notification once one appears, and polls
	 * isEnabled for up to another 3000 ms; it returns true once a scanner was obtained, whether or
	 * not the second wait saw the adapter on.
	 */
	private boolean enableBluetooth() {
		if (mBluetoothAdapter == null) {
			PhotoGateUtil.writeLog(LOG_TAG, "BluetoothAdapter is null.");

			return false;
		} else if (mBluetoothAdapter.isEnabled()) {
			PhotoGateUtil.writeLog(LOG_TAG, "Bluetooth is already ON.");
			return true;
		} else {
			// Cleared so the polling loop below ends only on a scanner fetched after the enable
			// request.
			mBluetoothLeScanner = null;
		}

		if (!mBluetoothAdapter.enable()) {
			PhotoGateUtil.writeLog(LOG_TAG, "can't turn on Bluetooth.");

			return false;
		}

		Date startDate = new Date();
		long start = startDate.getTime();
		//Timer of bluetooth On is up to 3 sec.
		while (mBluetoothLeScanner == null && (new Date().getTime() - start) < 3000) {
			try {
				mBluetoothLeScanner = mBluetoothAdapter
						.getBluetoothLeScanner();
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}

		if (null == mBluetoothLeScanner) {
			PhotoGateUtil.writeLog(LOG_TAG, "BluetoothAdapter is null.");
			return false;
		} else {
			NotificationUtils.notifyBTSettingChangeNotifyMessage(getApplicationContext());
		}

		start = new Date().getTime();
		while (!mBluetoothAdapter
				.isEnabled()
				&& (new Date().getTime() - start) < 3000) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}

		return true;
	}

	/**
	 * A camera with m_bRegistPairing false is a new pairing: it is stored, made current and
	 * announced, and the detected list emptied. A registered camera refreshes its stored record,
	 * checks pending firmware updates and restarts the reconnect scan if it had stopped. The
	 * partial wake lock is taken in both cases.
	 */
	@Override
	public void didConnect(final BTCamera connectedCamera) {
		PhotoGateUtil.writeLog(LOG_TAG, "---> didConnect:" + connectedCamera.localName);

		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"CameraRemote");
		}
		if (mWakeLock != null && !mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}

		TraceUtility.sendTraceCategoryWithEvent(getApplicationContext(), TraceDefinition.GACategory.CAMERASETTING,
				TraceDefinition.GAAction.CAMERASETTING_RESERVATION_AFTER_SHOOTING, connectedCamera.getChSettingReservationAfterShooting() + "");
		TraceUtility.sendTraceCategoryWithEvent(getApplicationContext(), TraceDefinition.GACategory.PAIRING,
				TraceDefinition.GAAction.PAIRING_SMARTDEVICE_NUM, connectedCamera.getChPairingSmartDeviceNum() + "");
		PhotoGateUtil.writeLog(LOG_TAG, "接続カメラプロダクト名：" + connectedCamera.getChProductname());
		PhotoGateUtil.writeLog(LOG_TAG, "接続カメラファームウェアバージョン：" + connectedCamera.getChCameraFirmwareVersionString());

		if (!connectedCamera.m_bRegistPairing) {
			// Cleared so a later disconnect during a pairing scan returns early in didDisconnect.
			m_bIsPairingRegist = false;
			PhotoGateUtil.writeLog(LOG_TAG, String.format("addPairing[%s]", connectedCamera.localName));
			// addPairing sets m_bRegistPairing, so the camera's next connection takes the else
			// branch below.
			addPairing(connectedCamera);
			BTManagerRepository.INSTANCE.setCurrentTarget(connectedCamera);
			sendBroadCastIntent("receivePairingCompleted");

			if ((null != mDetectedCamera) && (!mDetectedCamera.isEmpty())) {
				for (BTCamera targetCamera : mDetectedCamera) {
				}
				mDetectedCamera.clear();
			}

			System.gc();
			TraceUtility.sendTraceCategoryWithEvent(getApplicationContext(), TraceDefinition.GACategory.PAIRING,
					TraceDefinition.GAAction.PAIRING_CAMERA_NUM, mCameraInfos.size() + "");

		} else {
			BTManagerRepository.INSTANCE.checkDisconnectedReason(connectedCamera);
			// Refreshes the matching stored record from the live camera and clears its
			// isNeedRePairing flag.
			updateCameraInfos(connectedCamera.cameraID, false, false, connectedCamera);
			fwUpdateCheck(connectedCamera);
			sendBroadCastIntent("receiveReconnectCompleted");

			// In Reconnect mode the scan was left running during connect; this restarts it when
			// something else had stopped it.
			if (!m_isScanStarted) {
				scanStart(ScanMode.Reconnect);
			}
		}
		PhotoGateUtil.writeLog(LOG_TAG, "<--- didConnect");
	}

	/**
	 * Edits mCameraInfos, persists it and returns an index. isAllDeleted clears the list and
	 * returns -1; isDelete removes the record whose serialNo matches and returns its former index
	 * or -1; otherwise the record matching connectedCamera by cameraID, or by product name plus
	 * equal non-empty serial, is refreshed. An empty result clears the start-up-service flag and
	 * leaves the foreground.
	 */
	public synchronized int updateCameraInfos(String serialNum,
	                                          boolean isAllDeleted, boolean isDelete, BTCamera connectedCamera) {
		PhotoGateUtil.writeLog(LOG_TAG, "---> updateCameraInfos");
		int valueIndex = 0;
		if (!isAllDeleted) {
			// A null or empty serial returns -1 before anything is persisted; on the update path
			// serialNum is only checked here and connectedCamera drives the match.
			if (null == serialNum || serialNum.isEmpty()) {
				return -1;
			}

			if (isDelete) {
				valueIndex = -1;
				for (BTCameraInfo value : mCameraInfos) {
					if (value.serialNo.equals(serialNum)) {
						valueIndex = mCameraInfos.indexOf(value);
						break;
					}
				}

				if (valueIndex != -1) {
					mCameraInfos.remove(valueIndex);
				}
			} else {
				valueIndex = -1;
				for (BTCameraInfo value : mCameraInfos) {
					// The index advances before the comparison, so a match on the third record
					// leaves 2.
					valueIndex++;
					if (value.serialNo.equals(connectedCamera.cameraID)) {
						copyUpdateCameraInfo(value, connectedCamera);
						break;
					} else {
						if (value.productName.equals(connectedCamera.productName) &&
								((null != value.serialNumber) && !value.serialNumber.isEmpty()) &&
								((null != connectedCamera.getChCameraSerialNumber()) && !connectedCamera.getChCameraSerialNumber().isEmpty()) &&
								(value.serialNumber.equals(connectedCamera.getChCameraSerialNumber()))) {
							copyUpdateCameraInfo(value, connectedCamera);
							break;
						}
					}
				}

				if (mCameraInfos.size() <= valueIndex) {
					valueIndex = -1;
				}
			}
		} else {
			valueIndex = -1;
			mCameraInfos.clear();
		}

		PhotoGateUtil.setPairedCameraInformations(mCameraInfos);
		if (mCameraInfos.size() == 0) {
			PhotoGateUtil.setStartUpService(false);
			setupLocalService(false, false);
		}

		PhotoGateUtil.writeLog(LOG_TAG, "<--- updateCameraInfos");

		return valueIndex;
	}

	/**
	 * Update camera information always stored with new version information.
	 */
	private void copyUpdateCameraInfo(BTCameraInfo cameraInfo, BTCamera connectedCamera) {
		// To update
		cameraInfo.serialNo = connectedCamera.cameraID;
		// Overwrites the record with the camera's live characteristic values and clears
		// isNeedRePairing; the pairing key is copied only when the record already had one.
		cameraInfo.localName = connectedCamera.localName;
		if (cameraInfo.byPairingKey != null) {
			cameraInfo.byPairingKey = connectedCamera.byPairingKey.array();
		}
		cameraInfo.wakeupMode = connectedCamera.wakeupMode;
		cameraInfo.serialNumber = connectedCamera.getChCameraSerialNumber();
		cameraInfo.firmwareVersion = connectedCamera.getChCameraFirmwareVersionString();
		cameraInfo.bleProtocolVersion = connectedCamera.getChBleProtocolVersion();
		cameraInfo.ssid = connectedCamera.getChCameraSSIDString();
		cameraInfo.lenseProductName = connectedCamera.getChLensProductName();
		cameraInfo.lenseFirmwareVersion = connectedCamera.getChLensFirmwareVersionString();
		cameraInfo.address = connectedCamera.getAddress();
		cameraInfo.passPhrase = connectedCamera.passPhrase;
		cameraInfo.passPhrase = connectedCamera.getChCameraWifiPassPhraseString();
		cameraInfo.macAddress = connectedCamera.getChCameraMacAddressString();
		cameraInfo.isNeedRePairing = false;
		return;
	}

    /**
     * Flags the first record with this product name whose serialNumber, from its fourteenth
     * character on, equals the given string, then persists the whole list. A null serialNumber or
     * one shorter than 13 characters throws; the RED scan analysers that call this catch and log
     * it.
     */
    public synchronized void updateCameraInfos(String productName, String cameraID) {
        for (BTCameraInfo camera : mCameraInfos) {
            if (camera.productName.equals(productName)) {
                if (camera.serialNumber.substring(13).equals(cameraID)) {
                    outputDebugLog("updateCameraInfos", "CheckTarget: " + productName + ": " + cameraID + " [UPDATE]");
                    camera.isNeedRePairing = true;
                    break;
                }
            }
        }

        PhotoGateUtil.setPairedCameraInformations(mCameraInfos);
    }

    /**
     * FWアップデート対象チェック.
     */
    private void fwUpdateCheck(BTCamera cameraInfo) {
        // Drops a saved firmware update once the camera runs that version or newer. The camera
        // version is shortened by AWSUtil.toTwoPartVersion and both sides are compared as floats,
        // so "1.10" counts as 1.1 and is below "1.9". The entry is matched by camera name and
        // short serial; removing the last one clears the new-firmware flag, and parse failures are
        // logged.
        PhotoGateUtil.writeLog(LOG_TAG, "---> fwUpdateCheck() Start");

        try {
            List<FWUpInfo> saveUpdateList = PhotoGateUtil.getFirmwareUpdateInfo();
            FWUpInfo updateInfo = PhotoGateUtil.getFWUpInfo(
                cameraInfo.localName, cameraInfo.cameraID);

            if (saveUpdateList == null || updateInfo == null) {
                PhotoGateUtil.writeLog(LOG_TAG, "<--- fwUpdateCheck() End");
                return;
            }

            float fCameraFwVersion = Float.valueOf(AWSUtil.toTwoPartVersion(cameraInfo.getChCameraFirmwareVersionString()));
            float fFwUpVersion = Float.valueOf(updateInfo.strFwVersion);

            if (fCameraFwVersion >= fFwUpVersion) {
                int saveUpdateIndex = -1;
                for (int i = 0; i < saveUpdateList.size(); i++) {
                    FWUpInfo saveInfo = saveUpdateList.get(i);
                    if (saveInfo.strCameraName.equals(updateInfo.strCameraName)
                        && saveInfo.strShortSerialNumber.equals(updateInfo.strShortSerialNumber)) {
                        saveUpdateIndex = i;
                        break;
                    }
                }

                if (saveUpdateIndex >= 0) {
                    saveUpdateList.remove(saveUpdateIndex);
                    PhotoGateUtil.removeFWUpSavedDir(updateInfo);
                    PhotoGateUtil.setFirmwareUpdateInfo(saveUpdateList);
                    if(saveUpdateList.size() == 0){
                        //アップデート対象カメラが存在しない場合はアップデートが必要ない状態に推移する.
                        PhotoGateUtil.setIsNewFwExist(false);
                    }
                }
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog(LOG_TAG, "Error fwUpdateCheck().");
            e.printStackTrace();
        }

        PhotoGateUtil.writeLog(LOG_TAG, "<--- fwUpdateCheck() End");
    }

    /**
     * BTCamera目線のコールバックです。
     * カメラがディスコネクトしたことを受け取ります。
     */
    @Override
    public void didDisconnect(BTCamera cameraInfo) {
        // Empties the detected list and may release the wake lock. Then, unless a pairing scan
        // runs with no registration in progress, it reports the disconnect and restarts reconnect
        // scanning when no transfer, WLAN launch or Wi-Fi connection is flagged.
        PhotoGateUtil.writeLog(LOG_TAG, "---> didDisconnect:" + cameraInfo.localName);

        // 初期化
        if (mDetectedCamera != null) {
            for (BTCamera camera : mDetectedCamera) {
            }
            mDetectedCamera.clear();
            System.gc();
        }

        // The wake lock is released only when no paired camera still reports connected and no
        // reserved transfer is running. mWifiLock is left as it is here.
        boolean bNoAllConnect = true;
        for (BTCamera camera : BTManagerRepository.INSTANCE.getPairingCamera()) {
            if (camera.isConnected()) {
                bNoAllConnect = false;
            }
        }

        if (bNoAllConnect && !m_ReservedReceiving && mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }

        // ペアリング指示待ち状態か判断する。

        if (mScanMode == ScanMode.Pairing && !m_bIsPairingRegist) {
            Log.d(LOG_TAG, "ペアリングモードでスキャン中");
            return;
        }
        // Cleared here, so only the first disconnect after a registration request passes the check
        // above.
        m_bIsPairingRegist = false;

        // The broadcast is withheld only when the SDK is in service-only mode during a reserved
        // receive.
        if (!m_FFIRSDK.IsServiceOnly() || !m_ReservedReceiving) {
            sendBroadCastIntent("receiveDisconnect", cameraInfo);
        }

        // Stop then start gives a fresh scan; with a transfer flag set the scan stays stopped
        // until message 111, message 106 or startScan starts it again.
        if (mScanMode != ScanMode.Pairing) {
            clearScanTimer();
            scanStop();
            Log.d(LOG_TAG, "m_ReservedReceiving:" + m_ReservedReceiving);
            Log.d(LOG_TAG, "m_WlanFunctionLaunch:" + m_WlanFunctionLaunch);
            Log.d(LOG_TAG, "m_ConnectWiFi:" + m_ConnectWiFi);
            if (!(m_ReservedReceiving) && !(m_WlanFunctionLaunch) && !(m_ConnectWiFi)) {
                // 予約 画像受信中でない場合
                scanStart(ScanMode.Reconnect);
            }

        } else {
            Log.d(LOG_TAG, "ペアリング中");
        }

        PhotoGateUtil.writeLog(LOG_TAG, "<--- didDisconnect");
    }

    /**
     * Same flow as didDisconnect without the wake-lock handling or disconnect broadcast; instead
     * the repository is told that pairing failed for this product and address.
     */
    @Override
    public void bondingFailed(BTCamera cameraInfo) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> bondingFailed:" + cameraInfo.productName);

        // 初期化
        if (mDetectedCamera != null) {
            for (BTCamera camera : mDetectedCamera) {
            }
            mDetectedCamera.clear();
            System.gc();
        }

        if (mScanMode == ScanMode.Pairing && !m_bIsPairingRegist) {
            Log.d(LOG_TAG, "ペアリングモードでスキャン中");
            return;
        }
        m_bIsPairingRegist = false;

        if (!m_FFIRSDK.IsServiceOnly() || !m_ReservedReceiving) {
            BTManagerRepository.INSTANCE.updatePairedCameraExists(true,
                cameraInfo.productName,
                cameraInfo.getAddress(),
                DeleteConfirmDialogManager.DIALOG_TYPE.PAIRING_FAILED);
        }

        if (mScanMode != ScanMode.Pairing) {
            clearScanTimer();
            scanStop();
            Log.d(LOG_TAG, "m_ReservedReceiving:" + m_ReservedReceiving);
            Log.d(LOG_TAG, "m_WlanFunctionLaunch:" + m_WlanFunctionLaunch);
            Log.d(LOG_TAG, "m_ConnectWiFi:" + m_ConnectWiFi);

            if (!(m_ReservedReceiving) && !(m_WlanFunctionLaunch) && !(m_ConnectWiFi)) {
                scanStart(ScanMode.Reconnect);
            }
        }
        PhotoGateUtil.writeLog(LOG_TAG, "<--- bondingFailed");
    }

    /**
     * Unless reserved photos are accepted from every camera, a state from a camera other than the
     * current one, taken from the no-product camera data when present, is only broadcast as on
     * (value 3) or off and returns false. For the current camera, 1 takes the wake and Wi-Fi locks
     * and 0 releases them; then the UI is told or, in service-only mode, the SDK is reset or
     * prepared.
     */
    @Override
    public synchronized boolean updateAPState(int value, BTCamera cameraInfo) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> updateAPState(apState : " + String.valueOf(value) + " )");

        if (!PhotoGateUtil.isReceveReservedPhotoReceiveFromAllCamera()) {

            String currentCameraSerial = PhotoGateUtil.getCurrentBLETargetSerial();
            if (BTManagerUtil.getNoProductCameraData() != null) {
                currentCameraSerial = BTManagerUtil.getNoProductCameraData().mSerialNumber;
            }

            if (cameraInfo.cameraID.compareTo(currentCameraSerial) != 0) {
                String broadCastAction = "receiveReservedPhotoReceiveStateOnFromOtherCamera";
                if (value != 3) {
                    broadCastAction = "receiveReservedPhotoReceiveStateOffFromOtherCamera";
                }
                sendBroadCastIntent(broadCastAction, cameraInfo);

                PhotoGateUtil.writeLog(LOG_TAG, "<--- updateAPState(Receive APState Other Camera.)");

                return false;
            }
        }

        if (value == 1) {
            if (mWakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(
                    Context.POWER_SERVICE);
                mWakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "CameraRemote");
            }
            if (mWakeLock != null && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }

            if (mWifiLock == null) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
                mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "CameraRemote");
            }
            if (mWifiLock != null && !mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }
        } else if (value == 0) {
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
            if (mWifiLock != null) {
                mWifiLock.release();
                mWifiLock = null;
            }
        }

        if (!m_FFIRSDK.IsServiceOnly()) {
            sendBroadCastIntent("updateAPState", cameraInfo);
        } else {
            if (value == 0) {
                m_FFIRSDK.SetService(this);
                m_FFIRSDK.resetReservedPhotoReciver();
            } else if (value == 1) {
                if (m_FFIRSDK.IsDetectCancel()) {
                    PhotoGateUtil.writeLog(LOG_TAG, "サーチキャンセル処理中");

                    // Blocks the calling thread in 100 ms steps until the SDK reports that the
                    // detect cancel has finished.
                    while (m_FFIRSDK.IsDetectCancel()) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Wi-Fi接続
                m_CameraSSID = cameraInfo.getChCameraSSIDString();
                PhotoGateUtil.setCameraSSID(m_CameraSSID);
                // SDK set-up happens only when the phone is not already on the camera's access
                // point.
                if (!RemoteShooterUtil.isCameraApConnected(m_CameraSSID)) {
                    m_FFIRSDK.initSDK();
                    m_FFIRSDK.SetServeiceHandler(mHandler);
                    if(!RemoteShooterUtil.isWifiEnabled()
                        && RemoteShooterUtil.isPossibleToChangeWifiSettings()) {
                        // Consumed once by message 8, which then posts the Wi-Fi settings
                        // notification.
                        m_notifyWifiSetting = true;
                    }
                    // A leftover CONNECT_COMPLETE is reset to STANDBY, the only status from which
                    // search() starts.
                    if (m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE)) {
                        setStatus(ControlFFIR.Status.STANDBY);
                    }
                }
            }
        }

        PhotoGateUtil.writeLog(LOG_TAG, "<--- updateAPState");

        return true;
    }

    /**
     * The other-camera filter matches updateAPState, except that it reports on when value is 1 or
     * the camera's AP state is 3. For the current camera, 0 ends a running reserved receive in
     * service-only mode, and 1 starts the transfer bookkeeping when the SDK can receive and no
     * receiver runs. Returns false only for another camera.
     */
    @Override
    public synchronized boolean updateTransferState(int value, BTCamera cameraInfo) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> updateTransferState:" + value);

        if (!PhotoGateUtil.isReceveReservedPhotoReceiveFromAllCamera()) {

            String currentCameraSerial = PhotoGateUtil.getCurrentBLETargetSerial();
            if (BTManagerUtil.getNoProductCameraData() != null) {
                currentCameraSerial = BTManagerUtil.getNoProductCameraData().mSerialNumber;
            }

            if (cameraInfo.cameraID.compareTo(currentCameraSerial) != 0) {
                String broadCastAction = "receiveReservedPhotoReceiveStateOffFromOtherCamera";
                if (value == 1 || cameraInfo.getApStateValue() == 3) {
                    broadCastAction = "receiveReservedPhotoReceiveStateOnFromOtherCamera";
                }
                sendBroadCastIntent(broadCastAction, cameraInfo);

                PhotoGateUtil.writeLog(LOG_TAG, "<--- updateAPState(Receive TransferState Other Camera.)");

                return false;
            }
        }

            m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
            m_ReservedPhotoReceiver.setTransferState(value);
            if (value == 0 && !m_FFIRSDK.IsServiceOnly()) {
                sendBroadCastIntent("updateTransferState", cameraInfo);
            }

            if (value == 0 && m_FFIRSDK.IsServiceOnly()) {
                m_CameraSSID = cameraInfo.getChCameraSSIDString();
                // With AP state 3, a running camera search for this SSID is cancelled before the
                // network change is stopped.
                if (cameraInfo.getApStateValue() == 3) {
                    cancelCameraDetect(cameraInfo);
                }
                m_FFIRSDK.stopChangeNetwork();
                if (
                        (m_FFIRSDK.isStatus(ControlFFIR.Status.STANDBY)
                                || m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE))
                                && RemoteShooterUtil.isCameraApConnected(m_CameraSSID)
                ) {
                    PhotoGateUtil.writeLog(LOG_TAG, "Openキャンセル");
                    // Waits in 100 ms steps for the receiver to finish before closing the SDK,
                    // blocking the callback thread meanwhile.
                    while (m_ReservedPhotoReceiver.isRunning()) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    PhotoGateUtil.writeLog(LOG_TAG, "Openキャンセル：完了");
                    m_FFIRSDK.Close();
                    setStatus(ControlFFIR.Status.STANDBY);

                    NotificationUtils.cancelReservedRecieveDownload(getApplicationContext());
                }
            }

            if (m_FFIRSDK.canReservedReceive() && !m_ReservedPhotoReceiver.isRunning() &&
                    value == 1) {
                PhotoGateUtil.writeLog(LOG_TAG, "予約画像転送 処理開始");
                // Remembered so changeAutoTransfer, resetTransfer and message 106 can reset this
                // camera later.
                mTransferCamera = cameraInfo;

                if (PhotoGateUtil.isAutoRecieve()) {
                    // Only auto-receive sets the flag that holds back reconnect scans and lets
                    // showWifiHandoverImpossible act.
                    m_ReservedReceiving = true;
                }

                if (!m_FFIRSDK.IsServiceOnly()) {
                    sendBroadCastIntent("updateTransferState", cameraInfo);
                } else {
                    if (PhotoGateUtil.isAutoRecieve()) {
                        // 自動受信の場合
                        ArrayList<String> notGrantedPermissionList =
                            PermissionUtil.getNotGrantedStrorageAccessPermissionList(getApplicationContext());
                        // Without storage permission the transfer is not pursued and the method
                        // ends here.
                        if (PermissionUtil.isContainStoragePermissions(notGrantedPermissionList)) {
                            PhotoGateUtil.writeLog(LOG_TAG, "<--- updateTransferState");
                            return true;
                        }
                        m_CameraSSID = cameraInfo.getChCameraSSIDString();
                        if (m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE)
                            && !RemoteShooterUtil.isCameraApConnected(m_CameraSSID)) {

                            showWifiHandoverImpossible();
                        }
                    }
                }
            }

        PhotoGateUtil.writeLog(LOG_TAG, "<--- updateTransferState");

        return true;
    }

    /**
     * Cancels a running Wi-Fi search for this camera's SSID unless the repository already records
     * a cancel, then waits in 100 ms steps while isDetectCancel returns true.
     */
    @Override
    public void cancelCameraDetect(BTCamera cameraInfo) {
        if (!WiFiHandOverRepository.INSTANCE.isCanceled()) {
            if (this.isDuringHandOver() && cameraInfo.getChCameraSSIDString()
                .equals(WiFiHandOverRepository.INSTANCE.getTargetSSID())) {

                this.cancel();

                PhotoGateUtil.writeLog(LOG_TAG, "サーチキャンセル");
                while (this.isDetectCancel()) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                PhotoGateUtil.writeLog(LOG_TAG, "サーチキャンセル：完了");

            }
        }
    }

    /**
     * Below Android Q the repository's hand-over state decides; from Q on the SDK's SEARCHING
     * status does.
     */
    private boolean isDuringHandOver() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return WiFiHandOverRepository.INSTANCE.getHandOverState().getValue()
                .equals(HandOverState.DuringHandOver);
        }
        return m_FFIRSDK.isStatus(ControlFFIR.Status.SEARCHING);
    }

    /**
     * Below Android Q it returns true whenever the hand-over state is anything other than
     * DuringHandOver; from Q on it asks the SDK.
     */
    private boolean isDetectCancel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return !(WiFiHandOverRepository.INSTANCE.getHandOverState().getValue().equals(HandOverState.DuringHandOver));
        }
        return m_FFIRSDK.IsDetectCancel();
    }

    /**
     * Value 1 writes the latest stored position from mLocationAndSpeed to the camera; other values
     * change nothing. Always returns true.
     */
    @Override
    public boolean updateLocationSyncState(int value, BTCamera cameraInfo) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> updateLocationSyncState");

        if (value == 1) {
            // up Location Sync.
            cameraInfo.setChCurrentLocation(mLocationAndSpeed);
        }

        PhotoGateUtil.writeLog(LOG_TAG, "<--- updateLocationSyncState");

        return true;
    }

    /**
     * Passes the value on as "fwUpdateState" in a notifyFWUpdateState broadcast; always returns
     * true.
     */
    @Override
    public boolean updateFwUpdateState(int value, BTCamera cameraInfo) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> updateFwUpdateState");

        Intent intent = new Intent();
        intent.putExtra("fwUpdateState", value);
        intent.setAction("notifyFWUpdateState");
        intent.setPackage(getApplicationContext().getPackageName());
        getApplicationContext().sendBroadcast(intent);

        PhotoGateUtil.writeLog(LOG_TAG, "<--- updateFwUpdateState");

        return true;
    }

    /**
     * The broadcast takes connectability from the current target's m_bWLANConnectable, not from
     * the value argument.
     */
    @Override
    public void didReceiveConnectable(boolean value) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> didReceiveConnectable");
        sendBroadCastIntent("receiveWLANConnectableState");
        PhotoGateUtil.writeLog(LOG_TAG, "<--- didReceiveConnectable");
    }

    /**
     * Clears the WLAN-launch flag only for the current target, compared by camera serial; with no
     * target or a null serial on either side the flag stays.
     */
    @Override
    public void setFunctionLaunchingEnd(BTCamera memberCamera) {
        BTCamera camera = BTManagerRepository.INSTANCE.getCurrentTarget();
        if (camera != null) {
            if (camera.getChCameraSerialNumber() != null && memberCamera.getChCameraSerialNumber() != null) {
                if (camera.getChCameraSerialNumber().equals(memberCamera.getChCameraSerialNumber())) {
                    BTManagerRepository.INSTANCE.setWLANFunctionLaunching(false);
                }
            }
        }
    }

    /**
     * Removes this camera object from the detected list if present and broadcasts the remaining
     * list.
     */
    @Override
    public void invalidateCamera(BTCamera cameraInfo) {

        Log.d(LOG_TAG, "Invalidate Camera. :" + cameraInfo.localName);

        if (mDetectedCamera != null && !mDetectedCamera.isEmpty()) {
            mDetectedCamera.remove(cameraInfo);
        }

        // 検出済カメラリストを通知.
        sendBroadCastIntent("getDetectedCamera");
    }

    /**
     * サービス起動処理
     *
     * @param restrict サービスを制限ステータスにするか否か
     */
    private void setupLocalService(boolean restrict, boolean foreStopCheck) {
        // With the start-up-service flag set, or restrict true and foreStopCheck false, it posts
        // the foreground notification and drops its self-binding. Otherwise it binds to itself,
        // withdraws the notification and leaves the foreground.
        PhotoGateUtil.writeLogBuildTypeDebug("---> setupLocalService");
        if (PhotoGateUtil.isStartUpService() || (restrict && !foreStopCheck)) {
            // サービス起動
            registerNotification();

            if (isBindService) {
                isBindService = false;
                unbindService(mServiceConnection);
            }
        } else {
            if (!isBindService) {
                Intent serviceIntent = new Intent(getApplicationContext(),
                        BTManagerService.class);
                bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }

            unRegisterNotification();

            stopForeground(true);
        }
        PhotoGateUtil.writeLogBuildTypeDebug("<--- setupLocalService");
    }

    /**
     * 通知登録処理
     */
    private void registerNotification() {
        // Posts the notification with ID 2 and promotes the service with the same ID, so the
        // foreground notification is this one; a call while mNotification is set does nothing.
        if (mNotification != null) {
            return;
        }

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotification = NotificationUtils.createRestrictNotification(getApplicationContext());
            // 通知の登録
            mNotificationManager.notify(
                2,
                mNotification
            );
            // フォアグラウンドサービス起動.
            startForeground(2, mNotification);
        }
    }

    /**
     * 通知登録解除処理
     */
    private void unRegisterNotification() {
        // Cancels ID 2 and forgets the notification, so the next registerNotification builds a new
        // one; leaving the foreground is done by the caller through stopForeground.
        if (mNotification != null) {
            mNotificationManager.cancel(2);
            mNotification = null;
        }
    }

  /**
   * ControlFFIR等からのメッセージ処理
   */
  @Override
  public boolean handleMessage(Message msg) {

    // Acts on status codes posted by ControlFFIR, the reserved receiver and this service itself.
    // Case 9 ends a Wi-Fi search and leads to 101 or 102; 200 starts a reserved receive; 107, 47,
    // 204, 111 and 106 follow its progress; 112 drops BLE during a transfer. Always returns false.
    switch (msg.what) {
      case -1:  // エラー発生
        Log.d(LOG_TAG, "SDK_EVENTTYPE_ERROR");
        break;
      case 8194:
        break;
      // If the phone is already on the camera's access point, 101 is posted at once. Otherwise a
      // cancel, a not-found result (arg1 0) or a different SSID returns to STANDBY, and only a
      // matching SSID starts the network switch.
      case 9:  // サーチ完了
        Log.d(LOG_TAG, "サーチ完了");
        if (m_FFIRSDK.isStatus(ControlFFIR.Status.SEARCHING)) {
          setStatus(ControlFFIR.Status.SEARCH_COMPLETE);
        }
        // カメラのSSIDの設定
        if (m_CameraSSID == null || m_CameraSSID.equals("") || m_CameraSSID.equals("FUJIFILM-")) {
          // msg.obj supplies the SSID when none is known or only the fixed prefix literal is
          // stored.
          m_CameraSSID = msg.obj.toString();
        }

        // 既にカメラのAPに接続済みか
        if (RemoteShooterUtil.isCameraApConnected(m_CameraSSID) == true) {
          Message cameraConnectMsg = Message.obtain();
          cameraConnectMsg.what = 101;
          cameraConnectMsg.obj = m_CameraSSID;
          mHandler.sendMessage(cameraConnectMsg);
        } else {
          if (m_IsCancel) {
            m_IsCancel = false;
            setStatus(ControlFFIR.Status.STANDBY);
          } else if (msg.arg1 == 0) {
            PhotoGateUtil.writeLog(LOG_TAG, "【障害】カメラが見つからない");
            setStatus(ControlFFIR.Status.STANDBY);
            showWifiHandoverImpossible();
          } else {
            final String foundCamera = msg.obj.toString();
            // 見つかったカメラが対象SSIDと異なる場合
            if (!m_CameraSSID.equals(foundCamera)) {
              PhotoGateUtil.writeLog(LOG_TAG, "【障害】対象SSIDと異なる:" + foundCamera);
              isSearchFailed = true;
              setStatus(ControlFFIR.Status.STANDBY);
              showWifiHandoverImpossible();
              break;
            }

            // msg.obj is copied to a local because the Looper recycles the Message once
            // handleMessage returns, and the thread below outlives it.
            final Object objCameraSSID = msg.obj;
            Thread th = new Thread(new Runnable() {
              @Override
              public void run() {
                if (BTManagerUtil.getNoProductCameraData() == null) {
                  BTCameraInfo info = PhotoGateUtil.getSelectedBTCameraInfo();
                  if (info != null) {
                    // BLE接続の有無によって、イベントを送り分けます。
                    if (!info.isBLESupportCamera()) {
                      FirebaseEventHandler.sendFindWLANCameraApp(
                              FirebaseEventHandler.createFirebaseKeyInfo(
                                      info.productName, info.firmwareVersion,
                                      info.lenseProductName, info.lenseFirmwareVersion,
                                      info.bleProtocolVersion));
                    } else {
                      FirebaseEventHandler.sendFindBleCameraApp(
                              FirebaseEventHandler.createFirebaseKeyInfo(
                                      info.productName, info.firmwareVersion,
                                      info.lenseProductName, info.lenseFirmwareVersion,
                                      info.bleProtocolVersion));
                    }
                  }
                }

                Message resMsg = Message.obtain();
                if (m_FFIRSDK == null) {
                  m_FFIRSDK = ControlFFIR.GetInstance();
                }
                PhotoGateUtil.writeLog(LOG_TAG, "Wifiの切り替えを実施 - chgEnableNetwork()");
                // chgEnableNetwork runs on the worker thread; its result returns to the main
                // thread as message 101 or 102.
                if (m_FFIRSDK.chgEnableNetwork() == true) {
                  resMsg.what = 101;
                  resMsg.obj = objCameraSSID;
                  mHandler.sendMessage(resMsg);
                } else {
                  resMsg.what = 102;
                  mHandler.sendMessage(resMsg);
                }
                PhotoGateUtil.writeLog(LOG_TAG, "Wifiの切り替えを実施 - End");
              }
            });
            th.start();
          }
        }
        break;
      // Both modes broadcast success; service-only mode also returns the SDK to STANDBY right
      // away.
      case 101:  // カメラとの接続完了時のメッセージ
        PhotoGateUtil.writeLog(LOG_TAG, "接続完了：" + m_CameraSSID);
        m_FFIRSDK.setStatus(ControlFFIR.Status.CONNECT_COMPLETE);
        PhotoGateUtil.setCameraSSID(RemoteshooterApplication.getRemoteshooterApplicationContext(), m_CameraSSID);
        if (m_FFIRSDK.IsServiceOnly()) {
          setStatus(ControlFFIR.Status.STANDBY);
          sendBroadCastIntent("actionHandOverSuccess");
        } else {
          sendBroadCastIntent("actionHandOverSuccess");
        }
        break;
      // Failure closes the SDK in every case; the dialog and analytics are added only in
      // service-only mode.
      case 102:// カメラとの接続失敗時のメッセージ
        m_FFIRSDK.setStatus(ControlFFIR.Status.STANDBY);
        m_FFIRSDK.Close();
        if (m_FFIRSDK.IsServiceOnly()) {
            showWifiHandoverImpossible();
            sendBroadCastIntent("actionHandOverfailed");
            // 未接続時の場合にログ送信
            if (BTManagerUtil.getNoProductCameraData() != null) {
                BTCameraInfo noProductCameraInfo = PhotoGateUtil.getSelectedBTCameraInfo();
                if (noProductCameraInfo != null) {
                    // BLE接続の有無によって、イベントを送り分けます。
                    if (!noProductCameraInfo.isBLESupportCamera()) {
                        FirebaseEventHandler.sendFailedAssosiatedAPWLANCamera(
                                FirebaseEventHandler.createFirebaseKeyInfo(
                                        noProductCameraInfo.productName, noProductCameraInfo.firmwareVersion,
                                        noProductCameraInfo.lenseProductName, noProductCameraInfo.lenseFirmwareVersion,
                                        noProductCameraInfo.bleProtocolVersion));
                    } else {
                        FirebaseEventHandler.sendFailedAssosiatedAPBLECamera(
                                FirebaseEventHandler.createFirebaseKeyInfo(
                                        noProductCameraInfo.productName, noProductCameraInfo.firmwareVersion,
                                        noProductCameraInfo.lenseProductName, noProductCameraInfo.lenseFirmwareVersion,
                                        noProductCameraInfo.bleProtocolVersion));
                    }
                }
            }
        } else {
          sendBroadCastIntent("actionHandOverfailed");
        }
        break;
      case 7:// カメラとの接続切断時のメッセージ
        m_FFIRSDK.Close();
        Log.d(LOG_TAG, "SDK_EVENTTYPE_CAMERA_DISCONNECT");
        break;
      // arg1 and arg2 are kept for the reservedPhotoReceiverObjectCount broadcast, which is sent
      // only while the app is in the foreground.
      case 47:// 予約画像の情報取得時のメッセージ
        m_ReservedObjectCount = msg.arg1;
        m_ReceivedAllNum = msg.arg2;
        Log.d(LOG_TAG, "SDK_EVENTTYPE_RESERVED_OBJECT_COUNT:" + m_ReservedObjectCount);
        if (((RemoteshooterApplication) getApplicationContext()).isForeground()) {
          sendBroadCastIntent("reservedPhotoReceiverObjectCount");
        }
        break;
      // Posted by setCheckAutoTransfer while the app is in the background.
      case 200:// 自動転送の開始
        startReservedReceiving();
        break;
      // msg.obj must hold an Integer count; it becomes the value the close broadcast reports.
      case 204:// 予約画像受信のクローズ
        BTManagerRepository.INSTANCE.setReceivedCount((Integer)msg.obj);

        Log.d(LOG_TAG, "EVENTTYPE_CLOSE:" + BTManagerRepository.INSTANCE.getReceivedCount());
        if (((RemoteshooterApplication) getApplicationContext()).isForeground()) {
          sendBroadCastIntent("reservedPhotoReceiverClose");
        }
        break;
      // The count is stored, the SDK closed and the finish broadcast sent. With m_doInBackground
      // false, only a background app gets notifyMessage; with it true, the download notification
      // is cancelled, the SDK reset to STANDBY, and the receiveCompleted broadcast and
      // notifyMessage follow. Reconnect scanning resumes in both cases.
      case 111:// 予約画像の取得完了時のメッセージ
        BTManagerRepository.INSTANCE.setReceivedCount((Integer)msg.obj);

        m_ReservedReceiving = false;
        m_FFIRSDK.Close();
        sendBroadCastIntent("reservedPhotoReceiverFinish");
        if (ReservedPhotoReceiver.m_doInBackground == false) {
          if (!((RemoteshooterApplication) getApplicationContext()).isForeground()) {
            // AppがBGになってるので、通知を飛ばしとく
            notifyMessage();
          }
        } else {
          NotificationUtils.cancelReservedRecieveDownload(getApplicationContext());
          Log.d(LOG_TAG, "予約画像受信終了");
          m_FFIRSDK.SetServeiceHandler(mHandler);
          setStatus(ControlFFIR.Status.STANDBY);
          // 予約画像の取得が完了したことを知らせる
          notifyReservedReceiveCompleted();
        }

        scanStart(ScanMode.Reconnect);
        break;
      // Setting m_ReservedReceiving before disconnectAll(true) keeps didDisconnect from restarting
      // the reconnect scan for the cameras dropped here.
      case 112:// 予約画像転送でカメラとの接続成功
        PhotoGateUtil.writeLog(LOG_TAG, "予約画像転送:カメラとの接続成功");
        m_ReservedReceiving = true;
        PhotoGateUtil.writeLog(LOG_TAG, "予約画像転送:BLE切断");
        disconnectAll(true);
        break;
      // In the foreground the flag is set to true and the UI told; in the background the start
      // dialog is shown. The SDK receiver is set in both cases.
      case 107:// 予約画像の転送
        if(((RemoteshooterApplication) getApplicationContext()).isForeground()){
          ReservedPhotoReceiver.m_doInBackground = true;//フォアグランドになってる可能性があるので、バックグランド扱い
          sendBroadCastIntent("reservedPhotoReceiverStart");
        } else{
          showReservedReceverStart();  // 予約画像転送を開始する旨のダイアログを表示
        }
        m_FFIRSDK.setReservedPhotoReciver();
        break;
      // With m_doInBackground false the UI is told; otherwise the receive ends, receiveCompleted
      // is broadcast, the SDK reset and the reconnect scan restarted. Either way the transfer
      // camera is reset and both locks released.
      case 106:// 予約画像受信のオープン失敗
        if (ReservedPhotoReceiver.m_doInBackground == false) {
          PhotoGateUtil.writeLog(LOG_TAG, "RESERVED_PHOTORECEIVER_OPEN_FAILEDを通知");
          sendBroadCastIntent("reservedPhotoReceiverOpenFailed");
        } else {
          Log.d(LOG_TAG, "予約画像受信エラー終了");
          m_ReservedReceiving = false;

          Intent broadCastIntent = new Intent();
          broadCastIntent.setAction("receiveCompleted");
          broadCastIntent.setPackage(getApplicationContext().getPackageName());
          getApplicationContext().sendBroadcast(broadCastIntent);

          m_FFIRSDK.Close();
          setStatus(ControlFFIR.Status.STANDBY);
          scanStart(ScanMode.Reconnect);
        }

        // 転送対象カメラの状態リセット
        if (mTransferCamera != null) {
          mTransferCamera.resetState();
          mTransferCamera = null;
        }
        // Wakelock開放
        if (mWakeLock != null) {
          mWakeLock.release();
          mWakeLock = null;
        }

        if (mWifiLock != null){
          mWifiLock.release();
          mWifiLock = null;
        }
        break;
      // Sends the association-failure analytics event for the selected camera when no no-product
      // camera data exists, and posts the Wi-Fi settings notification once if updateAPState asked
      // for it.
      case 8:
        if (BTManagerUtil.getNoProductCameraData() == null) {
          BTCameraInfo selectedCameraInfo = PhotoGateUtil.getSelectedBTCameraInfo();
          if (selectedCameraInfo != null) {
            // BLE接続の有無によって、イベントを送り分けます。
            if (!selectedCameraInfo.isBLESupportCamera()) {
              FirebaseEventHandler.sendFailedAssosiatedAPWLANCamera(
                      FirebaseEventHandler.createFirebaseKeyInfo(
                              selectedCameraInfo.productName, selectedCameraInfo.firmwareVersion,
                              selectedCameraInfo.lenseProductName, selectedCameraInfo.lenseFirmwareVersion,
                              selectedCameraInfo.bleProtocolVersion));
            } else {
              FirebaseEventHandler.sendFailedAssosiatedAPBLECamera(
                      FirebaseEventHandler.createFirebaseKeyInfo(
                              selectedCameraInfo.productName, selectedCameraInfo.firmwareVersion,
                              selectedCameraInfo.lenseProductName, selectedCameraInfo.lenseFirmwareVersion,
                              selectedCameraInfo.bleProtocolVersion));
            }
          }
        }
        if (m_notifyWifiSetting) {
          m_notifyWifiSetting = false;
          NotificationUtils.notifyWiFiSettingChangeNotifyMessage(getApplicationContext());
        }
        break;
      default:
        Log.d(LOG_TAG,"Unknown Event");
    }
    return false;
  }

  /**
   * 予約画像受信処理開始
   */
  private void startReservedReceiving() {
    // Starts an automatic reserved receive for the repository's auto-transfer target when
    // checkAutoTransfer allows it: the SDK goes to STANDBY, the camera ID is recorded, the count
    // reset to 0, and the receiver started with this Handler and the camera's stored SSID.
    AutoTransferCheckInfo autoTransferCheckInfo = BTManagerService.checkAutoTransfer(BTManagerRepository.INSTANCE.getAutoTransferTargetCamera());
    if (autoTransferCheckInfo == null) {
      return;
    }
    BTCamera transferCamera = BTManagerRepository.INSTANCE.getBTCamera(autoTransferCheckInfo.cameraID);
    setStatus(ControlFFIR.Status.STANDBY);
    BTManagerRepository.INSTANCE.setAutoTransferCameraID(transferCamera.cameraID);

    m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
    ReservedPhotoReceiver.m_doInBackground = true;
    BTManagerRepository.INSTANCE.setReceivedCount(0);
    m_ReservedPhotoReceiver.StartReservedPhotoReceive(mHandler, getApplicationContext(),transferCamera.ssid);

  }

  private void setStatus(ControlFFIR.Status status) {
    m_FFIRSDK.setStatus(status);
  }

  /**
   * 対象SSIDのカメラの検索
   */
  private void search() {

    // Starts a camera search for m_CameraSSID only from STANDBY: old Wi-Fi settings, the cancel
    // flag and the network-change stop flag are cleared, the status becomes SEARCHING, and Detect
    // runs with the timeout noted beside it.
    PhotoGateUtil.writeLog(LOG_TAG, "[search()] カメラ検索開始");

    try {
      // カメラ未検知状態か
      if (m_FFIRSDK.isStatus(ControlFFIR.Status.STANDBY) == false) {
        // Detect処理中は処理させない
        PhotoGateUtil.writeLog(LOG_TAG, "[search()] 既にDetect処理中");
        return;
      }

      // 過去のWIFI情報をクリアしておく
      m_FFIRSDK.resetWifiSetting();

      // 前に立てたキャンセルフラグをクリア
      m_FFIRSDK.clearCancel();

      m_FFIRSDK.clearsStopChangeNetwork();

      // カメラ検知処理実行
      m_FFIRSDK.setStatus(ControlFFIR.Status.SEARCHING);

      long err = m_FFIRSDK.Detect(m_CameraSSID, 0x00002BF20);// 180sec
      if (0 != err) {
        PhotoGateUtil.writeLog(LOG_TAG, "[search()] 【障害】カメラ検索開始失敗");
      }

    } catch (Exception e) {
      PhotoGateUtil.writeLog("カメラ検索", e);
    }
  }

  //カメラの検索をキャンセルする
  private void cancel() {
    // Records the cancel in three places: the SDK, m_IsCancel for the next message 9, and the
    // repository's cancel value; the status returns to STANDBY.
    m_FFIRSDK.CancelDetect();
    m_IsCancel = true;
    setStatus(ControlFFIR.Status.STANDBY);
    WiFiHandOverRepository.INSTANCE.getBCancelWifiHandover().setValue(true);
  }

  // --------- Wifi Handover
  // ---------------------------------------//

  /**
   * Wifi Handover不可
   */
  private void showWifiHandoverImpossible() {

    // 予約画像転送処理の場合のみ表示する
    if (m_ReservedReceiving == false) {
      // Nothing is shown unless a reserved receive is running; from Android Q on no dialog is
      // started either.
      return;
    }

    // Android Q以降はダイアログを表示しない
    if (PhotoGateUtil.isOverQ()) {
      // Q return
    } else {
      // The dialog activity opens in a new, cleared task with Receiving=false;
      // showReservedReceverStart uses the same activity with Receiving=true.
      Intent intent = new Intent(getApplicationContext(), CallDialogActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

      Bundle bundle = new Bundle();
      bundle.putBoolean("Receiving", false);
      intent.putExtras(bundle);

      getApplicationContext().startActivity(intent);
    }
  }

  /**
   * 予約画像転送を開始する旨のダイアログを表示
   */
  private void showReservedReceverStart() {
    Log.d(LOG_TAG, "showReservedReceverStart START");

    if (PhotoGateUtil.isOverQ()) {
      // Q return
    } else {
      Intent intent = new Intent(getApplicationContext(), CallDialogActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

      Bundle bundle = new Bundle();
      bundle.putBoolean("Receiving", true);
      intent.putExtras(bundle);

      getApplicationContext().startActivity(intent);
    }

    Log.d(LOG_TAG, "showReservedReceverStart END");
  }

  /**
   * 通知
   */
  private void notifyMessage() {
    // A notification is raised only when at least one photo arrived; a count of 0 changes nothing.
    if (BTManagerRepository.INSTANCE.getReceivedCount() > 0) {
      PhotoGateUtil.setNewReceiveImageFromCamera(true);
      NotificationUtils.notifyReservedRecieveCompleted(getApplicationContext(), BTManagerRepository.INSTANCE.getReceivedCount());
    }
  }

  /**
   *予約画像が取得完了したことを知らせる
   */
  private void notifyReservedReceiveCompleted() {
    Intent broadCastIntent = new Intent();
    broadCastIntent.setAction("receiveCompleted");
    broadCastIntent.setPackage(getApplicationContext().getPackageName());
    getApplicationContext().sendBroadcast(broadCastIntent);
    //通知の表示
    this.notifyMessage();
  }

  /********
   * ロケーション情報取得の開始
   ********/
  @Override
  public void startLocationAndSpeed() {

    // The listeners start once, guarded by mStartedLocationListener, but each call starts a thread
    // reading a current location, which can poll for up to 10 seconds.
    if (!mLocationAndSpeed.mStartedLocationListener) {
        mLocationAndSpeed.startLocationListener();
    }

    new Thread(new Runnable() {
        @Override
        public void run() {
            mLocationAndSpeed.setCurrentLocation();
        }
    }).start();
  }

  /********
   * ロケーション情報取得リスナの停止
   * 他のカメラとの接続があれば停止しない
   ********/
  @Override
  public void stopLocationAndSpeed() {
    // Listeners stay on while any paired camera is still connected.
    for (BTCamera camera : BTManagerRepository.INSTANCE.getPairingCamera()) {
      if (camera.isConnected()) {
        return;
      }
    }
    mLocationAndSpeed.stopLocationListener();
  }

  /*********
   * カメラ(BLE)の再接続が必要
   * 以下のいづれかの場合は再接続しない
   * 　○無線接続、WLAN起動、予約画像転送
   * @param   camera
   * @return  true:再接続 false:再接続せず
   **********/
  @Override
  public boolean isNeedReconnect(BTCamera camera) {
    // The camera argument is not consulted; the answer depends only on the three service-wide
    // flags.
    return !m_ReservedReceiving && !m_WlanFunctionLaunch && !m_ConnectWiFi;
  }

  /**
   * 自動転送待ちのカメラがあれば自動転送のチェックを行う
   * フォアグラウンド時はトリガーを立て、バックグラウンド時はHandler経由で受信を開始する
   */
  @Override
  public void setCheckAutoTransfer() {

    // Does nothing unless the repository has a camera waiting. In the foreground it sets the
    // repository's trigger to true; in the background it posts message 200, which leads to
    // startReservedReceiving on the main thread.
    if (BTManagerRepository.INSTANCE.isWaitingAutoTransferCamera() == false) {
      return;
    }

    boolean isForeground = ((RemoteshooterApplication)RemoteshooterApplication.getRemoteshooterApplicationContext()).isForeground();
    if (isForeground) {
      BTManagerRepository.INSTANCE.getBCheckAutoTransferTrigger().setValue(true);
    } else {
      Message msg = Message.obtain();
      msg.what = 200;
      mHandler.sendMessage(msg);
    }

  }

    /**
     * Handles the two actions registered in onCreate: Bluetooth state changes drop connections and
     * restart scanning, and connectivity changes return the SDK to STANDBY when a completed camera
     * Wi-Fi connection is lost.
     */
    class ConnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                PhotoGateUtil.writeLog(LOG_TAG,"bluetooth状態変化検知");
                Bundle extras = intent.getExtras();

                int iBTSettingState = extras.getInt(BluetoothAdapter.EXTRA_STATE);
                switch (iBTSettingState) {

                    // On STATE_ON all cameras are disconnected, the scanner fetched again from the
                    // adapter and scanning restarted in the current mode. m_iBTSettingState is
                    // assigned only after this switch, so this scanStart still sees the previous
                    // state, and it returns at once if a scan is already flagged.
                    case BluetoothAdapter.STATE_ON: //Bluetooth ON
                        // 端末のBluetoothの設定をONにしたことを通知
                        sendBroadCastIntent("terminalBTSettingTurnOn");

                        // いったん切断
                        disconnectAll();

                        // スキャンを開始。
                        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        scanStart(mScanMode);
                        break;

                    case BluetoothAdapter.STATE_OFF://Bluetooth Off
                        // 端末のBluetoothの設定をOFFにしたことを通知
                        sendBroadCastIntent("terminalBTSettingTurnOff");
                        PhotoGateUtil.writeLog(LOG_TAG, "Bluetooth OFFを検知");
                        // いったん切断
                        disconnectAll();

                        break;

                    // Handled like STATE_OFF, so cameras are disconnected before the adapter is
                    // fully off.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // 端末のBluetoothの設定をOFFにしたことを通知
                        sendBroadCastIntent("terminalBTSettingTurnOff");
                        PhotoGateUtil.writeLog(LOG_TAG, "Bluetooth OFFを検知");
                        // いったん切断
                        disconnectAll();
                        break;
                 }
                // Every state, including transitional ones, is recorded; scanStart and scanStop
                // make real scanner calls only while it equals STATE_ON.
                m_iBTSettingState = iBTSettingState;
            } else {
                PhotoGateUtil.writeLog(LOG_TAG,"ネットワーク状態変化検知");
                // Network checks apply once a camera SSID is known; a null SSID is not equal to ""
                // and passes this test too.
                if (!"".equals(m_CameraSSID)) {
                    PhotoGateUtil.writeLog(LOG_TAG, "CameraSSID=" + m_CameraSSID);
                    if (RemoteShooterUtil.isCameraApConnected(m_CameraSSID)) {
                        PhotoGateUtil.writeLog(LOG_TAG, String.format("CameraSSID(%s) is connected.", m_CameraSSID));
                    } else {
                        PhotoGateUtil.writeLog(LOG_TAG, String.format("CameraSSID(%s) is not connected.", TextUtils.isEmpty(m_CameraSSID) ? "empty" : m_CameraSSID));
                    }
                    // Only a completed camera Wi-Fi connection is checked: with no active network,
                    // or an active one that is not the camera's access point, the SSID is
                    // forgotten and the SDK returns to STANDBY.
                    if (m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE)) {
                        try {
                            ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetInfo = connectManager.getActiveNetworkInfo();
                            if (activeNetInfo == null) {
                                PhotoGateUtil.writeLog(LOG_TAG, "ActiveNetworkInfo is null.");
                                // ネットワークが切断されている。ただし、スリープ状態でも切断状態になるので注意。
                                // カメラのSSIDを削除 ★タイミングによっては再接続後に実行されることがあるので注意する
                                m_CameraSSID = null;
                                setStatus(ControlFFIR.Status.STANDBY);
                            } else {
                                PhotoGateUtil.writeLog(LOG_TAG, "ActiveNetworkInfo is valid.");
                                if (!RemoteShooterUtil.isCameraApConnected(m_CameraSSID)) {
                                    // ネットワークは接続されているがリモートシューターの接続先と違う
                                    // カメラのSSIDを削除 ★タイミングによっては再接続後に実行されることがあるので注意する
                                    m_CameraSSID = null;
                                    setStatus(ControlFFIR.Status.STANDBY);
                                }
                            }
                        } catch (Exception ex) {
                            // If the network query fails but the phone is still on the camera's
                            // access point, the state is kept; otherwise the same reset as above
                            // applies.
                            PhotoGateUtil.writeLog(LOG_TAG, "ネットワーク状態変化検知 Exception message:" + ex.getMessage());
                            if (!"".equals(m_CameraSSID)) {
                                // ネットワークからSSIDアクセスに失敗した場合、カメラのSSIDと現在のSSIDを比較
                                if (RemoteShooterUtil.isCameraApConnected(m_CameraSSID)) {
                                    return;
                                }
                            }
                            m_CameraSSID = null;
                            setStatus(ControlFFIR.Status.STANDBY);
                        }
                    }
                } else {
                    PhotoGateUtil.writeLog(LOG_TAG,"CameraSSID is null");
                }
            }
        }
    }

    /**
     * True when the main activity is killed; otherwise only when it is in the Main or
     * AutoTransferEnd state and neither a system permission dialog nor the app's permission dialog
     * is showing.
     */
    private static boolean canAutoTransferMainActivityState() {
        MainActivityState mainActivityState = MainActivityRepository.INSTANCE.getMainActivityState();
        MainActivityState killed = MainActivityState.Killed;
        if (mainActivityState != killed) {
            if (!(mainActivityState == MainActivityState.Main
                    || mainActivityState == MainActivityState.AutoTransferEnd)
                    || PermissionRepository.INSTANCE.isShowSystemDialog() || PermissionUtil.isShowingDialog()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns transfer details, or null when auto transfer must not start: no camera, auto-receive
     * off, main activity busy, receiver already running, or storage permission missing in the
     * background. Missing permission in the foreground returns an info with false and the
     * permission-undetermined flag instead. In the background the phone must already be on the
     * camera's access point.
     */
    public static AutoTransferCheckInfo checkAutoTransfer(BTCamera camera) {
        boolean canTransfer = false;
        boolean foreground = ((RemoteshooterApplication) RemoteshooterApplication.getRemoteshooterApplicationContext()).isForeground();
        boolean apReachable = true;
        if (camera == null) {
            return null;
        }
        if (!PhotoGateUtil.isAutoRecieve()) {
            return null;
        }
        if (!canAutoTransferMainActivityState()) {
            return null;
        }
        if (PermissionUtil.isContainStoragePermissions(PermissionUtil.getNotGrantedStrorageAccessPermissionList(RemoteshooterApplication.getRemoteshooterApplicationContext()))) {
            if (foreground) {
                return new AutoTransferCheckInfo(false, PhotoGateUtil.isStoragePermissionUndetermined(), camera.cameraID);
            }
            return null;
        }
        if (ReservedPhotoReceiver.GetInstance().isRunning()) {
            return null;
        }
        if (!foreground) {
            apReachable = RemoteShooterUtil.isCameraApConnected(camera.ssid);
        }
        if (apReachable) {
            WifiInfo connectionInfo = ((WifiManager) RemoteShooterUtil.m_Context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            // Transfer is allowed when the phone is on this camera's access point, or when the
            // current Wi-Fi SSID does not contain the fixed prefix literal; a foreground check
            // while on another network therefore yields (true, false, cameraID).
            if (RemoteShooterUtil.isCameraApConnected(camera.ssid)) {
                canTransfer = true;
            } else if (!connectionInfo.getSSID().contains("FUJIFILM-")) {
                canTransfer = true;
            }
            if (canTransfer) {
                return new AutoTransferCheckInfo(apReachable, false, camera.cameraID);
            }
        }
        return null;
    }


    /**
     * Keeps the latest position as scaled integers. startLocationListener registers network and
     * GPS listeners, setCurrentLocation fills the fields from the newest recent last-known fix,
     * and getByteArrayLocationAndSpeed packs them into a 23-byte array.
     */
    public class LocationAndSpeed {
        /**
         * 5000 ms limit for GPS to become enabled in changeGPSSetting, and 10 000 ms limit for
         * setCurrentLocation's polling.
         */
        private static final int GPS_ENABLE_TIMEOUT = 5000;
        private static final int GET_GPS_INFO_TIMEOUT = 10000;
        static final long REQ_MIN_DISTANCE = 0L;
        /**
         * Listener updates come at most once per 60 000 ms, one minute, with no distance
         * threshold.
         */
        static final long REQ_MIN_TIME_INTERVAL = 60000L;
        static final long GPS_INFO_EXISTED_LIMITED_TIME = 7200000L; // 2時間

        // 緯度,経度,標高,速度(km/h)
        public int iLatitude;
        public int iLongitude;
        public int iAltitude;
        public int iSpeed;
        /**
         * Fix time in milliseconds since the epoch from Location.getTime;
         * getByteArrayLocationAndSpeed splits it into UTC fields.
         */
        public long lTime;
        /**
         * Set before the listener thread starts, so a second startLocationAndSpeed does not start
         * another while the first is still registering.
         */
        public boolean mStartedLocationListener = false;
        LocationListener NetWorkLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                double lati = location.getLatitude();    // 緯度
                double longi = location.getLongitude();    //経度
                double hasei = location.getAltitude();    // 標高
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {
            }
        };

        LocationListener GPSLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                double lati = location.getLatitude();    // 緯度
                double longi = location.getLongitude();    //経度
                double hasei = location.getAltitude();    // 標高
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {
            }
        };
        /**
         * Set when changeGPSSetting saw GPS become enabled after toggling, cleared when it toggles
         * GPS off.
         */
        boolean m_GPSEnabledChange = false;

        /**
         * Sends a broadcast to the Settings app's widget provider through a PendingIntent; every
         * failure is swallowed, so callers learn the effect only by polling the provider state.
         */
        private synchronized void setGPSProviderToggle() {
            try {
                Intent extIntent = new Intent();
                extIntent.setClassName("com.android.settings",
                        "com.android.settings.widget.SettingsAppWidgetProvider");
                extIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
                extIntent.setData(Uri.parse("custom:3"));
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        BTManagerService.this, 0, extIntent, 0);
                pendingIntent.send();
            } catch (Exception ex) {
            }
        }

        // 位置情報の有効/無効を設定する
        private synchronized int changeGPSSetting(LocationManager manager, boolean HasEnable) throws InterruptedException {
            // Returns the milliseconds spent waiting, 0 when no wait was needed, or -1 after an
            // exception. When enabling with GPS off it toggles and waits in 100 ms steps up to
            // 5000 ms: GPS on after 300 ms returns 300, never on returns 5000, which the caller
            // treats as failure. Disabling toggles only when GPS is on.
            int result = 0;
            try {
                boolean needToggle = false;
                if (HasEnable) {
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        needToggle = true;
                    }
                } else { // to Disable
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    } else {
                        needToggle = true;
                        m_GPSEnabledChange = false;
                    }
                }
                if (needToggle) {
                    setGPSProviderToggle();
                }
                if (HasEnable && needToggle) {
                    // 設定が反映する迄待つ
                    int interval = 100;
                    int timeout = GPS_ENABLE_TIMEOUT;
                    result = 0;
                    int count = 0;
                    while (true) {
                        if (manager
                                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            m_GPSEnabledChange = true;
                            break;
                        }
                        // wait needs this object's monitor, which the synchronized method holds,
                        // and releases it while waiting.
                        wait(interval);
                        result += interval;
                        count += interval;
                        if (count >= timeout) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                result = -1;
            }
            return result;
        }

        // 位置情報取得開始
        public void startLocationListener() {
            // Registers listeners from a new thread with updates delivered on the main looper. The
            // GPS listener is added only if the provider exists and became enabled within the
            // timeout; exceptions in that part are ignored.
            PhotoGateUtil.writeLog(LOG_TAG, "startLocationListener");
            mStartedLocationListener = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    LocationManager locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
                    if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, REQ_MIN_TIME_INTERVAL, REQ_MIN_DISTANCE, NetWorkLocationListener, Looper.getMainLooper());
                    }
                    try {
                        if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                            // 設定が有効になる迄待つ
                            int result = changeGPSSetting(locationManager, true);
                            if ((result != -1) && (result < GPS_ENABLE_TIMEOUT)) {
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, REQ_MIN_TIME_INTERVAL, REQ_MIN_DISTANCE, GPSLocationListener, Looper.getMainLooper());
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
            thread.start();
        }

        // 位置情報取得停止
        public void stopLocationListener() {
            PhotoGateUtil.writeLog(LOG_TAG, "stopLocationListener");
            mStartedLocationListener = false;
            try {
                LocationManager locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
                if (locationManager == null) {
                    throw new Exception("LocationManager is null.");
                }
                if (GPSLocationListener != null) {
                    locationManager.removeUpdates(GPSLocationListener);
                }
                if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                    if (NetWorkLocationListener != null) {
                        locationManager.removeUpdates(NetWorkLocationListener);
                    }
                }
            } catch (Exception e) {
                PhotoGateUtil.writeLog(LOG_TAG, "StopLocationListener error", e, true);
            }
        }

        private void setGPSInfo(Location location) {
            double lati = location.getLatitude();    // 緯度
            double longi = location.getLongitude();    //経度
            // Degrees are scaled by 10 000 000 and rounded, so 35.6812345 becomes 356812345; ±180
            // degrees gives ±1 800 000 000, within int range. Altitude is truncated to whole
            // metres.
            int lati_data = (int) Math.round(lati * 10000000);
            int longi_data = (int) Math.round(longi * 10000000);
            int hasei_data = (int) location.getAltitude();
            // Speed in m/s times 3600 / 1000 gives km/h, truncated: 10 m/s becomes 36.
            int speed_data = (int) (location.getSpeed() * 60 * 60 / 1000);
            lTime = location.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss.SSS");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date(lTime);
            Log.d(LOG_TAG, "Latitude:" + location.getLatitude()
                    + " Longitude:" + location.getLongitude()
                    + " Altitude:" + location.getAltitude()
                    + " Speed:" + location.getSpeed()
                    + " Time:" + sdf.format(date)
            );
            PhotoGateUtil.writeLog(LOG_TAG, "Latitude:" + lati_data
                    + " Longitude:" + longi_data
                    + " Altitude:" + hasei_data
                    + " Speed:" + speed_data
                    + " Time:" + sdf.format(date)
            );
            iLatitude = lati_data;
            iLongitude = longi_data;
            iAltitude = hasei_data;
            iSpeed = speed_data;
        }

        /**
         * Polls last-known fixes every 200 ms for up to 10 000 ms, at most 50 rounds, trying GPS
         * before network. A fix counts only if younger than two hours; the first one found is
         * stored and true returned. Timeout, a missing LocationManager or any exception gives
         * false.
         */
        public boolean setCurrentLocation() {
            boolean result = false;
            try {
                int retry_Interval_ms = 200;
                int count_ms = 0;
                LocationManager locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
                if (locationManager == null) {
                    throw new Exception("LocationManager is not exist.");
                }
                do {
                    long time = System.currentTimeMillis();
                    // Location情報が取得出来る迄、最大10秒待つ
                    if (!PermissionUtil.isPermissionGranted(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (PermissionUtil.isPermissionGranted(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        }
                    }
                    // GPSから位置情報取得
                    Location location;
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        if ((time - location.getTime()) < GPS_INFO_EXISTED_LIMITED_TIME) {
                            // 指定時間以内の位置情報を設定
                            setGPSInfo(location);
                            return true;
                        }
                    }

                    // ネットワークから位置情報取得
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        if ((time - location.getTime()) < GPS_INFO_EXISTED_LIMITED_TIME) {
                            // 指定時間以内の位置情報を設定
                            setGPSInfo(location);
                            return true;
                        }
                    }

                    //位置情報取得まで待機
                    Thread.sleep(retry_Interval_ms);
                    count_ms += retry_Interval_ms;
                } while (count_ms < GET_GPS_INFO_TIMEOUT);
            } catch (Exception e) {
                PhotoGateUtil.writeLog(LOG_TAG, "setCurrentLocation", e, true);
            }
            return result;
        }

        /**
         * Writes the int as four bytes, lowest first: 0x12345678 becomes 78 56 34 12, and -1
         * becomes FF FF FF FF.
         */
        private void setBuffer(int latiData, ByteBuffer buf) {
            buf.put((byte) (latiData & 0xff));
            buf.put((byte) ((latiData & 0xff00) >>> 8));
            buf.put((byte) ((latiData & 0xff0000) >>> 16));
            buf.put((byte) ((latiData & 0xff000000) >>> 24));
        }

        /**
         * Layout of the 23 bytes: latitude, longitude, altitude and speed as 4-byte little-endian
         * ints (bytes 0 to 15), then the fix time in UTC as a 2-byte little-endian year, month 1
         * to 12, day, hour, minute and second (bytes 16 to 22).
         */
        public byte[] getByteArrayLocationAndSpeed() {
            ByteBuffer buf = ByteBuffer.allocate(4 + 4 + 4 + 4 + 7);
            setBuffer(iLatitude, buf);
            setBuffer(iLongitude, buf);
            setBuffer(iAltitude, buf);
            setBuffer(iSpeed, buf);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(lTime);

            final int year = calendar.get(Calendar.YEAR);
            // Calendar months start at 0, hence the + 1.
            final int month = calendar.get(Calendar.MONTH) + 1;
            final int date = calendar.get(Calendar.DATE);
            final int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            final int minute = calendar.get(Calendar.MINUTE);
            final int second = calendar.get(Calendar.SECOND);
            buf.put((byte) (year & 0xff));  //TODO The assumption is UTC time for now
            buf.put((byte) ((year & 0xff00) >>> 8));
            buf.put((byte) month);
            buf.put((byte) date);
            buf.put((byte) hourOfDay);
            buf.put((byte) minute);
            buf.put((byte) second);

            buf.order(ByteOrder.LITTLE_ENDIAN);
            byte[] outByte = buf.array();
            return outByte;
        }
    }
    private void outputDebugLog(String tag, String msg) {
               }


    /**
     * Persisted record of one paired camera, stored as a list through PhotoGateUtil. serialNo
     * holds the app's cameraID string, while serialNumber holds the serial read from the camera.
     */
    public class BTCameraInfo implements Cloneable {
        public String serialNo;             // デバイスID
        public String localName;            // ローカルネーム
        public String productName;          // 製品名
        int wakeupMode;                     // Wakeup 機能
        public String firmwareVersion;      // ファーム
        public int bleProtocolVersion;
        public String ssid;                 // SSID
        public String lenseProductName;     // レンズ情報（製品名）
        public String lenseFirmwareVersion; // レンズ情報（ファーム）
        public long identificationNumber;   // 識別番号

        public String macAddress;
        byte[] byPairingKey;
        public String passPhrase;
        public boolean isNeedRePairing;
        public String serialNumber;
        public String address;

        @Override
        public BTCameraInfo clone() {
            BTCameraInfo clone = new BTCameraInfo();
            try {
                clone = (BTCameraInfo)super.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return clone;
        }

        public boolean isBLESupportCamera() {
            // A negative protocol version, as given to cameras registered over Wi-Fi, means no BLE
            // support; 0 and above count as BLE.
            return (bleProtocolVersion >= 0);
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("---> BTCameraInfo\n");

            try {
                if (byPairingKey != null && byPairingKey.length != 0) {
                    sb.append("PairingKey           : " + new String(byPairingKey, StandardCharsets.UTF_8) + "\n");
                } else {
                    sb.append("PairingKey           : " + "is not set.\n");
                }
            } catch (Exception e){
                PhotoGateUtil.writeLog("BTCameraInfo", "PairingKey is not convert UTF-8", e, true);
            }

            sb.append("serialNo             :  " + serialNo + "\n");
            sb.append("localName            :  " + localName + "\n");
            sb.append("productName          :  " + productName + "\n");
            sb.append("wakeupMode           :  " + String.valueOf(wakeupMode) + "\n");
            sb.append("firmwareVersion      :  " + firmwareVersion + "\n");
            sb.append("bleProtocolVersion   :  " + String.valueOf(bleProtocolVersion) + "\n");
            sb.append("ssid                 :  " + ssid + "\n");
            sb.append("lenseProductName     :  " + ((lenseProductName != null)?lenseProductName:"Not Set") + "\n");
            sb.append("lenseFirmwareVersion :  " + ((lenseFirmwareVersion  != null)?lenseFirmwareVersion:"Not Set") + "\n");
            // identificationNumber and passPhrase print as *** when set, so the text shows only
            // whether they exist.
            sb.append("identificationNumber :  " + (identificationNumber == 0 ? "" : "***") + "\n");

            sb.append("address              :  " + address + "\n");
            sb.append("passPhrase           :  " + ((passPhrase != null) && !passPhrase.isEmpty() ? "***" : "") + "\n");
            sb.append("isNeedRePairing      :  " + isNeedRePairing + "\n");
            sb.append("<--- BTCameraInfo");
            return sb.toString();
        }
    }
}
