/*
 * Wraps the camera SDK's native library in one process-wide controller and drives the phone's
 * Wi-Fi to find and join the camera's access point. A search runs on background threads:
 * scan-results receivers pass results first to CameraFilter, which checks whether any camera SSID
 * is visible, and then to searchCamera, which picks and saves the network; SendEventSearchComplete
 * reports the outcome, chgEnableNetwork switches to that network, and Open hands sockets to the
 * SDK. Native code calls back through SDKCallBackFunc, which turns SDK events into Messages for
 * the activity handler or, in service-only mode, the service handler, and stashes one message when
 * no handler is set. Many camera calls share the static mSDKCommunication busy flag and report
 * failures through GetErrorNumber. A GPS-assist loop connects, waits for a go-ahead from
 * releseGPSRoop, sends the phone's location and closes again.
 */
package com.syreria.app.photo_receiver;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PatternMatcher;
import android.text.TextUtils;
import android.util.Log;
import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.remoteshooter.BTManagerService;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.RemoteShooterUtil;
import com.syreria.app.remoteshooter.RemoteshooterApplication;
import com.syreria.app.remoteshooter.RingModeFragment;
import com.syreria.app.remoteshooter.WiFiHandOverRepository;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import javax.net.SocketFactory;

/**
 * FFIRのデバイス制御クラス
 * Java側SDK制御クラス
 * カメラ操作(ズーム、撮影、ポーリング、品名取得など)のネイティブSDK呼び出しラッパー
 *
 * One process-wide instance. Building it loads the native libraries and initialises the SDK, so a
 * second instance would run Java_SDK_Init again.
 */
public class ControlFFIR {

    private static final String LOG_TAG = "ControlFFIR";

    /**
     * Created eagerly when the class is first used, so the native libraries load and the SDK
     * initialises on first access to any static member; GetInstance only returns this object.
     */
    private static ControlFFIR s_ControlFFIR = new ControlFFIR();
    // 企画側サービス
    private static Service s_service = null;	//!< サービスコンテキクス
    // 企画側アクティビティ
    /**
     * Activityインスタンス格納
     */
    private static Activity s_activity = null;	//!< コンテキクス
    /**
     * Target for SDK events while the app runs with an activity; sendMessage picks it whenever
     * s_isServiceOnly is false, and SetHandler replays any stashed message into it.
     */
    private static Handler s_handler = null;	//!< イベント通知用ハンドラ

    /**
     * Target for SDK events in service-only mode; search results, GPS results and the disconnect
     * event go here when s_isServiceOnly is true.
     */
    private static Handler s_SrvHandler = null;	//!< サービスイベント通知用ハンドラ

    // 接続先カメラSSID識別用
    static String s_strCameraSSIDFilter;	//!< カメラSSID絞込文字列
    /**
     * Set only by SendEventSearchComplete when a search found a target, and reset to empty by
     * Detect; chgEnableNetwork checks the joined SSID against it and the GPS flows compare it with
     * the filter.
     */
    static String s_strDetectedCameraSSID = null;	//!< 検出できたカメラSSID文字列(物理カメラ)

    /**
     * Default camera address for the SDK open and the sockets; the system property camera.address
     * overrides it in Open and SDK_SetOpenSocket, and isEmulator selects EMULATOR_IP_ADDRESS as
     * the default instead.
     */
    public static final String CAMERA_IP_ADDRESS = "192.168.0.1";
    public static final String EMULATOR_IP_ADDRESS = "192.168.1.200";
    /**
     * Same text as the emulator patterns that Detect builds; a scan result matching them sets
     * isEmulator, which switches the default address.
     */
    static final String EMULATOR_SSID = "FINEPIX_EMU_REMOTE";

    /**
     * Function codes passed to GetFunctionVersion, SetFunctionVersion and startRetryOpenSequence;
     * isSupportRetryFunction allows a reconnect only for this one, PhotoView, Remote and GPSSet.
     */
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

    /**
     * Equals 8193, the code Open returns when it fails for any reason other than the SDK open
     * returning -1.
     */
    public final static int SDK_ERRCODE_COMMUNICATION = 0x2001;
    public final static int SDK_ERRCODE_TIMEOUT = 0x2002;

    public final static int SDK_ERRCODE_UNSUPPORTED = 0x1005;//FFIR_RETURN_CODE_UNSUPPORT

    public final static int SDK_ERRCODE_INTERNAL = 0x9001;
    public final static int SDK_ERRCODE_MEMFULL = 0x9002;
    public final static int SDK_ERRCODE_UNKNOWN = 0x9100;//未定義

    public final static int SDK_PTP_DEVICE_BUSY = 0x3B;//SDKからのレスポンスコード
    public final static int SDK_PTP_SESSION_ALREADY_OPEN = 0x40;//SDKからのレスポンスコード
    public final static int SDK_PTP_INVALID_PARAM = 0x3F;//SDKからのレスポンスコード
    /**
     * An alias, not a separate code: any check against SDK_TIME_OUT matches SDK_ERRCODE_TIMEOUT.
     */
    public final static int SDK_TIME_OUT = SDK_ERRCODE_TIMEOUT;

    public final static int SDK_GET_IMAGE_ERROR = 25;

    /**
     * StartGPSLocationListener returns these two codes as the literals 4145 (no GPS provider) and
     * 4146 (GPS did not turn on within 5 s).
     */
    public final static int SDK_ERRCODE_NO_GPS =                          0x1031;
    public final static int SDK_ERRCODE_OFF_GPS =                         0x1032;

    /**
     * Message.what sent by SetCameraGPSInfo when no location reading was found and empty strings
     * went to the camera; a successful send uses SDK_EVENTTYPE_SET_GPSINFO instead.
     */
    public final static int EVENTTYPE_FAILED_SET_GPSINFO =                -2;
    public final static int SDK_ERRCODE_LOADLIB = 0x1004;

    /**
     * Matches the 60*1000 ms interval both location listeners are registered with;
     * REQ_MIN_DISTANCE matches their 0 m distance.
     */
    static final long REQ_MIN_TIME_INTERVAL = 60*1000; /* ms : 60秒 */
    static final long REQ_MIN_DISTANCE = 0; /* meter */
    static long detectInterval = 0;

    private static final int SDK_OPEN_TIMEOUT = 40000; // SDK_Open の タイムアウト時間 40秒
    /**
     * InitiateOpenCapture passes the same 30000 directly to each of its SDK open calls.
     */
    private static final int SDK_INITIATE_OPEN_CAPTURE_TIMEOUT = 30000; // SDK_InitiateOpenCapture の タイムアウト時間30秒
    private static final int CAMERA_AP_WAITTIME = 10000; // カメラがAPに切り替わるのを待つ時間 10秒
    /**
     * Matches the 20*1000 timeout the GPS-assist loop passes to Detect.
     */
    private static final int SDK_DETECT_TIMEOUT = 20000; // カメラを見つけれなかった時のタイムアウト 20秒

    /**
     * Matches the 5000 ms polling limit in changeGPSSetting and the 5*1000 failure check in
     * StartGPSLocationListener.
     */
    private static final int SDK_GPS_ENABLE_TIMEOUT = 5000; // GPS Enable のタイムアウト時間 5秒
    /**
     * Matches the 10000 ms limit SetCameraGPSInfo uses while polling for a location.
     */
    private static final int GET_GPS_INFO_TIMEOUT = 10000;

    /**
     * Same value initRetrySetting gives retryFFIROpenCount, allowing one reconnect per SDK init;
     * clearRetrySetting sets zero to forbid any.
     */
    private static final int FFIR_RETRY_OPEN_COUNT = 1;

    // 定数
    private static final int SDK_COMPRESSION_OFF = 0;	// 画像圧縮 無し
    private static final int SDK_COMPRESSION_ON = 1;	// 画像圧縮 有り

    private static final int SDK_COMPRESSION_REAL_INFO_OFF = 0;// リアルインフォ 無し
    private static final int SDK_COMPRESSION_REAL_INFO_ON = 1;	// リアルインフォ 有り

    static final long GPS_INFO_SET_POLLING_INTERVAL = 10*1000; /* ms : 10秒 */
    /**
     * Matches the 7200000L age limit in GetGPSInfo: readings older than two hours are ignored.
     */
    static final long GPS_INFO_EXISTED_LIMITED_TIME = 7200000L; /* ms : 2時間 */

    /**
     * Raised when the camera asks for location (event 13) and consumed by SetCameraGPSInfo, which
     * sends location only while it is true; Open, Close and the disconnect event clear it.
     */
    private static boolean m_bIsSetGPSInfoFlg = false;    //GPS同期設定完了
    /**
     * Set by an SDK error event; the GPS flows then skip their own Close because the session
     * already failed, and clear the flag afterwards.
     */
    private static boolean m_bIsErrorCallBack = false;    //エラーコールバック中
    /**
     * Set when the camera reports a disconnect (event 7); while true, StopZoom,
     * TerminateOpenCapture, GetThroughPicture and the polling calls return 0 without touching the
     * SDK, and Close leaves the connection status as it is.
     */
    private static boolean m_bIsClosedRequest = false;    //切断処理中

    // Shot Mode動作状態.
    private static boolean m_bIsFinishedSetFunctionModeFlg = false;

    /**
     * Set by Close and the disconnect event, cleared by Open; TerminateMovieCapture skips the SDK
     * call while it is set.
     */
    private static boolean isClosedFlg = false;              // 切断済みか検出

    /**
     * Once set, a disconnect event is no longer forwarded: the first event 7 sets it, and failures
     * in SetFunctionMode or SetCameraFunctionMode set it in advance so no disconnect message
     * follows. Open clears it.
     */
    private static boolean isNotCallDisconnectFlg = false;   // DisconnectCallBackを呼び出せないフラグ

    /**
     * Records only the error event (-1) in SDKCallBackFunc; Open resets it to 0.
     */
    private static int m_lastEventType = 0;               // イベント処理したEventType

    /**
     * Busy flag shared by the property, mode, zoom, capture and movie calls: each returns 1
     * without calling the SDK while it is set, and holds it for the length of its own call. It is
     * a plain static field taken without a lock.
     */
    public static boolean mSDKCommunication = false;  // SDK通信中フラグ

    /**
     * Anchored patterns built by Detect from the SSID filter; the CONFIG forms add the leading
     * quote that saved Wi-Fi configurations put around an SSID.
     */
    static String SSID_REGEX_SCAN;			// カメラ
    static String  SSID_REGEX_CONFIG;
    static String SSID_REGEX_SCAN_EMU;		// エミュレーター
    static String  SSID_REGEX_CONFIG_EMU;

    private static boolean mExecFlg = false;
    /**
     * While true, still capture, S1 lock, exposure steps and SetDevicePropValue return 0 without
     * calling the SDK; InitiateMovieCapture sets it only on success, and TerminateMovieCapture or
     * setmMoving clear it.
     */
    private static boolean mMoving = false;   // 動画中フラグ
    /**
     * Latch for InitiateOpenCapture: once set, that call returns 0 at once; TerminateOpenCapture
     * and Close clear it.
     */
    private static boolean mCaptuer = false;  // 静止画中オープンコネクトフラグ
    private static boolean mThroughPictGetting = false;  // スルー画取得中
    /**
     * Held from StartZoom until StopZoom, so StepZoom and StartZoom return 1 during a continuous
     * zoom.
     */
    private static boolean mZooming = false;  // ズーミング中フラグ

    public static boolean isRemoteMovie = false;

    public static RingModeFragment.RING_MODE mRingMode = null;

    /**
     * isResaveMessage and mResaveMessage hold one event that arrived while no handler was set;
     * SetHandler or SetServeiceHandler sends it to the front of the queue, and Open or Close
     * discards it. A newer stashed event replaces an older one.
     */
    public static boolean isResaveMessage = false;
    public static Message mResaveMessage = null;

    //ロック変数用Object
    private static final Object lock = new Object();
    // サービス単独起動動作かどうか?
    /**
     * service自体を終了するかを判定するフラグ
     * true : photoreceiverのみ起動してreceiverだけ終了する。
     * false:activityからの遷移含めserviceを終了する。
     * Serviceのみで実行可能か判定
     */
    private static volatile boolean s_isServiceOnly = false; // サービスの場合 true

    /**
     * スクリーンオフ時に予備機呼び出し画像を取得したり、
     * 画像を閲覧中に画像取得されたりするのを防ぐフラグ
     * 画面Off設定
     */
    private static volatile boolean s_ScreenOff = false;

    /**
     * 予備機呼び出しの画像が受信可能か否か
     * true:受信可能  false:受信不可能
     */
    private static volatile boolean s_canReservedReceive = true;

    //ファームウェア書き込み
    // ファームアップデートをキャンセルする用フラグ
    /**
     * ファームウェア更新処理をキャンセルするためのフラグ
     * ファームウェア更新中のスレッドを中断させるため
     * volatile を付与している。
     */
    private static volatile boolean m_bCancelFirmwareUpdateFlg = false;//ファームウェア書き込みキャンセルフラグ

    /**
     * ファームウェア更新処理をキャンセルするためのフラグ
     * ファームウェア更新処理の開始からキャンセル作業完了までの間に
     * true=>falseに変更されるフラグ。
     * PMW（ファームウェア更新）で厳密なTread.wait処理を掛けるためのフラグとして使う。
     * m_bCancelReadImageFlgを使ってwait処理を実施するとキャンセル作業完了前に
     * m_bCancelReadImageFlg が falseに変更される可能性があるため、
     * 厳密なwait処理はこのフラグで行う。
     */
    private static boolean m_bFirmwareUpdateCanceled = false;//ファームウェア書き込みが既にキャンセルされているか否かのフラグ

    // キャンセルフラグ
    /**
     * 画像取得処理をキャンセルするためのフラグ
     */
    private static boolean m_bCancelReadImageFlg = false;	// 画像読み込みをキャンセルする用フラグ

    // バックグランド接続フラグ
    /**
     * カメラファームウェア更新後のカメラAP再起動を待つフラグ
     */
    public static boolean m_bNeedRebootAP = false;

    // ファームウェアの分割転送データサイズ
    // ファームアップ部分取得サイズ
    private static volatile int m_firmwarePartialDataSize = 0; //書き込み可能なデータサイズ

    /**
     * Guards the handler choice in sendMessage and the reads and writes of s_isServiceOnly in
     * SetServiceOnly and IsServiceOnly.
     */
    private static Object lockObj = new Object();

    // WifiManager
    WifiManager mMgr;

    /**
     * Saved Wi-Fi network id of the chosen camera, set by searchCamera or startScanCheckSuccess;
     * chgEnableNetwork enables it and isWifiConnected re-enables it after leaving a wrong network.
     * -1 means none.
     */
    static int enableConnectNetworkId = -1;
    /**
     * Counts scan-results broadcasts since Detect; CameraFilter treats a match on the first count
     * differently from one on later counts.
     */
    static int startScanCount = 0;
    // 動作確認用接続先切替(true->192.168.1.200へ接続)
    static boolean isEmulator = false;
    /**
     * isRestartScan tells which scan phase is active: true means nBroadcastReceiver (searchCamera)
     * is registered, false means mBroadcastReceiver (CameraFilter).
     */
    static boolean isDetected = false;
    static boolean isRestartScan = false;
    /**
     * Set by CancelDetect, by the Detect watchdog at timeout and by network-request failures;
     * SendEventSearchComplete consumes it by clearing the target and the flag.
     */
    static boolean isDetectCancel = false;

    /**
     * SSID chosen by the current search; an empty value when SendEventSearchComplete runs means
     * nothing was found.
     */
    static String strTargetSSID = "";
    /**
     * True after startScan registers a receiver; unregisterReceiver clears it and does nothing
     * while it is false.
     */
    static boolean isRegisteredBroadCastReceiver = false;

    /**
     * Detect's timeout in ms; CameraFilter stops scanning once the time since m_detectStartTime
     * reaches it.
     */
    static long detectTimeout = 0;

    /**
     * Budget in ms shared by both waits in chgEnableNetwork, and the restore timeout it passes to
     * undoWifi.
     */
    private static final int kConnectTimeout = 40000;							// Wi-Fi接続タイムアウト
    /**
     * Delay before the next plain rescan after a scan that showed no camera.
     */
    private static final int kScanInterval = 10000;								// スキャン間隔
    /**
     * Delay before the confirming rescan when the very first scan already showed a camera.
     */
    private static final int kScanIntervalAfterFoundCamera = 5000;				// カメラ発見時のワンスキャン後の間隔

    /**
     * Reconnect attempts left; each checkRetryConnect call that returns true consumes one.
     */
    private static int retryFFIROpenCount = 1;
    /**
     * Starts false, with retryFFIROpenCount at 1, the same value as FFIR_RETRY_OPEN_COUNT.
     * Static, so it is shared by every instance.
     */
    private static boolean isRetryProceeding = false;	// 再接続シーケンス実施中フラグ

    // カメラ登録ダイアログを表示しないカメラ
    public static final String[] exceptionRuleArrayNotShowCameraRegisterDialogCameras = {"FinePix F800EXR",
            "FinePix F900EXR", "FinePix Z1100EXR", "FinePix Z2000EXR", "X-M1", "X-A1", "X-A2", "FinePix S8200W",
            "FinePix S8400W S8450", "FinePix S8400W S8450", "FinePix XP200", "FinePix Z1000EXR", "Finepix XP170",
            "Finepix XP170", "Finepix XP170", "Finepix XP170"};
    // 接続エラーを無視するカメラ
    public static final String[] exceptionRuleArrayIgnoreConnectErrorCameras = {"FinePix F800EXR", "FinePix Z1100EXR"};

    /**
     * Set by SendEventSearchComplete to end the Detect watchdog early; Detect clears it for a new
     * search.
     */
    private boolean bStopCancelObservThread;

    // カメラ・レンズ情報
    private String mCameraFirmwareVersion;
    /**
     * カメラ名記憶用変数。
     */
    private String mCameraProductName;
    private String mLensFirmwareVersion;
    private String mLensProductName;

    /**
     * Callback of the network request startScan makes when Wi-Fi settings cannot be changed
     * directly; it is unregistered before a new request replaces it.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    // デバイスプロパティ
    /**
     * 現在値
     */
    public long[] m_CurrentValue;
    /**
     * データ型
     */
    public int[] m_DataType;
    /**
     * Filled by GetDevicePropDescAll from the parallel arrays around it; CreateDevicePropInfo
     * sizes all of them together.
     */
    private DeviceProp[] m_DevicePropAll;
    /**
     *  デバイスプロパティコード
     */
    public int[] m_DevicePropertyCode;
    /**
     * Error code that GetErrorNumber returns after calling Java_SDK_GetErrorNumber.
     */
    public int m_ERRCode;
    /**
     * 工場出荷時設定値
     */
    public int[] m_FactoryDefaultValue;
    /**
     * フォームフラグ
     */
    public int[] m_FormFlag;
    private long m_GetPostImageSize;
    /**
     * 読み込み／読み書き可否フラグ
     */
    public int[] m_GetSet;
    /**
     * 最大値
     */
    public long[] m_MaximumValue;
    /**
     * 最小値
     */
    public long[] m_MinimumValue;
    /**
     * ユーザ定義値の個数
     */
    public int[] m_NumberOfValues;
    private long m_ReceiveDataSize;
    /**
     * ステップ
     */
    public int[] m_StepSize;
    /**
     * インデックスごとの値リスト
     */
    private HashMap<Integer, long[]> m_ValuesMap;
    /**
     *  当該型のデータ項目値の個数を指定
     */
    private int m_devicePropCodes;
    /**
     * 本コードがあるDevicePropCodeの個数を指定
     */
    private long m_numberOfDevicePropCode;

    // カメラの使用状況カウンタ
    int m_battEndCnt;
    /**
     * These counters are copied one to one into CounterLogInformation by ReadCounterLogInformation
     * after a successful native read.
     */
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
    // カウンタログ情報
    int m_sequentialCounter;
    int m_shutterShot1Cnt;
    int m_shutterShot2Cnt;
    int m_totalShotCnt;
    int m_totalTime;
    int m_usbInsertCnt;
    /**
     * Read by GetFunctionVersion after a successful native call as the reported function version.
     */
    public int m_version;
    int m_zoomStepCnt;

    /**
     * Shared by the network and GPS listener start and stop methods; StopNetWorkLocationListener
     * sets it to null, so the GPS listener must be removed first, as StopGPSAssist does.
     */
    private LocationManager m_locationManager;

    /**
     * Start time for CameraFilter's timeout check, set when the Detect worker begins.
     */
    private long m_detectStartTime = 0;		// 接続処理監視タイマー

    /**
     * True only when changeWifiSetting turned Wi-Fi on and saw it enabled; undoWifi then turns
     * Wi-Fi off again instead of only re-enabling networks.
     */
    private boolean m_WifiEnabledChange = false; //! WiFi をPhotoGateで変更したかどうかフラグ

    /**
     * Network id the phone was on before chgEnableNetwork switched to the camera; undoWifi
     * reconnects to it, and -1 means nothing to restore.
     */
    private int m_BeforeNetworkId = -1;

    /**
     * Pre-switch network id kept for the reserved-receive flow; only the first
     * setReservedPhotoReciver call records it, and resetReservedPhotoReciver restores and clears
     * it.
     */
    private int m_BeforeNetworkIdForReserved = -1;

    /**
     * Starts true; StartGPSAssist and startGPSAssistAfterQSettingFlag clear it, and StopGPSAssist
     * sets it to end the assist loop.
     */
    private boolean m_bIsStopGPSAssistFlg = true;   //GPS有効の設定を行う

    /**
     * True once changeGPSSetting turned the GPS provider on; undoGPS turns GPS off only in that
     * case.
     */
    private boolean m_GPSEnabledChange = false;     //GPS設定の状態

    // SDカード着脱対応
    public Integer isGPSSenderFlg = 0;
    private boolean isSupportSDHotSwap = false;

    /**
     * At most one pending scan timer: startWiFiTimer does nothing while this is set, so callers
     * stop it first to reschedule.
     */
    Timer mWifiScanTimer = null;

    // ネットワーク要求時にシステムダイアログを表示しない場合にtrue
    // ネットワーク切断時にシステムダイアログが表示される場合にそれを抑制するために用いる
    private boolean bNotShowNetworkRequestDialog = false;
    /**
     * Outcome of opening the extra capture sockets in InitiateOpenCapture; phase 2 runs only while
     * it is true.
     */
    private boolean isCreateSocketSuccess = false;

    /**
     * Set by stopChangeNetwork; chgEnableNetwork checks it on each loop round, restores the
     * previous network, clears it and returns false.
     */
    private boolean m_bIsStopChangeNetwork = false;

