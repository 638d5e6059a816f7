package com.syreria.app.photo_receiver;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.RemoteShooterUtil;
import com.syreria.app.remoteshooter.RingModeFragment;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One process-wide instance. Building it loads the native libraries and initialises the SDK, so a
 * second instance would run Java_SDK_Init again.
 */
public class ControlFFIR {

    private static final String LOG_TAG = "ControlFFIR";

    /**
     * Created eagerly when the class is first loaded, so the native setup runs on first touch of
     * any static member. If a library fails to load, class initialisation fails, and every later
     * use of the class fails too.
     */
    private static ControlFFIR s_ControlFFIR = new ControlFFIR();
    private static Service s_service;
    private static Activity s_activity;
    private static Handler s_handler;

    private static Handler s_SrvHandler;

    // 接続先カメラSSID識別用
    static String s_strCameraSSIDFilter;
    static String s_strDetectedCameraSSID;

    public static final String CAMERA_IP_ADDRESS = "192.168.0.1";
    public static final String EMULATOR_IP_ADDRESS = "192.168.1.200";
    /**
     * Network name the emulator announces, paired with EMULATOR_IP_ADDRESS rather than
     * CAMERA_IP_ADDRESS.
     */
    static final String EMULATOR_SSID = "FINEPIX_EMU_REMOTE";

    public static final int Fpcsh_VersionPhotoReceive =	0xdf21;		// 写真受信
    public static final int Fpcsh_VersionPhotoView = 	0xdf22;		// 写真閲覧
    public static final int Fpcsh_VersionRemote = 	    0xdf24;		// リモート撮影
    public static final int Fpcsh_Version_RemotePhotoView = 	    0xdf25;		// リモート撮影後の写真表示
    public static final int Fpcsh_VersionReservedPhotoReceive = 0xdf26;    //予備機呼び出し写真受信
    public static final int Fpcsh_VersionFirmwareDataTransfer = 0xdf27;
    public static final int Fpcsh_VersionGPSSet =                         0xdf31;
    // SDKのモード
    public static final int SDK_MODE_UNKNOWN =   7;
    public static final int SDK_MODE_IMAGE_RECEIVE = 1;
    public static final int SDK_MODE_IMAGE_VIEW = 2;
    public static final int SDK_MODE_NEUTRAL =  4;
    public static final int SDK_MODE_REMOTE = 5;
    public static final int SDK_MODE_NEUTRAL20 = 6;
    public static final int SDK_MODE_NEUTRAL_IMAGE_RECEIVE = 8;
    public static final int SDK_MODE_NEUTRAL_IMAGE_VIEW = 9;
    public static final int SDK_MODE_NEUTRAL_GPS_SET = 10;
    public static final int SDK_MODE_NEUTRAL_REMOTE_IMAGE_VIEW = 11;
    public static final int SDK_MODE_GPS_SET = 17;
    public static final int SDK_MODE_RESERVED_PHOTO_RECEIVER = 18;
    public static final int SDK_MODE_FIRMWARE_DATA_TRANSFER = 19;

    // SDK Library の戻り値定数
    public static final int SDK_COMPLETE = 0;
    public static final int SDK_CANCEL = 1;
    public static final int SDK_ERROR = -1;

    public static final int SDK_ORIENTATION_0 = 1;
    public static final int SDK_ORIENTATION_90 = 2;
    public static final int SDK_ORIENTATION_180 = 3;
    public static final int SDK_ORIENTATION_270 = 4;
    // エラーコード
    public final static int SDK_ERRCODE_NOERR = 0x0000;
    public final static int SDK_ERRCODE_PARAM = 0x1002;
    public final static int SDK_ERRCODE_SEQUENCE = 0x1001;
    public final static int SDK_ERRCODE_INVALID_CAMERA = 0x1003;
    public final static int SDK_ERRCODE_INVALID_IMAGE = 0x1041;
    public final static int SDK_ERRCODE_BUSY = 0x1006;
    public final static int SDK_ERRCODE_USING_CAMERA = 0x1021;

    public final static int SDK_ERRCODE_COMMUNICATION = 0x2001;
    public final static int SDK_ERRCODE_TIMEOUT = 0x2002;

    public final static int SDK_ERRCODE_UNSUPPORTED = 0x1005;//FFIR_RETURN_CODE_UNSUPPORT

    public final static int SDK_ERRCODE_INTERNAL = 0x9001;
    public final static int SDK_ERRCODE_MEMFULL = 0x9002;
    public final static int SDK_ERRCODE_UNKNOWN = 0x9100;//未定義

