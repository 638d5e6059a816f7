package com.syreria.app.remoteshooter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import com.syreria.app.photo_receiver.ControlFFIR;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;

/**
 * Receives camera events two ways: through the BTCamera callbacks and as Handler messages. The int
 * event codes below form one set, so each value must stay unique within it.
 */
public class BTManagerService extends Service implements BTCamera.BTCameraCallbacks, Handler.Callback {

    /**
     * With this declaration order, Pairing has ordinal 0 and Reconnect has ordinal 1. These match
     * SCANMODE_PAIRING and SCANMODE_RECONNECT, so reordering the enum or renumbering the ints puts
     * the two out of step.
     */
    enum ScanMode {
        Pairing,
        Reconnect
    }

    /**
     * Modes are queued in mShootingTask, so the order of entries in the queue is the order they
     * are handled.
     */
    enum ShootingMode {
        Ready,
        S1_S2,
        S2,
        S1_S0,
        S0
    }

    private static final String LOG_TAG = BTManagerService.class.getSimpleName();

    // BTCameraから渡されるBTの各Serviceが動作中であることを通知するイベントを受け取るハンドラ
    private Handler mHandler;

    public ArrayList<BTCamera> mDetectedCamera;

    public static final int MANUFACTURE_ID = 0x04D8;

    public static final int AP_PORT_NUMBER = 55740;

    // ************* 機能定義 ****************
    public static final int FUNCTION_NOT_SET = 0;
    /**
     * Function codes 0 to 5 are a separate numbering from the event codes. They may overlap
     * numerically with events and must not be mixed with them.
     */
    public static final int FUNCTION_PHOTO_RECEIVER = 1;
    public static final int FUNCTION_GPSINFO_ASSIST = 2;
    public static final int FUNCTION_CAMERA_VIEWER = 3;
    public static final int FUNCTION_REMOTE_VIEW = 4;
    public static final int FUNCTION_FIRMWARE_UPDATE = 5;

    // ************* スキャンモード定義 ****************
    public static final int SCANMODE_PAIRING = 0;
    /**
     * The int form of ScanMode. It is kept numerically equal to the enum ordinals.
     */
    public static final int SCANMODE_RECONNECT = 1;

    // ************* イベント定義 ****************
    public static final int RECIEVE_SDP_START = 2;
    /**
     * Event codes in this block run from 2 to 32 with no gaps. Codes 33 to 99 are unused before
     * the reserved-photo block at 100, so new codes can go there without clashing.
     */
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
    /**
     * The reserved photo receiver has its own range, 100 to 106. It is separate from the general
     * events so the two sets can grow independently.
     */
    public static final int NOTIFY_RESERVED_PHOTORECEIVER_START = 100;
    public static final int NOTIFY_RESERVED_PHOTORECEIVER_CLOSE = 101;
    public static final int NOTIFY_RESERVED_PHOTORECEIVER_FINISH = 102;
    public static final int NOTIFY_RESERVED_PHOTORECEIVER_OPEN_FAILED = 103;
    public static final int NOTIFY_RESERVED_PHOTORECEIVER_OBJECT_COUNT = 104;
    public static final int NOTIFY_HANDOVER_SUCCESS = 105;
    public static final int NOTIFY_HANDOVER_FAILED = 106;


