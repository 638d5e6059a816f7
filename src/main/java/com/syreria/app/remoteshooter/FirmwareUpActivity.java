/*
 * Runs a firmware file transfer from the phone to a camera, driven by two message streams that
 * share this activity's state. Notifications from BTManagerService reach BTManagerReceiver and
 * then BLEHandler: camera data loads the firmware info and sends the update request, the
 * update-state reply asks the camera to launch its function, and an access-point state of 1 starts
 * a Wi-Fi handover to the camera SSID. ControlFFIR posts its own codes to handleMessage through
 * m_Handler: after connecting, a worker thread opens the session, code 11 starts the transfer with
 * the first chunk, code 49 supplies each later chunk and code 50 ends it. Errors that arrive while
 * the app is in the background are parked in m_ErrorStatus and shown on the next onStart. Every
 * exit goes through onBackPressed and EVENTTYPE_FINISH, which joins the open thread, detaches the
 * SDK and returns m_activityResult.
 */
package com.syreria.app.remoteshooter;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.ViewModelProvider;

import com.syreria.app.analytics.firebaseanalytics.FirebaseEventHandler;
import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.common.BaseWifiHandoverActivity;
import com.syreria.app.remoteshooter.component.BottomConnectView;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.connectWait.NavigateView;
import com.syreria.app.remoteshooter.component.loading.LoadingView;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * handleMessage below serves both this activity's own event codes (100 to 108 and -1) and the
 * SDK's codes, all through the one Handler built in onCreate on the main looper.
 */
public class FirmwareUpActivity extends BaseWifiHandoverActivity implements Handler.Callback {
    // ログ用タグ
    private static final String LOG_TAG = "FirmwareUpActivity";

    // 強制スレッド終了コード
    private final int EVENT_CODE_CANCEL_OPEN = 999;

    // BLEステータス
    private static enum BLEStatus {
        /**
         * Of these values, only WLAN_LAUNCHING is ever compared, in wifiHandOver, where it keeps
         * the status from being reset to WIFIHANDOVER.
         */
        STANDBY,            // 待合せ中
        PAIRING,            // ペアリング中
        WIFIHANDOVER,       // WiFiハンドオーバー中
        RESERVED,           // リザーブ
        WLAN_LAUNCHING,     // iPhoneWLAN起動(AppLaunch)以降のステータス
    }

    // 受け取りエラーダイアログ表示フラグ
    // ※これをtrueにするといかなる理由があろうと受け取りエラーダイアログは出なくなる。
    private boolean m_IsShowErrDialog = false;

    // 処理状態
    enum ProcState {
        /**
         * FW_SENDING turns a back press into a cancel request, and FW_SEND_COMPLETED makes the
         * exit return 1003 and skips CancelFirmwareUpdate.
         */
        INIT,           // 初期処理
        SDK_OPENING,    // SDK Open
        FW_SENDING,     // ファームウェア受け取り中
        FW_SEND_COMPLETED,      // ファームウェア受け取り完了
        FW_SEND_CANCELED,      // キャンセル
    }

    // エラーステータス
    private enum ErrorStatus {
        /**
         * A value other than NONE is set only when a dialog was due while the app was in the
         * background; onStart replays the matching dialog.
         */
        NONE,                                   // エラーなし
        ERROR_FW_UPDATE_STATE,
        ERROR_TRANSFER_STATUS,                  // 転送状態エラー
        ERROR_CONNECT_CAMERA_AP,               // WifiAP
    }

    // 初期処理メッセージID
    private final int EVENTTYPE_WIFI_HANDOVER = 100;
    /**
     * These share one switch with the SDK's message codes (-1, 7, 9, 11, 48 to 50), so new IDs
     * must not collide with those.
     */
    private final int EVENTTYPE_CONNECT_SUCCESS = 101;
    private final int EVENTTYPE_CONNECT_FAILED = 102;
    private static final int EVENTTYPE_OPEN_FAILED = 106;
    private static final int EVENTTYPE_FIRMWARE_UPDATE_CANCEL = 107;
    private static final int EVENTTYPE_FINISH = 108;

    // SDK_Open異常コード
    private final int OPEN_ERR_DEVICE_BUSY = 0;
    /**
     * Carried in arg1 of EVENTTYPE_OPEN_FAILED, but that case does not read arg1: every open
     * failure shows the same transfer error dialog.
     */
    private final int OPEN_ERR_ALREADY_OPEN = 1;
    private final int OPEN_ERR_OTHER = 3;

    // ファームウェアデータ送信/受信での部分オブジェクトサイズ
    public final static int FM_PARTIAL_DATASIZE = 1024 * 1024;

    // Handler
    private Handler m_Handler = null;

    /**
     * Shared singleton. Case 50 and EVENTTYPE_FINISH set it to null, which is why later handlers
     * test it for null before use.
     */
    private ControlFFIR m_FFIRSDK = null;                   // FF IR SDK制御オブジェクト
    /**
     * Written in several places but read only in wifiHandOver.
     */
    private BLEStatus m_BLEStatus = BLEStatus.STANDBY;      // 初期状態
    private ErrorStatus m_ErrorStatus = ErrorStatus.NONE;   // エラーなし
    private boolean m_IsWaitWifiSetting = false;            // Wifi設定待機中フラグ
    private ProcState m_ProcState = ProcState.INIT;

    /**
     * Last AP state from a BLE notification: 1 starts or confirms the Wi-Fi connection, and any
     * other value leaves with result 1003.
     */
    int m_apState = 0;
    private CommonWiFiHandOverViewModel viewModel;
    /**
     * Error code held for onStart while ERROR_FW_UPDATE_STATE is pending; reset to 0 once the
     * dialog is shown.
     */
    int m_FwUpdateStateError = 0;
    private String m_CameraSSID;

    /**
     * Sent with the SSID to the view model when the Android Q+ handover path is used.
     */
    private String m_SerialNumber;

    private BTManagerReceiver m_BTManagerReceiver;
    private BottomConnectView m_BottomView;
    /**
     * Filled by BLE message 21. It supplies the passphrase for handover below Android Q and the
     * analytics fields on completion, so it must be set before either of those runs.
     */
    private BTCameraData btCameraData;
    /**
     * Loaded from PhotoGateUtil.getFWUpInfo, then overwritten by intent extras when fwFileName is
     * present; it gives the file path, the size and the version string.
     */
    private FWUpInfo m_FWUpInfo = null;         // ファームウェア更新情報管理オブジェクト

    private Thread m_OpenThread = null;         // カメラOpen実行スレッド
    /**
     * volatile because onBackPressed writes it on the main thread while openCamera polls it on the
     * open thread between attempts.
     */
    private volatile boolean m_stopOpenThread = false;  // スレッド終了指定