    /**
     * PTP response codes are small values (0x3B, 0x3F, 0x40) and live apart from the 0x1000 to
     * 0x9100 SDK error codes, so the two sets cannot collide.
     */
    public final static int SDK_PTP_DEVICE_BUSY = 0x3B;//SDKからのレスポンスコード
    public final static int SDK_PTP_SESSION_ALREADY_OPEN = 0x40;//SDKからのレスポンスコード
    public final static int SDK_PTP_INVALID_PARAM = 0x3F;//SDKからのレスポンスコード
    /**
     * Alias of SDK_ERRCODE_TIMEOUT (0x2002); either name matches the same code.
     */
    public final static int SDK_TIME_OUT = SDK_ERRCODE_TIMEOUT;

    public final static int SDK_GET_IMAGE_ERROR = 25;

    public final static int SDK_ERRCODE_NO_GPS =                          0x1031;
    public final static int SDK_ERRCODE_OFF_GPS =                         0x1032;

    /**
     * Negative like SDK_EVENTTYPE_ERROR (-1) but distinct from it, so a failed GPS set is not
     * reported as a generic error.
     */
    public final static int EVENTTYPE_FAILED_SET_GPSINFO =                -2;
    public final static int SDK_ERRCODE_LOADLIB = 0x1004;

    /**
     * 60 * 1000 = 60000 ms between requests.
     */
    static final long REQ_MIN_TIME_INTERVAL = 60*1000; /* ms : 60秒 */
    /**
     * Zero metres, so no minimum distance applies and only the time interval governs.
     */
    static final long REQ_MIN_DISTANCE = 0; /* meter */
    static long detectInterval;

    /**
     * These timeouts are in milliseconds, e.g. 40000 ms = 40 s.
     */
    private static final int SDK_OPEN_TIMEOUT = 40000; // SDK_Open の タイムアウト時間 40秒
    private static final int SDK_INITIATE_OPEN_CAPTURE_TIMEOUT = 30000; // SDK_InitiateOpenCapture の タイムアウト時間30秒
    private static final int CAMERA_AP_WAITTIME = 10000; // カメラがAPに切り替わるのを待つ時間 10秒
    private static final int SDK_DETECT_TIMEOUT = 20000; // カメラを見つけれなかった時のタイムアウト 20秒

    /**
     * 5000 ms = 5 s; the GET_GPS_INFO_TIMEOUT below is 10000 ms = 10 s.
     */
    private static final int SDK_GPS_ENABLE_TIMEOUT = 5000; // GPS Enable のタイムアウト時間 5秒
    private static final int GET_GPS_INFO_TIMEOUT = 10000;

    private static final int FFIR_RETRY_OPEN_COUNT = 1;

    // 定数
    private static final int SDK_COMPRESSION_OFF = 0;	// 画像圧縮 無し
    /**
     * 0 and 1 are the values passed for compression off and on; the real info pair below uses the
     * same encoding.
     */
    private static final int SDK_COMPRESSION_ON = 1;	// 画像圧縮 有り

    private static final int SDK_COMPRESSION_REAL_INFO_OFF = 0;// リアルインフォ 無し
    private static final int SDK_COMPRESSION_REAL_INFO_ON = 1;	// リアルインフォ 有り

    /**
     * 10 * 1000 = 10000 ms between GPS info set polls.
     */
    static final long GPS_INFO_SET_POLLING_INTERVAL = 10*1000; /* ms : 10秒 */
    /**
     * 2 h = 2 * 60 * 60 * 1000 = 7200000 ms; the L suffix makes the constant a long.
     */
    static final long GPS_INFO_EXISTED_LIMITED_TIME = 7200000L; /* ms : 2時間 */

    private static boolean m_bIsSetGPSInfoFlg = false;
    private static boolean m_bIsErrorCallBack = false;
    private static boolean m_bIsClosedRequest = false;

    private static boolean m_bIsFinishedSetFunctionModeFlg = false;

    private static boolean isClosedFlg = false;

    private static boolean isNotCallDisconnectFlg = false;

    private  static int m_lastEventType = 0;

    public static boolean mSDKCommunication = false;

    /**
     * Scan and config patterns are kept apart, with separate variants for the emulator SSID, so
     * each source can be matched differently.
     */
    static String  SSID_REGEX_SCAN;
    static String  SSID_REGEX_CONFIG;
    static String  SSID_REGEX_SCAN_EMU;
    static String  SSID_REGEX_CONFIG_EMU;

