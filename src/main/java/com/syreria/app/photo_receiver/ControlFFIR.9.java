package com.syreria.app.photo_receiver;

import android.app.Activity;
import android.app.Service;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import com.syreria.app.remoteshooter.PhotoGateUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.SocketFactory;

/**
 * Java側SDK制御クラス
 */
public class ControlFFIR {
    // 動作確認用接続先切替(true->192.168.1.200へ接続)
    static boolean isEmulator = false;

    // 企画側アクティビティ
    private static Activity s_activity;
    // 企画側サービス
    private static Service s_service;

    // サービス単独起動動作かどうか?
    private static volatile boolean s_isServiceOnly = false;

    // シリアル番号
    public  long    m_hCamera;

    // 二重スロット状態
    public int m_dualSlotStatus = 0;
    // プロパティ値
    public int m_propValue = 0;
    // ドライブモード
    public int m_driveMode = 0;

    // カウンタログ情報
    int m_sequentialCounter;
    /**
     * These fields are copied one by one into CounterLogInformation by ReadCounterLogInformation.
     */
    int m_initLaunchDateYY;
    int m_initLaunchDateMM;
    int m_initLaunchDateDD;
    int m_initLaunchDateHour;
    int m_initLaunchDateMin;
    int m_powerOnCnt;
    int m_totalShotCnt;
    int m_flashCnt;
    int m_totalTime;
    int m_recModeTime;
    int m_keyOKCnt;
    int m_keyS1Cnt;
    int m_zoomStepCnt;
    int m_battEndCnt;
    int m_usbInsertCnt;
    int m_dustReductionCnt;
    int m_lensMountCnt;
    int m_cmosPerformCnt;
    int m_cmosFuncCnt;
    int m_cmosOutCnt;
    int m_finderChgCnt;
    int m_cmdDialRotaryCnt;
    int m_cmdDialPushCnt;
    int m_evfDispTime;
    int m_shutterShot1Cnt;
    int m_shutterShot2Cnt;
    int m_changeShutterCnt;
    int m_gpsTime;
    int m_checksum;

    //ロック変数用Object
    private static final Object lock = new Object();

    // ファームアップ部分取得サイズ
    private static volatile int    m_firmwarePartialDataSize = 0;

    // キャンセルフラグ
    private static boolean         m_bCancelReadImageFlg = false;

    // 共通ルール判定(機種リスト)
    public boolean checkExceptionRuleCameraProduct(String[] cameraProductName) {
        PhotoGateUtil.writeLog("ControlFFIR", "--> checkExceptionRuleCameraProduct");

        // 機種名を取得
        ModelInfo info = new ModelInfo();
        GetDeviceModelInfo(info);
        String cameraProduct = info.getProductName();

        // 機種リストにマッチするモデルの場合はtrue
        for (String productName : cameraProductName) {
            // The match is exact and case-sensitive. An empty list always gives false.
            if (cameraProduct.equals(productName)) {
                PhotoGateUtil.writeLog("ControlFFIR", "<-- checkExceptionRuleCameraProduct");
                return true;
            }
        }
        PhotoGateUtil.writeLog("ControlFFIR", "<-- checkExceptionRuleCameraProduct");
        return false;
    }