    // Wi-Fiスキャン結果受信時にカメラを絞り込む
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The count is raised before filtering, so CameraFilter sees 1 on the first scan after
            // Detect.
            if (intent.getAction().equalsIgnoreCase("android.net.wifi.SCAN_RESULTS")) {
                ControlFFIR.startScanCount++;
                ControlFFIR.isDetected = ControlFFIR.this.CameraFilter();
            }
        }
    };

    // Wi-Fiスキャン結果受信時にカメラを検索する
    /**
     * BroadcastReceiver(WiFiスキャン結果取得)
     * Every scan-results broadcast re-runs the camera search.
     */
    private final BroadcastReceiver nBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("android.net.wifi.SCAN_RESULTS")) {
                ControlFFIR.this.searchCamera();
            }
        }
    };

    /**
     * Reused by GetGPSInfo on every call, so each call overwrites the previous result held by
     * callers.
     */
    private GPSInformation m_gpsInfo = new GPSInformation();
    private String m_strSmartPhoneID = "";
    // 検出ステータス
    private DetectStatus m_bDetectStatus = DetectStatus.undetect;
    /**
     * Goes connecting then connected or unconnected in Open, and unconnecting then unconnect in
     * Close; isConnected and getCameraProductName read it.
     */
    private ConnStatus m_bConnStatus = ConnStatus.unconnect;
    /**
     * assisting while the StartGPSAssist thread runs; StopGPSAssist polls until it is back to
     * unassist.
     */
    private GPSAssistStatus m_bGPSAssistStatus = GPSAssistStatus.unassist;
    /**
     * Single empty-string instance used as the no-value marker in GPSInformation; SetCameraGPSInfo
     * compares fields with it by reference, so fields are reset through InitGPSInfo rather than
     * with some other empty string.
     */
    private String m_strNull = ""; // 空文字

    /**
     * Registered only to keep the network provider updating (60 s, 0 m); GetGPSInfo reads the last
     * known locations instead, so the callbacks do nothing.
     */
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

    /**
     * Same for the GPS provider; StartGPSLocationListener registers it after making sure GPS is
     * on.
     */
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
    /**
     * ReadImageInfo copies element 0 of each array into ImageInformation right after a successful
     * SDK call. Each read replaces the previous image's values.
     *  画像情報をコールバックで受け取る配列
     */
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
    // 二重スロット状態
    public int m_dualSlotStatus = 0;
    // プロパティ値
    public int m_propValue = 0;
    // ドライブモード
    public int m_driveMode = 0;

    // FFIRコントローラ関連
    // カメラハンドル
    // シリアル番号
    /**
     *  カメラのハンドルID
     * デバイスのハンドラ
     */
    public long m_hCamera;


    /*******************************************************************************/
    /***   ENUM    ***/
    /*******************************************************************************/
    /**
     * 検出状態<br>
     */
    public enum Status {
        /**
         * 待機中
         */
        STANDBY,            // 通信終了
        /**
         * 検索中
         * カメラを検索中の状態
         */
        SEARCHING,          // カメラを探す
        /**
         * 検索完了
         */
        SEARCH_COMPLETE,        // カメラを見つけた
        /**
         * WiFi接続完了
         * WiFi接続が完了した状態
         */
        CONNECT_COMPLETE,       // カメラに接続した
    }

    /**
     * Written through the synchronized setStatus, which also logs; read without a lock, hence
     * volatile.
     */
    private volatile Status m_Status = Status.STANDBY;

    /**
     * 接続状態<br>
     */
    private enum ConnStatus {
        unconnect,      //未接続
        connecting,     //接続中
        unconnected,    //切断
        connected,      //接続済み
        unconnecting    //切断中
    }

    /**
     * GPSアシスト状態<br>
     */
    private enum GPSAssistStatus {
        /**
         * GPSアシスト未実施
         */
        unassist,       //アシスト未実行中

        /**
         * GPSアシスト実施中
         */
        assisting       //アシスト実行中
    }

    // 検出ステータス
    /**
     * 接続検出状態<br>
     */
    private enum DetectStatus {
        /**
         * 検出してない
         */
        undetect,	// 未検出

        /**
         * 検出中
         */
        detecting,	// 検出中

        /**
         * undetected means the search outcome was already reported: SendEventSearchComplete
         * returns early in this state, so the result message goes out once per search.
         */
        undetected,	// 未検出

        /**
         * 検出済み
         */
        detected	// 検出済み
    }

    /*******************************************************************************/
    /***	SDK Event	***/
    /*******************************************************************************/

    public static final int SDK_EVENTTYPE_ADDIMAGE = 1;
    /**
     * SDKCallBackFunc switches on the literal values of these constants: 5 receiving and 6
     * complete carry a progress pair, 7 is the disconnect, while 8 and 9 are sent by Detect and
     * SendEventSearchComplete rather than by the SDK.
     */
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
    /**
     * 48 falls to the default branch of SDKCallBackFunc; 49 and 50 drive the firmware transfer
     * handshake.
     */
    public static final int SDK_EVENTTYPE_SENDING_START = 48;
    public static final int SDK_EVENTTYPE_SENDING = 49;
    public static final int SDK_EVENTTYPE_SEND_COMPLETE = 50;

    public static final int SDK_EVENTTYPE_IMAGE_VIEW = 12;

    public static final int SDK_EVENTTYPE_SET_GPSINFO = 14;
    public static final int SDK_EVENTTYPE_IMAGE_RECEIVE = 15;
    public static final int SDK_EVENTTYPE_PROPERTY_NUMBER = 16;

    /**
     * Forwarded with param1 as arg1, but not while a reconnect sequence is running.
     */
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

        // The debug setting is passed before Java_SDK_Init runs.
        if (PhotoGateUtil.getDebugMode()) {
            Java_SDK_SetDebugMode(1);
        } else {
            Java_SDK_SetDebugMode(0);
        }

        // アプリ起動時の一番初めにだけしようする。
        Java_SDK_Init();

        // No camera is open yet; Open also resets the handle to 0 before each attempt.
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
        // Only one timer at a time: a call while one is pending is ignored rather than
        // rescheduled.
        if (mWifiScanTimer == null) {
            PhotoGateUtil.writeLog(LOG_TAG,
                    String.format("---> Schedule WiFi Timer(scheduleTime = %s, bOnlyStartScan = %s)", String.valueOf(scheduleTime),
                    String.valueOf(bOnlyStartScan)));
            // Daemon timer, so a pending scan does not keep the process alive; the task runs once,
            // scheduleTime ms later.
            mWifiScanTimer = new Timer(true);
            mWifiScanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A CancelDetect after scheduling turns the task into a no-op.
                    if (!ControlFFIR.isDetectCancel) {
                        PhotoGateUtil.writeLog(LOG_TAG, "---- start startScan Schedule");
                        // bOnlyStartScan only asks for another scan, whose broadcast reaches
                        // whichever receiver is registered; otherwise startScan registers
                        // nBroadcastReceiver so the result goes to searchCamera.
                        if (bOnlyStartScan) {
                            boolean startScanCheckSuccess = ControlFFIR.this.startScanCheckSuccess(ControlFFIR.this.getWifiManager());
                            if (!startScanCheckSuccess) {
                                // スキャンに失敗した場合は、接続中のカメラSSIDが対象であれば検出済みとする
                                String wifiCameraSsid = RemoteShooterUtil.getWifiCameraSsid(ControlFFIR.this.getWifiManager());
                                // When the scan request is refused, a phone already on a camera
                                // network counts as found: any camera SSID if the filter is
                                // permissive, else an exact match. It is skipped once detection
                                // has succeeded, so the result is not reported twice.
                                if (ControlFFIR.this.m_bDetectStatus != DetectStatus.detected
                                        && wifiCameraSsid != null && (ControlFFIR.this.canAssosiateToAnyCamera()
                                        || wifiCameraSsid.equals(ControlFFIR.s_strCameraSSIDFilter))) {
                                    ControlFFIR.isDetected = true;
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
     * Cancelling drops a pending task; clearing the field lets the next startWiFiTimer schedule a
     * new one.
     */
    public synchronized void stopWiFiTimer() {
        if (mWifiScanTimer != null) {
            PhotoGateUtil.writeLog(LOG_TAG, "---> Cancel Schedule WiFi Timer");
            mWifiScanTimer.cancel();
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

    public void setLensFirmwareVersion(String version) {
        mLensFirmwareVersion = version;
    }

    /**
     * Returns empty unless a session is open, so a name from a closed session is not reported.
     */
    public String getCameraProductName(){
        return m_bConnStatus == ConnStatus.connected ? mCameraProductName : "";
    }

    public void stopChangeNetwork(){
        // Requests an abort of a running chgEnableNetwork, which clears the flag itself after
        // restoring the previous network.
        m_bIsStopChangeNetwork = true;
    }

    public boolean isStopChangeNetwork(){
        return m_bIsStopChangeNetwork;
    }

    public void clearsStopChangeNetwork(){
        m_bIsStopChangeNetwork = false;
    }

    public synchronized void setStatus(Status Status){
        PhotoGateUtil.writeLog("ControlFFIR", "Wi-Fi Status:" + Status);
        PhotoGateUtil.writeLogBuildTypeDebug("Wi-Fi Status:" + Status);
        this.m_Status = Status;
    }

    public Status getStatus(){
        return this.m_Status;
    }

    public boolean isStatus(Status Status){
        return this.m_Status == Status;
    }

    /**
     * True only in the two search states, after SEARCHING is set and before the status moves to
     * CONNECT_COMPLETE or STANDBY.
     */
    public boolean isWiFiHandOverProcessing(){
        return this.m_Status == Status.SEARCHING || this.m_Status == Status.SEARCH_COMPLETE;
    }

    public static ControlFFIR GetInstance() {
        return s_ControlFFIR;
    }

    /**
     * Releases the native SDK through dispose after the superclass finalizer, even if that throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try{
            super.finalize();
        }
        finally {
            dispose();
        }
    }

    private void dispose() {
        Java_SDK_Exit();
    }

    /**
     * Resets per-session state and the retry budget, then runs Java_SDK_Init again; the static
     * fields reached through this are shared with every caller.
     */
    public void initSDK(){
        this.isRemoteMovie = false;
        this.mRingMode = null;
        this.isResaveMessage = false;
        this.mResaveMessage = null;
        mCameraFirmwareVersion = "";
        mLensProductName = "";
        mLensFirmwareVersion = "";
        mCameraProductName = "";
        m_bCancelFirmwareUpdateFlg = false;
        m_bFirmwareUpdateCanceled = false;
        m_firmwarePartialDataSize = 0;
        isSupportSDHotSwap = false;
        initRetrySetting();
        Java_SDK_Init();
    }

    public void SetActivity(Activity activity) {
        s_activity = activity;
    }

    public Activity getActivity() {
        return s_activity;
    }

    public void SetService(Service service) {
        s_service = service;
    }

    public void SetScreenOff(boolean flag) {
        s_ScreenOff = flag;
    }

    /**
     * 画面Off時のみ判断する
     */
    public boolean IsScreenOff() {
        return s_ScreenOff;
    }

    /**
     * The flag changes only while BTManagerService runs on Lollipop or later; otherwise the call
     * is ignored and the old value stays.
     */
    public void SetServiceOnly(boolean flag) {
        synchronized (lockObj) {
            if(isServiceEnable()) {
                s_isServiceOnly = flag;
            }
        }
    }

    public boolean IsServiceOnly() {
        synchronized (lockObj) {
            return s_isServiceOnly;
        }
    }

    private boolean isServiceEnable(){
        return PhotoGateUtil.isOverLollipop()
                && PhotoGateUtil.isServiceRunning(RemoteshooterApplication.getRemoteshooterApplicationContext(),
                BTManagerService.class.getName());
    }

    public void SetReservedReceive(boolean flag) {
        s_canReservedReceive = flag;
    }
    public boolean canReservedReceive() {
        return s_canReservedReceive;
    }

    /**
     * contextを取得する。
     * @return Context
     */
    public Context getContext(){
        // Activity context in normal mode and service context in service-only mode; null when the
        // matching component has not been set.
        if(!s_isServiceOnly && s_activity != null) {
            return s_activity.getApplicationContext();
        }
        else if(s_isServiceOnly && s_service != null) {
            return s_service.getApplicationContext();
        }

        return null;
    }

    public void SetHandler(Handler handler) {
        PhotoGateUtil.writeLog("ControlFFIR", "SetHandler:" + handler);
        s_handler = handler;
        // A stashed event is sent ahead of queued messages, then the stash is cleared even if
        // sending failed, so it is delivered at most once.
        if(isResaveMessage) {
            try{
                s_handler.sendMessageAtFrontOfQueue(mResaveMessage);//帰ってきたメッセージはFIFOのため、キューの先頭に入れる。
            }
            catch(Exception e){
                PhotoGateUtil.writeLog("ControlFFIR", "ハンドラ登録時にメッセージ送信失敗：" + e.getMessage());
            }
            finally {
                isResaveMessage = false;
                mResaveMessage = null;
            }
        }
    }

    public void SetServeiceHandler(Handler srvhandler) {
        s_SrvHandler = srvhandler;
        // Same replay as SetHandler, into the service handler.
        if(isResaveMessage) {
            try{
                s_SrvHandler.sendMessageAtFrontOfQueue(mResaveMessage);//帰ってきたメッセージはFIFOのため、キューの先頭に入れる。
            }
            catch(Exception e){
                PhotoGateUtil.writeLog("ControlFFIR", "ハンドラ登録時にメッセージ送信失敗：" + e.getMessage());
            }
            finally {
                isResaveMessage = false;
                mResaveMessage = null;
            }
        }
    }

    /**
     * Lets the next event 11 through; SDKCallBackFunc forwards only the first one after Open,
     * Close or this call.
     */
    public void clearIsFinishedSetFunctionModeFlg() {
        m_bIsFinishedSetFunctionModeFlg = false;
    }

    /**
     * SDK JNIコール部 コールバック関数
     */
    public static int SDKCallBackFunc(int connectionNo, int eventType, int param1,
            int param2, String param3, long param4) {
        // One Message per callback; branches that only set a flag or stash another message leave
        // it unsent.
        Message msg = Message.obtain();

        int retVal = 0;
        
        // Switches on raw event numbers equal to the SDK_EVENTTYPE constants; unknown events fall
        // through and the SDK gets 0.
        switch(eventType) {
        case -1:
            // Errors raised while startRetryOpenSequence closes and reopens the camera are not
            // reported.
            if(isRetryProceeding) {
                PhotoGateUtil.writeLog("ControlFFIR", "Retry Sequence is Running.");
            }
            else {
                if (s_activity != null && !s_isServiceOnly) {
                    TraceUtility.sendTraceCategoryWithEvent(ControlFFIR.s_activity,
                            TraceDefinition.GACategory.DISCONNECT,
                            TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON,
                            TraceDefinition.GALabel.DISCONNECT_SDK_ERROR.getString());
                }
                if (s_activity != null && !s_isServiceOnly) {
                    PhotoGateUtil.dismissDialog(s_activity.getApplicationContext());
                }
                m_bIsErrorCallBack = true;
                m_lastEventType = eventType;
                // Whether to stash depends on s_handler alone; otherwise sendMessage picks the
                // handler by mode.
                if(s_handler == null) {
                    mResaveMessage = Message.obtain();
                    mResaveMessage.what = -1;
                    mResaveMessage.arg1 = param1;
                    isResaveMessage = true;
                }
                else {
                    msg.what = eventType;
                    msg.arg1 = param1;
                    sendMessage(msg);
                }
            }
            break;

        case 1:
            msg.what = eventType;
            sendMessage(msg);
            break;

        case 5:
            // Receiving progress. The return value goes back to the SDK: 1 when CancelReadImage
            // was called since the last receiving or complete event, otherwise 0; the cancel flag
            // is consumed here.
            int ImageSize = 0;
            //キャンセルフラグが立っているか判定
            if(m_bCancelReadImageFlg) {
                m_bCancelReadImageFlg = false;
                ImageSize = 1;
            }
            msg.what = eventType;
            // param1 == -1 means the progress is in param4 as two 32-bit halves: param4
            // 0x0000000100000200 gives arg1 1 and arg2 512. Another negative param1 packs two
            // 16-bit halves: 0x80010002 gives arg1 0x8001 and arg2 2. A non-negative param1
            // becomes arg1 with arg2 -1.
            if(param1 == -1) {
                msg.arg1 = (int)(param4 >> 32); // Get upper part
                msg.arg2 = (int)param4; // Get lower part
            }
            else {
                if(param1 < 0) {
                    msg.arg1 = (param1 >> 16) & 0xFFFF;
                    msg.arg2 = param1 & 0xFFFF;
                }
                else {
                    msg.arg1 = param1;
                    msg.arg2 = -1;
                }
            }
            PhotoGateUtil.writeLog("ControlFFIR", String.format(Locale.JAPAN, "param1 [%d(0x%08x)], param4[%d(0x%016x)]",
                    param1, param1, param4, param4));
            // A fresh local object, not the static lockObj: the SDK thread waits on the object
            // sent in msg.obj for up to 5 s, or until something notifies it.
            final Object lockObj = new Object();
            msg.obj = lockObj;
            sendMessage(msg);
            synchronized (lockObj){
                try {
                    PhotoGateUtil.writeLog("ControlFFIR", "lock start");
                    lockObj.wait(5000);
                } catch (InterruptedException e) {
                    PhotoGateUtil.writeLog("ControlFFIR", "InterruptedException");
                }
            }
            PhotoGateUtil.writeLog("ControlFFIR", "return");
            return ImageSize;

        // Receive complete: unpacked the same way as event 5 but without blocking, and any pending
        // read cancel is cleared without being reported.
        case 6:
            if(m_bCancelReadImageFlg) {
                m_bCancelReadImageFlg = false;
            }
            msg.what = eventType;
            if(param1 == -1) {
                msg.arg1 = (int)(param4 >> 32); // Get upper part
                msg.arg2 = (int)param4; // Get lower part
            }
            else {
                if(param1 < 0) {
                    msg.arg1 = (param1 >> 16) & 0xFFFF;
                    msg.arg2 = param1 & 0xFFFF;
                }
                else {
                    msg.arg1 = param1;
                    msg.arg2 = -1;
                }
            }
            PhotoGateUtil.writeLog("ControlFFIR", String.format(Locale.JAPAN, "param1 [%d(0x%08x)], param4[%d(0x%016x)]",
                    param1, param1, param4, param4));
            sendMessage(msg);
            break;

        // Camera-side disconnect: marks the session as closing so later commands become no-ops,
        // and drops any pending location send.
        case 7:
            m_bIsClosedRequest = true;
            PhotoGateUtil.writeLog("ControlFFIR", "Receive Disconnect");
            setClosedFlg(true);
            if(m_bIsSetGPSInfoFlg) {
                m_bIsSetGPSInfoFlg = false;
            }

            // With no handler at all the disconnect is stashed for whichever handler is set next.
            if(s_handler == null && s_SrvHandler == null) {
                mResaveMessage = Message.obtain();
                mResaveMessage.what = 7;
                isResaveMessage = true;
            }
            else {
                // Forwarded once per session and ahead of queued messages, so it is handled before
                // older events; later duplicates, or one after a failed mode change, are dropped.
                if(!isNotCallDisconnectFlg()) {
                    setNotCallDisconnectFlg(true);
                    msg.what = eventType;
                    msg.arg1 = param1;
                    // Picks the handler by mode directly rather than through sendMessage, and
                    // stashes the message if that mode's handler is missing.
                    Handler target = s_isServiceOnly ? s_SrvHandler : s_handler;
                    if(target != null) {
                        target.sendMessageAtFrontOfQueue(msg);
                    }
                    else {
                        mResaveMessage = msg;
                        isResaveMessage = true;
                    }
                }
                if (s_activity != null) {
                    PhotoGateUtil.dismissDialog(s_activity.getApplicationContext());
                }
            }
            break;

        // Forwarded only for the first camera-mode event per session; repeats are dropped until
        // the flag is cleared.
        case 11:
        	if(!m_bIsFinishedSetFunctionModeFlg) {
        	    m_bIsFinishedSetFunctionModeFlg = true;
        		msg.what = eventType;
				msg.arg1 = param1;
				sendMessage(msg);
        	}
        	break;

        case 12:
            msg.what = eventType;
            msg.arg1 = param1;
            sendMessage(msg);
            break;

        // The camera asked for location; SetCameraGPSInfo sends it only after this flag is set.
        case 13:
            m_bIsSetGPSInfoFlg = true;
            msg.what = eventType;
            msg.arg1 = param1;
            sendMessage(msg);
            break;

        case 14:
            msg.what = eventType;
            msg.arg1 = param1;
            sendMessage(msg);
            break;

        case 15:
            msg.what = eventType;
            msg.arg1 = param1;
            sendMessage(msg);
            break;

        case 17:
            msg.what = eventType;
            msg.arg1 = param1;
            sendMessage(msg);
            break;

        case 30:
            msg.what = eventType;
            msg.arg1 = param1;
            sendMessage(msg);
            break;

        case 31:
            msg.what = eventType;
            msg.arg1 = param1;
            sendMessage(msg);
            break;

        case 32:
            msg.what = eventType;
            msg.arg1 = param1;
            msg.arg2 = param2;
            sendMessage(msg);
            break;

        // Property value change: param3 travels in the Bundle under the key event, since a Message
        // holds only two int arguments.
        case 40:
            msg.what = eventType;
            msg.arg1 = param1;
            msg.arg2 = param2;
            //StringをBundleに格納
            Bundle data = new Bundle();
            data.putString("event", param3);
            msg.setData(data);
            // Any exception from sending is swallowed here so the callback returns normally.
            try{
                sendMessage(msg);
            }
            catch (Exception e){

            }
            break;

        case 41:
            msg.what = eventType;
            sendMessage(msg);
            break;

        case 43:
            msg.what = eventType;
            sendMessage(msg);
            break;

        case 44:
        case 45:
            msg.what = eventType;
            msg.arg1 = param1;
            msg.arg2 = param2;
            data = new Bundle();
            data.putString("event", param3);
            msg.setData(data);
            try{
                sendMessage(msg);
            }
            catch (Exception e){

            }
            break;

        case 47:
            msg.what = eventType;
            msg.arg1 = param1;
            sendMessage(msg);
            break;

            //ファームウェア書き込み
        case 49:
            // Firmware chunk request. After CancelFirmwareUpdate the SDK gets -1 instead of a
            // size, and the cancel is remembered for event 50.
            if (m_bCancelFirmwareUpdateFlg) {
                m_bFirmwareUpdateCanceled = true;
                PhotoGateUtil.writeLog("ControlFFIR", "Firmware update canceling.");
                return -1;
            }
            msg.what = eventType;
            msg.arg1 = param1;
            // The message is sent while holding the lock, so a notify from another thread cannot
            // run before wait starts; the wait ends after 5 s at most.
            final Object writeLockObj = new Object();
            msg.obj = writeLockObj;

            synchronized (writeLockObj){
                sendMessage(msg);
                try {
                    PhotoGateUtil.writeLog("ControlFFIR", "Firmware write lock start");
                    writeLockObj.wait(5000);
                    PhotoGateUtil.writeLog("ControlFFIR", "Firmware write lock end");
                } catch (InterruptedException e) {
                    PhotoGateUtil.writeLog("ControlFFIR", "InterruptedException");
                }
            }
            // Returns the chunk size most recently stored by SetFmPartialObject; after
            // SetFmPartialObject(buf, 4096) the SDK is told 4096.
            return m_firmwarePartialDataSize;
        // Transfer finished: arg1 is 1 if it ended by cancel and 0 otherwise. The cancel request
        // is cleared, but the canceled flag stays until initSDK.
        case 50:
            m_bCancelFirmwareUpdateFlg = false;
            msg.what = eventType;
            if (m_bFirmwareUpdateCanceled == true) {
                msg.arg1 = 1;
            } else {
                msg.arg1 = 0;
            }
            sendMessage(msg);
            break;
        default:
            break;
        }

        return retVal;
    }

    /**
     * Delivers to the activity handler in normal mode or the service handler in service-only mode,
     * under lockObj so the mode cannot change mid-choice; with no matching handler the message is
     * logged and dropped, not stashed.
     */
    private static void sendMessage(Message msg){
        synchronized (lockObj) {
            if(s_handler != null && !s_isServiceOnly) {
                s_handler.sendMessage(msg);
            }
            else if(s_SrvHandler != null && s_isServiceOnly){
                s_SrvHandler.sendMessage(msg);
            }
            else {
                PhotoGateUtil.writeLog("ControlFFIR", "sendMessage(No handler)");
            }
        }
    }

    /**
     * True when the filter is empty or equals the default prefix that Detect substitutes for an
     * empty filter, meaning any camera SSID may be joined rather than one named network.
     */
    private boolean canAssosiateToAnyCamera(){
        return TextUtils.isEmpty(s_strCameraSSIDFilter) || s_strCameraSSIDFilter.equals("FUJIFILM-");
    }

    public boolean IsDetectCancel(){
        return isDetectCancel;
    }

    /**
     * 見つかったカメラのSSIDを返す。
     * @return　見つかったSSID
     */
    public String getDetectedCameraSSID(){
        return s_strDetectedCameraSSID;
    }

    /**
     * Turns Wi-Fi on or off only when it is in the opposite state and RemoteShooterUtil allows
     * setting changes; returns whether the set call succeeded, so false also means nothing needed
     * doing.
     */
    private synchronized boolean changeWifiSetting(WifiManager wifiManager , boolean connectflg )throws InterruptedException{
        boolean setSuccess = false;

        if( connectflg ) {
            //カメラに接続する場合
            if ( !wifiManager.isWifiEnabled() && RemoteShooterUtil.isPossibleToChangeWifiSettings() ) {
                //WiFi設定変更可能な状態なら, WiFi接続処理実行
                setSuccess = wifiManager.setWifiEnabled( true );
            }
        } else {
            //切断する場合
            if( wifiManager.isWifiEnabled() && RemoteShooterUtil.isPossibleToChangeWifiSettings() ) {
                //WiFi設定変更可能な状態なら, WiFi切断処理実行
                setSuccess = wifiManager.setWifiEnabled( false );
                // Turning Wi-Fi off ends any change this class made, so nothing is left to undo.
                m_WifiEnabledChange = false;
            }
        }

        if(connectflg && setSuccess) {
            //WiFi状態が有効になるまで最大20秒待つ
            int count;
            // Polls every 100 ms for up to 20 s, and wait releases this object's monitor between
            // polls. If Wi-Fi never reaches enabled the method still returns true, but
            // m_WifiEnabledChange stays false.
            for( count = 0; count < 20000; count += 100 ) {
                if( wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ) {
                    //WiFi状態が有効になった場合
                    m_WifiEnabledChange = true;
                    break;
                }
                wait( 100 );
            }
        }
        return setSuccess;
    }

	/**
	 * Starts an asynchronous camera search and returns 0 at once; the outcome arrives as message 9
	 * or, if starting fails, -1. The filter becomes anchored prefix patterns: filter ABC- gives
	 * SSID_REGEX_SCAN ^ABC- and SSID_REGEX_CONFIG with a quote after the ^.
	 */
	public long Detect(String strCameraSSIDFilter, long timeout) {
		PhotoGateUtil.writeLog("ControlFFIR", "---> ControlFFIR.Detect(strCameraSSIDFilter:" + strCameraSSIDFilter + ")");

		// An empty filter falls back to the default camera prefix, which canAssosiateToAnyCamera
		// treats as any camera.
		if (TextUtils.isEmpty(strCameraSSIDFilter) == true) {
			strCameraSSIDFilter = "FUJIFILM-";
		}
		s_strCameraSSIDFilter = strCameraSSIDFilter;
		s_strDetectedCameraSSID = "";
		SSID_REGEX_SCAN = "^" + strCameraSSIDFilter;
		SSID_REGEX_CONFIG = "^\"" + strCameraSSIDFilter;
		SSID_REGEX_SCAN_EMU = "^FINEPIX_EMU_REMOTE";
    	SSID_REGEX_CONFIG_EMU = "^\"FINEPIX_EMU_REMOTE";
    	isEmulator = false;
		isDetected = false;
		startScanCount = 0;
		strTargetSSID  = "";
		m_WifiEnabledChange = false;
		detectInterval = 0;
		detectTimeout = timeout;
		// Reset so a stop left over from a previous search does not end the new watchdog at once.
		bStopCancelObservThread = false;

		// Cancels a scan timer left over from a previous search before the new one starts.
		stopWiFiTimer();
		// WiFi検索スレッド
		Thread tid = new Thread(new Runnable() {
			public void run() {
				Message h_msg = Message.obtain();
				// Message 8 tells the UI a search has started; in service-only mode it goes to the
				// service handler.
				h_msg.what = 8;
				try {
					if (s_isServiceOnly) {
						s_SrvHandler.sendMessage(h_msg);
					} else {
						if (s_handler != null) {
							s_handler.sendMessage(h_msg);
						}
					}
					// detecting keeps the watchdog loop alive; SendEventSearchComplete moves it to
					// detected or undetected.
					m_bDetectStatus = DetectStatus.detecting;
					m_detectStartTime = System.currentTimeMillis();
					WifiManager wManager = getWifiManager();
					changeWifiSetting(wManager, true); //WiFi On

					// Watchdog thread: ticks once a second until detection leaves detecting,
					// SendEventSearchComplete stops it, or the timeout passes. At timeout it sets
					// isDetectCancel, and the next tick unregisters the receiver and reports. With
					// timeout 20000 the 20th tick makes wait 20000, sets the flag, and since 20000
					// <= 20000 the loop runs once more to report.
					final Thread observeThread = (new Thread(new Runnable() {
						Object threadLock = new Object();

						@Override
						public void run() {
							PhotoGateUtil.writeLog("ControlFFIR", "-------> ControlFFIR.Detect　Thread Start.");
							PhotoGateUtil.writeLog("ControlFFIR", String.format("-------- m_bDetectStatus = %s, timeout = %d)", String.valueOf(m_bDetectStatus), timeout));
							long wait = 0;
							while (wait <= timeout) {
								if (m_bDetectStatus != DetectStatus.detecting) {
									break;
								}
								try {
									if(bStopCancelObservThread) break;
									if(isDetectCancel) {
										PhotoGateUtil.writeLog("ControlFFIR", "Search Cancel Detect.");
										// Unregisters whichever receiver the current scan phase
										// uses.
										unregisterBroadcastReceiver((isRestartScan == false) ? mBroadcastReceiver : nBroadcastReceiver);
										SendEventSearchComplete();
										break;
									} else {
										synchronized (threadLock) {
											threadLock.wait(1000);	// wait 1000 msec.
											wait += 1000;			// wait time increments by +1000 msec.
										}
										if(wait >= timeout) {
											isDetectCancel = true;
										}
									}
								} catch (InterruptedException e) {
									PhotoGateUtil.writeLog("ControlFFIR", "Observe Thread Wait Failed.");
									continue;
								}
							}

							// Makes sure no delayed rescan fires after the watchdog ends.
							stopWiFiTimer();
							PhotoGateUtil.writeLog("ControlFFIR", "-------- m_bDetectStatus = " + String.valueOf(m_bDetectStatus));
							PhotoGateUtil.writeLog("ControlFFIR", "<------- ControlFFIR.Detect　Thread Finish.");
						}
					}));
					observeThread.start();

					// First phase: registers mBroadcastReceiver so scan results go to
					// CameraFilter.
					startScan(wManager, false);
				} catch(Exception e){
					// Any failure while starting the search is reported as error -1 with arg1 0
					// and the target SSID, and detection becomes undetected so
					// SendEventSearchComplete will not report again.
					Message h_msg2 = Message.obtain();
					h_msg2.what = -1;
					h_msg2.arg1 = 0;
					h_msg2.obj = strTargetSSID;
					if (s_isServiceOnly) {	//サービス状態の場合
						s_SrvHandler.sendMessage(h_msg2);
					} else {				//フォアグラウンドの場合
						if (s_handler == null) {
							// ハンドラ未設定のため、後で送れるようにメッセージを保存する
							mResaveMessage = Message.obtain();
							mResaveMessage.what = -1;
							mResaveMessage.arg1 = 0;
							mResaveMessage.obj = strTargetSSID;
							isResaveMessage = true;
						} else {
							s_handler.sendMessage(h_msg2);
						}
					}
					m_bDetectStatus = DetectStatus.undetected;
				}
			}
		});	
		tid.start();
		PhotoGateUtil.writeLog("ControlFFIR", "<--- ControlFFIR.Detect");
		return 0;
	}

	/**
	 * Only sets the flag; the watchdog, CameraFilter or SendEventSearchComplete acts on it.
	 */
	public long CancelDetect() {
		isDetectCancel = true;
		return 0;
	}

	/**
	 * A cancel not yet consumed would make CameraFilter end the next search on its first scan,
	 * since Detect does not clear this flag.
	 */
	public void clearCancel() {
		isDetectCancel = false;
	}

	public void setDetectingFlag() {
		m_bDetectStatus = DetectStatus.detecting;
	}

	/**
	 * Reports a search result kept by the hand-over repository; the dialog flag makes
	 * SendEventSearchComplete use the activity handler even in service-only mode.
	 */
	public void SendEventSearchCompleteFromActivity() {
		String targetSSID = WiFiHandOverRepository.INSTANCE.getTargetSSID();
		if(targetSSID != null) {
			strTargetSSID = targetSSID;
		}else{
			strTargetSSID = "";
		}
		Log.d("ControlFFIR", "SendEventSearchCompleteFromActivity"  + " strTargetSSID:" + strTargetSSID );
		bNotShowNetworkRequestDialog = true;
		SendEventSearchComplete();
	}

	/**
	 * WiFi検索終了イベント送信
	 */
	synchronized private void SendEventSearchComplete() {
		PhotoGateUtil.writeLog("ControlFFIR", "---> SendEventSearchComplete");
		// A finished search needs no more rescans, and the watchdog is told to stop.
		stopWiFiTimer();

		bStopCancelObservThread = true;
		Log.d("ControlFFIR", "SendEventSearchComplete()");
		// undetected means a result, or the error from Detect, was already sent; this keeps to one
		// message per search.
		if(m_bDetectStatus == DetectStatus.undetected){
			Log.d("ControlFFIR", "DetectStatus.undetected");
			PhotoGateUtil.writeLog("ControlFFIR", "<--- SendEventSearchComplete(Message already sent)");
			return;
		}
		Message h_msg = Message.obtain();
		h_msg.what = 9;

		// A cancelled search reports not found even if a target had been chosen, and the cancel
		// flag is consumed.
		if (isDetectCancel) {
			PhotoGateUtil.writeLog("ControlFFIR", "カメラサーチ処理がキャンセルされた。");
			strTargetSSID = "";
			isDetectCancel = false;
		}
		
		// arg1 1 with the SSID in obj means found; arg1 0 with an empty obj means not found. Only
		// a found search updates s_strDetectedCameraSSID.
		if(!TextUtils.isEmpty(strTargetSSID)) {
			h_msg.arg1 = 1;
			h_msg.obj = strTargetSSID;
			s_strDetectedCameraSSID = strTargetSSID;
			m_bDetectStatus = DetectStatus.detected;
		}else{
			h_msg.arg1 = 0;
			h_msg.obj = strTargetSSID;
			m_bDetectStatus = DetectStatus.undetected;
		}


		// Service-only mode uses the service handler unless the activity-originated flag is set;
		// the flag is reset either way.
		if(s_isServiceOnly && !bNotShowNetworkRequestDialog) {	//サービス状態の場合
			s_SrvHandler.sendMessage(h_msg);
		}else{
			if (s_handler != null) { //フォアグラウンドの場合
				s_handler.sendMessage(h_msg);
			}
		}
		bNotShowNetworkRequestDialog = false;
		PhotoGateUtil.writeLog("ControlFFIR", "<--- SendEventSearchComplete");
	}

	/**
	 * WiFi検索開始
	 */
	private void startScan(WifiManager wifiManager, boolean isRestartScan) {
    	// Two paths. Where the app may change Wi-Fi settings it scans and filters results itself;
    	// otherwise it asks the system for a network whose SSID starts with the filter and lets
    	// the system join it.
    	if(RemoteShooterUtil.isPossibleToChangeWifiSettings()) {
	    	PhotoGateUtil.writeLogBuildTypeDebug(String.format("%s startScan( nIsDetected = %s )", ControlFFIR.class.getName(), String.valueOf(isRestartScan)));
			// BroadcastReceiver登録
	        ControlFFIR.isRestartScan = isRestartScan;

			// Registers on the service when BTManagerService runs on Lollipop or later, else on
			// the activity; unregisterReceiver makes the same choice so registration and removal
			// use the same context.
			if (isServiceEnable() == false) {
				PhotoGateUtil.writeLog("ControlFFIR", "ControlFFIR(BroadcastReceiver) s_activity.registerReceiver");
				if (isRestartScan == false) {
					s_activity.registerReceiver(mBroadcastReceiver, new IntentFilter(
							WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				} else {
					s_activity.registerReceiver(nBroadcastReceiver, new IntentFilter(
							WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				}
			} else {
				PhotoGateUtil.writeLog("ControlFFIR", "ControlFFIR(BroadcastReceiver) s_service.registerReceiver");
				if (isRestartScan == false) {
					s_service.registerReceiver(mBroadcastReceiver, new IntentFilter(
							WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				} else {
					s_service.registerReceiver(nBroadcastReceiver, new IntentFilter(
							WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

				}
			}
			isRegisteredBroadCastReceiver = true;

			boolean result = startScanCheckSuccess(wifiManager);
			PhotoGateUtil.writeLog("ControlFFIR", String.format("ControllFFIR::startScan result=[%s]", String.valueOf(result)));
    	}else{
    		// The system network request is made only with the app in the foreground; in the
    		// background the search is cancelled instead.
    		if(!((RemoteshooterApplication)RemoteshooterApplication.getRemoteshooterApplicationContext()).isForeground()) {
				CancelDetect();
				return;
			}
    		PhotoGateUtil.writeLog("ControlFFIR", String.format("ControlFFIR(WifiNetworkSpecifier) SSID:%s", s_strCameraSSIDFilter));
	        // Prefix match on the filter: filter ABC- accepts ABC-1234.
	        WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
	                .setSsidPattern(new PatternMatcher(s_strCameraSSIDFilter, PatternMatcher.PATTERN_PREFIX))
	                .build();

			// NetworkRequest.Builder asks for internet capability by default, which a camera
			// network without internet access could not satisfy, so it is removed.
			NetworkRequest networkRequest =
					new NetworkRequest.Builder()
							.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
							.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
							.setNetworkSpecifier(wifiNetworkSpecifier)
							.build();

			final ConnectivityManager connectivityManager = getConnectivityManager();

			// Only one request at a time: the previous callback is dropped first, and the
			// IllegalArgumentException for an already released one is ignored.
			if (mNetworkCallback != null) {
				try {
					connectivityManager.unregisterNetworkCallback(mNetworkCallback);
				} catch (IllegalArgumentException e) {
					PhotoGateUtil.writeLog("ControlFFIR", "NetworkCallback already unregistered");
				}
			}
			mNetworkCallback = new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network network) {
					super.onAvailable(network);
					PhotoGateUtil.writeLog("ControlFFIR", "ControlFFIR(ConnectivityManager.NetworkCallback) onAvailable");
				}

				@Override
				public void onUnavailable() {
					super.onUnavailable();
					PhotoGateUtil.writeLog("ControlFFIR", "ControlFFIR(ConnectivityManager.NetworkCallback) onUnavailable");
					// No matching network became available, so the search ends as cancelled.
					CancelDetect();
				}

				@Override
				public void onLost(Network network) {
					super.onLost(network);
					PhotoGateUtil.writeLog("ControlFFIR", "ControlFFIR(ConnectivityManager.NetworkCallback) onLost");
					// Losing the camera network releases the request and cancels detection.
					connectivityManager.unregisterNetworkCallback(mNetworkCallback);
					CancelDetect();
				}

				@Override
				public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
					super.onCapabilitiesChanged(network, networkCapabilities);
					PhotoGateUtil.writeLog("ControlFFIR", "ControlFFIR(ConnectivityManager.NetworkCallback) onCapabilitiesChanged");
				}

				@Override
				public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
					super.onLinkPropertiesChanged(network, linkProperties);
					PhotoGateUtil.writeLog("ControlFFIR", "ControlFFIR(ConnectivityManager.NetworkCallback) onLinkPropertiesChanged");
					// The system joined a matching network, so the filter itself is reported as
					// the target SSID.
					strTargetSSID = s_strCameraSSIDFilter;
					SendEventSearchComplete();
				}
			};

			connectivityManager.requestNetwork(networkRequest, mNetworkCallback);
    	}
	}

	/**
	 * Requests a scan and returns whether the system accepted it. A refused scan still completes
	 * the search when the phone is already on the target camera network: that network's saved id
	 * becomes enableConnectNetworkId.
	 */
	boolean startScanCheckSuccess(WifiManager wifiManager) {
		PhotoGateUtil.writeLog("ControlFFIR", "---> startScanCheckSuccess");
		boolean startScanResult = wifiManager.startScan();
		if (startScanResult == false) {
			PhotoGateUtil.writeLog("ControlFFIR", "---- startScanCheckSuccess. Scan Start Failed.");

			String currentConnectedSSID = getCurrentSSID();
			PhotoGateUtil.writeLog("ControlFFIR", "---- startScanCheckSuccess. currentConnectedSSID = " + (TextUtils.isEmpty(currentConnectedSSID) ? "empty" : currentConnectedSSID));
			// A permissive filter accepts any SSID with the default camera prefix; otherwise the
			// current SSID must equal the filter exactly.
			if (currentConnectedSSID != null && ((canAssosiateToAnyCamera() && currentConnectedSSID.startsWith("FUJIFILM-")) || currentConnectedSSID.compareTo(s_strCameraSSIDFilter)==0)) { //現在接続しているSSIDが接続対象の場合
				PhotoGateUtil.writeLog("ControlFFIR", "---- startScanCheckSuccess. already associated with " + currentConnectedSSID);
				strTargetSSID = currentConnectedSSID;

				List<WifiConfiguration> configuredList = wifiManager.getConfiguredNetworks();
				for(WifiConfiguration config : configuredList){
					// Saved configurations quote SSIDs, so the current name is wrapped in quotes
					// before comparing.
					if(config.SSID != null && config.SSID.equalsIgnoreCase("\"" + currentConnectedSSID + "\"")){
						enableConnectNetworkId = config.networkId;
						PhotoGateUtil.writeLog("ControlFFIR", "---- startScanCheckSuccess. enableConnectNetworkId" + String.valueOf(enableConnectNetworkId));
						break;
					}
				}

				SendEventSearchComplete();
			}
		} else {
			PhotoGateUtil.writeLog("ControlFFIR", "---- startScanCheckSuccess. Scan Start Success.");
		}
		PhotoGateUtil.writeLog("ControlFFIR", "<--- startScanCheckSuccess");
		return startScanResult;
	}

	/**
	 * Skipped on the system-request path, where no receiver is registered.
	 */
	private synchronized void unregisterBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
		if(!RemoteShooterUtil.isPossibleToChangeWifiSettings()) return;

		PhotoGateUtil.writeLog("ControlFFIR", "---> ControlFFIR(BroadcastReceiver) unregisterBroadcastReceiver");
		// Up to four calls to unregisterReceiver, stopping at the first that returns true.
		int count = 0;
		while (true) {
			boolean success = unregisterReceiver(broadcastReceiver);
			if(success) break;
			if(count > 2) break;
			count++;
		}
		PhotoGateUtil.writeLog("ControlFFIR", "<--- ControlFFIR(BroadcastReceiver) unregisterBroadcastReceiver");
	}

	/**
	 * Returns true without calling Android when nothing is registered. An exception, such as
	 * removing a receiver not registered on that context, gives false. The registered flag is
	 * cleared in both cases.
	 */
	private boolean unregisterReceiver(BroadcastReceiver broadcastReceiver) {
		boolean success = true;
		if(!isRegisteredBroadCastReceiver) return success;
		PhotoGateUtil.writeLog("ControlFFIR", "---> ControlFFIR(BroadcastReceiver) unregisterReceiver");
		try {
			if (isServiceEnable() == false) {
				PhotoGateUtil.writeLog("ControlFFIR", "---> ControlFFIR(BroadcastReceiver)s_activity.unregisterReceiver");
				s_activity.unregisterReceiver(broadcastReceiver);
			} else {
				PhotoGateUtil.writeLog("ControlFFIR", "---> ControlFFIR(BroadcastReceiver)s_service.unregisterReceiver");
				s_service.unregisterReceiver(broadcastReceiver);
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog("ControlFFIR", "---- ControlFFIR(BroadcastReceiver) unregisterReceiver", e, true);
			success = false;
		}
		isRegisteredBroadCastReceiver = false;
		PhotoGateUtil.writeLog("ControlFFIR", "<--- ControlFFIR(BroadcastReceiver) unregisterReceiver");
		return success;
	}

	/**
	 * Unregisters from the service context only; true when no exception was thrown.
	 */
	private boolean unregisterServiceReceiver(BroadcastReceiver broadcastReceiver) {
		boolean isRet = false;
		try {
			s_service.unregisterReceiver(broadcastReceiver);
			isRet = true;
		} catch (Exception e) {
			Log.d("ControlFFIR", e.getMessage());
		}
		return isRet;
	}

	/**
	 * First scan phase, run for each scan-results broadcast. It only checks whether any camera
	 * SSID is visible; choosing and saving the network is left to searchCamera.
	 */
	private synchronized boolean CameraFilter(){
		boolean bIsDecected = false;
		PhotoGateUtil.writeLogBuildTypeDebug(String.format("---> CameraFilter : isDetectCancel = %s", String.valueOf(isDetectCancel)));
		try {
			WifiManager wifiManager = getWifiManager();

			if (isDetectCancel){
				PhotoGateUtil.writeLog("ControlFFIR", "StartScan実行中にキャンセルボタンが押下された。");
			}

			// Runs only before the deadline: with detectTimeout 20000, a broadcast 21000 ms after
			// the start fails this check and ends the search.
			if( !isDetectCancel && detectTimeout > (System.currentTimeMillis() - m_detectStartTime) ){
				List<ScanResult> scanResults = wifiManager.getScanResults();

				// Any SSID matching the filter pattern or the emulator pattern counts, and the
				// first match ends the loop.
				if (scanResults.size() > 0) {
					for (ScanResult scanResult : scanResults) {
						Pattern pScanFF = Pattern.compile(SSID_REGEX_SCAN);
						if (pScanFF.matcher(scanResult.SSID).find()) {
							String log = String.format("CameraFilter Handover Detect Check.(Especially SSID_REGEX_SCAN = %s, CameraSSIDFilter = %s)", SSID_REGEX_SCAN, s_strCameraSSIDFilter);
							PhotoGateUtil.writeLogBuildTypeDebug(log);

							bIsDecected = true;
							String log2 = String.format("CameraFilter Handover Detect Check.(bIsDecected = %s)", String.valueOf(bIsDecected));
							PhotoGateUtil.writeLogBuildTypeDebug(log2);
							break;
						}
						Pattern pScanEmu = Pattern.compile(SSID_REGEX_SCAN_EMU);
						if (pScanEmu.matcher(scanResult.SSID).find()) {
							bIsDecected = true;
							break;
						}
					}
				} else {
					// スキャンが終わった時点で、既にWiFiが優位性確保している場合
					WifiInfo connectInfo =wifiManager.getConnectionInfo();
					// An empty result list may mean the phone is already on the camera, so the
					// joined SSID, stripped of quotes, is tested instead.
					if (connectInfo != null) {
						String wifiSSID = connectInfo.getSSID().replaceAll("\"", "");

						Pattern pScanFF = Pattern.compile(SSID_REGEX_SCAN);
						bIsDecected = pScanFF.matcher(wifiSSID).find();
						Pattern pScanEmu = Pattern.compile(SSID_REGEX_SCAN_EMU);
						if (pScanEmu.matcher(wifiSSID).find()) {
							bIsDecected = true;
						}
					}
				}

				// Found on the very first scan: one more scan is taken after
				// kScanIntervalAfterFoundCamera, and its results go to searchCamera because the
				// timer calls startScan with isRestartScan true.
				if(bIsDecected && startScanCount == 1) {
					// 1回目のスキャンでカメラを発見した場合は、ワンスキャン後にsearchCamera処理へ
					unregisterBroadcastReceiver(mBroadcastReceiver);
					stopWiFiTimer();
					startWiFiTimer(kScanIntervalAfterFoundCamera, false);
				}else if (bIsDecected) {
					unregisterBroadcastReceiver(mBroadcastReceiver);
					searchCamera();
				} else {
					// Nothing found: ask for another scan after kScanInterval, keeping this
					// receiver.
					stopWiFiTimer();
					startWiFiTimer( kScanInterval, true );
				}
			} else {
				// Cancelled or past the deadline: stop listening and report the outcome.
				unregisterBroadcastReceiver(mBroadcastReceiver);
				SendEventSearchComplete();
			}
		} catch (Exception e) {
			// On any error the search is reported and the receiver released, and the result is
			// false.
			PhotoGateUtil.writeLog("ControlFFIR", "CameraFilter()", e, true);
			SendEventSearchComplete();	
			try {
				unregisterBroadcastReceiver(mBroadcastReceiver);
			}  catch (Exception e2 ) {
			}
			bIsDecected = false;
		}

		String log = String.format("<--- CameraFilter : bIsDecected = %s", String.valueOf(bIsDecected));
		PhotoGateUtil.writeLogBuildTypeDebug(log);
		return bIsDecected;
	}
	/**
	 * カメラの存在チェック
	 */
	private synchronized void searchCamera() {

		PhotoGateUtil.writeLogBuildTypeDebug("---> searchCamera()");
		// A specific filter requires an exact SSID match; the default prefix instead picks the
		// strongest camera SSID in view.
		boolean isSearchSchedule = !s_strCameraSSIDFilter.equals("FUJIFILM-");
		try {
			WifiManager wifiManager = getWifiManager();
			isDetected = false;

			// A non-empty pass phrase makes the configuration WPA-PSK; an empty one makes it open.
			String targetPassPhrase = WiFiHandOverRepository.INSTANCE.getTargetPassPhrase();
			WifiConfiguration detectedWifiConf = null;
			List<ScanResult> scanResults = wifiManager.getScanResults();
			boolean isFindSetting = false;

			if( scanResults.size() > 0 ) {
				// 優位性チェックを行う為、レベル未満数値を格納
				int lastRssi = -1000;

				detectedWifiConf = new WifiConfiguration();

				PhotoGateUtil.writeLogBuildTypeDebug("Find ScanResult Info ---->");

				boolean isSoftAP = false;

				for (ScanResult scanResult : scanResults) {
					PhotoGateUtil.writeLogBuildTypeDebug("SSID : " + scanResult.SSID + ", capabilities : " + scanResult.capabilities);
					// Entries with no SSID, such as hidden networks, are skipped.
					if(scanResult.SSID==null || "".equals(scanResult.SSID))continue;

					if(isSearchSchedule) {										//指定されたSSIDのみを接続
						// Case-insensitive exact match; the first one wins regardless of signal
						// strength.
						if(s_strCameraSSIDFilter.equalsIgnoreCase(scanResult.SSID)) {
							PhotoGateUtil.writeLog("ControlFFIR", "Detect:" + scanResult.SSID);

							isDetected = true;

							detectedWifiConf.SSID = "\"" + scanResult.SSID + "\"";

							if(!targetPassPhrase.isEmpty() ){
								detectedWifiConf.preSharedKey = "\"" + targetPassPhrase + "\"";
								detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
								PhotoGateUtil.writeLog("ControlFFIR", "searchCamera: setPassPhrase");
							}else{
								detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
							}

							strTargetSSID = scanResult.SSID;
							isEmulator = false;

							break;
						}
					} else {													//すべてのSSIDから候補を選択
						Pattern pScanEmu = Pattern.compile(SSID_REGEX_SCAN_EMU);
						if(pScanEmu.matcher(s_strCameraSSIDFilter).find() && Pattern.compile(SSID_REGEX_SCAN).matcher(scanResult.SSID).find()){
							isDetected = true;

							detectedWifiConf.SSID = "\"" + scanResult.SSID + "\"";
							detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
							strTargetSSID = scanResult.SSID;
							isEmulator = true;

							break;
						}
						// Keeps the strongest camera: lastRssi starts at -1000, and a result is
						// examined only if it is stronger than the best so far. With levels -70,
						// -55, -60 the -55 network is chosen and the -60 one is not examined.
						if (lastRssi < scanResult.level) {
							Pattern pScanFF = Pattern.compile(SSID_REGEX_SCAN);
							if (pScanFF.matcher(scanResult.SSID).find()) {
								PhotoGateUtil.writeLog("ControlFFIR", "Detect:" + scanResult.SSID);

								isDetected = true;

								detectedWifiConf.SSID = "\"" + scanResult.SSID + "\"";
								if ( !targetPassPhrase.isEmpty()) {
									detectedWifiConf.preSharedKey = "\"" + targetPassPhrase + "\"";
									detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
									PhotoGateUtil.writeLog("ControlFFIR", "searchCamera: setPassPhrase");
								} else {
									detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
								}

								strTargetSSID = scanResult.SSID;
								isEmulator = false;
								isSoftAP = true;
								lastRssi = scanResult.level;
							}
							// An emulator network is taken only while no camera network has been
							// chosen, and it also raises the signal bar.
							if (pScanEmu.matcher(scanResult.SSID).find() && !isSoftAP) {
								isDetected = true;

								detectedWifiConf.SSID = "\"" + scanResult.SSID + "\"";
								detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
								strTargetSSID = scanResult.SSID;
								isEmulator = true;

								lastRssi = scanResult.level;
							}
						}
					}
				}

				PhotoGateUtil.writeLogBuildTypeDebug("Find ScanResult Info <----");

				// If the chosen SSID is already saved, its id is reused when there is no pass
				// phrase; with a pass phrase the saved entry is removed so it is added again with
				// the new key.
				if(isDetected){
					// すでに登録済みの場合はその設定情報を再利用する
					for(WifiConfiguration config: wifiManager.getConfiguredNetworks()) {
						if (null != config.SSID && null != detectedWifiConf.SSID) {
							if (config.SSID.equalsIgnoreCase(detectedWifiConf.SSID)) {
								if(targetPassPhrase.isEmpty()) {
									enableConnectNetworkId = config.networkId;
									isFindSetting = true;
									PhotoGateUtil.writeLogBuildTypeDebug("target network ID:" + String.valueOf(enableConnectNetworkId));
								}else{
									wifiManager.removeNetwork(config.networkId);
									detectedWifiConf.preSharedKey = "\"" + targetPassPhrase + "\"";
									detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
								}
								break;
							}
						}
					}
				}
			} else {
				// スキャンが終わった時点で、既にWiFiが優位性確保している場合
				WifiInfo connectInfo =wifiManager.getConnectionInfo();
				// Empty scan list: the currently joined network is used when it matches either
				// pattern, and an emulator match overrides a camera match.
				if (connectInfo != null) {
					String wifiSSID = connectInfo.getSSID().replaceAll("\"", "");
					//TODO: Wi-FiレベルがAPIより取得できなかった場合。
					//とりあえず強さチェックは行わないようにしておく
					connectInfo.getRssi();

					Pattern pScanFF = Pattern.compile(SSID_REGEX_SCAN);
					if (pScanFF.matcher(wifiSSID).find() ) {
						detectedWifiConf = new WifiConfiguration();
						isDetected = true;
						detectedWifiConf.SSID = "\"" + wifiSSID + "\"";
						if (!targetPassPhrase.isEmpty()) {
							detectedWifiConf.preSharedKey = "\"" + targetPassPhrase + "\"";
							detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
						} else {
							detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						}

						strTargetSSID = wifiSSID;
						isEmulator = false;
						isDetected = true;
					}
					Pattern pScanLamposn2 = Pattern.compile(SSID_REGEX_SCAN_EMU);
					if (pScanLamposn2.matcher(wifiSSID).find() ) {
						detectedWifiConf = new WifiConfiguration();
						isDetected = true;
						detectedWifiConf.SSID = "\"" + wifiSSID + "\"";
						detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						strTargetSSID = wifiSSID;
						isEmulator = true;
						isDetected = true;
					}
				}
				if(isDetected){
					for( WifiConfiguration config: wifiManager.getConfiguredNetworks()){
						if(	config.SSID!=null && detectedWifiConf.SSID!=null && 
								config.SSID.equalsIgnoreCase(detectedWifiConf.SSID) ){
							if(targetPassPhrase.isEmpty()) {
									enableConnectNetworkId = config.networkId;
									isFindSetting = true;
							}else{
								wifiManager.removeNetwork(config.networkId);
								detectedWifiConf.SSID = config.SSID;
								detectedWifiConf.preSharedKey = "\"" + targetPassPhrase + "\"";
								detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
							}
							
							break;
						}
					}
				}
			}	

			// Second phase found nothing: go back to the first phase, scanning and filtering
			// again, without reporting.
			if(!isDetected && isRestartScan){
				String log = String.format("---- searchCamera(isDetected = %s, isRestartScan = %s)",
						String.valueOf(isDetected),
						String.valueOf(isRestartScan));
				PhotoGateUtil.writeLogBuildTypeDebug(log);
				
				unregisterBroadcastReceiver(nBroadcastReceiver);
				startScan(wifiManager, false);

				PhotoGateUtil.writeLogBuildTypeDebug("<--- searchCamera( Scan Restart )");
				return;
			}

			// These exceptions reach the catch below, which clears the target so the search
			// reports not found.
			if (!isDetected) {
				throw new Exception();
			}

			// A new configuration is added and saved; addNetwork returns -1 on failure.
			if( !isFindSetting ){
				if (detectedWifiConf.SSID == null || "".equals(detectedWifiConf.SSID)) {
					throw new Exception();
				}
				enableConnectNetworkId = wifiManager.addNetwork(detectedWifiConf);
				if ( enableConnectNetworkId<0) {
					throw new Exception();
				}
				wifiManager.saveConfiguration();
				wifiManager.updateNetwork(detectedWifiConf);
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog("ControlFFIR", "searchCamera()", e, true);
			strTargetSSID = "";
		}
		// Reports the result and releases the second-phase receiver; errors here are ignored.
		try {
			SendEventSearchComplete();
			if (isRestartScan) {
				unregisterBroadcastReceiver(nBroadcastReceiver);
			}
		} catch (Exception e) {			
		}

		String log = String.format("<--- searchCamera(isDetected = %s)", isDetected);
		PhotoGateUtil.writeLogBuildTypeDebug(log);
	}
	/**
	 * Switches the phone to enableConnectNetworkId and waits until it is on the detected camera
	 * SSID with an address, within kConnectTimeout for both waits together. Returns true at once
	 * where the app may not change Wi-Fi settings. On timeout, a stop request or an error it
	 * restores the previous network and returns false.
	 */
	public boolean chgEnableNetwork() {
		PhotoGateUtil.writeLogBuildTypeDebug("---> chgEnableNetwork");

		boolean bWiFiChged;

		if(!RemoteShooterUtil.isPossibleToChangeWifiSettings()) {
			bWiFiChged = true;
			return bWiFiChged;
		}

		WifiManager wifiManager = getWifiManager();

		try {
			// 繋がっている場合、切断するAPの識別子を記憶（切断処理取り消し用）
			m_BeforeNetworkId = wifiManager.getConnectionInfo().getNetworkId();

			boolean bNetEnabOK = false;
			
			PhotoGateUtil.writeLogBuildTypeDebug(String.format(Locale.JAPAN, "chgEnableNetwork() -- enableConnectNetworkId = %d", enableConnectNetworkId));
			PhotoGateUtil.writeLogBuildTypeDebug(String.format(Locale.JAPAN, "chgEnableNetwork() -- m_BeforeNetworkId = %d", m_BeforeNetworkId));
			// Switches only when the phone is on another network. Android O and later just
			// disconnect; earlier versions disable every other saved network so the target gets
			// priority.
			if (m_BeforeNetworkId != enableConnectNetworkId) {
				// Android O以降はdisconnect関数のみとする。
				if (PhotoGateUtil.isOverO()) {
					wifiManager.disconnect();
				}else {
					// システムの優先度に関わらず、任意のAPへ接続する
					// （私達のWifiAP設定、且つEnableの設定が最優先となる様に）
					for (WifiConfiguration netConf : wifiManager.getConfiguredNetworks()) {
						if (netConf.networkId != enableConnectNetworkId) {
							wifiManager.disableNetwork(netConf.networkId);
						}
					}
				}
				// Enabling with true asks the system to connect to the target; the previous
				// network is disabled, or, if that fails, enabled without auto-connect.
				bNetEnabOK = wifiManager.enableNetwork( enableConnectNetworkId, true );
				if(!wifiManager.disableNetwork(m_BeforeNetworkId)) {
					// 無効化に失敗した場合は自動接続なしで有効化しておく
					wifiManager.enableNetwork( m_BeforeNetworkId, false );
				}


				// 接続完了TimeOutカウンタ
				int wait = 0;
				// Phase one: each round sleeps 100 ms twice (200 ms) and waits for Wi-Fi state 3,
				// WIFI_STATE_ENABLED, retrying the enable if it failed. A 40000 ms budget allows
				// 200 rounds.
				while (wait < kConnectTimeout ) {
					// wait 0.1s
					Thread.sleep(100);
					wait += 100;

					String log = "enableConnectNetworkId : " + String.valueOf(enableConnectNetworkId)
							+ ", enableNetwork result:" + ( bNetEnabOK ? "Success" : "Failed");
					PhotoGateUtil.writeLogBuildTypeDebug(log);

					log = "wifiManager.getWifiState : " + String.valueOf(wifiManager.getWifiState());
					PhotoGateUtil.writeLogBuildTypeDebug(log);

					if (bNetEnabOK) {
						if (wifiManager.getWifiState() == 3 ) {
							break;
						}
					} else {
						bNetEnabOK = wifiManager.enableNetwork(enableConnectNetworkId, true);
						if(!wifiManager.disableNetwork(m_BeforeNetworkId)) {
							// 無効化に失敗した場合は自動接続なしで有効化しておく
							wifiManager.enableNetwork( m_BeforeNetworkId, false );
						}
					}

					// wait 0.1s
					Thread.sleep(100);
					wait += 100;

					// A stop request restores the old network and reports failure; the flag is
					// cleared for the next call.
					if(m_bIsStopChangeNetwork){
						undoWifi(wifiManager, kConnectTimeout);
						m_bIsStopChangeNetwork = false;
						return false;
					}

				}

				// TIME OUT判定
				if (wait >= kConnectTimeout) {
					undoWifi(wifiManager, kConnectTimeout);
					PhotoGateUtil.writeLogBuildTypeDebug("<--- chgEnableNetwork (TimeOut)");
					return false;
				}
				// Phase two continues the same counter, so it gets only what phase one left: 1000
				// ms spent there leaves 39 s here, checked once a second.
				while (wait < kConnectTimeout) {
					PhotoGateUtil.writeLog("ControlFFIR", "切り替え終了検知待ち"); 
					NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(wifiManager.getConnectionInfo().getSupplicantState());
					// 検出終了？
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					int ipAdd = wifiInfo.getIpAddress();

					String myLog = String.format(Locale.JAPANESE, "SSID：%s, Network detailed state : %s" ,wifiInfo.getSSID(),detailedState.toString());
					PhotoGateUtil.writeLog("ControlFFIR",myLog);
					String mbCalcLog = "---- Wifiの切り替え処理実行中 SSID：" + wifiInfo.getSSID() + ", Network detailed state : " + detailedState.toString();
					PhotoGateUtil.writeLogBuildTypeDebug(mbCalcLog);

					// Done when the phone is on s_strDetectedCameraSSID and either fully connected
					// or obtaining an address with a non-zero IP; isWifiConnected also disconnects
					// a wrong network.
					if (isWifiConnected(s_strDetectedCameraSSID) && (
							detailedState == NetworkInfo.DetailedState.CONNECTED ||
									(detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR && ipAdd != 0 ) ) ) {
						PhotoGateUtil.writeLog("ControlFFIR", "Wifiの切り替え処理終了");
						// IP取得済み判別
						String sIpAdd = String.format(Locale.JAPANESE, "IP Adrress : %02d.%02d.%02d.%02d",
								ipAdd & 0xFF,
								(ipAdd >> 8) & 0xFF,
								(ipAdd >> 16) & 0xFF,
								(ipAdd >> 24) & 0xFF);

						PhotoGateUtil.writeLog("ControlFFIR", String.format(Locale.JAPANESE, "(SSID : %s, ipAdd : %s)", wifiInfo.getSSID(), sIpAdd));
						
						String myCalcLog = "---- Wifiの切り替え処理終了 (SSID : " + wifiInfo.getSSID() + ", ipAdd :"+ sIpAdd +")";
						PhotoGateUtil.writeLogBuildTypeDebug(myCalcLog);
						break;
					}

					// wait 1s
					Thread.sleep(1000);
					wait += 1000;

					if(m_bIsStopChangeNetwork){
						undoWifi(wifiManager, kConnectTimeout);
						m_bIsStopChangeNetwork = false;
						return false;
					}
				}

				// TIME OUT判定
				if (wait >= kConnectTimeout) {
					// 現在接続中と希望APへの通信は途切れたので復帰させる
					undoWifi(wifiManager, kConnectTimeout);
					PhotoGateUtil.writeLogBuildTypeDebug("<--- chgEnableNetwork (TimeOut)");
					return false;
				}
			} else {
				// Nothing was switched, so undoWifi must not reconnect anywhere.
				m_BeforeNetworkId = -1;
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog("ControlFFIR", "Wifiの切り替え処理実行中に例外発生", e, true);
			PhotoGateUtil.writeLogBuildTypeDebug("<--- chgEnableNetwork (Wifiの切り替え処理実行中に例外発生");
			// Any exception is treated like a timeout: restore and fail.
			undoWifi(wifiManager, kConnectTimeout);
			bWiFiChged = false;

			return bWiFiChged;
		}
		bWiFiChged = true;

		String log = "<--- chgEnableNetwork result : " + String.valueOf(bWiFiChged);
		PhotoGateUtil.writeLogBuildTypeDebug(log);

		return bWiFiChged;
	}

    /**
     * Marks that the camera AP will restart, so Close leaves Wi-Fi alone, and records the current
     * network only on the first call.
     */
    public void setReservedPhotoReciver() {
        m_bNeedRebootAP = true;
        if (m_BeforeNetworkIdForReserved < 0) {
            m_BeforeNetworkIdForReserved = getWifiManager().getConnectionInfo().getNetworkId();
        }
    }

    /**
     * Clears the AP-restart wait, re-enables all saved networks, leaves the camera AP if joined,
     * and reconnects to the network recorded by setReservedPhotoReciver.
     */
    public void resetReservedPhotoReciver() {
        // フラグオフ.
        m_bNeedRebootAP = false;
        // Wi-Fi設定を変更できる場合、ネットワーク状態をリセットしカメラAPから切断する.
        if (RemoteShooterUtil.isPossibleToChangeWifiSettings()) {
            resetNetWorkStatus(getWifiManager());
            if (RemoteShooterUtil.isCameraApConnected(strTargetSSID)) {
                getWifiManager().disconnect();
            }
        }

        // 以前接続していたwifiに再接続.
        if (m_BeforeNetworkIdForReserved >= 0) {
            // undoWifi reconnects to m_BeforeNetworkId, so the recorded id is copied there first.
            this.m_BeforeNetworkId = m_BeforeNetworkIdForReserved;
            undoWifi(getWifiManager(), 40 * 1000);
            m_BeforeNetworkIdForReserved = -1;
        }
    }

    /**
     * Leaves any network whose SSID contains the default camera prefix and restores the previous
     * network.
     */
    public void resetAPLaunch() {
        Log.d("ControlFFIR", "resetAPLaunch");
        // Wi-Fi設定を変更できる場合、カメラAPから切断する.
        if (RemoteShooterUtil.isPossibleToChangeWifiSettings()) {
            WifiManager wifiManager = getWifiManager();
            if (getCurrentSSID() != null && getCurrentSSID().contains("FUJIFILM-")) {
                wifiManager.disconnect();
            }
            // 以前接続していたwifiに再接続.
            undoWifi(wifiManager, 40 * 1000);
        }
    }

    /**
     * Saved and reported SSIDs are quoted, so the quotes are removed: "ABC-1" becomes ABC-1.
     */
    public String getCurrentSSID() {
        String ssid = getWifiManager().getConnectionInfo().getSSID();
        // SSIDはダブルクォーテーションで囲まれて返るため除去する
        if (ssid != null) {
            return ssid.replace("\"", "");
        }
        return null;
    }

    /**
     * Reports whether the phone is on connectSSID. Before Lollipop it needs a connected Wi-Fi
     * active network with that SSID. Later versions compare the joined SSID, and an empty, unknown
     * or null SSID counts as a match; on a mismatch it disconnects, waits 1 s and re-enables the
     * camera network.
     */
    private synchronized boolean isWifiConnected(String connectSSID) {

        PhotoGateUtil.writeLog("ControlFFIR", "ネットワークの切り替えを探知");
        boolean ret = false;
        try {
            if (!PhotoGateUtil.isOverLollipop()) {
                NetworkInfo mInfoForK = getConnectivityManager().getActiveNetworkInfo();
                if (null != mInfoForK) {
                    String ssid = getCurrentSSID();
                    PhotoGateUtil.writeLog("ControlFFIR", "現在接続しているSSID : " + ssid);
                    if (ssid != null && ssid.equalsIgnoreCase(connectSSID)) {
                        if (mInfoForK.getType() == ConnectivityManager.TYPE_WIFI
                                && mInfoForK.isConnected()) {
                            return true;
                        }
                        return ret;
                    }
                }
                return ret;
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog("ControlFFIR", "AP帰属確認中に例外発生", e, true);
            return ret;
        }

        try {
            String ssid = getWifiManager().getConnectionInfo().getSSID();
            if (ssid != null) {
                String currentConnectSSID = ssid.replaceAll("\"", "");

                PhotoGateUtil.writeLogBuildTypeDebug("compare connectSSID : " + connectSSID +
                        " , wifiInfo.ssid : " + currentConnectSSID);

                // connectSSID ABC-1 with ABC-2 joined gives false and a disconnect; with <unknown
                // ssid> joined it gives true.
                if (currentConnectSSID.length() != 0 &&
                        !currentConnectSSID.toLowerCase().contains("<unknown ssid>")) {
                    // 別のSSIDに接続中の場合は切断する
                    ret = connectSSID.equals(currentConnectSSID);
                } else {
                    ret = true;
                }
            } else {
                ret = true;
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog("ControlFFIR", "AP帰属確認中に例外発生", e, true);
            return true;
        }

        if (!ret) {
            try {
                PhotoGateUtil.writeLogBuildTypeDebug("Disconnect Network.");
                getWifiManager().disconnect();
            } catch (Exception e) {
                PhotoGateUtil.writeLog("ControlFFIR", "AP帰属確認中に例外発生", e, true);
                return false;
            }
        }

        try {
            // The 1 s wait happens on every call, match or not, on the shared static lock.
            Object lock = ControlFFIR.lock;
            synchronized (lock) {
                // Wi-Fiの切り替えを待つ.
                try {
                    PhotoGateUtil.writeLog("ControlFFIR", "Wi-Fi Change Wait Start.");
                    lock.wait(1000);
                } catch (InterruptedException e) {
                    PhotoGateUtil.writeLog("ControlFFIR", "Wi-Fi Change Wait Failed.", e, true);
                }
                PhotoGateUtil.writeLog("ControlFFIR", "Wi-Fi Change Wait End.");
            }
            if (!ret) {
                // After a wrong network the camera network is enabled again and the previous one
                // disabled, falling back to enabling it without auto-connect.
                getWifiManager().enableNetwork(enableConnectNetworkId, true);
                if (!getWifiManager().disableNetwork(m_BeforeNetworkId)) {
                    getWifiManager().enableNetwork(m_BeforeNetworkId, false);
                }
            }

        } catch (Exception e) {
            PhotoGateUtil.writeLog("ControlFFIR", "AP帰属確認中に例外発生", e, true);
        }
        return ret;

    }

    /**
     * One reconnect allowed per SDK init.
     */
    private void initRetrySetting() {
        retryFFIROpenCount = 1;
        isRetryProceeding = false;
    }

    /**
     * Forbids any further reconnect until initSDK restores the budget.
     */
    public void clearRetrySetting() {
        retryFFIROpenCount = 0;
        isRetryProceeding = false;
    }

    /**
     * Spends one retry: with a count of 1 the first call returns true and leaves 0, and later
     * calls return false.
     */
    public synchronized boolean checkRetryConnect() {
        PhotoGateUtil.writeLog(
                "---> Retry Check",
                "isWifiConnected Start(retry cnt = " + String.valueOf(retryFFIROpenCount) + " )");
        if (retryFFIROpenCount == 0) {
            PhotoGateUtil.writeLog("<--- Retry Check", "is Not Need ReTry");
            return false;
        }
        retryFFIROpenCount--;
        PhotoGateUtil.writeLog("<--- Retry Check", "is Need ReTry");
        return true;
    }

    /**
     * Wi-Fi の状態をリセット
     *
     * @param mgr
     */
    public void resetNetWorkStatus(final WifiManager mgr) {
        if (!RemoteShooterUtil.isPossibleToChangeWifiSettings()) {
            return;
        }

        PhotoGateUtil.writeLog("ControlFFIR", "[resetNetWorkStatus Start]");

        // mMgr doubles as a busy marker: while a reset thread runs, further calls do nothing, and
        // the thread clears it when done.
        if (this.mMgr == null) {
            this.mMgr = mgr;
            // mgrがnullの場合は取得する.
            if (mgr == null) {
                this.mMgr = getWifiManager();
            }
            // Do NetWork Operation out of UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PhotoGateUtil.writeLog("ControlFFIR", "---> resetNetWorkStatus Start");

                    if (mMgr.getConfiguredNetworks() != null) {
                        for (WifiConfiguration conf : mMgr.getConfiguredNetworks()) {
                            // false re-enables each saved network without connecting to it,
                            // undoing the disables done while switching to the camera.
                            mMgr.enableNetwork(conf.networkId, false);
                        }
                        mMgr.saveConfiguration();
                    }
                    mMgr = null;
                    PhotoGateUtil.writeLog("ControlFFIR", "<--- resetNetWorkStatus End");
                }
            }).start();
        }
        PhotoGateUtil.writeLog("ControlFFIR", "[resetNetWorkStatus End]");
    }

    /**
     * Android端末のWi-Fi設定を切断前に戻す.
     */
    private synchronized void undoWifi(WifiManager mgr, int timeout) {
        if (!RemoteShooterUtil.isPossibleToChangeWifiSettings()) {
            return;
        }
        try {
            // 元ネットワークに再接続
            if (mgr.isWifiEnabled()) {
                // Reconnects to the network used before the switch, retrying the enable and
                // polling every 100 ms for at most timeout ms; 40000 gives up to 400 polls. wait
                // releases this object's monitor between polls.
                if (0 <= m_BeforeNetworkId) {
                    boolean result = mgr.enableNetwork(m_BeforeNetworkId, true);
                    for (int i = 0; i < timeout; i += 100) {
                        if (result) {
                            if (mgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                                break;
                            }
                        } else {
                            result = mgr.enableNetwork(m_BeforeNetworkId, true);
                        }
                        wait(100);
                    }
                }
            }
            // If this class turned Wi-Fi on, it is turned off again; otherwise all saved networks
            // are re-enabled. Exceptions are ignored.
            if (m_WifiEnabledChange) {
                changeWifiSetting(mgr, false);
            } else {
                resetNetWorkStatus(mgr);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Socketのポート番号<br>
     * Fixed port numbers; only the two non-base ports are opened by InitiateOpenCapture.
     */
    private enum SOCKET_PORT_NO {
        PORT_BASE_SOCK(55740),
        PORT_THROUGH_SOCK(55741),
        PORT_EVENT_SOCK(55742);

        private int portNo;

        SOCKET_PORT_NO(int portNo) {
            this.portNo = portNo;
        }

        public int getPortNo() {
            return portNo;
        }
    }

    /**
     * Opens the SDK session on the camera address. Session flags are reset first; on Lollipop and
     * later the base socket is connected and handed to the SDK before Java_SDK_Open. Returns 0 on
     * success, the SDK_SetOpenSocket result if that socket fails, GetErrorNumber if the open
     * returns -1, else 8193 (SDK_ERRCODE_COMMUNICATION).
     */
    public long Open(String camera, int port) {
        m_BeforeNetworkId = -1;
        m_bConnStatus = ConnStatus.connecting;
        long ret = 0;
        int ffirOpenCode = 0;
        m_bIsFinishedSetFunctionModeFlg = false;
        setClosedFlg(false);
        setNotCallDisconnectFlg(false);
        m_lastEventType = 0;
        int errFFIR;
        // Android Lollipop以降の場合、SDK_SetOpenSocketを呼ぶ.
        if (PhotoGateUtil.isOverLollipop()) {
            PhotoGateUtil.writeLog("ControlFFIR", "OS Over Lollipop.");
            PhotoGateUtil.writeLog("ControlFFIR", "SDK_SetOpenSocket Start.");
            errFFIR = SDK_SetOpenSocket(SOCKET_PORT_NO.PORT_BASE_SOCK.getPortNo());
            PhotoGateUtil.writeLog("ControlFFIR",
                    String.format("SDK_SetOpenSocket returned=[%d].", errFFIR));

            // A failed base socket returns its code without trying Java_SDK_Open.
            if (errFFIR != 0) {
                PhotoGateUtil.writeLog("ControlFFIR:Open", "Failed Create Socket.");
                return errFFIR;
            }
        }
        try {
            m_hCamera = 0;
            int ip;

            // The system property camera.address overrides both defaults; isEmulator, set by the
            // search, picks which default applies.
            if (isEmulator) {
                // エミュレータ使用時
                ip = PhotoGateUtil.convertIPAddressFromStringToInt(System.getProperty("camera.address", EMULATOR_IP_ADDRESS));
            } else {
                ip = PhotoGateUtil.convertIPAddressFromStringToInt(System.getProperty("camera.address", CAMERA_IP_ADDRESS));
            }

            PhotoGateUtil.writeLog("ControlFFIR",
                    "[Java_SDK_Open Start]");
            ffirOpenCode = Java_SDK_Open(ip, camera, port);
            PhotoGateUtil.writeLog("ControlFFIR",
                    String.format("[Java_SDK_Open End -- result : %d]", ffirOpenCode));
            // -1 is the SDK failure value and anything else is success. The model name is read at
            // once and shared with PhotoGateUtil and the trace events.
            if (ffirOpenCode != -1) {

                ModelInfo info = new ModelInfo();
                GetDeviceModelInfo(info);
                PhotoGateUtil.setChannelCameraProduct(
                        info.getProductNameWithNoSpace());
                mCameraProductName = info.getProductNameWithNoSpace();

                // Trace events need a context: the activity in normal mode, otherwise the service.
                ContextWrapper c;
                if (s_activity != null && ! s_isServiceOnly) {
                    c = s_activity;
                } else {
                    c = s_service;
                }
                // カメラ製品名情報送信
                TraceUtility.sendTraceCategoryWithEvent(c, TraceDefinition.GACategory.INFO,
                        TraceDefinition.GAAction.INFO_PRODUCT_NAME,
                        PhotoGateUtil.getChannelCameraProduct());

                // カメラファームウェアバージョン情報送信
                String firmVer = PhotoGateUtil.getCameraFirmwareVersion();
                if (firmVer.length() > 0) {
                    TraceUtility.sendTraceCategoryWithEvent(c, TraceDefinition.GACategory.INFO,
                            TraceDefinition.GAAction.INFO_CAMERA_FIRMWARE_VER,
                            firmVer);
                }

                // レンズ製品名情報送信
                String lensName = PhotoGateUtil.getLensProductName();
                if (lensName.length() > 0) {
                    TraceUtility.sendTraceCategoryWithEvent(c, TraceDefinition.GACategory.INFO,
                            TraceDefinition.GAAction.INFO_LENS_PRODUCT_NAME,
                            lensName);
                }

                // レンズファームウェアバージョン情報送信
                String lensFirm = PhotoGateUtil.getLensFirmwareVersion();
                if (lensFirm.length() > 0) {
                    TraceUtility.sendTraceCategoryWithEvent(c, TraceDefinition.GACategory.INFO,
                            TraceDefinition.GAAction.INFO_LENS_FIRMWARE_VER,
                            lensFirm);
                }

                // Flags from a previous session are cleared only on success, along with any
                // stashed event.
                m_bCancelReadImageFlg = false;
                m_bIsSetGPSInfoFlg = false;
                m_bIsErrorCallBack = false;
                m_bIsClosedRequest = false;
                m_bConnStatus = ConnStatus.connected;
                isResaveMessage = false;
                mResaveMessage = null;
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            // A -1 from the SDK asks it for the error code; any other exception becomes 8193.
            if (ffirOpenCode == -1) {
                ret = GetErrorNumber();
            } else {
                ret = 8193L;
            }
            m_bConnStatus = ConnStatus.unconnected;
        }
        return ret;

    }

    /**
     * Ends the session. After a camera-side disconnect the status is left as is; otherwise it is
     * unconnecting during the close. Wi-Fi is restored unless an AP restart is awaited, and the
     * call ends with unconnect and undetect in every case.
     */
    public long Close() {
        // クローズ要求中でなければ切断中にする.
        if (!m_bIsClosedRequest) {
            m_bConnStatus = ConnStatus.unconnecting;
        }
        isResaveMessage = false;
        mResaveMessage = null;
        isRemoteMovie = false;
        mRingMode = null;
        mCaptuer = false;
        m_bIsFinishedSetFunctionModeFlg = false;
        setClosedFlg(true);
        long ret = 0;
        try {
            if (m_bCancelReadImageFlg) {
                m_bCancelReadImageFlg = false;
            }
            if (m_bIsSetGPSInfoFlg) {
                m_bIsSetGPSInfoFlg = false;
            }
            PhotoGateUtil.writeLog("ControlFFIR", "Close  -- start");
            ret = Java_SDK_Close(m_hCamera);
            PhotoGateUtil.writeLog("ControlFFIR", "Close  -- end");
            // Android端末のWi-Fi設定を切断前に戻す.
            if (!m_bNeedRebootAP) {
                undoWifi(getWifiManager(), 40 * 1000);
            }
        } catch (Exception e) {
            ret = GetErrorNumber();
        }
        m_bConnStatus = ConnStatus.unconnect;
        m_bDetectStatus = DetectStatus.undetect;
        return ret;
    }

    /**
     * The native call's own return is ignored; the result is whatever m_ERRCode holds afterwards.
     */
    public long GetErrorNumber() {
        Java_SDK_GetErrorNumber(m_hCamera);
        return m_ERRCode;

    }

    /**
     * Returns 0 or the SDK error code. On failure the disconnect notice is suppressed, so a
     * disconnect following the failed mode change produces no extra message.
     */
    public long SetFunctionMode(int mode) {
        long ret = 0;
        try {
            PhotoGateUtil.writeLogBuildTypeDebug("[Java_SDK_SetFunctionMode] mode : " + PhotoGateUtil.getLongToHexStr(mode));
            int result = Java_SDK_SetFunctionMode(m_hCamera, mode);
            PhotoGateUtil.writeLogBuildTypeDebug("[Java_SDK_SetFunctionMode] result =  " + PhotoGateUtil.getLongToHexStr(result));
            if (result != 0) {
                setNotCallDisconnectFlg(true);
                throw new Exception();
            }
        } catch (Exception e) {
            ret = GetErrorNumber();
        }
        return ret;
    }

    /**
     * Sets the mode, then on the UI thread starts the network listener and the GPS listener,
     * stopping the network one again if GPS fails. The caller waits up to 10 s and returns the
     * mode error or the listener result (0, 4145, 4146 or -1).
     */
    public long setGPSAssistFunctionMode(int mode, Activity context) {

        // An array so the UI-thread runnable can write the result back.
        final long[] ret = {SetFunctionMode(mode)};
        // メイン処理を待つ用
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // ロケーションマネージャ
        if (ret[0] == 0) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StartNetWorkLocationListener();
                    long ret2 = StartGPSLocationListener();
                    if (ret2 != 0) {
                        StopNetWorkLocationListener();
                    }
                    ret[0] = ret2;
                    try {
                        countDownLatch.countDown();
                    } catch (Exception e) {
                        PhotoGateUtil.writeLog("ControlFFIR", "Failed countDown countDownLatch");
                    }
                }
            });
        }
        try {
            countDownLatch.await(10L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return ret[0];
    }

    /**
     * Returns 1 without calling the SDK while another SDK call holds mSDKCommunication; the flag
     * is released after the call either way.
     */
    public long SetCameraFunctionMode(int mode) {
        long ret = 0;
        // SDK通信ありからスタート
        if (mSDKCommunication) {
            // 実行中なので接続通知スルー
            PhotoGateUtil.writeLog("ControlFFIR", "SetDevicePropValue : Cancel");
            return 1;
        }

        mSDKCommunication = true;
        try {
            int result = Java_SDK_SetCameraFunctionMode(m_hCamera, mode);
            if (result != 0) {
                setNotCallDisconnectFlg(true);
                throw new Exception();
            }
        } catch (Exception e) {
            ret = GetErrorNumber();
        }
        mSDKCommunication = false;
        return ret;
    }

    /**
     * Returns [error, version]: [0, v] on success and [code, 0] on failure. A failed read triggers
     * one reconnect attempt and one more read; a first failure followed by a good reconnect and
     * read gives [0, m_version].
     */
    public ArrayList<Long> GetFunctionVersion(int mode) {
        long ret = 0;
        long version = 0;
        long err = 0;
        ArrayList<Long> version_err = new ArrayList<Long>(); // 配列を作る

        try {
            err = Java_SDK_GetFunctionVersion(m_hCamera, mode);
            if (err == 0) {
                version = m_version;
            } else {
                throw new Exception();
            }
        } catch (Exception e) {

            // リトライ処理.
            err = startRetryOpenSequence(mode);
            if (0 == err) {
                err = Java_SDK_GetFunctionVersion(m_hCamera, mode);
                if (err == 0) {
                    version = m_version;
                }
            }
        }

        // Any remaining failure, including a refused reconnect's -1, is replaced by the SDK error
        // code.
        if (err != 0) {
            ret = GetErrorNumber();
            err = ret;
        }

        // versionとエラー番号を追加
        version_err.add(0, err);
        version_err.add(1, version);

        // エラーと共に求めたバージョン情報配列を返す
        return version_err;
    }

    public long SetFunctionVersion(int mode, int version) {
        return SetFunctionVersion(mode, version, false);
    }

    /**
     * Sets a function version, reconnecting once and retrying on failure. With
     * bIgnoreExceptionButMustSuccess a non-zero SDK result is returned as is without reconnecting,
     * so the caller can retry; only an exception still takes the reconnect path.
     */
    public long SetFunctionVersion(int nFunction,int nVersion,boolean bIgnoreExceptionButMustSuccess) {
        try {
            long ret = 0;
            ret = Java_SDK_SetFunctionVersion(m_hCamera,nFunction,nVersion);
            if (0==ret) {
                return 0;
            }
            if (bIgnoreExceptionButMustSuccess) {
                return ret;//例外ではないが失敗扱いとして、リトライ処理してもらうべく外部から見えるようにリターン
            }

            //エラーが発生した場合は例外をスローする。
            throw new Exception();
        } catch (Exception e) {
            //カメラ再接続シーケンスを行い、成功していればもう一度対応処理を実行する。
            long ret = startRetryOpenSequence(nFunction);
            if (ret == 0) {
                ret = Java_SDK_SetFunctionVersion(m_hCamera,nFunction,nVersion);
            }
            // 結果を返す。
            if (ret == 0) {
                return 0;
            } else {
                return GetErrorNumber();
            }
        }
    }

    /**
     * 再接続シーケンスを行う。<br>
     *
     * 1.接続中であればSDKのCloseを行う。<br>
     * 2.カメラ以外のネットワークに接続している場合はネットワークを有効化する。<br>
     * 3.再接続に対応していればカメラと再接続する。<br>
     *
     * @param nSetFunctionVersion 再接続対応を判定するAPI<br>
     * @return 0は成功<br>
     *         成功以外はすべてエラー<br>
     */
    public long startRetryOpenSequence( int nSetFunctionVersion) {

        PhotoGateUtil.writeLog("ControlFFIR", "---> startRetryOpenSequence Start.");

        // 再接続が必要か確認する。
        boolean isNeedRetry = checkRetryConnect();

        // No retries left: -1 without touching the connection.
        if (!isNeedRetry) {
            PhotoGateUtil.writeLog("ControlFFIR","<--- startRetryOpenSequence is not Need Start Retry Sequence.");
            return -1;
        }

        long ret = -1;

        // 再接続シーケンス実施中フラグを立てる。
        isRetryProceeding = true;

        // 再接続シーケンスを行う。

        // 「Close()」を行う。
        if (isConnected()) {
            // While isRetryProceeding holds, SDK error events are not forwarded, so this close
            // does not surface as a failure.
            PhotoGateUtil.writeLog("ControlFFIR", "Close  -- start");
            Java_SDK_Close(m_hCamera);
            PhotoGateUtil.writeLog("ControlFFIR", "Close  -- end");
        }

        // カメラ以外のネットワークに接続している場合
        if ((s_strDetectedCameraSSID != null)
            && (getCurrentSSID() != null)
            && (!getCurrentSSID().contains("FUJIFILM-"))) {
            // The phone left the camera network: switch back first, failing the sequence if that
            // does not work.
            if (!chgEnableNetwork()) {// ネットワークを有効化する。
                isRetryProceeding = false;
                return -1;
            }
        }

        // 再接続に対応している場合のみ「Open()」を行う
        if (isSupportRetryFunction(nSetFunctionVersion)) {
            // Open is called with the phone name and 5000; ret stays -1 for function codes
            // isSupportRetryFunction does not list.
            ret = Open(PhotoGateUtil.getName(), 5000);
        }
        isRetryProceeding = false;

        PhotoGateUtil.writeLog("ControlFFIR","<--- startRetryOpenSequence Finish. [ ret = " + String.valueOf(ret) + " ]");
        return ret;
    }

    /**
     * Asks the SDK for the information of image nIndex and copies it into imageInfo_; 0 on
     * success, or the SDK error code if the call returns -1.
     */
    public long ReadImageInfo(int nIndex,
            String strImageHandle,
            ImageInformation imageInfo_) {
        long ret = -1;
        try {
            if (-1 == Java_SDK_ReadImageInfo(m_hCamera,nIndex,"")) {
                throw new Exception();
            }

            imageInfo_.strInternalName          = m_strInternalNameArray[0];
            imageInfo_.strCaptureDateTime       = m_strCaptureDateTimeArray[0];
            imageInfo_.format                   = m_formatArray[0];
            imageInfo_.formatThumbnail          = m_formatThumbnailArray[0];
            imageInfo_.dataSize                 = m_dataSizeArray[0];
            imageInfo_.dataSizeThumbnail        = m_dataSizeThumbnailArray[0];
            imageInfo_.pixelWidth               = m_pixelWidthArray[0];
            imageInfo_.pixelHeight              = m_pixelHeightArray[0];
            imageInfo_.pixelWidthThumbnail      = m_pixelWidthThumbnailArray[0];
            imageInfo_.pixelHeightThumbnail     = m_pixelHeightThumbnailArray[0];
            imageInfo_.orientation				= m_orientation[0];
            imageInfo_.realFileFormat   		= m_realFileFormat[0];
            ret = 0;
        } catch (Exception e) {
            ret = GetErrorNumber();
        }
        return ret;
    }

    /**
     * 0 on success, else the SDK error code; the caller supplies the buffer.
     */
    public long ReadThumbnail(int nIndex,
            byte[] lpsz_ThumbnailData_,
            int nLengthThumbnailData_) {
        long ret = -1;
        try {
            if (-1 == Java_SDK_ReadThumbnail(m_hCamera,nIndex,lpsz_ThumbnailData_,nLengthThumbnailData_)) {
                throw new Exception();
            }
            ret = 0;
        } catch (Exception e) {
            ret = GetErrorNumber();
        }
        return ret;
    }

    /**
     * Any non-zero SDK result counts as failure here, not only -1; the error code is logged and
     * returned.
     */
    public long ReadImage(int nIndex,
            byte[] lpsz_ImageData_,
            long nLengthImageData_) {

        PhotoGateUtil.writeLog("ControlFFIR","---> ControlFFIR.ReadImage");
        long ret = -1;
        try {
            PhotoGateUtil.writeLog("ControlFFIR","   Java_SDK_ReadImage( hCamera:"+m_hCamera+" imageIndex:"+nIndex+" )");
            int sdkResult = Java_SDK_ReadImage( m_hCamera,
                    nIndex,
                    lpsz_ImageData_,
                    nLengthImageData_);
            PhotoGateUtil.writeLog("ControlFFIR","   Java_SDK_ReadImage return["+sdkResult+"]");
            if (0 != sdkResult) {
                throw new Exception();
            }
            ret = 0;
        } catch (Exception e) {
            ret = GetErrorNumber();
            PhotoGateUtil.writeLog("ControlFFIR","   Java_SDK_ReadImage ErrorNumber["+ret+"]");
        }
        return ret;
    }

    /**
     * Clears a pending cancel that no receiving event consumed.
     */
    public void ResetReadImageState() {
        m_bCancelReadImageFlg = false;
    }

    /**
     * Only raises the flag: the next receiving event (5) returns 1 to the SDK and clears it.
     */
    public long CancelReadImage() {
        m_bCancelReadImageFlg = true;
        return 0;
    }

    /**
     * The next firmware chunk request (event 49) returns -1 to the SDK, and the completion event
     * then reports the cancel.
     */
    public long CancelFirmwareUpdate() {
        m_bCancelFirmwareUpdateFlg = true;
        return 0;
    }

    /**
     * Turns forced thumbnail generation on with 1; StopThumbnailView sends 0. Both return 0 or the
     * SDK error code.
     */
    public long StartThumbnailView() {
        long ret = -1;
        try {
            // 撮影時のサムネイル強制生成設定
            if (-1 == Java_SDK_SetImageForceCompression(m_hCamera,1)) {
                throw new Exception();
            }
            ret = 0;
        } catch (Exception e) {
            ret = GetErrorNumber();
        }
        return ret;
    }

    public long StopThumbnailView() {
        long ret = -1;
        try {
            // 撮影時のサムネイル強制生成設定
            if (-1 == Java_SDK_SetImageForceCompression(m_hCamera,0)) {
                throw new Exception();
            }
            ret = 0;
        } catch (Exception e) {
            ret = GetErrorNumber();
        }
        return ret;
    }

    /**
     * Turns real-info compression on with 1; StopImageView sends 0. Both return 0 or the SDK error
     * code.
     */
    public long StartImageView() {
        long ret = -1;
        try {
            // スクリーンネイル生成設定
            if (-1 == Java_SDK_SetImageCompressionRealInfo(m_hCamera,1)) {
                throw new Exception();
            }
            ret = 0;
        } catch (Exception e) {
            ret = GetErrorNumber();
        }
        return ret;
    }

    public long StopImageView() {
        long ret = -1;
        try {
            // スクリーンネイル生成設定
            if (-1 == Java_SDK_SetImageCompressionRealInfo(m_hCamera,0)) {
                throw new Exception();
            }
            ret = 0;
        } catch (Exception e) {
            ret = GetErrorNumber();
        }
        return ret;
    }

    /**
     * カメラと接続しているか否かを確認
     *
     * @return true->カメラと接続中。<br>
     *         false->カメラから切断されている。
     */
    public boolean isConnected() {
        return m_bConnStatus == ConnStatus.connected;
    }

    /**
     * Resets every field to the shared m_strNull marker, which SetCameraGPSInfo recognises by
     * reference.
     */
    private void InitGPSInfo() {
        m_gpsInfo.Latitude = m_strNull;
        m_gpsInfo.Longitude = m_strNull;
        m_gpsInfo.Altitude = m_strNull;
        m_gpsInfo.Speed = m_strNull;
        m_gpsInfo.DateStamp = m_strNull;
        m_gpsInfo.TimeStamp = m_strNull;
    }

    /**
     * Registers only if the device has a network provider; returns 0 also when it has none, and -1
     * on an exception such as a missing permission.
     */
    private long StartNetWorkLocationListener() {
        try {
            m_locationManager = getLocationManager();
            if (null != m_locationManager.getProvider(LocationManager.NETWORK_PROVIDER)) {
                m_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60*1000 /*milisec*/, 0 /*meter*/,
                        NetWorkLocationListener);
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Clearing m_locationManager here means the GPS listener must be removed before this call.
     */
    private long StopNetWorkLocationListener() {
        try {
            if (m_locationManager != null && NetWorkLocationListener != null) {
                m_locationManager.removeUpdates(NetWorkLocationListener);
                m_locationManager = null;
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 0 when GPS updates are registered; 4145 (SDK_ERRCODE_NO_GPS) with no GPS provider; 4146
     * (SDK_ERRCODE_OFF_GPS) when GPS did not turn on in under 5 s, e.g. an elapsed value of 5000
     * or -1; -1 on any exception.
     */
    private long StartGPSLocationListener() {
        try {
            m_locationManager = getLocationManager();
            if (null != m_locationManager.getProvider(LocationManager.GPS_PROVIDER)) {
                int elapsed = changeGPSSetting(m_locationManager, true);
                // changeGPSSettingが失敗、または戻り値が5000以上(5秒以上かかった)の場合はエラーとする
                if (-1 == elapsed || 5*1000 <= elapsed) {
                    return 4146;
                }
                m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60*1000 /*milisec*/, 0 /*meter*/,
                        GPSLocationListener);
            } else {
                return 4145;
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    private long StopGPSLocationListener() {
        try {
            if (m_locationManager != null && GPSLocationListener != null) {
                m_locationManager.removeUpdates(GPSLocationListener);
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Prepares the one-pass flow: stores the target and phone id and clears the stop flag without
     * starting a thread; CompleteGPSAssistAfterQ does the work later.
     */
    public void startGPSAssistAfterQSettingFlag(String s_strCameraSSIDFilter, String strSmartPhoneID) {
        ControlFFIR.s_strCameraSSIDFilter = s_strCameraSSIDFilter;
        m_strSmartPhoneID = strSmartPhoneID;
        m_bIsStopGPSAssistFlg = false;
    }

    public void setGPSAssistStatusAssisting() {
        m_bGPSAssistStatus = GPSAssistStatus.assisting;
    }

    /**
     * Starts the GPS-assist loop on a new thread and returns 0 at once. Each round searches for
     * the camera when idle, switches Wi-Fi and opens when it is found, waits for releseGPSRoop,
     * sends the location and pauses. StopGPSAssist ends it, and a session still cleanly open is
     * closed on exit.
     */
    public long StartGPSAssist(String s_strCameraSSIDFilter, String strSmartPhoneID) {
        ControlFFIR.s_strCameraSSIDFilter = s_strCameraSSIDFilter;
        m_strSmartPhoneID = strSmartPhoneID;
        m_bIsStopGPSAssistFlg = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long ret = -1;

                    m_bGPSAssistStatus = GPSAssistStatus.assisting;
                    while (true) {
                        if (m_bIsStopGPSAssistFlg == true)
                            break;
                        // Search only when neither connected nor searching; Detect runs
                        // asynchronously, so the next loop polls every 100 ms until it leaves
                        // detecting.
                        if ((m_bConnStatus == ConnStatus.unconnect || m_bConnStatus == ConnStatus.unconnected) &&
                            (m_bDetectStatus == DetectStatus.undetect || m_bDetectStatus == DetectStatus.undetected)) {
                            ret = Detect(ControlFFIR.s_strCameraSSIDFilter, 20*1000); //timeout:20sec
                            if (ret == -1)
                                m_bDetectStatus = DetectStatus.undetect;
                        }
                        while (m_bDetectStatus == DetectStatus.detecting)
                            Thread.sleep(100);
                        // A camera other than the filter's counts as not found.
                        if (!ControlFFIR.s_strCameraSSIDFilter.equalsIgnoreCase(s_strDetectedCameraSSID))
                            m_bDetectStatus = DetectStatus.undetect;
                        if (m_bIsStopGPSAssistFlg == true)
                            break;
                        // Found and idle: switch to the camera network, then open with the phone
                        // id; either failure resets both states for another search. Network
                        // priorities are reset after each attempt.
                        if ((m_bConnStatus == ConnStatus.unconnect || m_bConnStatus == ConnStatus.unconnected) && m_bDetectStatus == DetectStatus.detected) {
                            if (chgEnableNetwork()) {
                                ret = Open(m_strSmartPhoneID, 20*1000); //timeout:20sec
                                if (ret != 0) {
                                    m_bConnStatus = ConnStatus.unconnect;
                                    m_bDetectStatus = DetectStatus.undetect;
                                } else {
                                    // カメラ機種名をプロジェクトと共有
                                    ModelInfo modelInfo = new ModelInfo();
                                    GetDeviceModelInfo(modelInfo);
                                    PhotoGateUtil.setChannelCameraProduct(modelInfo.getProductNameWithNoSpace());
                                }
                            } else {
                                m_bConnStatus = ConnStatus.unconnect;
                                m_bDetectStatus = DetectStatus.undetect;
                            }
                            // A new session needs a new go-ahead from releseGPSRoop.
                            isGPSSenderFlg = 0;
                            resetNetWorkStatus(null);
                        }
                        if (m_bIsStopGPSAssistFlg == true)
                            break;
                        if (m_bConnStatus == ConnStatus.connected) {
                            // Waits in 60-second slices and rechecks, so it keeps waiting for as
                            // long as isGPSSenderFlg stays 0 and no stop is requested. A value of 1
                            // sends the GPS info, and any other value skips the send.
                            synchronized (isGPSSenderFlg) {
                                while (isGPSSenderFlg == 0 && !m_bIsStopGPSAssistFlg) {
                                    PhotoGateUtil.writeLog("ControlFFIR","wait開始");
                                    isGPSSenderFlg.wait(60*1000/*milisec*/);//60sec
                                    PhotoGateUtil.writeLog("ControlFFIR","wait終了");
                                }
                            }
                            if (isGPSSenderFlg != 1) {
                                PhotoGateUtil.writeLog("ControlFFIR", "接続処理が不正であるためClose()実施");
                            } else {
                                SetCameraGPSInfo();
                            }
                        }
                        if (m_bIsStopGPSAssistFlg == true)
                            break;
                        // After a camera-side disconnect the states are reset and the next search
                        // starts after 10 s; while still connected the loop rechecks every 200 ms;
                        // when not connected it waits 10 s.
                        if (m_bConnStatus == ConnStatus.connected) {
                            if (m_bIsClosedRequest) {
                                m_bIsClosedRequest = false;
                                m_bConnStatus = ConnStatus.unconnect;
                                m_bDetectStatus = DetectStatus.undetect;
                                Thread.sleep(10*1000);//10sec
                            } else {
                                Thread.sleep(200);//0.2sec
                            }
                        } else {
                            Thread.sleep(10*1000);//10sec
                        }
                    }
                    // On stop, close only a session that is still open and has neither failed nor
                    // been disconnected; otherwise clear those flags.
                    if (m_bConnStatus == ConnStatus.connected && !m_bIsErrorCallBack && !m_bIsClosedRequest) {
                        Close();
                    } else {
                        if (m_bIsErrorCallBack) {
                            m_bIsErrorCallBack = false;
                        }
                        if (m_bIsClosedRequest) {
                            m_bIsClosedRequest = false;
                        }
                    }
                } catch (Exception e) {
                    // 例外は無視する
                }
                // Lets StopGPSAssist finish waiting; also reached after an exception, which ends
                // the loop.
                m_bGPSAssistStatus = GPSAssistStatus.unassist;
            }
        }).start();

        return 0;
    }

    /**
     * One pass of the assist loop without the search step, run on the caller's thread: it can
     * block while waiting for the go-ahead and sleeps up to 10 s at the end. Exceptions are
     * ignored.
     */
    public void CompleteGPSAssistAfterQ() {
        try {
            long ret = -1;
            if (!s_strCameraSSIDFilter.equalsIgnoreCase(s_strDetectedCameraSSID))
                m_bDetectStatus = DetectStatus.undetect;
            if (m_bIsStopGPSAssistFlg == true)
                return;
            if ((m_bConnStatus == ConnStatus.unconnect || m_bConnStatus == ConnStatus.unconnected) && m_bDetectStatus == DetectStatus.detected) {
                if (chgEnableNetwork()) {
                    ret = Open(m_strSmartPhoneID, 20*1000); //timeout:20sec
                    if (ret != 0) {
                        m_bConnStatus = ConnStatus.unconnect;
                        m_bDetectStatus = DetectStatus.undetect;
                    } else {
                        // カメラ機種名をプロジェクトと共有
                        ModelInfo modelInfo = new ModelInfo();
                        GetDeviceModelInfo(modelInfo);
                        PhotoGateUtil.setChannelCameraProduct(modelInfo.getProductNameWithNoSpace());
                    }
                } else {
                    m_bConnStatus = ConnStatus.unconnect;
                    m_bDetectStatus = DetectStatus.undetect;
                }
                isGPSSenderFlg = 0;
                resetNetWorkStatus(null);
            }
            if (m_bIsStopGPSAssistFlg == true)
                return;
            if (m_bConnStatus == ConnStatus.connected) {
                synchronized (isGPSSenderFlg) {
                    while (isGPSSenderFlg == 0 && !m_bIsStopGPSAssistFlg) {
                        PhotoGateUtil.writeLog("ControlFFIR","wait開始");
                        isGPSSenderFlg.wait(60*1000/*milisec*/);//60sec
                        PhotoGateUtil.writeLog("ControlFFIR","wait終了");
                    }
                }
                if (isGPSSenderFlg != 1) {
                    PhotoGateUtil.writeLog("ControlFFIR", "接続処理が不正であるためClose()実施");
                } else {
                    SetCameraGPSInfo();
                }
            }
            if (m_bIsStopGPSAssistFlg == true)
                return;
            if (m_bConnStatus == ConnStatus.connected) {
                if (m_bIsClosedRequest) {
                    m_bIsClosedRequest = false;
                    m_bConnStatus = ConnStatus.unconnect;
                    m_bDetectStatus = DetectStatus.undetect;
                    Thread.sleep(10*1000);//10sec
                } else {
                    Thread.sleep(200);//0.2sec
                }
            } else {
                Thread.sleep(10*1000);//10sec
            }
        } catch (Exception e) {
            // 例外は無視する
        }
    }

    /**
     * Same exit step as the assist loop: close a clean open session, otherwise clear the error and
     * disconnect flags; then mark assist finished.
     */
    public void checkCallback() {
        if (m_bConnStatus == ConnStatus.connected && !m_bIsErrorCallBack && !m_bIsClosedRequest) {
            Close();
        } else {
            if (m_bIsErrorCallBack) {
                m_bIsErrorCallBack = false;
            }
            if (m_bIsClosedRequest) {
                m_bIsClosedRequest = false;
            }
        }
        m_bGPSAssistStatus = GPSAssistStatus.unassist;
    }

    /**
     * undetected also makes a later SendEventSearchComplete return without sending anything.
     */
    public void didConnectFailure() {
        m_bDetectStatus = DetectStatus.undetected;
    }

    /**
     * Sends location only if the camera asked for it (event 13). It polls GetGPSInfo every 200 ms
     * until a location appears or 10 s pass, sends it, or empty strings when there is none,
     * notifies 14 or -2, then closes the session. Returns 0, or the SDK error code on failure.
     */
    private long SetCameraGPSInfo() {
        Message msg;
        try {
            if (m_bIsSetGPSInfoFlg) {
                m_bIsSetGPSInfoFlg = false;
                GPSInformation gpsInfo;
                int conuter = 0;
                // 最大10秒間、位置情報が取得できるまで待つ
                do {
                    gpsInfo = GetGPSInfo();
                    Thread.sleep(200);
                    conuter = conuter + 200;
                } while (conuter < 10000 && gpsInfo.Latitude == m_strNull);

                // Reference comparison with m_strNull: a field still holding the marker means no
                // location was found.
                if (gpsInfo.Latitude != m_strNull) {

                    if (Java_SDK_SetGPSInfo(m_hCamera,
                            gpsInfo.Latitude,
                            gpsInfo.Longitude,
                            gpsInfo.Altitude,
                            gpsInfo.Speed,
                            gpsInfo.DateStamp,
                            gpsInfo.TimeStamp) != 0) {
                        throw new Exception();
                    }
                    msg = Message.obtain();
                    msg.what = 14;
                    if (s_isServiceOnly) s_SrvHandler.sendMessage(msg);
                    else if (s_handler != null) s_handler.sendMessage(msg);
                } else {
                    if (Java_SDK_SetGPSInfo(m_hCamera,
                            gpsInfo.Latitude,
                            gpsInfo.Longitude,
                            gpsInfo.Altitude,
                            gpsInfo.Speed,
                            gpsInfo.DateStamp,
                            gpsInfo.TimeStamp) != 0) {
                        throw new Exception();
                    }

                    msg = Message.obtain();
                    msg.what = -2;
                    if (s_isServiceOnly) s_SrvHandler.sendMessage(msg);
                    else if (s_handler != null) s_handler.sendMessage(msg);
                }

                // The session is closed after one send, so each connection carries one location
                // transfer.
                if (m_bConnStatus == ConnStatus.connected && m_bIsErrorCallBack == false && m_bIsClosedRequest == false) {
                    Close();
                } else {
                    if (m_bIsErrorCallBack) {
                        m_bIsErrorCallBack = false;
                    }
                    if (m_bIsClosedRequest) {
                        m_bIsClosedRequest = false;
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            long iRet = GetErrorNumber();
            return iRet;
        }
    }

    /**
     * Sets the stop flag, wakes a loop waiting for the go-ahead, then polls once a second until
     * the loop thread has finished. It then turns GPS back off if this class enabled it and
     * removes both listeners. Returns 0, or -1 on an exception.
     */
    public long StopGPSAssist(){
        long Ret = -1L;
        try{
            m_bIsStopGPSAssistFlg = true;
            synchronized (isGPSSenderFlg) {
                isGPSSenderFlg.notifyAll();
            }

            while(true) {
                if (m_bGPSAssistStatus == GPSAssistStatus.assisting) {
                    Thread.sleep(1000);
                } else {
                    break;
                }
            }

            if(m_locationManager!=null) {
                undoGPS(m_locationManager);

                StopGPSLocationListener();
                StopNetWorkLocationListener();
            }

            m_bConnStatus = ConnStatus.unconnect;
            m_bDetectStatus = DetectStatus.undetect;
            Ret = 0L;
        }catch(Exception e){

        }
        return Ret;
    }

    /**
     * Fills the shared m_gpsInfo from the last known GPS location, or the network one when GPS has
     * none under two hours old; a GPS location three hours old is skipped. With neither, every
     * field keeps the empty marker.
     */
    public GPSInformation GetGPSInfo() {
        try {
            LocationManager mlocationManager = getLocationManager();

            InitGPSInfo();

            long time = System.currentTimeMillis();

            // 最新のGPS情報を取得
            Location location = mlocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null && (time - location.getTime()) < 7200000L) {
                SetGPSInfoByLocation(location);

            }else{
                // 最新のNW情報を取得
                location = mlocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null && (time - location.getTime()) < 7200000L) {
                    SetGPSInfoByLocation(location);
                }
            }

        } catch (Exception e) {
            InitGPSInfo();
        }
        return m_gpsInfo;
    }

    /**
     * 位置情報からGPSInforemationを作成する
     */
    private long SetGPSInfoByLocation(Location location){

        // Formats a location for the camera: latitude and longitude as degrees times 100 plus
        // minutes with a hemisphere letter, altitude in metres, speed in km/h, and UTC date and
        // time.
        if (location != null) {
            try{
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy:MM:dd");
                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss.SSS");

                Date date = new Date(location.getTime());
                sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                sdfTime.setTimeZone(TimeZone.getTimeZone("UTC"));

                double data = location.getLatitude();

                // Only strictly positive values are north or east, so 0 is written with S or W.
                // 35.5 gives 3500 + 0.5*60 = 3530, printed 3530.000000,N (zero-padded to 11
                // characters); -33.75 gives 3345.000000,S.
                if (data > 0) {
                    double dataBefore = Math.floor(data);
                    m_gpsInfo.Latitude = String.format(Locale.US, "%1$011.6f,N", dataBefore * 100 + (data - dataBefore) * 60);
                } else {
                    double dataBefore = Math.floor(-data);
                    m_gpsInfo.Latitude = String.format(Locale.US, "%1$011.6f,S", dataBefore * 100 + (-data - dataBefore) * 60);
                }

                data = location.getLongitude();
                // Longitude uses width 12 for three degree digits: 139.25 gives 13915.000000,E.
                if (data > 0) {
                    double dataBefore = Math.floor(data);
                    m_gpsInfo.Longitude = String.format(Locale.US, "%1$012.6f,E", dataBefore * 100 + (data - dataBefore) * 60);
                } else {
                    double dataBefore = Math.floor(-data);
                    m_gpsInfo.Longitude = String.format(Locale.US, "%1$012.6f,W", dataBefore * 100 + (-data - dataBefore) * 60);
                }

                data = location.getAltitude();
                // 12.5 m becomes 00012.50,M.
                m_gpsInfo.Altitude = String.format(Locale.US, "%1$08.2f,M", data);

                data = location.getSpeed();
                // m/s to km/h: 10 m/s times 3600 / 1000 = 36.0, printed 036.0,K.
                data = (double) (((float) data * 60.f * 60.f) / 1000.f);
                m_gpsInfo.Speed = String.format(Locale.US, "%1$05.1f,K", data);

                // Both formatters were set to UTC, so the stamps do not depend on the phone's time
                // zone.
                m_gpsInfo.DateStamp = sdfDate.format(date);
                m_gpsInfo.TimeStamp = sdfTime.format(date);

            }catch(Exception e){
                return -1L;
            }
        }

        return 0L;

    }

    /**
     * GPSのサービス開始/終了の状態を設定する
     * @param locMgr
     * @return 有効化を待った時間(ミリ秒)、異常時は-1
     */
    synchronized private int changeGPSSetting(LocationManager locMgr, boolean useGPS) throws InterruptedException {

        int cTime = 0;
        try {
            boolean isretry = false;

            // Toggles only when the provider is in the opposite state; the toggle is a broadcast,
            // so enabling is then polled.
            if (useGPS) {
                if (!locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // GPSサービスを開始する
                    setGPSProviderToggle();
                    isretry = true;
                }
            }else {
                if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // GPSサービスを終了する
                    setGPSProviderToggle();
                    // Turning GPS off ends the change this class made.
                    m_GPSEnabledChange = false;
                    isretry = true;
                }
            }

            // Polls every 100 ms up to 5000 ms: enabled on the fourth check returns 300. If it
            // never enables the result is 5000, which StartGPSLocationListener treats as failure;
            // with no toggle needed the result is 0.
            if (useGPS &&  isretry) {
                // isEnabled check.

                while (cTime < 5000) {
                    if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        m_GPSEnabledChange = true; //GPSサービスを開始済みに設定
                        break;
                    }
                    this.wait(100);
                    cTime += 100;
                }
            }

            return cTime;

        }catch(Exception e)
        {
            cTime = -1;
            return cTime;
        }
    }

    /**
     * Widgetからの強制GPShon/off
     */
    synchronized private void setGPSProviderToggle()
    {
        // Sends a broadcast to the system settings widget provider with a fixed data URI, through
        // a PendingIntent from the activity or the service; failures are ignored, so callers learn
        // the outcome only by polling the provider.
        try{
            Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("custom:3"));

            PendingIntent pPendingIntent;

            if(!s_isServiceOnly)
                pPendingIntent = PendingIntent.getBroadcast(s_activity,0,poke,0);
            else
                pPendingIntent = PendingIntent.getBroadcast(s_service,0,poke,0);

            pPendingIntent.send();

        }catch(Exception e){

        }
    }

    /**
     * GPSサービスの状態を戻す
     * @param locMgr
     */
    synchronized private void undoGPS(LocationManager locMgr){
        // Turns GPS off only when changeGPSSetting had turned it on.
        try {
            if (m_GPSEnabledChange) {
                changeGPSSetting(locMgr, false);
            }
        }catch (Exception e){

        }
    }

    /**
     * isClosedFlgにアクセスする。
     * @return isClosedFlg
     */
    public static boolean isClosedFlg() {
        return isClosedFlg;
    }

    /**
     * isClosedFlgに値をセットする。
     */
    public static void setClosedFlg(boolean isClosedFlg) {
        com.syreria.app.photo_receiver.ControlFFIR.isClosedFlg = isClosedFlg;
    }

    /**
     * isNotCallDisconnectFlgにアクセスする。
     * @return isNotCallDisconnectFlg
     */
    private static boolean isNotCallDisconnectFlg() {
        return isNotCallDisconnectFlg;
    }

    /**
     * isNotCallDisconnectFlgに値をセットする。
     */
    private static void setNotCallDisconnectFlg(boolean isNotCallDisconnectFlg) {
        com.syreria.app.photo_receiver.ControlFFIR.isNotCallDisconnectFlg = isNotCallDisconnectFlg;
    }

    /**
     * m_lastEventTypeにアクセスする。
     * @return m_lastEventType
     */
    public static int getLastEventType() {
        return m_lastEventType;
    }

    /**
     * These setters write the single-element arrays that ReadImageInfo copies from; any index
     * other than 0 throws ArrayIndexOutOfBoundsException.
     */
    public void SetstrInternalNameArrayElement(int index, String strInternalName) {
        m_strInternalNameArray[index] = strInternalName;
    }

    public void SetstrCaptureDateTimeArrayElement(int index, String strCaptureDateTime) {
        m_strCaptureDateTimeArray[index] = strCaptureDateTime;
    }

    public void SetformatArrayElement(int index,int format) {
        m_formatArray[index] = format;
    }

    public void SetformatThumbnailArrayElement(int index,int formatThumbnail) {
        m_formatThumbnailArray[index] = formatThumbnail;
    }

    public void SetdataSizeArrayElement(int index,long dataSize){
        m_dataSizeArray[index] = dataSize;
    }

    public void SetdataSizeThumbnailArrayElement(int index,int dataSizeThumbnail){
        m_dataSizeThumbnailArray[index] = dataSizeThumbnail;
    }

    public void SetpixelWidthArrayElement(int index,int pixelWidth){
        m_pixelWidthArray[index] = pixelWidth;
    }

    public void SetpixelHeightArrayElement(int index,int pixelHeight) {
        m_pixelHeightArray[index] = pixelHeight;
    }

    public void SetpixelWidthThumbnailArrayElement(int index,int pixelWidthThumbnail) {
        m_pixelWidthThumbnailArray[index] = pixelWidthThumbnail;
    }

    public void SetpixelHeightThumbnailArrayElement(int index,int pixelHeightThumbnail) {
        m_pixelHeightThumbnailArray[index] = pixelHeightThumbnail;
    }

    public void SetOrientationArrayElement(int index,int Orientation){
        m_orientation[index] = Orientation;
    }

    public void SetRealFileFormatArrayElement(int index,int realFileFormat){
        m_realFileFormat[index] = realFileFormat;
    }
    
    public DeviceProp[] getDevicePropAll() {
        return m_DevicePropAll;
    }

    public void SetNumberOfDevicePropCode(Long code) {
        m_numberOfDevicePropCode = code;
    }

    public void SetDevicePropCodes(int codes) {
        m_devicePropCodes = codes;
    }

    public long getReceiveRemoteImageDataSize() {
        return m_ReceiveDataSize;
    }

    public long getPostImageDataSize() {
        return m_GetPostImageSize;
    }

    /**
     * Sizes the property table for cnt entries and starts a new value map; the per-index setters
     * and GetDevicePropDescAll depend on it, and an index at or above cnt throws.
     */
    public void CreateDevicePropInfo(int cnt) {

        PhotoGateUtil.writeLog("ControlFFIR", "GetDevicePropDescAll_cnt : " + String.valueOf(cnt));

        m_DevicePropAll = new DeviceProp[cnt];
        // valueを初期化
        for(int i = 0 ; i < m_DevicePropAll.length ; i++ ) {
            m_DevicePropAll[i] = new DeviceProp();
        }

        m_DevicePropertyCode     = new int[cnt];
        m_DataType               = new int[cnt];
        m_GetSet                 = new int[cnt];
        m_FactoryDefaultValue    = new int[cnt];
        m_CurrentValue           = new long[cnt];
        m_FormFlag               = new int[cnt];
        m_MinimumValue           = new long[cnt];
        m_MaximumValue           = new long[cnt];
        m_StepSize               = new int[cnt];
        m_NumberOfValues         = new int[cnt];

        m_ValuesMap = new HashMap<>();

    }

    public void SetDevicePropertyCode(int index, int value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetDevicePropertyCode_index : " + String.valueOf(index) + ", value " + String.valueOf(value));

        m_DevicePropertyCode[index] = value;
    }

    public void SetDataType(int index, int value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetDataType_index : " + String.valueOf(index) + ", value " + String.valueOf(value));

        m_DataType[index] = value;
    }

    public void SetGetSet(int index, int value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetGetSet_index : " + String.valueOf(index) + ", value " + String.valueOf(value));

        m_GetSet[index] = value;
    }

    public void SetFactoryDefaultValue(int index, int value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetFactoryDefaultValue_index : " + String.valueOf(index) + ", value " + String.valueOf(value));

        m_FactoryDefaultValue[index] = value;
    }

    public void SetCurrentValue(int index, int value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetCurrentValue_index : " + String.valueOf(index) + ", value " + String.valueOf(value));

        m_CurrentValue[index] = value;
    }

    public void SetFormFlag(int index, int value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetFormFlag_index : " + String.valueOf(index) + ", value " + String.valueOf(value));

        m_FormFlag[index] = value;
    }

    public void SetMinimumValue(int index, int value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetMinimumValue_index : " + String.valueOf(index) + ", value " + String.valueOf(value));

        m_MinimumValue[index] = value;
    }

    public void SetMaximumValue(int index, int value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetMaximumValue_index : " + String.valueOf(index) + ", value " + String.valueOf(value));

        m_MaximumValue[index] = value;
    }

    public void SetStepSize(int index, int value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetStepSize_index : " + String.valueOf(index) + ", value " + String.valueOf(value));

        m_StepSize[index] = value;
    }

    /**
     * Also allocates the value list for this index, which SetDevicePropValues then fills; filling
     * an index before this call throws NullPointerException.
     */
    public void SetNumberOfValues(int index, int value) {

        m_NumberOfValues[index] = value;

        PhotoGateUtil.writeLog("ControlFFIR", "SetNumberOfValues_value : " + String.valueOf(value) );
        long[] values = new long[value];
        m_ValuesMap.put(index, values);

    }

    public void SetDevicePropValues(int index, int index_2, String value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetDevicePropValues_value : " + value );

        // Values are hex text, and one longer than 8 digits keeps only its last 8: 1A2B3C4D5E
        // becomes 2B3C4D5E, which is 725372254.
        if (value.length() > 8)
        {
            // 下8桁を取得
            String convValue = value.substring(value.length() - 8);

            PhotoGateUtil.writeLog("ControlFFIR", "SetDevicePropValues_convValue : " + convValue );

            m_ValuesMap.get(index)[index_2] = Long.parseLong(convValue, 16);
        }
        else
        {
            m_ValuesMap.get(index)[index_2] = Long.parseLong(value, 16);
        }

    }


    /**
     * Asks the SDK for every property description, then copies the parallel arrays into
     * m_DevicePropAll entry by entry, attaching value lists only for entries with a non-zero
     * count. Returns 0 or the SDK error code; a table not yet sized by CreateDevicePropInfo also
     * ends in GetErrorNumber through the catch.
     */
    public long GetDevicePropDescAll(){
        long Ret;
        try{
            PhotoGateUtil.writeLog("ControlFFIR", "GetDevicePropDescAll  -- start");
            Ret = Java_SDK_GetDevicePropDescAll(m_hCamera);
            if(Ret == -1){
                throw new  Exception();
            }

            for(int i = 0 ; i < m_DevicePropAll.length ; i++ ){
                m_DevicePropAll[i].devicePropertyCode   = m_DevicePropertyCode[i];
                m_DevicePropAll[i].dataType             = m_DataType[i];
                m_DevicePropAll[i].getSet               = m_GetSet[i];
                m_DevicePropAll[i].factoryDefaultValue  = m_FactoryDefaultValue[i];
                m_DevicePropAll[i].currentValue         = m_CurrentValue[i];
                m_DevicePropAll[i].minimumValue         = m_MinimumValue[i];
                m_DevicePropAll[i].maximumValue         = m_MaximumValue[i];
                m_DevicePropAll[i].stepSize             = m_StepSize[i];
                m_DevicePropAll[i].numberOfValues       = m_NumberOfValues[i];

                if (m_DevicePropAll[i].numberOfValues!= 0) {

                    m_DevicePropAll[i].values = m_ValuesMap.get(i);
                }
            }

            Ret = 0L;

        }catch (Exception e) {
            Ret = GetErrorNumber();
        }

        PhotoGateUtil.writeLog("ControlFFIR", "GetDevicePropDescAll  -- end");

        return Ret;
    }

    /**
     * 1 while another SDK call holds the busy flag; otherwise 0 or the SDK error code.
     */
    public long GetDeviceProp(){
        long Ret;
        if (mSDKCommunication == true) {
            return 1;
        }

        mSDKCommunication = true;

        try{

            PhotoGateUtil.writeLog("ControlFFIR", "GetDeviceProp  -- start");
                Ret = Java_SDK_GetDevicePropValue(m_hCamera);
                if(Ret == -1){
                    throw new  Exception();
                }

                Ret = 0L;

        }catch (Exception e) {
            Ret = GetErrorNumber();
        }

        PhotoGateUtil.writeLog("ControlFFIR", "GetDeviceProp  -- end");

        mSDKCommunication = false;

        return Ret;
    }

    /**
     * Returns 0 without sending while a movie records, 1 while another SDK call runs, else 0 or
     * the SDK error code.
     */
    public long SetDevicePropValue(int devicePropCode , int index, long value){
       long Ret = 0L;
        if (mMoving == true) {
            return Ret;
        }
        if (mSDKCommunication == true) {

            PhotoGateUtil.writeLog("ControlFFIR", "SetDevicePropValue : Cancel");
            return 1;
        }
        mSDKCommunication = true;
        try{
            if(Java_SDK_SetDevicePropValue(m_hCamera,devicePropCode,index,value) == -1){
                throw new Exception();
            }
        }catch (Exception e){
            Ret = GetErrorNumber();
        }
        mSDKCommunication = false;
        return Ret;
    }

	/************************************************************************
	 *		カメラ情報/状態の取得
	 ***********************************************************************/

	/**
	 * デバイス情報要求
	 */
	public long GetDeviceInfo() {

		int iRet = 0;
		long ret = 0;

		// Same busy guard: 1 means the request was skipped.
		if( mSDKCommunication ){
			PhotoGateUtil.writeLog("ControlFFIR","GetDeviceInfo : Cancel");
			return 1;
		}
		mSDKCommunication = true;

		try {
			iRet = Java_SDK_GetDeviceInfo(m_hCamera);
			PhotoGateUtil.writeLog("ControlFFIR","GetDeviceInfo:"+String.valueOf(iRet));
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}
		mSDKCommunication = false;
		return ret ;
	}


	/************************************************************************
	 *		ズーム関連
	 ***********************************************************************/

	/**
	 * 固定速度でズーム動作
	 * @param func_code :[IN]ズーム速度
	 * @param command_arg :[IN]ステップ指定
	 */
	public long StepZoom(long func_code, long command_arg) {

		int iRet = 0;
		long ret = 0;

		// Rejected during any SDK call or a continuous zoom; a step holds both flags only for its
		// own length.
		if( mSDKCommunication || mZooming ){
			PhotoGateUtil.writeLog("ControlFFIR","zoomDirection : Cancel");
			return 1;
		}
		mSDKCommunication = true;
		mZooming = true;

		try {
			PhotoGateUtil.writeLog("ControlFFIR", "StepZoom  -- start");
			iRet = Java_SDK_StepZoom(m_hCamera, func_code, command_arg);
			if (iRet == -1) {
				throw new Exception();
			}

		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR", "StepZoom  -- finish, returnCode : " + String.valueOf(iRet));

		mSDKCommunication = false;
		mZooming = false;

		return ret ;
	}


	/**
	 * スタート連続ズーム
	 * @param func_code :[IN]ズーム速度
	 * @param command_arg :[IN]ステップ指定
	 */
	public long StartZoom(long func_code, long command_arg) {

		int iRet = 0;
		long ret = 0;

		if( mSDKCommunication || mZooming ){
			PhotoGateUtil.writeLog("ControlFFIR","StartZoom : Cancel");
			return 1;
		}
		mSDKCommunication = true;
		mZooming = true;

		try {
			PhotoGateUtil.writeLog("ControlFFIR", "StartZoom  -- start");
			iRet = Java_SDK_StartZoom(m_hCamera, func_code, command_arg);
			if (iRet == -1) {
				throw new Exception();
			}

		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR", "StartZoom  -- finish, returnCode : " + String.valueOf(iRet));

		// ズーミング中フラグはStopZoomで解除する
		mSDKCommunication = false;

		return ret ;
	}

	/**
	 * 動作ズームを停止させる
	 */
	public long StopZoom() {

		int iRet = 0;
		long ret = 0;

		if( mSDKCommunication ){
			PhotoGateUtil.writeLog("ControlFFIR","StopZoom : Cancel");
			return 1;
		}
		mSDKCommunication = true;

		// With no zoom running, or after a camera disconnect, there is nothing to stop: both flags
		// are released and 0 returned.
		if(!mZooming || m_bIsClosedRequest){
			mZooming = false;
			mSDKCommunication = false;
			return 0;
		}

		try {
			PhotoGateUtil.writeLog("ControlFFIR", "StopZoom  -- start");
			iRet = Java_SDK_StopZoom(m_hCamera);
			if (iRet == -1) {
				throw new Exception();
			}

		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR", "StopZoom  -- finish, returnCode : " + String.valueOf(iRet));

		mSDKCommunication = false;
		mZooming = false;

		return ret ;
	}

	/************************************************************************
	 *		写真関連
	 ***********************************************************************/

	/**
	 * Open捕捉の開始
	 * @param is_socket :[IN]trueの場合、追加ポートのソケットを生成する
	 */
	public long InitiateOpenCapture(boolean is_socket) {

		int iRet = 0;
		long ret = 0;

		// Idempotent while open: a second call returns 0 until TerminateOpenCapture or Close
		// clears mCaptuer.
		if(mCaptuer){
			// 既にこのフローを通過している
			return 0;
		}

		if( mSDKCommunication ){
			PhotoGateUtil.writeLog("ControlFFIR","InitiateOpenCapture : Cancel");
			return 1;
		}
		mSDKCommunication = true;

		try {
			PhotoGateUtil.writeLog("ControlFFIR","InitiateOpenCapture  -- start");

			// Lollipop and later split the open into two SDK phases with the extra sockets opened
			// between them; earlier versions make one call.
			if (PhotoGateUtil.isOverLollipop()) {
				PhotoGateUtil.writeLog("ControlFFIR", "InitiateOpenCapturePhase1 Start");

				iRet = Java_SDK_InitiateOpenCapturePhase1(m_hCamera, 30000);
				PhotoGateUtil.writeLog("ControlFFIR", String.format("InitiateOpenCapturePhase1 return [0x%04d]", iRet));

				if (iRet == 0x0000) {
					isCreateSocketSuccess = true;
					if(is_socket) {
						PhotoGateUtil.writeLog("ControlFFIR", "Start Set socket portNo[55741], [55742]");

						// 別スレッドでソケットを生成し、完了を待つ
						Thread createSocketThread = new Thread(new Runnable() {
							// Opens the through and event ports, 55741 and 55742, one after the
							// other, stopping at the first failure.
							public void run() {
								isCreateSocketSuccess = true;
								for (SOCKET_PORT_NO port : SOCKET_PORT_NO.values()) {
									// ベースポート[55740]は除外
									if (port.getPortNo() != SOCKET_PORT_NO.PORT_BASE_SOCK.getPortNo()) {
										PhotoGateUtil.writeLog("ControlFFIR", String.format("Start SDK_SetOpenSocket portNo[%d]", port.getPortNo()));
										if (SDK_SetOpenSocket(port.getPortNo()) != 0) {
											PhotoGateUtil.writeLog("ControlFFIR", "Failed Creat Socket");
											isCreateSocketSuccess = false;
											break;
										}
									}
								}
							}
						});

						createSocketThread.start();
						// join makes the caller wait until both sockets are tried before phase 2.
						createSocketThread.join();
					}
					// Phase 2 runs only when the socket flag holds; when is_socket is false no
					// socket is made and the flag stays true.
					if (isCreateSocketSuccess) {
						PhotoGateUtil.writeLog("ControlFFIR", "InitiateOpenCapturePhase2 Start");
						iRet = Java_SDK_InitiateOpenCapturePhase2(m_hCamera, 30000);
						PhotoGateUtil.writeLog("ControlFFIR", String.format("InitiateOpenCapturePhase2 return [0x%04d]", iRet));
					}
				}

				// ソケット生成に失敗した場合は-1を返す
				if (!isCreateSocketSuccess) {
					// A socket failure returns -1 directly rather than an SDK error code.
					iRet = -1;
					ret = -1;
				} else if (iRet == -1) {
					throw new Exception();
				}
			} else {
				iRet = Java_SDK_InitiateOpenCapture(m_hCamera, 30000);
				if (iRet == -1) {
					throw new Exception();
				}
			}

			// Marked open after any path that did not throw.
			mCaptuer = true;
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","InitiateOpenCapture  -- finish, returnCode : " + String.valueOf(iRet));
		mSDKCommunication = false;
		return ret ;
	}

	/**
	 * Open捕捉のキャンセル
	 */
	public long TerminateOpenCapture() {

		int iRet = 0;
		long ret = 0;

		if(!mCaptuer){
			// 既にこのフローを通過している
			return 0;
		}

		// After a camera disconnect the capture is only marked closed locally.
		if(m_bIsClosedRequest){
			// 既に切断されている
			mCaptuer = false;
			return 0;
		}

		if( mSDKCommunication ){
			PhotoGateUtil.writeLog("ControlFFIR","TerminateOpenCapture : Cancel");
			return 1;
		}
		mSDKCommunication = true;

		try {
			PhotoGateUtil.writeLog("ControlFFIR","TerminateOpenCapture  -- start");
			iRet = Java_SDK_TerminateOpenCapture(m_hCamera);
			if (iRet == -1) {
				throw new Exception();
			}
			// The flag stays set when the SDK call fails, so a later call tries again.
			mCaptuer = false;
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","TerminateOpenCapture  -- finish, returnCode : " + String.valueOf(iRet));
		mSDKCommunication = false;
		return ret ;
	}

	/**
	 * スルー画の要求
	 */
	public long GetThroughPicture(byte[] dst_data, long dataSizeGet, boolean dataSizeChange) {
		// Returns the raw SDK result, -1 included; GetErrorNumber only refreshes m_ERRCode. No
		// busy flag is taken here.
		if(m_bIsClosedRequest){
			// 既に切断されている
			return 0;
		}

		int iRet = 0;
		try{
			mThroughPictGetting = true;
			iRet = Java_SDK_GetThroughPicture(m_hCamera, dataSizeGet, dst_data, dataSizeChange);
			mThroughPictGetting = false;

			if (iRet == -1) {
				throw new Exception();
			}
		}catch(Exception e){
			GetErrorNumber();
			mThroughPictGetting = false;
		}
		return iRet;
	}
	/************************************************************************
	 *		動画関係
	 ***********************************************************************/

	/**
	 * 動画捕捉の終了
	 */
	public long TerminateMovieCapture() {

		int iRet = 0;
		long ret = 0;

		if( mSDKCommunication ){
			PhotoGateUtil.writeLog("ControlFFIR","TerminateMovieCapture : Cancel");
			return 1;
		}
		mSDKCommunication = true;

		// If the session is already closed the recording flag is just cleared and 0 returned.
		if(isClosedFlg()){

			mSDKCommunication = false;
			mMoving = false;
			return 0;
		}


		try {
			PhotoGateUtil.writeLog("ControlFFIR","TerminateMovieCapture  -- start");
			iRet = Java_SDK_TerminateMovieCapture(m_hCamera);
			if (iRet == -1) {
				throw new Exception();
			}

		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","TerminateMovieCapture  -- finish, returnCode : " + String.valueOf(iRet));
		mSDKCommunication = false;
		mMoving = false;
		return ret ;
	}

	/**
	 * 動画捕捉の開始
	 */
	public long InitiateMovieCapture() {

		int iRet = 0;
		long ret = 0;

		if( mSDKCommunication ){
			PhotoGateUtil.writeLog("ControlFFIR","InitiateMovieCapture : Cancel");
			return 1;
		}
		mSDKCommunication = true;

		try {
			PhotoGateUtil.writeLog("ControlFFIR","InitiateMovieCapture  -- start");
			iRet = Java_SDK_InitiateMovieCapture(m_hCamera);
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","InitiateMovieCapture  -- finish, returnCode : " + String.valueOf(iRet));
		mSDKCommunication = false;
		// Recording is marked only on success, and then blocks the still-capture calls.
		mMoving = ret == 0;
		return ret ;
	}

	/************************************************************************
	 *		静止画関係
	 ***********************************************************************/

	/**
	 * 静止画捕捉
	 */
	public long InitiateCapture() {

		int iRet = 0;
		long ret = 0;

		// While a movie records, still capture returns 0 without calling the SDK.
		if (mMoving) {
			return 0;
		}

		if( mSDKCommunication ){
			PhotoGateUtil.writeLog("ControlFFIR","InitiateCapture : Cancel");
			return 1;
		}
		mSDKCommunication = true;

		try {
			PhotoGateUtil.writeLog("ControlFFIR","InitiateCapture  -- start");
			iRet = Java_SDK_InitiateCapture(m_hCamera);
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","InitiateCapture  -- finish, returnCode : " + String.valueOf(iRet));
		mSDKCommunication = false;
		return ret ;
	}

	/**
	 * 静止画捕捉のキャンセル
	 */
	public long CancelInitiateCapture() {

		int iRet = 0;
		long ret = 0;

		if (mMoving) {
			return 0;
		}

		if( mSDKCommunication ){
			PhotoGateUtil.writeLog("ControlFFIR", "CancelInitiateCapture : Cancel");
			return 1;
		}
		mSDKCommunication = true;

		try {
			PhotoGateUtil.writeLog("ControlFFIR", "CancelInitiateCapture  -- start");
			iRet = Java_SDK_CancelInitiateCapture(m_hCamera);
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","CancelInitiateCapture  -- finish, returnCode : " + String.valueOf(iRet));
		mSDKCommunication = false;
		return ret ;
	}

	/**
	 * ポストビュー要求
	 */
	public long GetPostview(byte[] dst_data, long dataSizeGet) {

		int iRet = 0;
		long ret = 0;

		if (mMoving) {
			return 0;
		}

		if( mSDKCommunication ){
			PhotoGateUtil.writeLog("ControlFFIR", "GetPostview : Cancel");
			return 1;
		}
		mSDKCommunication = true;

		PhotoGateUtil.writeLog("ControlFFIR", "GetPostview  -- start");
		try {
			iRet = Java_SDK_GetPostview(m_hCamera, dst_data, dataSizeGet);
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR", "GetPostview  -- finish, returnCode : " + String.valueOf(iRet));
		mSDKCommunication = false;
		return ret ;
	}

	/************************************************************************
	 *		写真撮影関係
	 ***********************************************************************/

	/**
	 * S1ロック要求
	 */
	public long LockS1Lock(long lockmode) {
		long ret = 0;
		int iRet = 0;

		// These shutter-button and exposure calls skip the busy flag; only a running movie stops
		// them.
		if (mMoving) {
			return 0;
		}

		try {
			PhotoGateUtil.writeLog("ControlFFIR","LockS1Lock  -- start");
			iRet = Java_SDK_LockS1Lock(m_hCamera, lockmode);
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret = GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","LockS1Lock  -- finish, returnCode : " + String.valueOf(iRet));
		return ret;
	}


	/**
	 * S1ロック解除要求
	 */
	public long UnlockS1Lock() {
		long ret = 0;
		int iRet = 0;

		if (mMoving) {
			return 0;
		}

		try {
			PhotoGateUtil.writeLog("ControlFFIR","UnlockS1Lock  -- start");
			iRet = Java_SDK_UnlockS1Lock(m_hCamera);
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret = GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","UnlockS1Lock  -- finish, returnCode : " + String.valueOf(iRet));
		return ret;
	}


	/**
	 * シャッタースピード変更要求
	 */
	public long StepShutterSpeed(long direction) {
		long ret = 0;
		int iRet = 0;

		if (mMoving) {
			return 0;
		}

		try {
			PhotoGateUtil.writeLog("ControlFFIR","StepShutterSpeed  -- start");
			iRet = Java_SDK_StepShutterspeed(m_hCamera, direction);
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret = GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","StepShutterSpeed  -- finish, returnCode : " + String.valueOf(iRet));
		return ret;
	}


	/**
	 * F値変更要求
	 */
	public long StepFnumber(long direction) {
		long ret = 0;
		int iRet = 0;

		if (mMoving) {
			return 0;
		}

		try {
			PhotoGateUtil.writeLog("ControlFFIR","StepFnumber  -- start");
			iRet = Java_SDK_StepFnumber(m_hCamera, direction);
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret = GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","StepFnumber  -- finish, returnCode : " + String.valueOf(iRet));
		return ret;
	}


	/**
	 * 露出補正変更要求
	 */
	public long StepExposureBias(long direction) {
		long ret = 0;
		int iRet = 0;

		if (mMoving) {
			return 0;
		}

		try {
			PhotoGateUtil.writeLog("ControlFFIR","StepExposureBias  -- start");
			iRet = Java_SDK_StepExposureBias(m_hCamera, direction);
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret = GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","StepExposureBias  -- finish, returnCode : " + String.valueOf(iRet));
		return ret;
	}


	/************************************************************************
	 *		レスポンス関係
	 ***********************************************************************/

	/**
	 * ポーリング休止
	 */
	public long PausePolling() {
		long ret = 0;

		if(m_bIsClosedRequest){
			// 既に切断されている
			return 0;
		}

		// The native call returns nothing, so the result is 0 unless it throws.
		try {
			PhotoGateUtil.writeLog("ControlFFIR","PausePolling  -- start");
			Java_SDK_PausePolling(m_hCamera);
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","PausePolling  -- finish, returnCode : " + String.valueOf(ret));
		return ret ;
	}


	/**
	 * ポーリング再開
	 */
	public long ResumePolling() {
		long ret = 0;

		if(m_bIsClosedRequest){
			// 既に切断されている
			return 0;
		}

		try {
			PhotoGateUtil.writeLog("ControlFFIR","ResumePolling  -- start");
			Java_SDK_ResumePolling(m_hCamera);
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","ResumePolling  -- finish, returnCode : " + String.valueOf(ret));
		return ret ;
	}

	/**
	 * 品名コード取得
	 */
	public long GetDeviceModelInfo(ModelInfo modelInfo) {
		long ret = 0;

		try {
			PhotoGateUtil.writeLog("ControlFFIR","SDK_GetDeviceModelInfo -- start");
			// The SDK fills the two arrays of modelInfo; the product name is converted only when
			// the first character code is non-zero, so an empty name stays unset.
			ret = Java_SDK_GetDeviceModelInfo(m_hCamera, modelInfo.vendorExtensionDesc, modelInfo.wProductNameCharCode);
			if (ret != 0) {
				throw new Exception();
			}
			if (modelInfo.wProductNameCharCode[0] != 0) {
				modelInfo.setProductName(PhotoGateUtil.chageShortToString(modelInfo.wProductNameCharCode));
			}
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}
		PhotoGateUtil.writeLog("ControlFFIR",String.format("SDK_GetDeviceModelInfo productName[%s] -- end", modelInfo.getProductNameWithNoSpace()));
		return ret ;
	}

	public static void setmMoving(boolean isMoving) {
		mMoving = isMoving;
	}

	/**
	 * Releases the GPS loop's wait: notify wakes the waiter, which re-reads the field after this
	 * block ends and sees inum. 1 lets the loop send location, any other non-zero value skips the
	 * send, 0 keeps it waiting. The field then refers to a new Integer, so later synchronized
	 * blocks lock that object.
	 */
	public synchronized void releseGPSRoop(int inum){
		try{
			synchronized (isGPSSenderFlg){
				isGPSSenderFlg.notify();
				isGPSSenderFlg = inum;
			}
		} catch (Exception e){
			PhotoGateUtil.writeLog("GPSInfoSenderActivity",e.getMessage());
		}
	}

    // 共通ルール判定(機種リスト)
    public boolean checkExceptionRuleCameraProduct(String[] cameraProductName) {
        // Reads the model name from the camera on every call and checks for an exact,
        // case-sensitive match in the list.
        PhotoGateUtil.writeLog("ControlFFIR", "--> checkExceptionRuleCameraProduct");

        // 機種名を取得
        ModelInfo info = new ModelInfo();
        GetDeviceModelInfo(info);
        String cameraProduct = info.getProductName();

        // 機種リストにマッチするモデルの場合はtrue
        for (String productName : cameraProductName) {
            if (cameraProduct.equals(productName)) {
                PhotoGateUtil.writeLog("ControlFFIR", "<-- checkExceptionRuleCameraProduct");
                return true;
            }
        }
        PhotoGateUtil.writeLog("ControlFFIR", "<-- checkExceptionRuleCameraProduct");
        return false;
    }

    /**
     * Connects a TCP socket to the camera on portNo over the Wi-Fi network and hands its
     * descriptor to the SDK with the port. Returns the SDK result, 0 meaning success, or -1 if no
     * connection was made.
     */
    public int SDK_SetOpenSocket(int portNo) {
        PhotoGateUtil.writeLog("ControlFFIR", "SetOpenSocket Called.");

        // 使用可能なネットワークを取得
        ConnectivityManager connectivityManager = getConnectivityManager();
        // The process is bound to a Wi-Fi network so later sockets also use it; with several Wi-Fi
        // networks the last one listed wins, and with none the default factory is used.
        Network[] nwArray = connectivityManager.getAllNetworks();

        // 初期値セット
        SocketFactory socketFactory = SocketFactory.getDefault();

        // Wifiのネットワークにプロセスをバインドし、そのSocketFactoryを使用する
        for ( Network nw : nwArray) {
            // Nwの種類を取得
            NetworkCapabilities nwCap = connectivityManager.getNetworkCapabilities(nw);
            // Wifiのみを対象とする。それ以外は無視する
            if ( nwCap.hasTransport( NetworkCapabilities.TRANSPORT_WIFI ) ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PhotoGateUtil.writeLog("ControlFFIR", "bindProcessToNetwork:" + connectivityManager.bindProcessToNetwork(nw));
                } else {
                    PhotoGateUtil.writeLog("ControlFFIR", "setProcessDefaultNetwork:" + ConnectivityManager.setProcessDefaultNetwork(nw));
                }
                socketFactory = nw.getSocketFactory();
            }
        }

        // ディスクリプタを取得するソケット
        Socket cameraSocket = null;

        InetAddress inetAdress = null;

        int sock = -1;
        //IPアドレスとポート番号を指定してディスクリプタを取得
        try {
            PhotoGateUtil.writeLog("ControlFFIR", "socketFactory.createSocket Start.");

            // Socketを生成
            if (isEmulator) {
                inetAdress = InetAddress.getByAddress(PhotoGateUtil.convertIPAddressFromStringToByteArray(System.getProperty("camera.address", EMULATOR_IP_ADDRESS)));
            } else {
                // The camera address is the setting camera.address, 192.168.0.1 by default; isEmulator switches the default to 192.168.1.200.
                inetAdress = InetAddress.getByAddress(PhotoGateUtil.convertIPAddressFromStringToByteArray(System.getProperty("camera.address", CAMERA_IP_ADDRESS)));
            }

            cameraSocket = socketFactory.createSocket();
            // Connect timeout of 10 s.
            cameraSocket.connect(new InetSocketAddress(inetAdress, portNo),10000);
            PhotoGateUtil.writeLog("ControlFFIR", String.format("isConnected : %s", String.valueOf(cameraSocket.isConnected())));

            // ログ出力
            PhotoGateUtil.writeLog("ControlFFIR", String.format("IPAddress :[%s], portNo:[%d], isConnected : %s", inetAdress.getHostAddress(), portNo, String.valueOf(cameraSocket.isConnected())));

            // 接続している場合はSDKにFDを引き渡す
            if (cameraSocket.isConnected()) {
                PhotoGateUtil.writeLog("ControlFFIR", "Socket is Connected.");
                ParcelFileDescriptor sockFD = ParcelFileDescriptor.fromSocket(cameraSocket);
                PhotoGateUtil.writeLog("ControlFFIR", String.format("isConnected : %s", String.valueOf(cameraSocket.isConnected())));
                // The port number is passed on with the descriptor, so the SDK can tell which of
                // the SOCKET_PORT_NO channels this socket is for.
                // A host without socket descriptors (Robolectric's fromSocket gives null) passes minus the local port; the SDK finds that socket.
                int rtn = Java_SDK_SetOpenSocket(m_hCamera, sockFD != null ? sockFD.detachFd() : -cameraSocket.getLocalPort(), portNo);
                // fromSocket holds a duplicate of the socket's descriptor, so closing the Java
                // socket leaves the detached copy open for the SDK.
                cameraSocket.close();
                PhotoGateUtil.writeLog("ControlFFIR", String.format("Java_SDK_SetOpenSocket return [%d]", rtn));
                sock = rtn;
            } else {
                PhotoGateUtil.writeLog("ControlFFIR", "Socket is not Connected.");
            }
        } catch (UnknownHostException e) {
            PhotoGateUtil.writeLog("ControlFFIR", "UnknownHostException", e, true);
        } catch (IOException e) {
            PhotoGateUtil.writeLog("ControlFFIR", "IOException", e, true);
        } catch (Exception e) {
            PhotoGateUtil.writeLog("ControlFFIR", "Exception", e, true);
        }
        PhotoGateUtil.writeLog("ControlFFIR", String.format("SetOpenSocket Return[%d]", sock));

        // 失敗時の処理
        if (sock != 0) {
            // Socketが取得できていたら閉じる
            if (cameraSocket != null) {
                // Any non-zero result closes the socket if there is one and pauses 5 s on the
                // shared lock before returning.
                try {
                    cameraSocket.close();
                } catch (IOException e) {
                    Log.d("DEBUG", "CLose IOException occurred.");
                }
            }

            // Socketの生成完了を待つ
            PhotoGateUtil.writeLog("ControlFFIR", "Wait Create Socket.");
            try {
                synchronized (lock) {
                    lock.wait(5000);
                }
            } catch (InterruptedException e) {
                PhotoGateUtil.writeLog("ControlFFIR", "Failed Wait Create Socket.");
            }
        }
        return sock;
    }

    /**
     * 二重スロット設定取得
     *
     * @return ArrayList<Long> リターン値とdualSlotStatus
     */
    public ArrayList<Long> GetDualSlotStatus() {
        // Returns [result, status]; status comes from m_dualSlotStatus after the call and is 0 on
        // failure.
        ArrayList<Long> al = new ArrayList<Long>();
        long rtn;
        int dualSlotStatus;

        try {
            // 二重スロット状態取得
            rtn = Java_SDK_GetDualSlotStatus(m_hCamera);
            if(rtn == -1) {
                throw new Exception();
            }
            dualSlotStatus = m_dualSlotStatus;
        } catch (Exception e) {
            // エラー番号取得
            rtn = GetErrorNumber();
            dualSlotStatus = 0;
        }

        al.add(0, rtn);
        al.add(1, (long)dualSlotStatus);

        return al;
    }

    /**
     * 二重スロット設定
     *
     * @param status カードスロット
     */
    public long SetDualSlotStatus(int status) {
        // Results other than -1 pass through as is; only -1 is replaced by the error code.
        long rtn;

        try {
            // 二重スロット状態設定
            rtn =Java_SDK_SetDualSlotStatus(m_hCamera, status);
            if(rtn == -1) {
                throw new Exception();
            }
        } catch (Exception e) {
            // エラー番号取得
            rtn = GetErrorNumber();
        }

        return rtn;
    }

    /**
     * ドライブモード取得
     *
     * @return ArrayList<Long> リターン値とdriveMode
     */
    public ArrayList<Long> GetDriveMode() {
        // Returns [result, mode]; mode comes from m_driveMode after the call and is 0 on failure.
        ArrayList<Long> al = new ArrayList<Long>();
        long rtn;
        int driveMode;

        try {
            // ドライブモード取得
            rtn = Java_SDK_GetDriveMode(m_hCamera);
            if(rtn == -1) {
                throw new Exception();
            }
            driveMode = m_driveMode;
        } catch (Exception e) {
            // エラー番号取得
            rtn = GetErrorNumber();
            driveMode = 0;
        }

        al.add(0, rtn);
        al.add(1, (long)driveMode);

        return al;
    }

    /**
     * ドライブモード設定
     *
     * @param mode ドライブモード
     */
    public long SetDriveMode(int mode) {
        long rtn;

        try {
            // ドライブモード設定
            rtn =Java_SDK_SetDriveMode(m_hCamera, mode);
            if(rtn == -1) {
                throw new Exception();
            }
        } catch (Exception e) {
            // エラー番号取得
            rtn = GetErrorNumber();
        }

        return rtn;
    }

    /**
     * 送信オブジェクト情報設定
     * @param info_dataset  付加情報
     * @param dataset_length  付加情報のデータ長
     */
    public long FmSendObjectInfo(String info_dataset, int dataset_length) {
        // The SDK result is returned as is, errors included; GetErrorNumber is used only if the
        // call throws.
        long rtn;

        try {
            rtn = Java_SDK_FmSendObjectInfo(m_hCamera, info_dataset, dataset_length);
        } catch (Exception e) {
            // エラー番号取得
            rtn = GetErrorNumber();
        }
        return rtn;
    }

    /**
     * オブジェクト送信
     * @param   image_dataset   送信データ
     * @param   dataset_length  送信データのデータ長
     * @return  err_code　　　　エラーコード
     */
    public long FmSendPartialObject(byte[] image_dataset, int dataset_length) {
        long rtn;

        try {
            rtn = Java_SDK_FmSendPartialObject(m_hCamera, image_dataset, dataset_length);
        } catch (Exception e) {
            // エラー番号取得
            rtn = GetErrorNumber();
        }
        return rtn;
    }

    /**
     * 送信中のファームデータを設定
     * @param   partial_dataset  送信中データ
     * @param   dataset_length   転送データ長
     * @return  err_code
     */
    public long SetFmPartialObject(byte[] partial_dataset, int dataset_length) {
        long rtn;

        try {
            // ファーム転送部分サイズ設定
            m_firmwarePartialDataSize = dataset_length;

            // The size is stored before the SDK call so the chunk-request callback (event 49) can
            // return it to the SDK.
            rtn = Java_SDK_SetFmPartialObject(m_hCamera, partial_dataset, dataset_length);
        } catch (Exception e) {
            // エラー番号取得
            rtn = GetErrorNumber();
        }
        return rtn;
    }

    /**
     * プロパティ値取得<br>
     * <br>
     * @param   code   プロパティコード
     * @return  ArrayList<Long> リターン値とvalue
     */
    public ArrayList<Long> GetDevicePropValueInt(long code) {
        // Returns [result, value]; value is read from m_propValue after the call and is 0 on
        // failure.
        long rtn = 0;
        ArrayList<Long> al = new ArrayList<Long>();
        int value;

        try {
            rtn = Java_SDK_GetDevicePropValueInt(m_hCamera, code);
            if(rtn == -1) {
                throw new Exception();
            }
            value = m_propValue;
        }
        catch (Exception e)	{
            // エラー番号取得
            rtn = GetErrorNumber();
            value = 0;
        }
        al.add(0, rtn);
        al.add(1, (long)value);

        return al;
    }

    /**
     * キャンセルフラグ取得
     */
    public boolean getCancelReadImageFlg() {
        return m_bCancelReadImageFlg;
    }

    /**
     * WifiManager取得(アクティビティがなければサービスから取得)
     */
    public WifiManager getWifiManager() {
        // Activity context unless in service-only mode or with no activity; then the service must
        // have been set.
        if (!s_isServiceOnly && s_activity != null) {
            return (WifiManager) s_activity.getApplicationContext().getSystemService("wifi");
        }
        return (WifiManager) s_service.getApplicationContext().getSystemService("wifi");
    }

    /**
     * LocationManager取得(アクティビティがなければサービスから取得)
     */
    private LocationManager getLocationManager() {
        if (!s_isServiceOnly && s_activity != null) {
            return (LocationManager) s_activity.getSystemService("location");
        }
        return (LocationManager) s_service.getSystemService("location");
    }

    /**
     * ConnectivityManager取得(アクティビティがなければサービスから取得)
     */
    private ConnectivityManager getConnectivityManager() {
        if (!s_isServiceOnly && s_activity != null) {
            return (ConnectivityManager) s_activity.getSystemService("connectivity");
        }
        return (ConnectivityManager) s_service.getSystemService("connectivity");
    }

    // ダミー
    public void NewReadImageInfoExArray(int count) {}
    public void resetWifiSetting() {}

    /**
     * True for the photo receive, photo view, remote shooting and GPS set codes (the Fpcsh_Version
     * constants 0xDF21, 0xDF22, 0xDF24, 0xDF31); other codes are not reopened by
     * startRetryOpenSequence.
     */
    private boolean isSupportRetryFunction(int dcpCode) {

        // リトライ対象のDCPコードか判定
        switch (dcpCode) {
            case 0xDF21:
            case 0xDF22:
            case 0xDF24:
            case 0xDF31:
                return true;
        }

        return false;

    }

    /**
     *
     * カウンタログ情報取得<br>
     * <br>
     * @param  counterLogInfo 取得先
     * @return リターン値
     */
    public long ReadCounterLogInformation(CounterLogInformation counterLogInfo) {
        // Copies the counters the native read left in the m_ fields; 0 on success, or the SDK
        // error code if the read returns -1.
        long rtn = 0;
        try {
            int status_rtn;
            status_rtn = Java_SDK_ReadCounterLogInfo(m_hCamera);
            if(status_rtn == -1) {
                throw new Exception();
            }

            counterLogInfo.sequentialCounter = m_sequentialCounter;
            counterLogInfo.initLaunchDateYY = m_initLaunchDateYY;
            counterLogInfo.initLaunchDateMM = m_initLaunchDateMM;
            counterLogInfo.initLaunchDateDD = m_initLaunchDateDD;
            counterLogInfo.initLaunchDateHour = m_initLaunchDateHour;
            counterLogInfo.initLaunchDateMin = m_initLaunchDateMin;
            counterLogInfo.powerOnCnt = m_powerOnCnt;
            counterLogInfo.totalShotCnt = m_totalShotCnt;
            counterLogInfo.flashCnt = m_flashCnt;
            counterLogInfo.totalTime = m_totalTime;
            counterLogInfo.recModeTime = m_recModeTime;
            counterLogInfo.keyOKCnt = m_keyOKCnt;
            counterLogInfo.keyS1Cnt = m_keyS1Cnt;
            counterLogInfo.zoomStepCnt = m_zoomStepCnt;
            counterLogInfo.battEndCnt = m_battEndCnt;
            counterLogInfo.usbInsertCnt = m_usbInsertCnt;
            counterLogInfo.dustReductionCnt = m_dustReductionCnt;
            counterLogInfo.lensMountCnt = m_lensMountCnt;
            counterLogInfo.cmosPerformCnt = m_cmosPerformCnt;
            counterLogInfo.cmosFuncCnt = m_cmosFuncCnt;
            counterLogInfo.cmosOutCnt = m_cmosOutCnt;
            counterLogInfo.finderChgCnt = m_finderChgCnt;
            counterLogInfo.cmdDialRotaryCnt = m_cmdDialRotaryCnt;
            counterLogInfo.cmdDialPushCnt = m_cmdDialPushCnt;
            counterLogInfo.evfDispTime = m_evfDispTime;
            counterLogInfo.shutterShot1Cnt = m_shutterShot1Cnt;
            counterLogInfo.shutterShot2Cnt = m_shutterShot2Cnt;
            counterLogInfo.changeShutterCnt = m_changeShutterCnt;
            counterLogInfo.gpsTime = m_gpsTime;
            counterLogInfo.checksum = m_checksum;
        }
        catch (Exception e)	{
            // エラー番号取得
            rtn = GetErrorNumber();
        }
        return rtn;
    }

    /**
     *
     * カウンタログ機能使用可能判定<br>
     * <br>
     * @param  counterLogInfo 取得先
     * @return true/false
     */
    public boolean getCounterLogInfo(CounterLogInformation counterLogInfo) {
        // 機種名を取得
        ModelInfo info = new ModelInfo();
        // The counters are read only for models PhotoGateUtil lists as supported; the && skips the
        // read otherwise.
        GetDeviceModelInfo(info);
        // 機種判定
        return (PhotoGateUtil.isCounterLogSupported(info.getProductName())) && (0 == ReadCounterLogInformation(counterLogInfo));
    }

    /* *************************
    *       ネイティブ関数宣言
    *
    * *************************/

    /**
     * SDK 初期設定 (Camera Open)
     * @param   type                種別
     * @param   ip_address          IPアドレス
     * @param   portNo              ポート番号
     */
    private native int Java_SDK_Open(int type, String ip_address, int portNo);


    /**
     * SDK ソケット設定(Socket Open)
     * @param   hCamera   シリアル番号
     * @param   sock      ソケットディスクリプタ
     * @param   portNo    ポート番号
     */
    private static native int Java_SDK_SetOpenSocket(long hCamera, int sock, int portNo);

    /**
     * SDK 終了処理 (Camera Close)
     * @param   hCamera   シリアル番号
     */
    private native int Java_SDK_Close(long hCamera);

    /**
     * SDK ライブラリ初期設定
     */
    private native int Java_SDK_Init();

    /**
     * SDK ライブラリ終了
     */
    private native int Java_SDK_Exit();


    /**
     * SDK 機種名取得
     * @param   hCamera     シリアル番号
     * @param   model_name  モデル名
     * @param   EtherNetEnabled   イーサーネット転送可否
     */
    private native int Java_SDK_GetDeviceModelInfo(long hCamera, char[] model_name, short[] EtherNetEnabled);

    /**
     * ポストビュー画像取得
     * @param   hCamera   シリアル番号
     * @param   info_dataset  画像データ
     * @param   saveSize  サイズ
     */
    private native int Java_SDK_GetPostview(long hCamera, byte info_dataset[], long saveSize);

    /**
     * スルー画像の取得
     * @param   hCamera   シリアル番号
     * @param   reqSize  取得枚数
     * @param   dataset[]  画像データ配列
     * @param   iskip   処理中スキップ有無
     */
    private native int Java_SDK_GetThroughPicture(long hCamera, long reqSize, byte dataset[], boolean iskip);


    /**
     * デバイス情報取得
     * @param   hCamera   シリアル番号
     */
    private native int Java_SDK_GetDeviceInfo(long hCamera);


    /**
     * ファンクションバージョン設定
     * @param   hCamera     シリアル番号
     * @param   func_id     ファンクションID
     * @param   ver         バージョン
     */
    private native int Java_SDK_SetFunctionVersion(long hCamera, int func_id, int ver);


    /**
     * プロパティ値取得
     * @param   hCamera   シリアル番号
     */
    private native int Java_SDK_GetDevicePropValue(long hCamera);


    /**
     * プロパティ値取得（Int）
     * @param   hCamera    シリアル番号
     * @param   code       プロパティコード
     */
    private native int Java_SDK_GetDevicePropValueInt(long hCamera, long code);


    /**
     * プロパティ値設定
     * @param   hCamera     シリアル番号
     * @param   code        プロパティコード
     * @param   value       設定値
     * @param   size        サイズ
     */
    private native int Java_SDK_SetDevicePropValue(long hCamera, int code, int value, long size);


    /**
     * GPS情報入力
     * @param   hCamera            シリアル番号
     * @param   LatitudeRef        緯度基準値変換値
     * @param   LatitudeNum        緯度値変換値
     * @param   LongitudeRef       経度基準値変換値
     * @param   LongitudeNum       経度値変換値
     * @param   AltitudeRef        高度基準値変換値
     * @param   UTCNum             協定世界時時間値変換値
     */
    private native int Java_SDK_SetGPSInfo(long hCamera,
                                           String LatitudeRef,
                                           String LatitudeNum,
                                           String LongitudeRef,
                                           String LongitudeNum,
                                           String AltitudeRef,
                                           String UTCNum);


    /**
     * 絞りステップ
     * @param   hCamera       シリアル番号
     * @param   in_step       ステップ入力
     */
    private native int Java_SDK_StepFnumber(long hCamera, long in_step);


    /**
     * シャッタースピードステップ
     * @param   hCamera       シリアル番号
     * @param   in_step       ステップ入力
     */
    private native int Java_SDK_StepShutterspeed(long hCamera, long in_step);


    /**
     * 露出補正ステップ
     * @param   hCamera       シリアル番号
     * @param   in_step       ステップ入力
     */
    private native int Java_SDK_StepExposureBias(long hCamera, long in_step);


    /**
     * ズームステップ
     * @param   hCamera     シリアル番号
     * @param   direct      ズーム方向
     * @param   step        ステップ
     */
    private native int Java_SDK_StepZoom(long hCamera, long direct, long step);


    /**
     * ズームスタート
     * @param   hCamera     シリアル番号
     * @param   direct      ズーム方向
     * @param   speed       速度
     */
    private native int Java_SDK_StartZoom(long hCamera, long direct, long speed);


    /**
     * ズームストップ
     * @param   hCamera     シリアル番号
     */
    private native int Java_SDK_StopZoom(long hCamera);


    /**
     * カメラ機能モード変更
     * @param   hCamera         シリアル番号
     * @param   func_mode       ファンクションモード
     */
    private native int Java_SDK_SetCameraFunctionMode(long hCamera, int func_mode);


    /**
     * ファンクションモード変更
     * @param   hCamera                  シリアル番号
     * @param   func_mode                ファンクションモード
     */
    private native int Java_SDK_SetFunctionMode(long hCamera, int func_mode);


    /**
     * 画像の取得
     * @param   hCamera      シリアル番号
     * @param   reqsize      要求サイズ
     * @param   dataset[]    画像データ
     * @param   whole_length 全体の長さ
     */
    private native int Java_SDK_ReadImage(long hCamera, int reqsize, byte dataset[], long whole_length);


    /**
     * スルー画像キャンセル
     * @param   hCamera     シリアル番号
     */
    private native int Java_SDK_CancelInitiateCapture(long hCamera);


    /**
     * 画像情報取得
     * @param   hCamera        シリアル番号
     * @param   reqsize        画像枚数
     * @param   info_dataset   画像情報
     */
    private native int Java_SDK_ReadImageInfo(long hCamera, int reqsize, String info_dataset);


    /**
     * 接続カメラのファンクションバージョン取得<br>
     *
     * @param   hCamera     シリアル番号
     * @param   func_code   ファンクションコード
     */
    private native int Java_SDK_GetFunctionVersion(long hCamera, int func_code);


    /**
     * SDK 画像圧縮機能設定<br>
     * @param   hCamera  シリアル番号
     * @param   info     圧縮設定
     */
    private native int Java_SDK_SetImageCompressionRealInfo(long hCamera, int info);


    /**
     * 画像強制圧縮設定<br>
     * @param   hCamera  シリアル番号
     * @param   flag     強制圧縮フラグ
     */
    private native int Java_SDK_SetImageForceCompression(long hCamera,  int flag);

    /**
     * サスペンド処理<br>
     *
     * @param   hCamera  シリアル番号
     */
    private native void Java_SDK_PausePolling(long hCamera);

    /**
     * レジューム処理<br>
     *
     * @param   hCamera  シリアル番号
     */
    private native void Java_SDK_ResumePolling(long hCamera);

    /**
     * 撮影終了要求
     *
     * @param   hCamera  シリアル番号
     */
    private native int Java_SDK_TerminateOpenCapture(long hCamera);

    /**
     * ロック(半押し)
     *
     * @param   hCamera  シリアル番号
     * @param   lock    ロック(半押し)
     */
    private native int Java_SDK_LockS1Lock(long hCamera, long lock);

    /**
     * ロック解除(半押し)
     *
     * @param   hCamera  シリアル番号
     */
    private native int Java_SDK_UnlockS1Lock(long hCamera);

    /**
     * 本押し要求(静止画)
     *
     * @param   hCamera  シリアル番号
     */
    private native int Java_SDK_InitiateCapture(long hCamera);

    /**
     * 本押し要求 (動画)
     *
     * @param   hCamera  シリアル番号
     */
    private native int Java_SDK_InitiateMovieCapture(long hCamera);

    /**
     * 本押し終了要求 (動画)
     *
     * @param   hCamera  シリアル番号
     */
    private native int Java_SDK_TerminateMovieCapture(long hCamera);

    /**
     * 撮影事前準備
     *
     * @param   hCamera      シリアル番号
     * @param   numbOfSteps  ステップの数
     */
    private native int Java_SDK_InitiateOpenCapture(long hCamera, int numbOfSteps);

    /**
     * Two-step form of Java_SDK_InitiateOpenCapture used by InitiateOpenCapture on Lollipop and
     * later; the extra sockets are opened between phase 1 and phase 2, and each phase gets 30000.
     */
    private native int Java_SDK_InitiateOpenCapturePhase1(long hCamera, int numbOfSteps);

    /**
     * Second step, called only after phase 1 returned 0 and any requested sockets opened.
     */
    private native int Java_SDK_InitiateOpenCapturePhase2(long hCamera, int numbOfSteps);

    /**
     * エラー番号取得<br>
     *
     * @param   hCamera  シリアル番号
     */
    private native int Java_SDK_GetErrorNumber(long hCamera);

    /**
     * 全プロパティ記述取得<br>
     *
     * @param   hCamera  シリアル番号
     */
    private native int Java_SDK_GetDevicePropDescAll(long hCamera);

    /**
     * サムネイルの要求
     * @param   hCamera         シリアル番号
     * @param   dataset_length  データ長
     * @param   image_dataset   画像データ
     * @param   kreq            要求種別
     */
    private native int Java_SDK_ReadThumbnail(long hCamera, int dataset_length, byte[] image_dataset, int kreq);

    /**
     * カウンタログ情報取得<br>
     * @param   hCamera  シリアル番号
     * @return  リターン値
     */
    private native int Java_SDK_ReadCounterLogInfo(long hCamera);

    /**
     * 送信オブジェクト情報設定
     * @param   hCamera         シリアル番号
     * @param   info_dataset    付加情報
     * @param   dataset_length  データ長
     */
    private native int Java_SDK_FmSendObjectInfo(long hCamera, String info_dataset, int dataset_length);

    /**
     * オブジェクト送信
     * @param   hCamera         シリアル番号
     * @param   image_dataset   送信データ
     * @param   dataset_length  データ長
     */
    private native int Java_SDK_FmSendPartialObject(long hCamera, byte[] image_dataset, int dataset_length);

    /**
     * 送信中のファームデータを設定
     * @param   hCamera          シリアル番号
     * @param   partial_dataset  送信中データ
     * @param   dataset_length   転送データ長
     */
    private native int Java_SDK_SetFmPartialObject(long hCamera, byte[] partial_dataset, int dataset_length);

    /**
     * 二重スロット状態取得
     * @param   hCamera  シリアル番号
     */
    private native int Java_SDK_GetDualSlotStatus(long hCamera);

    /**
     * 二重スロット状態設定
     * @param   hCamera  シリアル番号
     * @param   status   カードスロット
     */
    private native int Java_SDK_SetDualSlotStatus(long hCamera, int status);

    /**
     * ドライブモード取得
     * @param   hCamera  シリアル番号
     */
    private native int Java_SDK_GetDriveMode(long hCamera);

    /**
     * ドライブモード設定
     * @param   hCamera  シリアル番号
     * @param   mode     ドライブモード
     */
    private native int Java_SDK_SetDriveMode(long hCamera, int mode);

    // デバッグモード設定
    private native int Java_SDK_SetDebugMode(int mode);
}