    private static boolean mExecFlg = false;
    private static boolean mMoving = false;
    private static boolean mCaptuer = false;
    private static boolean mThroughPictGetting = false;
    private static boolean mZooming = false;

    public static boolean isRemoteMovie = false;

    public static RingModeFragment.RING_MODE mRingMode = null;

    public static boolean isResaveMessage = false;
    public static Message mResaveMessage = null;

    private static final Object lock = new Object();
    /**
     * service自体を終了するかを判定するフラグ
     * true : photoreceiverのみ起動してreceiverだけ終了する。
     * false:activityからの遷移含めserviceを終了する。
     */
    private static volatile boolean s_isServiceOnly = false;

    /**
     * スクリーンオフ時に予備機呼び出し画像を取得したり、
     * 画像を閲覧中に画像取得されたりするのを防ぐフラグ
     */
    private static volatile boolean s_ScreenOff = false;

    /**
     * 予備機呼び出しの画像が受信可能か否か
     * true:受信可能  false:受信不可能
     */
    private static volatile boolean s_canReservedReceive = true;

    /**
     * ファームウェア更新処理をキャンセルするためのフラグ
     * ファームウェア更新中のスレッドを中断させるため
     * volatile を付与している。
     */
    private static volatile boolean m_bCancelFirmwareUpdateFlg = false;

    /**
     * ファームウェア更新処理をキャンセルするためのフラグ
     * ファームウェア更新処理の開始からキャンセル作業完了までの間に
     * true=>falseに変更されるフラグ。
     * PMW（ファームウェア更新）で厳密なTread.wait処理を掛けるためのフラグとして使う。
     * m_bCancelReadImageFlgを使ってwait処理を実施するとキャンセル作業完了前に
     * m_bCancelReadImageFlg が falseに変更される可能性があるため、
     * 厳密なwait処理はこのフラグで行う。
     */
    private static boolean m_bFirmwareUpdateCanceled = false;

    /**
     * 画像取得処理をキャンセルするためのフラグ
     */
    private static boolean m_bCancelReadImageFlg = false;

    /**
     * カメラファームウェア更新後のカメラAP再起動を待つフラグ
     */
    public static boolean m_bNeedRebootAP = false;

    // ファームウェアの分割転送データサイズ
    private static volatile int m_firmwarePartialDataSize;

    private static Object lockObj = new Object();

    WifiManager mMgr;

    /**
     * -1 means no network id chosen yet, matching the WifiManager value for an invalid network id.
     */
    static int enableConnectNetworkId = -1;
    static int startScanCount = 0;
    static boolean isEmulator = false;
    static boolean isDetected = false;
    static boolean isRestartScan = false;
    static boolean isDetectCancel = false;

    static String strTargetSSID = "";
    static boolean isRegisteredBroadCastReceiver = false;

    static long detectTimeout = 0;

    private static int retryFFIROpenCount = 1;
    /**
     * Starts false, with retryFFIROpenCount at 1, the same value as FFIR_RETRY_OPEN_COUNT.
     */
    private static boolean isRetryProceeding = false;

    // カメラ登録ダイアログを表示しないカメラ
    public static final String[] exceptionRuleArrayNotShowCameraRegisterDialogCameras = {"FinePix F800EXR",
            "FinePix F900EXR", "FinePix Z1100EXR", "FinePix Z2000EXR", "X-M1", "X-A1", "X-A2", "FinePix S8200W",
            "FinePix S8400W S8450", "FinePix S8400W S8450", "FinePix XP200", "FinePix Z1000EXR", "Finepix XP170",
            "Finepix XP170", "Finepix XP170", "Finepix XP170"};
    // 接続エラーを無視するカメラ
    public static final String[] exceptionRuleArrayIgnoreConnectErrorCameras = {"FinePix F800EXR", "FinePix Z1100EXR"};

    private boolean bStopCancelObservThread;

    // カメラ・レンズ情報
    private String mCameraFirmwareVersion;
    private String mCameraProductName;
    private String mLensFirmwareVersion;
    private String mLensProductName;

    private ConnectivityManager.NetworkCallback mNetworkCallback;