    public int SDK_SetOpenSocket(int portNo) {
        PhotoGateUtil.writeLog("ControlFFIR", "SetOpenSocket Called.");

        // 使用可能なネットワークを取得
        ConnectivityManager connectivityManager = getConnectivityManager();
        Network[] nwArray = connectivityManager.getAllNetworks();

        // 初期値セット
        SocketFactory socketFactory = SocketFactory.getDefault();

        // Wifiのネットワークにプロセスをバインドし、そのSocketFactoryを使用する
        for ( Network nw : nwArray) {
            // Nwの種類を取得
            NetworkCapabilities nwCap = connectivityManager.getNetworkCapabilities(nw);
            // Wifiのみを対象とする。それ以外は無視する
            if ( nwCap.hasTransport( NetworkCapabilities.TRANSPORT_WIFI ) ) {
                // bindProcessToNetwork needs API 23; older versions use the static
                // setProcessDefaultNetwork, which has the same effect.
                if (Build.VERSION.SDK_INT >= 23) {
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

        // Stays -1 unless the native call returns. A return of 0 means success, and any other
        // value takes the failure path below.
        int sock = -1;
        //IPアドレスとポート番号を指定してディスクリプタを取得
        try {
            PhotoGateUtil.writeLog("ControlFFIR", "socketFactory.createSocket Start.");

            // Socketを生成
            if (isEmulator) {
                inetAdress = InetAddress.getByAddress(PhotoGateUtil.convertIPAddressFromStringToByteArray("192.168.1.200"));
            } else {
                // The camera address is fixed; isEmulator switches it to 192.168.1.200.
                inetAdress = InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, (byte) 0, (byte) 1});
            }

            cameraSocket = socketFactory.createSocket();
            // A 10000 ms connect timeout raises SocketTimeoutException, which is caught as an
            // IOException below.
            cameraSocket.connect(new InetSocketAddress(inetAdress, portNo),10000);
            PhotoGateUtil.writeLog("ControlFFIR", String.format("isConnected : %s", String.valueOf(cameraSocket.isConnected())));

            // ログ出力
            PhotoGateUtil.writeLog("ControlFFIR", String.format("IPAddress :[%s], portNo:[%d], isConnected : %s", inetAdress.getHostAddress(), portNo, String.valueOf(cameraSocket.isConnected())));

            // 接続している場合はSDKにFDを引き渡す
            if (cameraSocket.isConnected()) {
                PhotoGateUtil.writeLog("ControlFFIR", "Socket is Connected.");
                // fromSocket hands out a duplicate of the socket's descriptor, so the SDK gets its
                // own copy. Closing cameraSocket right after the native call does not close the
                // descriptor the SDK now holds.
                ParcelFileDescriptor sockFD = ParcelFileDescriptor.fromSocket(cameraSocket);
                PhotoGateUtil.writeLog("ControlFFIR", String.format("isConnected : %s", String.valueOf(cameraSocket.isConnected())));
                // The port number is passed on with the descriptor, so the SDK can tell which of
                // the SOCKET_PORT_NO channels this socket is for.
                int rtn = Java_SDK_SetOpenSocket(m_hCamera, sockFD.getFd(), portNo);
                // The Java socket is closed as soon as the SDK has taken the descriptor. On
                // failure the socket may be closed again below; closing an already closed Socket
                // has no effect.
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
                try {
                    cameraSocket.close();
                } catch (IOException e) {
                    Log.d("DEBUG", "CLose IOException occurred.");
                }
            }

            // Socketの生成完了を待つ
            PhotoGateUtil.writeLog("ControlFFIR", "Wait Create Socket.");
            // Any result other than 0 counts as failure here, including the -1 left when an
            // exception was caught or the socket never connected. The caller then blocks for up to
            // 5 seconds before the failure is returned. The wait ends early only if another thread
            // calls notify on lock; an interrupt is logged and ends the wait.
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
        ArrayList<Long> al = new ArrayList<Long>();
        long rtn;
        int dualSlotStatus;

        try {
            // 二重スロット状態取得
            rtn = Java_SDK_GetDualSlotStatus(m_hCamera);
            if(rtn == -1) {
                throw new Exception();
            }
            // The status is read from m_dualSlotStatus after the native call, so it is whatever
            // that field holds once the call returns. Only -1 is treated as failure; any other
            // code is returned together with the field value.
            dualSlotStatus = m_dualSlotStatus;
        } catch (Exception e) {
            // エラー番号取得
            rtn = GetErrorNumber();
            // On failure, index 0 holds the SDK error number instead of -1, and index 1 is forced
            // to 0.
            dualSlotStatus = 0;
        }

        // Index 0 is always the return or error code and index 1 the value; callers rely on this
        // order.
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
        long rtn;

        try {
            // 二重スロット状態設定
            rtn =Java_SDK_SetDualSlotStatus(m_hCamera, status);
            // A result of -1 is turned into the SDK error number; any other code is returned as
            // is.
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
        ArrayList<Long> al = new ArrayList<Long>();
        long rtn;
        int driveMode;

        try {
            // ドライブモード取得
            rtn = Java_SDK_GetDriveMode(m_hCamera);
            if(rtn == -1) {
                throw new Exception();
            }
            // Same pattern as GetDualSlotStatus: the value comes from m_driveMode after the call,
            // and a result of -1 is swapped for the error number.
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
        long rtn;

        try {
            // There is no -1 check here. The native code is returned unchanged, and GetErrorNumber
            // is used only if the call throws.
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
        long rtn = 0;
        ArrayList<Long> al = new ArrayList<Long>();
        int value;

        try {
            rtn = Java_SDK_GetDevicePropValueInt(m_hCamera, code);
            if(rtn == -1) {
                throw new Exception();
            }
            // The value comes from m_propValue after the call, so it reflects the last property
            // read on this instance.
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
        // The Activity is used unless the service runs on its own or no Activity is set. Otherwise
        // s_service must be set. Wi-Fi is taken from the application context, while the other
        // managers use the component itself.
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
     * 接続状態<br>
     */
    private enum ConnStatus {
        unconnect,
        connecting,
        unconnected,
        connected,
        unconnecting;
    }

    /**
     * GPSアシスト状態<br>
     */
    private enum GPSAssistStatus {
        /**
         * GPSアシスト未実施
         */
        unassist,

        /**
         * GPSアシスト実施中
         */
        assisting;
    }

    /**
     * 接続検出状態<br>
     */
    private enum DetectStatus {
        /**
         * 検出してない
         */
        undetect,

        /**
         * 検出中
         */
        detecting,

        undetected,

        /**
         * 検出済み
         */
        detected;
    }

    /**
     * 検出状態<br>
     */
    public enum Status {
        /**
         * 待機中
         */
        STANDBY,
        /**
         * 検索中
         * カメラを検索中の状態
         */
        SEARCHING,
        /**
         * 検索完了
         */
        SEARCH_COMPLETE,
        /**
         * WiFi接続完了
         * WiFi接続が完了した状態
         */
        CONNECT_COMPLETE,
    }

    /**
     * Socketのポート番号<br>
     */
    private enum SOCKET_PORT_NO {
        /**
         * Three consecutive ports, one per channel. Each one is opened separately through
         * SDK_SetOpenSocket.
         */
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

    private boolean isSupportRetryFunction(int dcpCode) {

        // リトライ対象のDCPコードか判定
        switch (dcpCode) {
            // Only these four DCP codes are treated as retryable; every other code returns false.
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
        long rtn = 0;
        try {
            int status_rtn;
            status_rtn = Java_SDK_ReadCounterLogInfo(m_hCamera);
            // Only -1 counts as failure. Any other status leaves rtn at 0 and copies the fields.
            if(status_rtn == -1) {
                throw new Exception();
            }

            // The fields are copied only after a successful read. On failure counterLogInfo is
            // left as it was, and the error number is returned.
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
        // The && short-circuits, so the counter log is read, and counterLogInfo filled, only for
        // models that PhotoGateUtil reports as supported. Returns true only when the model is
        // supported and the read returned 0.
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

    private native int Java_SDK_InitiateOpenCapturePhase1(long hCamera, int numbOfSteps);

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
