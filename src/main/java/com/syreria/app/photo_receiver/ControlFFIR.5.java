package com.syreria.app.photo_receiver;

import android.app.Activity;
import android.app.Service;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.util.Log;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.RemoteShooterUtil;
import com.syreria.app.remoteshooter.RingModeFragment;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * FFIRのデバイス制御クラス
 *
 */
public class ControlFFIR {

    private static Activity s_activity;
    private static Service s_service;
    private static volatile boolean s_isServiceOnly = false;
    private boolean m_WifiEnabledChange = false;
    private int m_BeforeNetworkId = -1;
    private int m_BeforeNetworkIdForReserved = -1;
    // バックグランド接続フラグ
    public static boolean m_bNeedRebootAP = false;

    static int enableConnectNetworkId = -1;
    static String strTargetSSID = "";
    private String mCameraProductName;
    public int m_version;

    public void setReservedPhotoReciver() {
        m_bNeedRebootAP = true;
        // Only the first call records the current network. Repeated reservations keep the network
        // that was active before the first one.
        if (m_BeforeNetworkIdForReserved < 0) {
            m_BeforeNetworkIdForReserved = getWifiManager().getConnectionInfo().getNetworkId();
        }
    }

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
            // The reserved id is handed to undoWifi through m_BeforeNetworkId. It is then cleared
            // so the next reservation records afresh.
            this.m_BeforeNetworkId = m_BeforeNetworkIdForReserved;
            undoWifi(getWifiManager(), 40 * 1000);
            m_BeforeNetworkIdForReserved = -1;
        }
    }

    public void resetAPLaunch() {
        Log.d("ControlFFIR", "resetAPLaunch");
        // Wi-Fi設定を変更できる場合、カメラAPから切断する.
        if (RemoteShooterUtil.isPossibleToChangeWifiSettings()) {
            WifiManager wifiManager = getWifiManager();
            // The disconnect happens only when the current SSID contains the prefix tested here.
            // Restoring the earlier network runs either way.
            if (getCurrentSSID() != null && getCurrentSSID().contains("FUJIFILM-")) {
                wifiManager.disconnect();
            }
            // 以前接続していたwifiに再接続.
            undoWifi(wifiManager, 40 * 1000);
        }
    }

    // FFIRコントローラ関連
    public long m_hCamera;

    private static boolean m_bIsSetGPSInfoFlg = false;
    private static boolean m_bIsErrorCallBack = false;
    private static boolean m_bCancelReadImageFlg;
    private static boolean m_bIsClosedRequest = false;
    // Shot Mode動作状態.
    private static boolean m_bIsFinishedSetFunctionModeFlg = false;
    private static int m_lastEventType = 0;

    // SDK通信中フラグ
    public static boolean mSDKCommunication = false;

    private static boolean mCaptuer = false;

    public static boolean isRemoteMovie = false;

    // WifiManager
    WifiManager mMgr;

    public String getCurrentSSID() {
        // getSSID returns the name in double quotes, so the quotes are stripped. For example,
        // "\"ABC\"" becomes ABC.
        String ssid = getWifiManager().getConnectionInfo().getSSID();
        // SSIDはダブルクォーテーションで囲まれて返るため除去する
        if (ssid != null) {
            return ssid.replace("\"", "");
        }
        return null;
    }

    static boolean isEmulator = false;

    private synchronized boolean isWifiConnected(String connectSSID) {

        PhotoGateUtil.writeLog("ControlFFIR", "ネットワークの切り替えを探知");
        boolean ret = false;
        try {
            // Before Lollipop, the result comes only from the active network. It is true only when
            // the SSID matches ignoring case and the network is connected Wi-Fi. This path never
            // disconnects.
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

                // An empty SSID or one containing "<unknown ssid>" cannot be compared, so it
                // counts as connected rather than triggering a disconnect.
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

        // The wait below gives up to one second for the disconnect to take effect. It runs even
        // when the SSID matched, so every call on this path takes about a second unless the lock
        // is notified.
        try {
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
            // On a mismatch, the target network is enabled with disableOthers true. The previous
            // network is then disabled; if that fails, it is re-enabled without forcing a connect.
            // The method still returns false, so the caller sees "not connected" for this attempt.
            if (!ret) {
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

    public int m_ERRCode;

    private static final Object lock = new Object();
    private static int retryFFIROpenCount = 1;
    private static boolean isRetryProceeding = false;

    /**
     * A count of 1 allows exactly one retry through checkRetryConnect. clearRetrySetting sets it
     * to 0, which allows none.
     */
    private void initRetrySetting() {
        retryFFIROpenCount = 1;
        isRetryProceeding = false;
    }

    public static RingModeFragment.RING_MODE mRingMode = null;
    public static boolean isResaveMessage = false;
    public static Message mResaveMessage = null;

    public void clearRetrySetting() {
        retryFFIROpenCount = 0;
        isRetryProceeding = false;
    }

    public synchronized boolean checkRetryConnect() {
        PhotoGateUtil.writeLog(
                "---> Retry Check",
                "isWifiConnected Start(retry cnt = " + String.valueOf(retryFFIROpenCount) + " )");
        if (retryFFIROpenCount == 0) {
            PhotoGateUtil.writeLog("<--- Retry Check", "is Not Need ReTry");
            return false;
        }
        // Each granted retry uses up one count, so after the last one the method returns false
        // until the count is reset.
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

        // mMgr doubles as a busy marker. While a reset thread runs it stays non-null, so further
        // calls skip starting a second thread until the thread sets it back to null.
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
                if (0 <= m_BeforeNetworkId) {
                    boolean result = mgr.enableNetwork(m_BeforeNetworkId, true);
                    // timeout is in milliseconds and is spent in 100 ms steps, so 40 * 1000 allows
                    // up to 400 rounds. A failed enableNetwork is retried each round. A successful
                    // one just waits until the Wi-Fi state reads enabled.
                    for (int i = 0; i < timeout; i += 100) {
                        if (result) {
                            if (mgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                                break;
                            }
                        } else {
                            result = mgr.enableNetwork(m_BeforeNetworkId, true);
                        }
                        // This is Object.wait on this instance inside a synchronized method, so
                        // the monitor is released during each 100 ms pause.
                        wait(100);
                    }
                }
            }
            // If Wi-Fi was switched on for the connection, it is switched back. Otherwise all
            // configured networks are re-enabled.
            if (m_WifiEnabledChange) {
                changeWifiSetting(mgr, false);
            } else {
                resetNetWorkStatus(mgr);
            }
        } catch (Exception e) {
        }
    }

    private enum SOCKET_PORT_NO {
        PORT_BASE_SOCK(55740),
        PORT_THROUGH_SOCK(55741),
        PORT_EVENT_SOCK(55742);

        private int portNo;

        SOCKET_PORT_NO(int portNo) {
            this.portNo = portNo;
        }

        public int getPortNo() {
            return this.portNo;
        }
    }

    private enum ConnStatus {
        unconnect, connecting, unconnected, connected, unconnecting
    }

    private ConnStatus m_bConnStatus = ConnStatus.unconnect;

    public long Open(String camera, int port) {
        // Opening forgets any network to restore. undoWifi skips reconnecting while this stays
        // negative.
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

            // A non-zero socket setup result is returned as is, before any SDK open is attempted.
            if (errFFIR != 0) {
                PhotoGateUtil.writeLog("ControlFFIR:Open", "Failed Create Socket.");
                return errFFIR;
            }
        }
        try {
            m_hCamera = 0;
            int ip;

            if (isEmulator) {
                // エミュレータ使用時
                ip = PhotoGateUtil.convertIPAddressFromStringToInt("192.168.1.200");
            } else {
                ip = -1062731775;
            }

            PhotoGateUtil.writeLog("ControlFFIR",
                    "[Java_SDK_Open Start]");
            ffirOpenCode = Java_SDK_Open(ip, camera, port);
            PhotoGateUtil.writeLog("ControlFFIR",
                    String.format("[Java_SDK_Open End -- result : %d]", ffirOpenCode));
            if (ffirOpenCode != -1) {

                ModelInfo info = new ModelInfo();
                GetDeviceModelInfo(info);
                PhotoGateUtil.setChannelCameraProduct(
                        info.getProductNameWithNoSpace());
                mCameraProductName = info.getProductNameWithNoSpace();

                ContextWrapper c;
                // The activity is used for trace events unless it is null or service-only mode is
                // set. In those cases the service is used.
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
            if (ffirOpenCode == -1) {
                ret = GetErrorNumber();
            } else {
                ret = 8193L;
            }
            m_bConnStatus = ConnStatus.unconnected;
        }
        return ret;

    }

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
        // The state ends as unconnect and undetect even when closing threw.
        m_bConnStatus = ConnStatus.unconnect;
        m_bDetectStatus = DetectStatus.undetect;
        return ret;
    }

    public long GetErrorNumber() {
        // The return value of the native call is ignored. The method returns m_ERRCode as it
        // stands after the call.
        Java_SDK_GetErrorNumber(m_hCamera);
        return m_ERRCode;

    }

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

    public long setGPSAssistFunctionMode(int mode, Activity context) {

        // The array lets the UI-thread runnable hand its result back to this thread.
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
                    // If GPS fails to start, the network listener is stopped as well, so it is not
                    // left running alone.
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
            // Waits at most 10 seconds for the UI thread. After that, whatever ret[0] holds is
            // returned.
            countDownLatch.await(10L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return ret[0];
    }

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
            // Only a successful retry-open gets one more version request. A second failure falls
            // through to the error lookup below.
            if (0 == err) {
                err = Java_SDK_GetFunctionVersion(m_hCamera, mode);
                if (err == 0) {
                    version = m_version;
                }
            }
        }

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

    private enum DetectStatus {
        undetect, detecting, undetected, detected
    }

    private DetectStatus m_bDetectStatus = DetectStatus.undetect;

}