    // ************* キーワード定義 ****************
    public static final String KEY_TARGET_CAMERA = "BLECurrentCamera";
    public static final String KEY_PAIRING_OBJ = "BLEPairingCameraObj";
    /**
     * Three distinct serial-number keys exist: "CameraSerialNumber", "serialNumber" and
     * "SerialNumber". They do not alias each other.
     */
    public static final String KEY_CAMERA_SERIAL_NUMBER = "CameraSerialNumber";
    public static final String KEY_LOCAL_NAME_LOWER = "cameraLocalName";
    public static final String KEY_SERIAL_NUMBER_LOWER = "serialNumber";
    public static final String KEY_CAMERADATA = "CameraData";
    /**
     * The capitalised and lower-camel forms are different keys, because string keys are
     * case-sensitive. A value must be read with exactly the spelling it was stored under.
     */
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
     * These constants do not all use the same letter case: GENERIC_ACCESS and GENERIC_ATTRIBUTE
     * are lower-case hex, the rest upper-case. Comparing them with other UUID text needs
     * equalsIgnoreCase or a common case.
     */
    public static final String SERVICE_DEVICE_INFORMATION = "0000180A-0000-1000-8000-00805F9B34FB";
    public static final String SERVICE_DEVICE_INFORMATION_EMU = "F24E2B80-03B5-49CD-A2F7-F633B940CEA0";
    public static final String SERVICE_FF_CONNECTED_DEVICE_INFORMATION = "91F1DE68-DFF6-466E-8B65-FF13B0F16FB8";
    /**
     * Each _RED service has a counterpart without the suffix. SERVICE_MAP_RED uses the _RED
     * service, and SERVICE_MAP uses the other one.
     */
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
    public static final Map SERVICE_MAP_RED;
    static {
        // Lookup is by exact string match, and the keys here are upper-case. A UUID from
        // UUID.toString() is lower-case, so it finds nothing unless it is upper-cased first.
        HashMap map = new HashMap();
        // Each key is a characteristic UUID and each value is its service UUID. The values repeat
        // the SERVICE_* constant text rather than referring to the constants, so changing a
        // constant does not change these entries. A repeated key would silently replace the
        // earlier entry, because HashMap keeps only the last put.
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

        // The wrapper rejects put and remove with UnsupportedOperationException. The backing
        // HashMap is not referenced after this block, so the table cannot change after class
        // initialisation.
        SERVICE_MAP = Collections.unmodifiableMap(map);

        // ************************************************************************************************
        // RED用Characteristicの変換テーブル
        // ************************************************************************************************
        HashMap map_RED = new HashMap();
        // The RED table has the same 37 characteristic keys as SERVICE_MAP. Only two groups
        // differ. The camera-information characteristics map to SERVICE_FF_CAMERA_INFORMATION_RED
        // instead of SERVICE_FF_CAMERA_INFORMATION. The connected-device characteristics (TimeZone
        // through Multi purpose 3) map to SERVICE_FF_CONNECTED_DEVICE_INFORMATION_RED. A
        // characteristic added to one table but not the other makes get() return null for it in
        // the other table.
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

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private List<BTCameraInfo> mCameraInfos;
    private LocationAndSpeed mLocationAndSpeed;
    private Notification mNotification;
    private NotificationManager mNotificationManager;
    private ConnectReceiver mReceiver;
    private ScanMode mScanMode;
    private String mSmartPhoneName;
    private ControlFFIR m_FFIRSDK;
    private ReservedPhotoReceiver m_ReservedPhotoReceiver;
    public BTCamera reconnectREDCamera;
    private final String URI_FILE;
    private boolean m_isScanStarted;
    private int m_requestFunction;
    private boolean m_ReservedReceiving;
    private int m_ReservedObjectCount;
    private int m_ReceivedAllNum;
    private boolean m_WlanFunctionLaunch;
    private boolean m_ConnectWiFi;
    private BTCamera mTransferCamera;
    PowerManager.WakeLock mWakeLock;
    WifiManager.WifiLock mWifiLock;
    private boolean m_bIsPairingRegist;
    private boolean isREDCameraPairing;
    /**
     * These are blank finals, along with URI_FILE and mBinder. Every constructor must assign each
     * of them exactly once, or the class does not compile.
     */
    private final int EVENTTYPE_CONNECT_SUCCESS;
    private final int EVENTTYPE_CONNECT_FAILED;
    private final int EVENTTYPE_START_RECEIVING;
    boolean m_notifyWifiSetting;
    private String m_CameraSSID;
    private boolean isSearchFailed;
    private boolean m_IsCancel;
    private int m_iBTSettingState;
    private ScanCallback mScanCallback;
    private ShootingMode mShootingMode;
    private Queue<ShootingMode> mShootingTask;
    private Timer mScanTimer;
    private final IBinder mBinder;
    private boolean isBindService;
    private ServiceConnection mServiceConnection;
}