    // 以下 ファームウェアデータ送受信関連
    private InputStream m_FirmwareDataIS = null;                                // 入力ファイルストリーム
    /**
     * Reused for every chunk, so each read overwrites the previous chunk's bytes.
     */
    private final byte[] m_FirmwarePartialBuf = new byte[FM_PARTIAL_DATASIZE];  // 送信用分割データ

    private TextView m_TextViewCameraName;
    private TextView m_TextViewFirmwareUpdateState;
    private ProgressBar m_ProgressFirmwareUpdate;
    private CustomButton m_BtnUpdateCancel;
    private CustomButton m_BtnUpdateCompleteOK;

    /**
     * Makes teardown run once, and tells onDestroy that onBackPressed has already unregistered the
     * receiver.
     */
    private boolean m_IsBackPressed = false;
    /**
     * Running total of bytes sent. The progress bar's max is the file size, so progress is counted
     * in bytes.
     */
    private int m_TotalSendSize = 0;

    /**
     * Passed to setResult on finish: 1002 for the default, an error or a cancel; 1003 after a
     * completed transfer or an AP state other than 1; 1004 when update state 256 arrives.
     */
    private int m_activityResult = 1002;

    /**
     * Timeout watch for the firmware update state reply: started on camera data, and stopped when
     * a state notification arrives, on back press and in onDestroy.
     */
    private Timer m_fwUpdateStateTimer;

    /**
     * Once the timeout dialog has been shown, later update-state notifications (BLE case 22) are
     * ignored.
     */
    private boolean m_isShowErrDialog = false;