    // デバイスプロパティ
    public long[] m_CurrentValue;
    public int[] m_DataType;
    private DeviceProp[] m_DevicePropAll;
    public int[] m_DevicePropertyCode;
    public int m_ERRCode;
    public int[] m_FactoryDefaultValue;
    public int[] m_FormFlag;
    private long m_GetPostImageSize;
    public int[] m_GetSet;
    public long[] m_MaximumValue;
    public long[] m_MinimumValue;
    public int[] m_NumberOfValues;
    private long m_ReceiveDataSize;
    public int[] m_StepSize;
    private HashMap<Integer, long[]> m_ValuesMap;
    private int m_devicePropCodes;
    private long m_numberOfDevicePropCode;

    // カメラの使用状況カウンタ
    int m_battEndCnt;
    int m_changeShutterCnt;
    int m_checksum;
    int m_cmdDialPushCnt;
    int m_cmdDialRotaryCnt;
    int m_cmosFuncCnt;
    int m_cmosOutCnt;
    int m_cmosPerformCnt;
    int m_dustReductionCnt;
    int m_evfDispTime;
    int m_finderChgCnt;
    int m_flashCnt;
    int m_gpsTime;
    int m_initLaunchDateDD;
    int m_initLaunchDateHour;
    int m_initLaunchDateMM;
    int m_initLaunchDateMin;
    int m_initLaunchDateYY;
    int m_keyOKCnt;
    int m_keyS1Cnt;
    int m_lensMountCnt;
    int m_powerOnCnt;
    int m_recModeTime;
    int m_sequentialCounter;
    int m_shutterShot1Cnt;
    int m_shutterShot2Cnt;
    int m_totalShotCnt;
    int m_totalTime;
    int m_usbInsertCnt;
    public int m_version;
    int m_zoomStepCnt;

    private LocationManager m_locationManager;

    private long m_detectStartTime = 0;

    private boolean m_WifiEnabledChange = false;

    private int m_BeforeNetworkId = -1;

    private int m_BeforeNetworkIdForReserved = -1;

    private boolean m_bIsStopGPSAssistFlg = true;

    private boolean m_GPSEnabledChange = false;

    // SDカード着脱対応
    public Integer isGPSSenderFlg = 0;
    /**
     * Instance state read and set through isSupportSDHotSwap and setIsSupportSDHotSwap. Since
     * there is only one instance, it is effectively process-wide.
     */
    private boolean isSupportSDHotSwap = false;

    Timer mWifiScanTimer = null;

    // ネットワーク要求時にシステムダイアログを表示しない場合にtrue
    // ネットワーク切断時にシステムダイアログが表示される場合にそれを抑制するために用いる
    private boolean bNotShowNetworkRequestDialog = false;
    private boolean isCreateSocketSuccess = false;

    private boolean m_bIsStopChangeNetwork = false;