    /**
     * The null check keeps a second call from creating a second timer. The daemon Timer first
     * fires after 10000 * 9 = 90,000 ms. Its task posts to the main thread, shows the 4097 dialog
     * and cancels the timer, ending the 10,000 ms repeats.
     */
    private void startFwUpdateStateTimer() {
        if (null == m_fwUpdateStateTimer) {
            m_fwUpdateStateTimer = new Timer(true);
            // Bound to the caller's looper (the main looper, since BLEHandler runs there), so the
            // dialog is shown on the UI thread rather than on the Timer thread.
            Handler handler = new Handler();
            m_fwUpdateStateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(() -> {
                        m_isShowErrDialog = true;
                        // アプリ側タイムアウト
                        showFwUpdateStateErrorDialog(4097);
                        stopFwUpdateStateTimer();
                    });
                }
            }, 10000 * 9, 1000 * 10);
        }
    }

    private void stopFwUpdateStateTimer() {
        if (null != m_fwUpdateStateTimer) {
            m_fwUpdateStateTimer.cancel();
            m_fwUpdateStateTimer = null;
        }
    }

    /***********************************************************************************************
     * override(BaseActivity)
     **********************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWifiHandoverActivity();

        // Any exception during setup is only logged, and the activity keeps whatever part was
        // already built.
        try {
            viewModel = new ViewModelProvider(this).get(CommonWiFiHandOverViewModel.class);

            setContentView(R.layout.activity_firmware_up);

            ScreenTitle screenTitle = findViewById(R.id.screenTitle);
            screenTitle.setScreenTitleDelegat(new ScreenTitleDelegateAction());
            screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_MENU_SETING, getString(R.string.M_ITEM_MENU_UPDATE));

            // スクリーンオフ抑制
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Handler設定
            m_Handler = new Handler(this);

            // SDK制御オブジェクト生成
            m_FFIRSDK = ControlFFIR.GetInstance();
            m_FFIRSDK.SetActivity(this);                // Activity設定
            m_FFIRSDK.SetServiceOnly(false);           // デモ動作の設定

            // ハンドラー登録(SDKがActivityにメッセージを送信するため)
            m_FFIRSDK.SetHandler(m_Handler);

            // SDK初期化
            m_FFIRSDK.initSDK();

            // SDKステータス設定:初期待ち合わせ
            setStatus(ControlFFIR.Status.STANDBY);

            // BTManagerからの通知を受信するレシーバの生成と登録
            BLEHandler mBLEHandler = new BLEHandler();
            m_BTManagerReceiver = new BTManagerReceiver();
            m_BTManagerReceiver.registerHandler(mBLEHandler);
            IntentFilter filter = new IntentFilter();
            filter.addAction("receiveDisconnect");
            filter.addAction("getCameraData");
            filter.addAction("notifyFWUpdateState");
            filter.addAction("updateAPState");
            // The three-argument registerReceiver overload exists only from Android O; older
            // versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(m_BTManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(m_BTManagerReceiver, filter);
            }

            // Asks BTManagerService for the camera data that BLE case 21 consumes; like every
            // startLocalService call, it is skipped unless both PhotoGateUtil checks pass.
            startLocalService("getCameraData");
            m_TextViewCameraName = (TextView) findViewById(R.id.textCameraName);
            m_TextViewFirmwareUpdateState = (TextView) findViewById(R.id.textFirmwareUpdateState);
            m_TextViewFirmwareUpdateState.setText(R.string.FIRMWARE_START_TRANSFER);

            m_ProgressFirmwareUpdate = (ProgressBar) findViewById(R.id.progressBarFirmwareUpdate);
            // Hidden until case 11 begins the transfer.
            m_ProgressFirmwareUpdate.setVisibility(View.INVISIBLE);

            // Wifi接続ナビゲーション表示部分のBottomViewコンポーネントの初期化
            m_BottomView = findViewById(R.id.bottomView);
            m_BottomView.setPhoneName(PhotoGateUtil.getName());
            // Left empty until BLE case 21 supplies the camera's local name.
            m_BottomView.setCameraSsid("");

            m_BtnUpdateCancel = (CustomButton) findViewById(R.id.buttonFirmwareUpdateCancel);
            m_BtnUpdateCancel.setCallback(new CustomButton.CustomButtonCallback() {
                @Override
                public void onClick() {
                    onUpdateCancel();
                }
            });
            // Shown only once the transfer starts in case 11, and hidden again on completion.
            m_BtnUpdateCancel.setVisibility(View.INVISIBLE);

            m_BtnUpdateCompleteOK = (CustomButton) findViewById(R.id.buttonFirmwareUpdateCompleteOK);
            m_BtnUpdateCompleteOK.setCallback(new CustomButton.CustomButtonCallback() {
                @Override
                public void onClick() {
                    onBackPressed();
                }
            });
            // Shown only in case 50 after a completed transfer; pressing it leaves through
            // onBackPressed, which then returns 1003.
            m_BtnUpdateCompleteOK.setVisibility(View.INVISIBLE);

            findViewById(R.id.layoutFirmwareState).setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            PhotoGateUtil.writeLog(LOG_TAG, ex);
        }
    }

    /**
     * Disables the button so that repeated taps do not queue more cancel events. The cancel itself
     * is posted, so CancelFirmwareUpdate runs on the handler thread, and the end of a cancelled
     * transfer is handled in case 50 with arg1 1.
     */
    private void onUpdateCancel() {
        m_BtnUpdateCancel.setEnabled(false);
        Message mMsg = Message.obtain();
        mMsg.what = EVENTTYPE_FIRMWARE_UPDATE_CANCEL;
        m_Handler.sendMessage(mMsg);
        viewModel.stopWiFiHandOverService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.FIRMWARE_UPDATE_DATATRANSFER);

        // Set when the Wi-Fi settings dialog was shown or used; clearing it first means the
        // handover is reposted only once per return.
        if (m_IsWaitWifiSetting) {
            m_IsWaitWifiSetting = false;
            Message message = Message.obtain();
            message.what = EVENTTYPE_WIFI_HANDOVER;
            m_Handler.sendMessage(message);
        }

        if (m_ErrorStatus != ErrorStatus.NONE) {
            if (m_ErrorStatus == ErrorStatus.ERROR_FW_UPDATE_STATE) {
                showFwUpdateStateErrorDialog(m_FwUpdateStateError);
            } else if (m_ErrorStatus == ErrorStatus.ERROR_TRANSFER_STATUS) {
                showErrorDialog();
            } else if (m_ErrorStatus == ErrorStatus.ERROR_CONNECT_CAMERA_AP) {
                showAlertWlanConnectImpossible();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.FIRMWARE_UPDATE_DATATRANSFER);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so that its task cannot post a dialog to a destroyed activity.
        stopFwUpdateStateTimer();

        // onBackPressed() has already unregistered the receiver when it ran.
        if (!m_IsBackPressed && m_BTManagerReceiver != null) {
            // Marking the receiver as handled keeps it from being unregistered twice;
            // IllegalArgumentException is what unregisterReceiver throws for a receiver that is
            // not registered.
            m_IsBackPressed = true;
            try {
                unregisterReceiver(m_BTManagerReceiver);
            } catch (IllegalArgumentException e) {
                // 無視
            }
        }

        // Covers exits that did not pass through EVENTTYPE_FINISH or case 50, both of which close
        // and clear the stream themselves.
        if (m_FirmwareDataIS != null) {
            try {
                m_FirmwareDataIS.close();
            } catch (Exception e) {
                // 無視
            }
            m_FirmwareDataIS = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // During the transfer, back only requests a cancel and the screen stays; the exit happens
        // later, when case 50 reports the cancel.
        if (m_ProcState == ProcState.FW_SENDING) {
            onUpdateCancel();
            return;
        }

        // A second call after teardown has begun is ignored.
        if (m_IsBackPressed) {
            return;
        }

        m_IsBackPressed = true;

        stopFwUpdateStateTimer();

        if (m_OpenThread != null) {
            // Makes openCamera stop at its next attempt, so the join in EVENTTYPE_FINISH does not
            // wait through all seven tries.
            m_stopOpenThread = true;
        }

        unregisterReceiver(m_BTManagerReceiver);

        // Any other state keeps the value already set, for example 1004 from BLE case 22 or 1003
        // from a non-1 AP state.
        if (m_ProcState == ProcState.FW_SEND_COMPLETED) {
            m_activityResult = 1003;
        }

        // Posted rather than handled inline, so the join, the SDK close and finish() run after the
        // current handler callback has returned.
        Message message = Message.obtain();
        message.what = EVENTTYPE_FINISH;
        m_Handler.sendMessage(message);
    }

    /**
     * In the foreground the dialog is shown and the pending error cleared; otherwise the code is
     * kept, and onStart calls this method again with it.
     */
    private void showFwUpdateStateErrorDialog(int errorType) {
        RemoteshooterApplication application = (RemoteshooterApplication) getApplicationContext();
        if (application.isForeground()) {
            PopupDialog dlg = setDialogMessage(errorType);
            dlg.setCancelable(false);
            dlg.show(getSupportFragmentManager(), "FwUpdateStateErrorDialog");
            m_FwUpdateStateError = 0;
            m_ErrorStatus = ErrorStatus.NONE;
        } else {
            m_FwUpdateStateError = errorType;
            m_ErrorStatus = ErrorStatus.ERROR_FW_UPDATE_STATE;
        }
    }

    /**
     * Sets the error result and then leaves through onBackPressed, so that method's state checks
     * still apply.
     */
    public void onFwUpdateStateErrorPositiveClick() {
        m_activityResult = 1002;
        onBackPressed();
    }

    /**
     * Maps an update-state code to a title and an optional body. messageId stays -1 for codes that
     * need only a title, and the 0 < messageId check skips it. For example, 64 gives the battery
     * title with a body, 96 gives only the latest-firmware title, and an unlisted code such as 5
     * falls to the busy title with a body.
     */
    private PopupDialog setDialogMessage(int errorType) {
        int titleId = -1;
        int messageId = -1;
        switch (errorType) {
            case 32:
                titleId = R.string.FIRMWARE_NOT_FOUND_LENS;
                break;
            case 48:
                titleId = R.string.FIRMWARE_NOT_FOUND_ACCESSORY;
                break;
            case 80:
            case 96:
            case 112:
            case 128:
                titleId = R.string.FIRMWARE_FIRMWARE_IS_LATEST;
                break;
            case 64:
                titleId = R.string.FIRMWARE_BATTERY_IS_INSUFFICIENT;
                messageId = R.string.FIRMWARE_USE_FULL_BATTERY;
                break;
            case 65:
                titleId = R.string.FIRMWARE_BATTERY_IS_INSUFFICIENT;
                messageId = R.string.FIRMWARE_USE_FULL_BATTERY_ErrorCode_0x0041;
                break;
            case 4096:
                // BLE切断
                titleId = R.string.FIRMWARE_DISCONNECT_CAMERA;
                break;
            case 4097:
                // アプリ側タイムアウト
                titleId = R.string.DIALOG_CAN_NOT_CONNECT;
                break;
            default:
                titleId = R.string.FIRMWARE_CAMERA_IS_BUSY;
                messageId = R.string.FIRMWARE_CONNECT_AGAIN;
                break;
        }

        PopupDialog dlg = new PopupDialog();
        dlg.setCancelable(false);
        dlg.setTitleId(titleId);
        if (0 < messageId) {
            dlg.setMessageId(messageId);
        }
        dlg.addActionInfo(
                new PopupDialogActionInfo(
                        CustomButton.ActionType.DEFAULT, R.string.COMMON_OK, this::onFwUpdateStateErrorPositiveClick
                )
        );
        return dlg;
    }

    /***********************************************************************************************
     * カメラへの接続開始・終了
     **********************************************************************************************/
    /**
     * 無線ハンドオーバー実行
     */
    private void wifiHandOver() {
        PhotoGateUtil.writeLog(LOG_TAG, "ハンドオーバー処理：対象SSID[" + m_CameraSSID + "]を検索して接続");
        try {
            // 「接続中」画面表示
            setNavigateViewVisibility(View.VISIBLE, m_CameraSSID);

            findViewById(R.id.layoutFirmwareTransferStart).setVisibility(View.INVISIBLE);

            // ハンドオーバー処理（SSIDを検索して接続）
            if (!m_FFIRSDK.isStatus(ControlFFIR.Status.STANDBY)) {
                PhotoGateUtil.writeLog(LOG_TAG, "[wifiHandOver()] 既にハンドオーバー処理中");
                return;
            }
            // Clears earlier Wi-Fi settings, the cancel request and the stop-network flag before
            // SEARCHING, so that a previous attempt cannot end this one.
            m_FFIRSDK.resetWifiSetting();
            m_FFIRSDK.clearCancel();
            m_FFIRSDK.clearsStopChangeNetwork();
            setStatus(ControlFFIR.Status.SEARCHING);
            // WLAN起動まで到達した場合、WIFIACTIVEが設定されている場合を考慮し
            //動作ステータスをWIFIHANDOVERのままにしておく
            if (m_BLEStatus != BLEStatus.WLAN_LAUNCHING) {
                setBLEStatus(BLEStatus.WIFIHANDOVER);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Cleared first so that a passphrase from an earlier camera is not reused when the
                // current BLE data has none.
                WiFiHandOverRepository.INSTANCE.setTargetPassPhrase("");
                if (null != btCameraData && null != btCameraData.mPassPhrase && !btCameraData.mPassPhrase.isEmpty()) {
                    WiFiHandOverRepository.INSTANCE.setTargetPassPhrase(btCameraData.mPassPhrase);
                }
                m_FFIRSDK.Detect(m_CameraSSID, 1000L * 60 * 3);
            } else {
                m_FFIRSDK.setDetectingFlag();
                viewModel.setConnectREDCameraInfo(m_CameraSSID, m_SerialNumber);
                viewModel.startWiFiHandOverService(true, m_CameraSSID, true);
            }
        } catch (Exception ex) {
            PhotoGateUtil.writeLog("カメラ検索", ex);
            showAlertWlanConnectImpossible();
        }
    }

    /**
     * BLEステータス設定
     *
     * @param status ステータス
     */
    private void setBLEStatus(BLEStatus status) {
        m_BLEStatus = status;
    }

    // SDKステータス設定
    private void setStatus(ControlFFIR.Status status) {
        m_FFIRSDK.setStatus(status);
    }

    /***********************************************************************************************
     * アクセスポイント切り替え結果判定（Message処理）
     **********************************************************************************************/

    void setNavigateViewVisibility(int visibility, String cameraName) {
        NavigateView navigateView = findViewById(R.id.wifiNavigateView);
        navigateView.setVisibility(visibility);
        navigateView.setBottomViewContent(PhotoGateUtil.getName(), cameraName);
        navigateView.setHelpButtonEnable(visibility != View.VISIBLE);
        LoadingView loadingView = findViewById(R.id.loadingView);
        if (visibility == View.VISIBLE) {
            loadingView.setUpperTextId(R.string.M_TITLE_WINDOW_CONNECT);
            loadingView.setUnderTextid(R.string.M_MSG_WINDOW_WAIT);
        }
        loadingView.setVisibility(visibility);
    }

    /**
     * 処理結果メッセージ受信
     *
     * @param message 処理結果
     * @return 戻り値
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case EVENTTYPE_WIFI_HANDOVER:
                // カメラSSID検索
                wifiHandOver();
                break;
            case EVENTTYPE_CONNECT_SUCCESS:
                // カメラとの接続完了
                /**************************************************
                 * 「カメラとの接続」
                 * カメラに対してOPEN
                 * 到達できなかった場合はエラー
                 **************************************************/
                PhotoGateUtil.writeLog(LOG_TAG, "SDKオープン開始");
                // The open runs on its own thread because openCamera can block through up to seven
                // Open attempts.
                m_ProcState = ProcState.SDK_OPENING;

                setNavigateViewVisibility(View.GONE, "");
                findViewById(R.id.layoutFirmwareTransferStart).setVisibility(View.INVISIBLE);
                findViewById(R.id.layoutFirmwareState).setVisibility(View.VISIBLE);

                m_OpenThread = new Thread(() -> {
                    long openSt = 0;
                    Message msg = Message.obtain();

                    openSt = openCamera();
                    // A cancel posts nothing, so the exit stays with EVENTTYPE_FINISH, which is
                    // waiting on this thread.
                    if (openSt == EVENT_CODE_CANCEL_OPEN) {
                        return;
                    }

                    // カメラとの接続結果判定
                    if (0L == openSt) // 到達成功
                    {
                        PhotoGateUtil.writeLog(LOG_TAG, "オープン成功");

                        //デバイスボディーからすべての接続状態を解除
                        startLocalService("stopScan");
                        // After a successful open, the thread asks BTManagerService to stop
                        // scanning and then sends disconnectCamera with ConnectWiFi=1; no message
                        // is posted for success.
                        startLocalService();
                        return;
                    } else if (59L == openSt)       // 接続可能台数を超えている場合(SDK_PTP_DEVICE_BUSY)
                    {
                        PhotoGateUtil.writeLog(LOG_TAG, "カメラ接続(OPEN)失敗: SDK_PTP_DEVICE_BUSY");

                        msg.what = EVENTTYPE_OPEN_FAILED;
                        msg.obj = getResources().getString(R.string.PRESS_CAMERA_OK_MSG);
                        msg.arg1 = OPEN_ERR_DEVICE_BUSY;
                    } else if (64L == openSt)      // 他のデバイスと接続中の場合(SDK_PTP_SESSION_ALREADY_OPEN)
                    {
                        PhotoGateUtil.writeLog(LOG_TAG, "カメラ接続(OPEN)失敗: SDK_PTP_SESSION_ALREADY_OPEN");

                        msg.what = EVENTTYPE_OPEN_FAILED;
                        msg.obj = getResources().getString(R.string.CONNECT_OTHER_DEVICE_MSG);
                        msg.arg1 = OPEN_ERR_ALREADY_OPEN;
                    } else   // その他
                    {
                        PhotoGateUtil.writeLog(LOG_TAG, "カメラ接続(OPEN)失敗: OTHER");
                        msg.what = EVENTTYPE_OPEN_FAILED;
                        msg.obj = "";
                        msg.arg1 = OPEN_ERR_OTHER;
                    }

                    // 接続不可判定の場合、エラーを通知する。
                    m_Handler.sendMessage(msg);
                });

                m_OpenThread.start();
                break;
            case EVENTTYPE_CONNECT_FAILED:
                // 接続エラー
                setNavigateViewVisibility(View.GONE, "");
                showAlertWlanConnectImpossible();
                break;
            case EVENTTYPE_OPEN_FAILED:
                // Open失敗
                setNavigateViewVisibility(View.GONE, "");
                PhotoGateUtil.writeLog(LOG_TAG, "カメラ接続(OPEN)失敗: " + (String) message.obj);
                showErrorDialog();
                break;
            case EVENTTYPE_FIRMWARE_UPDATE_CANCEL:
                // After a completed transfer, case 50 has already closed the SDK and set m_FFIRSDK
                // to null, so the call is skipped.
                if (m_ProcState != ProcState.FW_SEND_COMPLETED) {
                    m_FFIRSDK.CancelFirmwareUpdate();
                }
                break;
            case EVENTTYPE_FINISH:
                // 終了処理
                if (m_OpenThread != null) {
                    try {
                        m_OpenThread.join();
                    } catch (Exception e) {
                        // 無視
                    }
                    m_OpenThread = null;
                }

                // Detaching the activity and handler from the shared singleton stops further SDK
                // messages from reaching this finishing activity.
                if (m_FFIRSDK != null) {
                    m_FFIRSDK.setStatus(ControlFFIR.Status.STANDBY);
                    m_FFIRSDK.Close();
                    m_FFIRSDK.SetActivity(null);
                    m_FFIRSDK.SetHandler(null);
                    m_FFIRSDK = null;
                }

                if (m_FirmwareDataIS != null) {
                    try {
                        m_FirmwareDataIS.close();
                    } catch (Exception e) {
                        // 無視
                    }
                    m_FirmwareDataIS = null;
                }

                // Undoes the keep-screen-on flag added in onCreate before the result is returned.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                setResult(m_activityResult);
                finish();
                break;
            // Posted by sendError, so every failure in the transfer steps ends in the same
            // transfer error dialog.
            case -1:
                // エラー
                PhotoGateUtil.writeLog(LOG_TAG, "エラーが発生しました");
                showErrorDialog();
                break;
            case 7:
                // カメラが切断された場合
                PhotoGateUtil.writeLog(LOG_TAG, "カメラが切断しました");
                showErrorDialog();
                break;
            // Prepares and starts the transfer in a fixed order: function mode, function version
            // read and write, file open, object info with the size, then the first chunk. The
            // first failing step posts -1 and stops the sequence.
            case 11: {
                // カメラモード設定
                PhotoGateUtil.writeLog(LOG_TAG, "カメラモード設定開始");
                if (m_FFIRSDK == null) {
                    PhotoGateUtil.writeLog(LOG_TAG, "転送終了済み");
                    return false;
                }
                long ret;
                // ファームウェアアップデート機能
                ret = m_FFIRSDK.SetFunctionMode(19);
                if (0L != ret) { // Error
                    // Every error branch calls sendError; they differ only in what they log.
                    if (ret == 8194L) {
                        PhotoGateUtil.writeLog(LOG_TAG, "カメラ側タイムアウト");
                        sendError();
                    } else {
                        if (ControlFFIR.isClosedFlg() == false) {
                            PhotoGateUtil.writeLog(LOG_TAG, "【障害】カメラモード設定失敗");
                            sendError();
                        } else {
                            sendError();
                        }
                    }
                    break;
                }

                // ファームウェアデータ転送機能のバージョン
                if (0L != (ret = m_FFIRSDK.GetFunctionVersion(57127).get(0))) {
                    PhotoGateUtil.writeLog(LOG_TAG, "GetFunctionVersion: error occered.");
                    sendError();
                    break;
                }
                if (0L != (ret = m_FFIRSDK.SetFunctionVersion(57127, PhotoGateUtil.FIRMWARE_DATA_TRANSFER_VERSION))) {
                    PhotoGateUtil.writeLog(LOG_TAG, "SetFunctionVersion: error occered.");
                    sendError();
                    break;
                }

                try {
                    m_FirmwareDataIS = new FileInputStream(new File(m_FWUpInfo.strSaveDir, m_FWUpInfo.strFwFileName).getPath());    // 入力ストリーム生成
                } catch (Exception e) {
                    PhotoGateUtil.writeLog(LOG_TAG, e);
                    sendError();
                    break;
                }

                // From this point a back press becomes a cancel request instead of leaving the
                // screen.
                m_ProcState = ProcState.FW_SENDING;

                m_TextViewFirmwareUpdateState.setText(String.format("%s %s", getResources().getText(R.string.FIRMWARE_FIRMWARE), getResources().getText(R.string.FIRMWARE_TRANSFERRING)));
                m_ProgressFirmwareUpdate.setVisibility(View.VISIBLE);
                // Max and progress are both counted in bytes, with lFwSize narrowed to int.
                m_ProgressFirmwareUpdate.setMax((int) m_FWUpInfo.lFwSize);
                m_ProgressFirmwareUpdate.setProgress(0);
                m_BtnUpdateCancel.setVisibility(View.VISIBLE);
                // ファイルの送信情報を生成する
                if (0L != m_FFIRSDK.FmSendObjectInfo("FUP_FILE.DAT", (int) m_FWUpInfo.lFwSize)) {
                    PhotoGateUtil.writeLog(LOG_TAG, "FmSendObjectInfo: error occered.");
                    sendError();
                    break;
                }

                // Only the first chunk is sent here; each later chunk is supplied in case 49.
                if (!firmwareSendPartialObject()) {
                    sendError();
                    break;
                }

                break;
            }
            case 48:
                PhotoGateUtil.writeLog(LOG_TAG, "ファームウェアアップデート開始");
                break;
            // Reads the next chunk into the shared buffer and hands it to SetFmPartialObject. It
            // then calls notify on message.obj, so a thread waiting on that object can continue. A
            // failed read or set is only logged, and the notify still happens.
            case 49:
                PhotoGateUtil.writeLog(LOG_TAG, "ファームウェアアップデート中");

                PhotoGateUtil.writeLog(LOG_TAG, "Firmware write start");

                setFirmwarePartialObject();

                synchronized (message.obj) {
                    PhotoGateUtil.writeLog(LOG_TAG, "Firmware write end");

                    message.obj.notify();
                }
                break;
            // arg1 1 means cancelled and leads to an exit with 1002; arg1 0 means completed, and
            // the completion screen and analytics follow.
            case 50:
                boolean exitFuncUpdate = false;
                if (message.arg1 == 1) {
                    PhotoGateUtil.writeLog(LOG_TAG, "ファームウェアアップデートキャンセル");
                    m_ProcState = ProcState.FW_SEND_CANCELED;
                    exitFuncUpdate = true;
                } else if (message.arg1 == 0) {
                    PhotoGateUtil.writeLog(LOG_TAG, "ファームウェアアップデート完了");
                    m_ProcState = ProcState.FW_SEND_COMPLETED;
                }

                m_FFIRSDK.Close();
                // setStatus reads m_FFIRSDK, so it has to run before the field is set to null on
                // the next line.
                setStatus(ControlFFIR.Status.STANDBY);
                m_FFIRSDK = null;
                try {
                    m_FirmwareDataIS.close();
                } catch (Exception e1) {
                    // 無視
                }

                m_FirmwareDataIS = null;

                if (exitFuncUpdate) {
                    m_activityResult = 1002;
                    // m_ProcState is now FW_SEND_CANCELED, not FW_SENDING, so onBackPressed goes
                    // on to finish instead of cancelling again.
                    onBackPressed();
                    break;
                }

                m_TextViewFirmwareUpdateState.setText(String.format("%s %s", getResources().getText(R.string.FIRMWARE_FIRMWARE), getResources().getText(R.string.FIRMWARE_UPDATE_COMPLETE)));
                m_ProgressFirmwareUpdate.setVisibility(View.INVISIBLE);
                m_BtnUpdateCompleteOK.setVisibility(View.VISIBLE);
                m_BtnUpdateCancel.setVisibility(View.INVISIBLE);

                String str1 = null;
                String str2 = null;
                // Formats the version as two digits on each side: "1.2" becomes "01.20", "12.05"
                // stays "12.05", and "3" becomes "03.00".
                String verStr = m_FWUpInfo.strFwVersion;
                String[] split = verStr.split(Pattern.quote("."));
                if (split[0].length() != 2) {
                    split[0] = "0" + split[0];
                }
                str1 = split[0];
                if (split.length == 1) {
                    str2 = "00";
                } else if (split[1].length() != 2) {
                    split[1] = split[1] + "0";
                    str2 = split[1];
                } else {
                    str2 = split[1];
                }

                String version = String.format("%s.%s", str1, str2);
                String labelValue = String.format("%s/%s", m_FWUpInfo.strFwProductName, version);

                // Label is the product name and the formatted version joined by a slash, for
                // example "name/01.20".
                TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.FIRMWARE_UPDATE, TraceDefinition.GAAction.FIRMWARE_UPLOAD_COMPLETE, labelValue);
                FirebaseEventHandler.sendFWTransferComplete(
                        FirebaseEventHandler.createFirebaseKeyInfo(
                                btCameraData.mCameraProductName,
                                btCameraData.mCameraFirmwareVersion,
                                btCameraData.mLensProductName,
                                btCameraData.mLensFirmwareVersion,
                                btCameraData.mBleProtocolVersion
                        ),
                        version);
                break;

            // Search completed. If the phone is already on the camera SSID, connect success is
            // posted at once. Otherwise arg1 0 means the camera was not found, and a different
            // SSID in obj is also a failure. A matching SSID is switched to on a worker thread.
            case 9:
                // カメラ検索完了
                PhotoGateUtil.writeLog(LOG_TAG, "カメラ検索完了");
                if (m_FFIRSDK == null) {
                    Log.d(LOG_TAG, "handleMessage SDK_EVENTTYPE_SEARCH_COMPLETE: FFIRSDK is Null.");
                    break;
                }
                setStatus(ControlFFIR.Status.SEARCH_COMPLETE);
                /**********************************
                 * 対象SSIDへの接続
                 *********************************/
                if (RemoteShooterUtil.isCameraApConnected(m_CameraSSID)) {
                    setStatus(ControlFFIR.Status.CONNECT_COMPLETE);
                    Message mMsg = Message.obtain();
                    mMsg.what = EVENTTYPE_CONNECT_SUCCESS;
                    mMsg.obj = m_CameraSSID;
                    m_Handler.sendMessage(mMsg);

                    break;
                } else {
                    if (message.arg1 == 0) {
                        PhotoGateUtil.writeLog(LOG_TAG, "【障害】WLANハンドオーバーのエラー：カメラが見つからない");

                        showAlertWlanConnectImpossible();
                    } else {
                        String getSSID = message.obj.toString();
                        if (!m_CameraSSID.equals(getSSID)) {
                            PhotoGateUtil.writeLog(LOG_TAG, "WLANハンドオーバーのエラー(対象SSIDと異なる)");
                            showAlertWlanConnectImpossible();
                        } else {
                            Object obj = message.obj;
                            new Thread(() -> {
                                Message msg = Message.obtain();

                                // The field can be null after a finished transfer, so the shared
                                // instance is fetched again.
                                if (m_FFIRSDK == null) {
                                    m_FFIRSDK = ControlFFIR.GetInstance();
                                }

                                PhotoGateUtil.writeLog(LOG_TAG, "Wifiアクセスポイントの切り替えを実施");
                                if (m_FFIRSDK.chgEnableNetwork()) {
                                    setStatus(ControlFFIR.Status.CONNECT_COMPLETE);
                                    msg.what = EVENTTYPE_CONNECT_SUCCESS;
                                    msg.obj = obj;
                                    m_Handler.sendMessage(msg);
                                } else {
                                    // When the network change was stopped on purpose, no error is
                                    // shown and the statuses return to STANDBY; either way the
                                    // stop flag is cleared for the next attempt.
                                    if (!m_FFIRSDK.isStopChangeNetwork()) {
                                        msg.what = EVENTTYPE_CONNECT_FAILED;
                                        m_Handler.sendMessage(msg);
                                    } else {
                                        setBLEStatus(BLEStatus.STANDBY);
                                        setStatus(ControlFFIR.Status.STANDBY);
                                    }

                                    m_FFIRSDK.clearsStopChangeNetwork();
                                }
                            }).start();
                        }
                    }
                }
                break;
            default:
                return false;
        }

        return false;
    }

    /***********************************************************************************************
     * 接続不可ダイアログ
     **********************************************************************************************/
    private void showAlertWlanConnectImpossible() {
        // Resets the SDK status so that wifiHandOver can pass its STANDBY check when the handover
        // is retried.
        setStatus(ControlFFIR.Status.STANDBY);

        RemoteshooterApplication application = (RemoteshooterApplication) getApplicationContext();
        if (application.isForeground()) {
            // WIFI設定可能な場合
            if (RemoteShooterUtil.isPossibleToChangeWifiSettings()) {
                // Lets onStart repost the handover when the user comes back from Wi-Fi settings,
                // even if they left without pressing the dialog button.
                m_IsWaitWifiSetting = true;

                PopupDialog dlg = setWlanConnectDialog();
                dlg.setCancelable(false);
                dlg.show(getSupportFragmentManager(), "WlanConnectDialog");

                m_ErrorStatus = ErrorStatus.NONE;
            } else {
                // WIFI設定不可能な場合
                m_ErrorStatus = ErrorStatus.NONE;
                onBackPressed();
            }
        } else {
            m_ErrorStatus = ErrorStatus.ERROR_CONNECT_CAMERA_AP;
        }
    }

    /***********************************************************************************************
     * カメラオープン実行（スレッド作成用）
     **********************************************************************************************/
    /**
     * カメラオープン実行（スレッド作成用）
     *
     * @return オープン結果：0=成功、それ以外=失敗
     */
    private long openCamera() {
        m_FFIRSDK.clearRetrySetting(); // カメラとの接続確立(OPEN)のリトライ回数初期化

        long openSt = 0;
        for (int cnt = 1; cnt <= 7; cnt++) {
            // 強制スレッド終了指定
            if (m_stopOpenThread) {
                return EVENT_CODE_CANCEL_OPEN;
            }

            PhotoGateUtil.writeLog(LOG_TAG, "カメラ接続開始" + cnt);
            openSt = m_FFIRSDK.Open(PhotoGateUtil.getName(), 5000);

            // カメラ接続完了または他の筐体と接続中の場合は
            // リトライせずに処理中断
            if (openSt == 59L ||
                    openSt == 63L ||
                    openSt == 64L ||
                    openSt == 0) {
                break;
            }
        }

        return openSt;
    }

    /***********************************************************************************************
     * WLAN接続ダイアログ
     **********************************************************************************************/
    public void onWlanConnectDialogClick() {
        // After the settings screen, onStart sees this flag and reposts EVENTTYPE_WIFI_HANDOVER.
        m_IsWaitWifiSetting = true;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }

    private PopupDialog setWlanConnectDialog() {
        PopupDialog dlg = new PopupDialog();
        dlg.setCancelable(false);
        dlg.setMessageId(R.string.OPEN_SETTINGS_DESC);
        dlg.addActionInfo(
                new PopupDialogActionInfo(
                        CustomButton.ActionType.DEFAULT,
                        R.string.BLE_OPEN_SETTINGS,
                        this::onWlanConnectDialogClick
                )
        );
        return dlg;
    }

    /***********************************************************************************************
     * ファームウェアデータ送信
     **********************************************************************************************/
    private boolean firmwareSendPartialObject() {
        int readCount;

        try {
            readCount = m_FirmwareDataIS.read(m_FirmwarePartialBuf);
        } catch (Exception e) {
            PhotoGateUtil.writeLog(LOG_TAG, e);

            try {
                m_FirmwareDataIS.close();
            } catch (Exception e1) {
                // 無視
            }

            return false;
        }

        if (0L != m_FFIRSDK.FmSendPartialObject(m_FirmwarePartialBuf, readCount)) {
            PhotoGateUtil.writeLog(LOG_TAG, "FmSendPartialObject: error occered.");
            return false;
        }

        m_TotalSendSize += readCount;
        m_ProgressFirmwareUpdate.setProgress(m_TotalSendSize);

        return true;
    }

    /***********************************************************************************************
     * ファームウェアデータ取得
     **********************************************************************************************/
    private void setFirmwarePartialObject() {
        int readCount;

        try {
            readCount = m_FirmwareDataIS.read(m_FirmwarePartialBuf);
        } catch (Exception e) {
            PhotoGateUtil.writeLog(LOG_TAG, e);

            try {
                m_FirmwareDataIS.close();
            } catch (Exception e1) {
                // 無視
            }

            return;
        }

        if (0L != m_FFIRSDK.SetFmPartialObject(m_FirmwarePartialBuf, readCount)) {
            PhotoGateUtil.writeLog(LOG_TAG, "SetFmPartialObject: error occered.");
            return;
        }

        m_TotalSendSize += readCount;
        m_ProgressFirmwareUpdate.setProgress(m_TotalSendSize);
    }

    /***********************************************************************************************
     * 汎用エラー処理
     **********************************************************************************************/
    /**
     * エラーダイアログ
     */
    private void showErrorDialog() {
        // Once set, this flag suppresses every transfer error dialog.
        if (m_IsShowErrDialog) {
            return;
        }

        RemoteshooterApplication application = (RemoteshooterApplication) getApplicationContext();
        if (application.isForeground()) {
            m_IsShowErrDialog = false;

            PopupDialog dlg = setTransferErrorDialog();
            dlg.setCancelable(false);
            dlg.show(getSupportFragmentManager(), "TransferErrorDialog");
        } else {
            // Deferred: onStart calls this method again when the activity is next started.
            m_ErrorStatus = ErrorStatus.ERROR_TRANSFER_STATUS;
        }
    }

    /**
     * エラー送信
     */
    private void sendError() {
        // Posting -1 instead of showing the dialog directly makes the dialog appear after the
        // current handler case has finished.
        Message message = Message.obtain();
        message.what = -1;
        m_Handler.sendMessage(message);
    }

    /***********************************************************************************************
     * サービス操作
     **********************************************************************************************/
    private void startLocalService(String action) {
        startLocalService(action, null);
    }

    private void startLocalService() {
        // Asks the service to drop the camera connection with ConnectWiFi=1; it is sent only when
        // both PhotoGateUtil checks pass.
        if (PhotoGateUtil.isOverLollipop() && PhotoGateUtil.isBluetoothSupportedDevice(getApplicationContext())) {
            Intent intent = new Intent(this, BTManagerService.class);
            intent.setAction("disconnectCamera");
            intent.putExtra("ConnectWiFi", 1);
            startService(intent);
        }
    }

    private void startLocalService(String action, Map<String, Object> recvMap) {
        if (PhotoGateUtil.isOverLollipop() && PhotoGateUtil.isBluetoothSupportedDevice(getApplicationContext())) {
            Intent intent = new Intent(this, BTManagerService.class);
            intent.setAction(action);

            // Only String, Integer and Long values become extras, and anything else, including
            // null values such as a missing ProductName, is dropped. Case 21's map sends Type 0,
            // ProductName, FileName, FileSize narrowed to int, and Version.
            if (null != recvMap) {
                for (Map.Entry<String, Object> entry : recvMap.entrySet()) {
                    if (entry.getValue() instanceof String) {
                        intent.putExtra(entry.getKey(), (String) entry.getValue());
                    } else if (entry.getValue() instanceof Integer) {
                        intent.putExtra(entry.getKey(), (Integer) entry.getValue());
                    } else if (entry.getValue() instanceof Long) {
                        intent.putExtra(entry.getKey(), (Long) entry.getValue());
                    }
                }
            }
            startService(intent);
        }
    }

    /***********************************************************************************************
     * エラー処理
     **********************************************************************************************/
    public void onTransferErrorPositiveClick() {
        // Resetting m_ProcState to INIT makes onBackPressed finish the screen, even for an error
        // during FW_SENDING, where a back press would otherwise become a cancel.
        m_activityResult = 1002;
        m_ProcState = ProcState.INIT;
        onBackPressed();
    }

    private PopupDialog setTransferErrorDialog() {
        PopupDialog dlg = new PopupDialog();
        dlg.setCancelable(false);
        dlg.setMessage(String.format("%s\n%s", getString(R.string.FIRMWARE_TRANSFER_FAILED), getString(R.string.FIRMWARE_TRY_AGAIN)));
        dlg.addActionInfo(
                new PopupDialogActionInfo(
                        CustomButton.ActionType.DEFAULT,
                        R.string.COMMON_OK,
                        this::onTransferErrorPositiveClick
                )
        );
        return dlg;
    }

    /**
     * ハンドオーバーステータス変更
     *
     * @param state ステータス
     */
    @Override
    public void changeHandoverState(HandOverState state) {
        // Only HandOverComplete is acted on: it forwards handover completion to the SDK, which
        // suits the service path started in wifiHandOver for Android Q and later.
        super.changeHandoverState(state);

        Log.d(LOG_TAG, "changeHandoverState");
        switch (state) {
            case HandOverComplete:
                m_FFIRSDK.SendEventSearchCompleteFromActivity();
                break;
        }
    }


    /***********************************************************************************************
     * BLEハンドラ
     **********************************************************************************************/
    class BLEHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Map<String, Object> recvMap = new HashMap<String, Object>();

            int msgType = msg.what;
            switch (msgType) {
                case 11:
                    // BLE切断
                    PhotoGateUtil.writeLog(LOG_TAG, "BLE切断");
                    // Disconnect notices for other cameras are ignored by matching the intent's
                    // TargetSerial to the serial number in the Bundle.
                    if (!getIntent().getStringExtra("TargetSerial").equals(((Bundle) msg.obj).getString("SerialNumber"))) {
                        break;
                    }
                    // Once Wi-Fi is connected, losing BLE does not stop the transfer.
                    if (m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE)) {
                        PhotoGateUtil.writeLog(LOG_TAG, "Wifi接続済み");
                        break;
                    }
                    showFwUpdateStateErrorDialog(4096);
                    break;
                case 21:
                    // カメラ情報取得
                    PhotoGateUtil.writeLog(LOG_TAG, "BLE初期情報取得");
                    // Camera data: shows the camera name, loads the firmware info with the
                    // intent's overrides, sends fwUpdateRequest and starts the 90-second state
                    // timer.
                    if (null != msg.obj) {
                        btCameraData = ((BTCameraData) msg.obj);

                        m_TextViewCameraName.setText(btCameraData.mCameraLocalName);
                        m_BottomView.setCameraSsid(btCameraData.mCameraLocalName);

                        ((AppCompatTextView) findViewById(R.id.textFirmwareTransferStartCameraName)).setText(btCameraData.mCameraLocalName);
                        recvMap.put("Type", 0);
                        recvMap.put("ProductName", btCameraData.mCameraProductName);

                        m_FWUpInfo = PhotoGateUtil.getFWUpInfo(btCameraData.mCameraLocalName, btCameraData.mSerialNumber);

                        Intent intent = getIntent();
                        if (null != intent) {
                            // When fwFileName is present, the intent's directory and size replace
                            // the values from getFWUpInfo; fwSize defaults to 0 if missing.
                            if (null != intent.getStringExtra("fwFileName")) {
                                String fwFileName = intent.getStringExtra("fwFileName");
                                String fwDir = intent.getStringExtra("fwDir");
                                long fwSize = intent.getLongExtra("fwSize", 0L);
                                m_FWUpInfo.strFwFileName = fwFileName;
                                m_FWUpInfo.strSaveDir = fwDir;
                                m_FWUpInfo.lFwSize = fwSize;
                            }
                        }

                        recvMap.put("FileName", m_FWUpInfo.strFwFileName);
                        recvMap.put("FileSize", (int) m_FWUpInfo.lFwSize);
                        recvMap.put("Version", m_FWUpInfo.strFwVersion);

                        startLocalService("fwUpdateRequest", recvMap);

                        startFwUpdateStateTimer();
                    }

                    break;
                case 19:
                    // AP状態通知
                    PhotoGateUtil.writeLog(LOG_TAG, "AP起動通知");
                    // AP state, SSID and serial number all come from the same Bundle in msg.obj.
                    m_apState = ((Bundle) msg.obj).getInt("APState");
                    m_CameraSSID = ((Bundle) msg.obj).getString("CameraSSID");
                    m_SerialNumber = ((Bundle) msg.obj).getString("key_SerialNumber");
                    PhotoGateUtil.writeLog(LOG_TAG, "NOTIFY_APSTATE:" + m_apState);

                    // With state 1, an unconnected SSID starts the handover and a connected one
                    // skips straight to connect success; a null SSID does neither.
                    if (m_apState == 1) {
                        PhotoGateUtil.setCameraSSID(m_CameraSSID);
                        if ((null != m_CameraSSID) && (!RemoteShooterUtil.isCameraApConnected(m_CameraSSID))) {
                            PhotoGateUtil.writeLog(LOG_TAG, "APState通知：WiFiハンドオーバー開始:" + m_CameraSSID);
                            Message mMsg = Message.obtain();
                            mMsg.what = EVENTTYPE_WIFI_HANDOVER;
                            m_Handler.sendMessage(mMsg);
                        } else {
                            if ((null != m_CameraSSID) && (RemoteShooterUtil.isCameraApConnected(m_CameraSSID))) {
                                Message mMsg = Message.obtain();
                                mMsg.what = EVENTTYPE_CONNECT_SUCCESS;
                                mMsg.obj = m_CameraSSID;
                                m_Handler.sendMessage(mMsg);
                            }
                        }
                    } else {
                        m_activityResult = 1003;
                        onBackPressed();
                    }
                    break;
                case 22:
                    // ファームウェアアップデート状態通知
                    if (m_isShowErrDialog) {
                        break;
                    }

                    stopFwUpdateStateTimer();

                    // 1 asks the camera to launch function 5, 256 leaves with result 1004, and any
                    // other value is shown through setDialogMessage.
                    if (msg.arg1 == 1) {
                        recvMap.put("Function", 5);
                        startLocalService("notifyFunctionLaunchRequest", recvMap);
                    } else if (msg.arg1 == 256) {
                        m_activityResult = 1004;
                        onBackPressed();
                    } else {
                        showFwUpdateStateErrorDialog(msg.arg1);
                    }
                    break;
            }
        }
    }

    /**
     * The title bar's back button takes the same path as the system back press.
     */
    private class ScreenTitleDelegateAction extends ScreenTitleDelegate{

        @Override
        public void didClickBack() {
            onBackPressed();
        }
    }
}