    // Wi-Fiスキャン結果受信時にカメラを絞り込む
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action name is compared case-insensitively. Every delivered scan result counts
            // and overwrites isDetected with the filter result, so a later scan without the camera
            // can turn detection back to false.
            if (intent.getAction().equalsIgnoreCase("android.net.wifi.SCAN_RESULTS")) {
                ControlFFIR.startScanCount++;
                ControlFFIR.isDetected = ControlFFIR.this.CameraFilter();
            }
        }
    };

    // Wi-Fiスキャン結果受信時にカメラを検索する
    private final BroadcastReceiver nBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Listens for the same SCAN_RESULTS action as mBroadcastReceiver but searches instead
            // of filtering. Which receiver reacts depends on which one is registered.
            if (intent.getAction().equalsIgnoreCase("android.net.wifi.SCAN_RESULTS")) {
                ControlFFIR.this.searchCamera();
            }
        }
    };

    private GPSInformation m_gpsInfo = new GPSInformation();
    private String m_strSmartPhoneID = "";
    private DetectStatus m_bDetectStatus = DetectStatus.undetect;
    private ConnStatus m_bConnStatus = ConnStatus.unconnect;
    private GPSAssistStatus m_bGPSAssistStatus = GPSAssistStatus.unassist;
    private String m_strNull = "";

    LocationListener NetWorkLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {}

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    LocationListener GPSLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {}

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    // 画像情報の受け取り用
    public String[] m_strInternalNameArray = new String[1];
    public String[] m_strCaptureDateTimeArray = new String[1];
    public int[] m_formatArray = new int[1];
    public int[] m_formatThumbnailArray = new int[1];
    public long[] m_dataSizeArray = new long[1];
    public int[] m_dataSizeThumbnailArray = new int[1];
    public int[] m_pixelWidthArray = new int[1];
    public int[] m_pixelHeightArray = new int[1];
    public int[] m_pixelWidthThumbnailArray = new int[1];
    public int[] m_pixelHeightThumbnailArray = new int[1];
    public int[] m_orientation = new int[1];
    public int[] m_realFileFormat = new int[1];
    public int m_dualSlotStatus = 0;
    public int m_propValue = 0;
    public int m_driveMode = 0;

    public long m_hCamera;


    /*******************************************************************************/
    /***   ENUM    ***/
    /*******************************************************************************/
    public enum Status
    {
        STANDBY,            // 通信終了
        SEARCHING,          // カメラを探す
        SEARCH_COMPLETE,        // カメラを見つけた
        CONNECT_COMPLETE,       // カメラに接続した
    }

    /**
     * volatile because the status is read and written from timer, receiver and caller threads.
     */
    private volatile Status m_Status = Status.STANDBY;

    private enum ConnStatus {
        unconnect,
        connecting,
        unconnected,
        connected,
        unconnecting
    }

    private enum GPSAssistStatus {
        unassist,
        assisting
    }

    private enum DetectStatus {
        undetect,
        detecting,
        undetected,
        detected
    }

    /*******************************************************************************/
    /***	SDK Event	***/
    /*******************************************************************************/

    public static final int SDK_EVENTTYPE_ADDIMAGE = 1;
    public static final int SDK_EVENTTYPE_RECEIVING = 5;
    public static final int SDK_EVENTTYPE_RECEIVE_COMPLETE = 6;
    public static final int SDK_EVENTTYPE_CAMERA_DISCONNECT = 7;
    public static final int SDK_EVENTTYPE_SEARCHING = 8;
    public static final int SDK_EVENTTYPE_SEARCH_COMPLETE = 9;
    public static final int SDK_EVENTTYPE_TURN_ON_WIFI_SETTING_FAILED = 10;
    public static final int SDK_EVENTTYPE_GET_CAMERA_MODE = 11;

    public static final int SDK_EVENTTYPE_CAPTURE_START = 30;
    public static final int SDK_EVENTTYPE_CAPTURE_COMPLETE = 31;
    public static final int SDK_EVENTTYPE_POSTVIEW_COMPLETE = 32;

    public static final int SDK_EVENTTYPE_PROPVALUE = 40;
    public static final int SDK_EVENTTYPE_DEVICEINFOCHANGED = 41;

    public static final int SDK_EVENTTYPE_AFCAPTUER = 43;
    public static final int SDK_EVENTTYPE_BEGIN_PROPVALUE = 44;
    public static final int SDK_EVENTTYPE_END_PROPVALUE = 45;
    public static final int SDK_EVENTTYPE_RESERVED_OBJECT_COUNT = 47;
    public static final int SDK_EVENTTYPE_SENDING_START = 48;
    public static final int SDK_EVENTTYPE_SENDING = 49;
    public static final int SDK_EVENTTYPE_SEND_COMPLETE = 50;

    /**
     * 12 to 17 are declared out of order, and 13 appears further below; check the whole list
     * before adding a value.
     */
    public static final int SDK_EVENTTYPE_IMAGE_VIEW = 12;

    public static final int SDK_EVENTTYPE_SET_GPSINFO = 14;
    public static final int SDK_EVENTTYPE_IMAGE_RECEIVE = 15;
    public static final int SDK_EVENTTYPE_PROPERTY_NUMBER = 16;

    public static final int SDK_EVENTTYPE_ERROR = -1;

    public static final int SDK_EVENTTYPE_REQUEST_REMOTE = 17;

    public static final int SDK_EVENTTYPE_CAMERA_REQUEST_GPS = 13;

    /////////////////////////////////////////////////////////////////////////////////////

    public static final int SDK_IMAGEFORMAT_INCLUDED_JPEG = 1;
    public static final int SDK_IMAGEFORMAT_THUMB = 2;
    public static final int SDK_IMAGEFORMAT_THUMB_RESIZE = 3;

    //----------------------------------------------------------------------------------------------
    /**
     * コンストラクタ
     *
     */
    private ControlFFIR() {

        /// PTPIP
        System.loadLibrary("FTLPTPIP");
        /// SDK 関連
        System.loadLibrary("FFIR");

        // The debug mode is set before Java_SDK_Init, so the chosen mode is already in effect when
        // initialisation runs.
        if (PhotoGateUtil.getDebugMode()) {
            Java_SDK_SetDebugMode(1);
        } else {
            Java_SDK_SetDebugMode(0);
        }

        // アプリ起動時の一番初めにだけしようする。
        Java_SDK_Init();

        // Zero means no camera handle is held yet.
        m_hCamera = 0;
    }

    public boolean isSupportSDHotSwap() {
        return isSupportSDHotSwap;
    }

    public void setIsSupportSDHotSwap(boolean isSupportSDHotSwap) {
        this.isSupportSDHotSwap = isSupportSDHotSwap;
    }

    /**
     * 指定時間後にWi-Fiスキャンを開始するタイマーを設定する
     *
     * @param scheduleTime 開始までの時間(ms)
     * @param bOnlyStartScan trueの場合はスキャン開始のみ行う
     */
    public void startWiFiTimer(int scheduleTime, boolean bOnlyStartScan) {
        // Schedules only when no timer is pending. A call made while one is pending is ignored,
        // along with its scheduleTime and bOnlyStartScan. The field stays non-null after the task
        // fires, so scheduling again needs stopWiFiTimer first.
        if (mWifiScanTimer == null) {
            PhotoGateUtil.writeLog(LOG_TAG,
                    String.format("---> Schedule WiFi Timer(scheduleTime = %s, bOnlyStartScan = %s)", String.valueOf(scheduleTime),
                    String.valueOf(bOnlyStartScan)));
            // Daemon timer, so a pending scan never keeps the process alive on its own.
            mWifiScanTimer = new Timer(true);
            mWifiScanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // isDetectCancel is read when the task fires, not when it is scheduled, so a
                    // cancel set in between still suppresses the scan.
                    if (!ControlFFIR.isDetectCancel) {
                        PhotoGateUtil.writeLog(LOG_TAG, "---- start startScan Schedule");
                        // true: only request a scan and check that the request started; the
                        // SCAN_RESULTS receivers handle the results. false: go through startScan
                        // with its second argument set.
                        if (bOnlyStartScan) {
                            boolean startScanCheckSuccess = ControlFFIR.this.startScanCheckSuccess(ControlFFIR.this.getWifiManager());
                            if (!startScanCheckSuccess) {
                                // スキャンに失敗した場合は、接続中のカメラSSIDが対象であれば検出済みとする
                                String wifiCameraSsid = RemoteShooterUtil.getWifiCameraSsid(ControlFFIR.this.getWifiManager());
                                // Fallback when the scan cannot be started. The SSID currently
                                // joined counts as found if any camera is accepted or it equals
                                // the filter exactly; equals is case-sensitive. A null SSID,
                                // meaning not on a camera network, leaves detection unchanged.
                                if (wifiCameraSsid != null && (ControlFFIR.this.canAssosiateToAnyCamera()
                                        || wifiCameraSsid.equals(ControlFFIR.s_strCameraSSIDFilter))) {
                                    ControlFFIR.isDetected = true;
                                    // Both fields are set before SendEventSearchComplete, so
                                    // handlers of that event already see the detected state and
                                    // target SSID.
                                    ControlFFIR.strTargetSSID = wifiCameraSsid;
                                    ControlFFIR.this.SendEventSearchComplete();
                                }
                            }
                            PhotoGateUtil.writeLog(LOG_TAG,
                                    String.format("ControllFFIR::startScan result=[%s]",
                                    String.valueOf(startScanCheckSuccess)));
                        } else {
                            ControlFFIR.this.startScan(ControlFFIR.this.getWifiManager(), true);
                        }
                    } else {
                        PhotoGateUtil.writeLog(LOG_TAG, "---- Cancel start startScan Schedule");
                    }
                }
            }, scheduleTime);
            PhotoGateUtil.writeLog(LOG_TAG, "<--- Schedule WiFi Timer");
        }
    }

    /**
     * synchronized on this instance. Timer.cancel drops the pending task but does not stop a task
     * that is already running.
     */
    public synchronized void stopWiFiTimer() {
        if (mWifiScanTimer != null) {
            PhotoGateUtil.writeLog(LOG_TAG, "---> Cancel Schedule WiFi Timer");
            mWifiScanTimer.cancel();
            // Cleared so that the next startWiFiTimer call can schedule again.
            mWifiScanTimer = null;
            PhotoGateUtil.writeLog(LOG_TAG, "<--- Cancel Schedule WiFi Timer");
        }
    }

    public boolean isStopGPSAssistFlg() {
        return m_bIsStopGPSAssistFlg;
    }

    public void setCameraFirmwareVersion(String mCameraFirmwareVersion) {
        this.mCameraFirmwareVersion = mCameraFirmwareVersion;
    }

    public void setLensProductName(String mLensProductName) {
        this.mLensProductName = mLensProductName;
    }

}
