package com.syreria.app.remoteshooter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.syreria.app.analytics.firebaseanalytics.FirebaseEventHandler;
import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.photo_receiver.CounterLogInformation;
import com.syreria.app.photo_receiver.ModelInfo;
import com.syreria.app.remoteshooter.camera_registration.CameraInfo;
import com.syreria.app.remoteshooter.camera_registration.CategoryCameraInfoManager;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.connectWait.NavigateView;
import com.syreria.app.remoteshooter.component.list.CustomListInfo;
import com.syreria.app.remoteshooter.component.loading.LoadingDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * カメラ接続画面
 *
 */
public class CameraConnectActivity extends AppCompatActivity implements Handler.Callback, MemoryReleaseInterface{
    private final static String LOG_TAG = CameraConnectActivity.class.getSimpleName();

    // 定数定義
    final private int EVENT_CODE_CANCEL_OPEN = 999;

    /**
     * Requested function as a single bit: 1 photo receiver, 2 GPS info sender, 4 in-camera viewer,
     * 8 remote control; handleMessage starts a different activity for each bit, and startFunction
     * may rewrite the value before that launch.
     */
    private int m_Function = 0;
    /**
     * MAC address from the launching intent; startFunction uses it as the key into
     * ConnectHistoryDB, updating the stored function bits when a row exists and inserting one
     * otherwise.
     */
    private String m_DistMacAddress;
    /**
     * Function bits offered by the menu that opened this screen; startFunction compares them with
     * m_FunctionType to detect a mismatch, and they are replaced by catalog bits when no-product
     * data exists or when a pairing completes.
     */
    private int m_TopMenuFunctionType = 0;

    /**
     * SDK singleton; onCreate binds this activity and m_FFIRSDKHandler to it, and finishActivity
     * unbinds both again.
     */
    private ControlFFIR m_FFIRSDK = null;
    /**
     * Created in onCreate on the UI thread with this activity as callback, so every SDK event and
     * every internal message is dispatched to handleMessage on the main looper.
     */
    private Handler m_FFIRSDKHandler = null;

    /**
     * Written by the open thread once Open or the retry sequence returns 0, and read by onBack on
     * the UI thread, hence volatile; once true, a back action no longer closes the screen.
     */
    volatile boolean m_SuccessOpen = false;
    /**
     * Read by onBack together with m_SuccessOpen; both single-button error dialogs set it back to
     * false after closing the SDK.
     */
    volatile boolean m_SuccessSetFuncMode = false;

    /**
     * Set when the camera reports a mode that sets none of the three mode flags and this screen
     * closes the session itself; while true, the camera's close request (event 7) no longer raises
     * the error dialog.
     */
    private boolean m_isDiffAppFlg = false;

    /**
     * Set just before the remote activity starts; the worker part of showErrorDialog() returns
     * right after closing the SDK when this is set, so no dialog is built for a screen that is
     * being left.
     */
    private boolean isMove = false;
    /**
     * Passed to CameraControlActivity as the photo-view flag; set when a viewer request is turned
     * into remote mode because the camera also offers remote.
     */
    private boolean bLaunchPhotoViewerFromLiveView = false;

    /**
     * SSID stored into PhotoGateUtil before a function starts and passed to the GPS sender
     * activity; it comes from PhotoGateUtil, the SDK's current SSID or a completed pairing,
     * depending on the path.
     */
    private String m_CameraSSID = "";

    // イベント種別(自定義分)
    private final int EVENTTYPE_START_OPEN = 104;
    /**
     * Internal message codes share the what field with SDK event codes such as 1, 7, 11 and 8194
     * in handleMessage, so new codes must not reuse those values. OPEN_RUNNING is sent on each
     * open attempt but has no case of its own, so it only produces the log lines at the top of
     * handleMessage.
     */
    private final int EVENTTYPE_OPEN_RUNNING = 105;
    private final int EVENTTYPE_OPEN_FAILED = 106;
    private final int EVENTTYPE_START_ACTIVITY = 107;
    private final int EVENTTYPE_FUNC_FORCE_CHANGED = 108;
    private final int EVENTTYPE_FUNC_CAMERA_SELECTED = 109;
    private final int EVENTTYPE_FUNCTYPE_MISMATCH = 110;
    private final int EVENTTYPE_FINISH_ACTIVITY = 111;

    /**
     * startFunction sets one of these three flags from m_MsgArg1: 6 gives neutral20, 4 gives
     * neutral, any other value gives no-neutral. They select the mode codes, the version exchange
     * and which checks can stop the setup.
     */
    private boolean m_isNeutralMode = false;
    private boolean m_isNeutral20Mode = false;
    private boolean m_NoNeutralMode = false;

    /**
     * Holds -1 until event 15 arrives; event 15 stores 0 when the camera reports no files and 1
     * for any other count. startFunction checks it only for the photo receiver when m_MsgArg1 is
     * not 1 and SD hot swap is unsupported.
     */
    private final int NO_REQUEST_OBJECT_HANDLE = -1;
    private final int REQUEST_OBJECT_HANDLE = 1;
    private int m_RequestObjectHandleValue = NO_REQUEST_OBJECT_HANDLE;

    /**
     * Set by event 1; makes the photo receiver activity start with EVENTTYPE 1 in its intent.
     */
    private boolean m_IsReceivedAddImage = false;

    // エラータイプ(自定義分)
    private final int ERRORTYPE_NO_FILE = 1;// カメラ内画像なし
    
    /**
     * Image count from event 12, -1 until that event arrives. In neutral modes the viewer path
     * treats -1 as an error, and the launch step needs a count above 0 unless a dual-slot status
     * was read.
     */
    private final int NO_STORAGE_OBJECT_HANDLE = -1;
    private final int NO_FILE_REQUEST_OBJECT_HANDLE = 0;
    private int m_ObjectCountValue = NO_STORAGE_OBJECT_HANDLE;

    /**
     * Stores the what of event 12 so the thumbnail activity receives it as EVENTTYPE; it stays 0
     * when event 12 never came.
     */
    private int m_CameraEvent = 0;
    /**
     * Function chosen on the camera in no-neutral mode: m_MsgArg1 1 maps to 1, 2 maps to 4, 17
     * maps to 2, and any other value leaves the field unchanged.
     */
    private int m_CameraSelectedFunction;

    /**
     * Bit set built from camera events: 1 from event 15, 2 from event 13, 4 from event 12 and 8
     * from event 17. For example events 15, 12 and 17 give 1|4|8 = 13. In neutral modes it becomes
     * m_FunctionType.
     */
    private int m_CheckCameraFunction;

    /**
     * Set to REQUEST_GPS by event 13 and checked by the location path when m_MsgArg1 is not 17.
     * Being static it is shared by every instance of this screen, and nothing in this class sets
     * it back to -1.
     */
    private final int REQUEST_GPS = 1;// GPSリクエスト取得完了
    private static int m_GPSInfoValue = -1;
    private int m_MsgArg1;// ダミーメッセージのイベントからの引数
    private int m_FunctionType = 0;// カメラがサポートする機能

    /**
     * Holds the error dialog created last; isShowPopupDialogConnectError consults it so a second
     * error dialog is not stacked on the first.
     */
    private PopupDialog mDialogConnectError;

    /**
     * SSID of the Wi-Fi network the phone is on, read when the camera's Wi-Fi entry is
     * unregistered; it titles the registration dialog and is matched against pairing results, then
     * cleared when pairing completes.
     */
    String connectSsidName;

    /**
     * True while the screen waits for the user to confirm a mismatch or camera-selected change;
     * startFunction then stops before launching, and the OK button clears the flag and sends
     * EVENTTYPE_START_ACTIVITY itself.
     */
    volatile boolean m_WaitUserAction = false;

    /**
     * Set by the first back action; openCamera checks it before each attempt and returns
     * EVENT_CODE_CANCEL_OPEN, so the open thread stops without reporting a failure.
     */
    private boolean m_IsClosing = false;

    /**
     * Number of SD slots from getDualslotStatus, read only when the camera's viewer version is 4
     * or more; a nonzero value lets the viewer start even without a positive image count.
     */
    private int m_DualSlotStatus = 0;
    
    private long photoReceiverVersionCamera = 0;

    /** OPEN失敗時のエラーステータス **/
    // カメラがビジー状態でOPENエラー発生
    private final int OPEN_ERR_DEVICE_BUSY = 0;
    // ほかの端末と接続中でOPENエラー発生
    private final int OPEN_ERR_ALREADY_OPEN = 1;
    // カメラ側でTimeout発生する場合
    private final int OPEN_ERR_TIMEOUT = 2;
    // Unknownエラー
    private final int OPEN_ERR_OTHER = 3;

    /**
     * Loading Indicator
     */
    private LoadingDialog mConnectIndicator = null;
    /**
     * Dialog offering to register the camera's Wi-Fi entry; kept in a field so a completed pairing
     * can dismiss it and so showConnectUnregisteredCamera does not open a second one.
     */
    private PopupDialog mDialogConnectUnregisteredCamera;
    /**
     * Product name to register, chosen in startFunctionPreProc; event 14 uses it to start
     * registration, and a completed pairing sets it to null so a later event 14 only logs.
     */
    String registerProductName = "";

    /**
     * True when launched while connected to the camera's access point; the SSID then comes from
     * the SDK, the registration check is skipped, and hiding the state panel shows the blind view
     * instead of a loading dialog.
     */
    private boolean mIsConnectedCameraAP = false;


    /**
     *
     * アクティビティ生成時の処理
     *
     * @param savedInstanceState 状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If permissions are missing the activity finishes and the whole process is killed, so
        // none of the setup below runs.
        super.onCreate(savedInstanceState);
        try {
            if( !PermissionUtil.permissionCheck(getApplicationContext()) ){
                finish();
                Process.killProcess(Process.myPid());
                return;
            }
            Intent it = getIntent();
            m_Function = it.getIntExtra("function", 0);
            m_DistMacAddress = it.getStringExtra("mac");
            m_TopMenuFunctionType = it.getIntExtra("menuFuncType", 0);

            mIsConnectedCameraAP = it.getBooleanExtra(PhotoGateUtil.KEY_CONNECTED_CAMERA_AP, false);
            it.getBooleanExtra("BootBT", false);

            setContentView(R.layout.camera_connect);
            // The handler is created on the UI thread so it dispatches on the main looper, and it
            // is handed to the SDK before initSDK runs.
            m_FFIRSDKHandler = new Handler(this);

            m_FFIRSDK = ControlFFIR.GetInstance();
            m_FFIRSDK.SetActivity(this);
            m_FFIRSDK.SetServiceOnly(false);
            m_FFIRSDK.SetHandler(m_FFIRSDKHandler);
            RemoteShooterUtil.m_Context = this;
            // sdk初期化処理
            m_FFIRSDK.initSDK();
            m_IsClosing = false;
            final CustomButton m_okButton = (CustomButton)findViewById(R.id.buttonOk);
            // OK on the state panel: clears the wait flag and queues the launch message, then
            // hides the panel, which shows a new loading dialog unless connected on the camera AP.
            m_okButton.setCallback(new CustomButton.CustomButtonCallback() {
                @Override
                public void onClick() {
                    m_WaitUserAction = false;
                    Message message = Message.obtain();
                    message.what = EVENTTYPE_START_ACTIVITY;
                    m_FFIRSDKHandler.sendMessage(message);
                    setVisibilityLayoutState(false, null, false);
                    setBlindViewVisibilityWithWaitMessage( View.VISIBLE, View.VISIBLE );
                }
            });

            // Initial SSID from PhotoGateUtil; startFunctionPreProc or a completed pairing may
            // replace it before a function starts.
            m_CameraSSID = PhotoGateUtil.getCameraSSID();

            final NavigateView navigateView = findViewById(R.id.navigateView);
            navigateView.setTitleDelegate(new ScreenTitleDelegateAction());

            // Runs last because it posts EVENTTYPE_START_OPEN to the handler that must already be
            // set up and registered with the SDK.
            startOpenCamera();

        } catch (Exception e) {
            // Any exception during setup is only logged; the screen stays open without a
            // connection attempt if it failed before startOpenCamera.
            PhotoGateUtil.writeLog(LOG_TAG, e);
        }
    }

    /**
     * Shows a fresh loading dialog and queues EVENTTYPE_START_OPEN, so the open itself begins from
     * handleMessage on a later turn of the main loop.
     */
    private void startOpenCamera() {
        createLoadingDialog();
        mConnectIndicator.show(getSupportFragmentManager(), "CONNECT_INDICATOR");
        Message msgStart = Message.obtain();
        msgStart.what = EVENTTYPE_START_OPEN;
        m_FFIRSDKHandler.sendMessage(msgStart);

    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * Acts only on the first call. It sets m_IsClosing, which also cancels a running openCamera,
     * and closes the screen only while neither success flag is set; after a successful open the
     * flag is set but the screen stays.
     */
    private void onBack(){
        if (!m_IsClosing) {
            m_IsClosing = true;
            if (!m_SuccessOpen && !m_SuccessSetFuncMode) {
                close();
            }
        }
    }

    /**
     * Capability events 1, 12, 13, 15 and 17 only record state; event 11 starts the function
     * setup; events -1, 7 and 8194 show the error dialog; internal codes run the open thread, show
     * state panels or start the next activity. Every message returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {

        PhotoGateUtil.callbackWriteLog(LOG_TAG, msg.what);
        PhotoGateUtil.writeLog(LOG_TAG, "event" + Integer.toString(msg.what));

        switch (msg.what) {
        case 1: {
            // 画像受信で画像追加のときのイベント
            PhotoGateUtil.writeLog(LOG_TAG, "フォトレシーバー 画像受信開始");
            m_IsReceivedAddImage = true;
        }
        break;
        case 11: {
            // Event 11 carries the camera's mode in arg1; it is stored before startFunctionPreProc
            // so startFunction can read it later on its background thread.
            m_MsgArg1 = msg.arg1;
            startFunctionPreProc();
        }
        break;
        case 15: {
            // ＃１.画像受信時の画像枚数のイベント
            m_CheckCameraFunction = m_CheckCameraFunction | 1;
            // arg1 0 means no files to receive; any other value, negatives included, is stored as
            // REQUEST_OBJECT_HANDLE.
            if (msg.arg1 == NO_FILE_REQUEST_OBJECT_HANDLE) {
                PhotoGateUtil.writeLog(LOG_TAG, "フォトレシーバー 受信可能枚数0枚");
                m_RequestObjectHandleValue = msg.arg1;
            } else {
                m_RequestObjectHandleValue = REQUEST_OBJECT_HANDLE;
            }
        }
        break;
        case 13: {
            // ＃２.GPS設定要求通知
            m_GPSInfoValue = REQUEST_GPS;
            m_CheckCameraFunction = (m_CheckCameraFunction | 2);
        }
        break;
        case 12: {
            // ＃３.カメラビューアー開始のイベント
            try {
                PhotoGateUtil.writeLog(LOG_TAG, "カメラビューアー開始");
                m_CheckCameraFunction = (m_CheckCameraFunction | 4);
                if (msg.arg1 == NO_FILE_REQUEST_OBJECT_HANDLE) {
                    PhotoGateUtil.writeLog(LOG_TAG, "カメラビューアー受信可能枚数0枚");
                    m_ObjectCountValue = msg.arg1;
                }
                m_ObjectCountValue = msg.arg1;
                // This is the only place m_CameraEvent is set, so it holds 12 whenever the viewer
                // event arrived.
                m_CameraEvent = msg.what;
            } catch (Exception e) {
                PhotoGateUtil.writeLog(LOG_TAG, e);
            }
        }
        break;
        case 17: {
            // リモート機能あり
            m_CheckCameraFunction = m_CheckCameraFunction | 8;
        }
        break;
        case 44: {
            PhotoGateUtil.writeLog(LOG_TAG, "------> SDK_EVENTTYPE_BEGIN_PROPVALUE");
        }
        break;
        case 45: {
            PhotoGateUtil.writeLog(LOG_TAG, "------> SDK_EVENTTYPE_END_PROPVALUE");
        }
        break;
        case -1: {
            try {
                PhotoGateUtil.writeLog(LOG_TAG, String.format("%s%s%s", "カメラからエラー発生のイベント受信(errcoe:",
                        String.valueOf(m_FFIRSDK.GetErrorNumber()), ")"));
                // GetErrorNumber is read only for the log line; the same dialog is shown whatever
                // the number is.
                showErrorDialog();
            } catch (Exception e) {
                PhotoGateUtil.writeLog("エラー発生", e);
            }
        }
        break;
        case 7: {
            // Skipped after this screen closed the session itself for an unknown mode, because
            // showFunctionModeErrorDialog already reports that case.
            if (!m_isDiffAppFlg) {
                try {
                    PhotoGateUtil.writeLog(LOG_TAG, "カメラからのClose要求を受信");
                    showErrorDialog();
                } catch (Exception e) {
                    PhotoGateUtil.writeLog("カメラからのClose要求を受信", e);
                }
            }
        }
        break;
        case EVENTTYPE_START_OPEN: {
            // Open and its retries block, so they run on a new thread; results reach the UI thread
            // only as handler messages, except m_SuccessOpen, which is written directly.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    Message message = Message.obtain();

                    /*
                     * ---------------------------------- Open実行
                     * ----------------------------------
                     */
                    if (m_FFIRSDK == null) {
                    	m_FFIRSDK = ControlFFIR.GetInstance();
                    }
                    long returnLong = openCamera();

                    // Back was pressed between attempts; the thread ends without tracing,
                    // messaging or showing a dialog.
                    if (returnLong == EVENT_CODE_CANCEL_OPEN) {
                        return;
                    }
                    // When the first round fails and checkRetryConnect returns true, the SDK's
                    // retry sequence for m_Function replaces the result; a retry returning 0 still
                    // counts as success.
                    if (returnLong != 0 && m_FFIRSDK.checkRetryConnect()) {
                        returnLong = m_FFIRSDK.startRetryOpenSequence(m_Function);
                    }
                    /*
                     * ---------------------------------- Open実行判定
                     * ----------------------------------
                     */
                    if (0 == returnLong) {
                        // Success only records the flag; the setup then continues when the
                        // camera's event 11 reaches handleMessage.
                        m_SuccessOpen = true;
                        return;
                    } else {
                        // Firebase接続失敗取得
                        if(BTManagerUtil.getNoProductCameraData() == null) {
                            /** BLE登録後の接続失敗の場合、Firebaseにログを送信 **/
                            BTManagerService.BTCameraInfo currentBTCameraInfo = PhotoGateUtil.getSelectedBTCameraInfo();
                            // Failure is sent to FirebaseEventHandler only when no no-product data
                            // exists and a Bluetooth camera is selected, split by whether that
                            // camera supports BLE.
                            if(currentBTCameraInfo != null) {
                                if( !currentBTCameraInfo.isBLESupportCamera() ){
                                    FirebaseEventHandler.sendFailedOpenSessionWLANCamera( FirebaseEventHandler.createFirebaseKeyInfo(
                                            currentBTCameraInfo.productName,
                                            currentBTCameraInfo.firmwareVersion,
                                            currentBTCameraInfo.lenseProductName,
                                            currentBTCameraInfo.lenseFirmwareVersion,
                                            currentBTCameraInfo.bleProtocolVersion ) );
                                }else {
                                    FirebaseEventHandler.sendFailedOpenSessionBLECamera( FirebaseEventHandler.createFirebaseKeyInfo(
                                            currentBTCameraInfo.productName,
                                            currentBTCameraInfo.firmwareVersion,
                                            currentBTCameraInfo.lenseProductName,
                                            currentBTCameraInfo.lenseFirmwareVersion,
                                            currentBTCameraInfo.bleProtocolVersion ) );
                                }
                            }
                        }
                        // Codes 59, 63 and 64 also end openCamera's loop early; here they are
                        // traced as a disconnect during init, and every other nonzero code as a
                        // connect failure with reason "2".
                        if (returnLong == 59
                                || returnLong == 63
                                || returnLong == 64) {
                            // 切断通知
                            TraceUtility.sendTraceCategoryWithEvent(CameraConnectActivity.this,
                                    TraceDefinition.GACategory.DISCONNECT,
                                    TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON,
                                    TraceDefinition.GALabel.DISCONNECT_INIT_FAIL.getString());
                        } else {
                            // Open失敗
                            TraceUtility.sendTraceCategoryWithEvent(CameraConnectActivity.this,
                                    TraceDefinition.GACategory.ERROR,
                                    TraceDefinition.GAAction.ERROR_FAILED_CONNECT_RESESON, "2");
                        }
                    }
                    /*
                     * ---------------------------------- Open実行後
                     * ----------------------------------
                     */
                    Resources res = getApplication().getResources();
                    // Each failure maps to an OPEN_ERR value: 59 to DEVICE_BUSY, 64 to
                    // ALREADY_OPEN, anything else, 63 included, to OTHER. The text in obj is only
                    // logged by the receiving case.
                    if (returnLong == 59) {
                        PhotoGateUtil.writeLog(LOG_TAG, "カメラ接続(OPEN)失敗: SDK_PTP_DEVICE_BUSY");
                        message.what = EVENTTYPE_OPEN_FAILED;
                        message.obj = res.getString(R.string.PRESS_CAMERA_OK_MSG);
                        message.arg1 = OPEN_ERR_DEVICE_BUSY;

                        m_FFIRSDKHandler.sendMessage(message);
                    } else if( returnLong == 64){
                        PhotoGateUtil.writeLog(LOG_TAG, "カメラ接続(OPEN)失敗: SDK_PTP_SESSION_ALREADY_OPEN");

                        message.what = EVENTTYPE_OPEN_FAILED;
                        message.obj = res.getString(R.string.CONNECT_OTHER_DEVICE_MSG);// 他のデバイス通信使用中
                        message.arg1 = OPEN_ERR_ALREADY_OPEN;
                        m_FFIRSDKHandler.sendMessage(message);
                    }else {
                        PhotoGateUtil.writeLog(LOG_TAG, "カメラ接続(OPEN)失敗: OTHER");
                        // 接続失敗
                        message.what = EVENTTYPE_OPEN_FAILED;
                        message.obj = "";
                        message.arg1 = OPEN_ERR_OTHER;
                        m_FFIRSDKHandler.sendMessage(message);
                    }
                }
            }).start();
        }
        break;
        case EVENTTYPE_OPEN_FAILED: {
            PhotoGateUtil.writeLog(LOG_TAG, "カメラ接続(OPEN)失敗: " + (String) (msg.obj));
            // arg1 3 is OPEN_ERR_OTHER and shows the single-button dialog, whose text is the
            // generic no-connect one because 3 is not ERRORTYPE_NO_FILE; busy and already-open
            // failures get the checklist dialog with the guide button.
            if( msg.arg1 == 3 ){
                showErrorDialog(msg.arg1);
            }else{
                showErrorDialog();
            }
            break;
        }
        case EVENTTYPE_START_ACTIVITY: {
            PhotoGateUtil.writeLog(LOG_TAG, "Activity Starting. Function=" + String.valueOf(m_Function));
            // Retry settings are cleared before any launch, whichever function bit is set.
            m_FFIRSDK.clearRetrySetting();
            if (m_Function == 8) {
                // With isMove set, a later showErrorDialog() only closes the SDK and notifies the
                // top menu, without building a dialog.
                isMove = true;
                Intent it = new Intent(getApplication(), CameraControlActivity.class);
                it.putExtra(PhotoGateUtil.IntentKey.IS_PHOTO_VIEW_MODE.toString(), bLaunchPhotoViewerFromLiveView);
                startActivity(it);
                finishActivity();
            } else if (m_Function == 4) {
                // The viewer starts only with a nonzero slot status or a positive image count;
                // otherwise the no-image dialog is shown, the break skips the start log, and the
                // screen stays until OK.
                if (m_DualSlotStatus != 0 || m_ObjectCountValue > 0) {
                    Intent it = new Intent(getApplication(), CameraViewerThumbnailActivity.class);
                    it.putExtra(PhotoGateUtil.IntentKey.EVENTTYPE.toString(), m_CameraEvent);
                    it.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_NUM.toString(), m_ObjectCountValue);

                    it.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_DUALSLOT_STATUS.toString(), m_DualSlotStatus);
                    startActivity(it);
                    finishActivity();
                }
                else {
                    showErrorDialog(ERRORTYPE_NO_FILE);
                    break;
                }
            } else if (m_Function == 2) {
                PhotoGateUtil.writeLog(LOG_TAG, "位置情報アシスト wait解除して位置情報転送");
                // Releases the SDK's GPS wait with 1 before the sender activity takes over the
                // session.
                m_FFIRSDK.releseGPSRoop(1);
                Intent it = new Intent(getApplication(), GPSInfoSenderActivity.class);
                it.putExtra(PhotoGateUtil.IntentKey.CAMERA_SSID.toString(), m_CameraSSID);
                it.putExtra(PhotoGateUtil.IntentKey.REMEMBER_SSID.toString(), true);
                startActivity(it);
                finishActivity();
            } else if (m_Function == 1) {

                Intent it = new Intent(getApplication(), PhotoReceiverReceiveActivity.class);
                // Event type 1 is passed only when event 1 was seen earlier in this session.
                if( m_IsReceivedAddImage ){
                    it.putExtra(PhotoGateUtil.IntentKey.EVENTTYPE.toString(), 1);
                }
                startActivity(it);
                finishActivity();
            }
            PhotoGateUtil.writeLog(LOG_TAG, "Activity Started. Function=" + String.valueOf(m_Function));
        }
        break;
        // The mismatch and change panels only show text; m_WaitUserAction keeps startFunction from
        // launching until the user presses OK.
        case EVENTTYPE_FUNCTYPE_MISMATCH:
            showCameraFuncView(m_FunctionType);
            break;
        case EVENTTYPE_FINISH_ACTIVITY:
            PhotoGateUtil.writeLog(LOG_TAG, "Close End");
            finishActivity();
            break;

        case EVENTTYPE_FUNC_FORCE_CHANGED:
            // arg1 holds the function chosen by changeSelectedFunction in startFunction.
            showForceChangeFunctionView(msg.arg1);
            break;
        case EVENTTYPE_FUNC_CAMERA_SELECTED:
            // m_Function is read when this message is handled, not when it was sent, so it
            // reflects any later change startFunction made on its background thread.
            showChangeFunctionView(m_Function);
            break;
        case 8194: {
            PhotoGateUtil.writeLog(LOG_TAG, "カメラ側タイムアウト");
            showErrorDialog();
        }
            break;
        default:
        }

        return false;
    }

    /**
     * True when the camera's bits share none with the requested bit; for example 7 (1|2|4) against
     * m_Function 8 gives 0, a mismatch, while 15 against 8 gives 8.
     */
    private boolean checkIsMissMatchFunction(int cameraFunction) {
        return (cameraFunction & m_Function) == 0;
    }

    /**
     * Called on the UI thread it shows the loading dialog and reruns itself in an AsyncTask,
     * because the SDK calls below block. On the background thread it sets the mode flags, records
     * history, detects mismatches, sets the function mode, exchanges versions, checks images, and
     * finally queues the launch or waits for the user. Error paths show dialogs through methods
     * that move themselves back to the UI thread.
     */
    private void startFunction( final CameraInfo cameraInfo ){
        PhotoGateUtil.writeLog(LOG_TAG, "---> startFunction");

        if( isOnUIThread() ){
            // Support Shoe Dialog.
            try{
                // A new loading dialog is made when none exists or getShowsDialog returns false; a
                // failure here is only logged and the setup continues.
                if(mConnectIndicator == null || !mConnectIndicator.getShowsDialog()) {
                    mConnectIndicator = null;
                    createLoadingDialog();
                    mConnectIndicator.show(getSupportFragmentManager(), "CONNECT_INDICATOR");
                }
            }catch (Exception e){
                PhotoGateUtil.writeLog(LOG_TAG, "Failed Shoe Loading Dialog.");
            }
            // The AsyncTask runs this same method on a background thread, where isOnUIThread is
            // false and the rest of the body executes.
            new AsyncTask<Void, Void, Void>( ){
                @Override
                protected Void doInBackground(Void... params) {
                    startFunction(cameraInfo);
                    return null;
                }

            }.execute();
            PhotoGateUtil.writeLog(LOG_TAG, "<--- startFunction (Finish Reason Dispatch MainThread To BackgroundThread)");
            return;
        }

        // m_MsgArg1 from event 11 picks the mode flags; for example 2 sets no-neutral with
        // camera-selected function 4, while 6 sets neutral20 and leaves the camera-selected
        // function alone.
        if (m_MsgArg1 == 6) {
            m_isNeutral20Mode = true;
        } else if (m_MsgArg1 == 4) {
            m_isNeutralMode = true;
        } else {
            m_NoNeutralMode = true;
            if (m_MsgArg1 == 1) {
                m_CameraSelectedFunction = 1;
            } else if (m_MsgArg1 == 2) {
                m_CameraSelectedFunction = 4;
            } else if (m_MsgArg1 == 17) {
                m_CameraSelectedFunction = 2;
            }
        }

        // カメラモデル取得
        ModelInfo modelInfo = new ModelInfo();
        // Model name reported by the connected camera, used below to look up per-model version
        // values.
        m_FFIRSDK.GetDeviceModelInfo(modelInfo);
        String productName = modelInfo.getProductName();

        int functionListValue = 0;
        boolean isbSupportSDHotSwap = true;

        // カメラ情報を取得できている場合のみ機能制限が取れる
        if (cameraInfo != null) {
            CategoryCameraInfoManager categoryCameraInfoManager = CategoryCameraInfoManager
                    .getInstance();
            // The catalog entry gives the supported function bits and SD hot-swap support; without
            // an entry all four bits (15) are allowed and hot swap stays true.
            functionListValue = categoryCameraInfoManager.getSupportFunction(cameraInfo);
            isbSupportSDHotSwap = cameraInfo.isbSupportSDHotSwapFunc();
        } else {
            // 存在しない場合は中身を全て許可する
            functionListValue = 15;
        }

        // With no-product data the menu bits become the catalog bits, so in no-neutral mode the
        // first mismatch test below compares equal values.
        if(BTManagerUtil.getNoProductCameraData() != null) {
            m_TopMenuFunctionType = functionListValue;
        }
        // SD機能対応情報追加
        m_FFIRSDK.setIsSupportSDHotSwap(isbSupportSDHotSwap);

        // ニュートラルの場合
        if (m_isNeutral20Mode || m_isNeutralMode) {
            // Neutral modes use the bits the camera announced through events; no-neutral mode uses
            // the catalog bits.
            m_FunctionType = m_CheckCameraFunction;
        } else {
            // カメラに選択させるパターン
            m_FunctionType = functionListValue;
        }

        // 履歴DBに書込
        ConnectHistoryDB hisoryDB = ConnectHistoryDB.getInstance(getApplicationContext());
        // The history row for this MAC is updated when present and inserted otherwise, with the
        // bits chosen above.
        if (true == hisoryDB.exists(m_DistMacAddress)) {
            hisoryDB.update(m_DistMacAddress, m_FunctionType);
            PhotoGateUtil.writeLog(LOG_TAG, "History DB UPDATE MAC=" + m_DistMacAddress);
        } else {
            hisoryDB.insert(m_DistMacAddress, m_FunctionType);
            PhotoGateUtil.writeLog(LOG_TAG, "History DB INSERT MAC=" + m_DistMacAddress);
        }

        // A mismatch is either the menu bits differing from m_FunctionType or the requested bit
        // missing from the catalog bits. It queues the mismatch panel and sets the wait flag, then
        // may force a different function.
        if (m_TopMenuFunctionType != m_FunctionType || checkIsMissMatchFunction(functionListValue)) {
            // TODO 自分機能とカメラ機能が違う場合
            Message msg = Message.obtain();
            msg.what = EVENTTYPE_FUNCTYPE_MISMATCH;
            m_FFIRSDKHandler.sendMessage(msg);
            m_WaitUserAction = true;
            // カメラでビューアー選択・アプリでリモート選択の場合は機能を変更しない
            if (m_NoNeutralMode && m_CameraSelectedFunction == 4
                    && m_Function == 8) {
            } else {
                // changeSelectedFunction looks for the nearest lower supported bit; for example
                // m_FunctionType 7 with m_Function 8 gives 4, so a force-change message with 4 is
                // queued and m_Function becomes 4. The case of viewer selected on the camera with
                // remote selected in the app keeps its function.
                int setMode = changeSelectedFunction(m_FunctionType, m_Function);
                if (m_Function != setMode) {
                    msg = Message.obtain();
                    msg.arg1 = setMode;
                    msg.what = EVENTTYPE_FUNC_FORCE_CHANGED;
                    m_FFIRSDKHandler.sendMessage(msg);
                    m_Function = setMode;
                }
            }
        }

        // In no-neutral mode the function chosen on the camera replaces the app's choice; any
        // change queues the camera-selected panel and sets the wait flag.
        if (m_NoNeutralMode) {// カメラで選択された機能に切り替える
            boolean setMode = false;
            if (m_CameraSelectedFunction == 1
                    && m_Function != 1) {
                m_Function = m_CameraSelectedFunction;
                setMode = true;
            }
            if (m_CameraSelectedFunction == 4
                    && m_Function != 4) {
                m_Function = m_CameraSelectedFunction;
                setMode = true;
            }
            if (m_CameraSelectedFunction == 2
                    && m_Function != 2) {
                m_Function = m_CameraSelectedFunction;
                setMode = true;
            }
            if (setMode) {
                m_WaitUserAction = true;
                Message msg = Message.obtain();
                msg.what = EVENTTYPE_FUNC_CAMERA_SELECTED;
                m_FFIRSDKHandler.sendMessage(msg);
            }
        }

        long returnLong = 0;

        // Reached only when none of the three mode flags is set; the camera gets mode 0x07, the
        // session is closed, and m_isDiffAppFlg stops the camera's close request from adding a
        // second dialog.
        if (!m_isNeutral20Mode && !m_isNeutralMode && !m_NoNeutralMode) {
            PhotoGateUtil.writeLog(LOG_TAG, "【障害】未知のカメラモードを受け取った");
            m_FFIRSDK.SetFunctionMode(0x07);
            PhotoGateUtil.writeLog(LOG_TAG, "【障害】カメラモードに相違");
            m_FFIRSDK.Close();
            m_isDiffAppFlg = true;
            showFunctionModeErrorDialog();
            return;
        } else {
            // カメラモード設定実行
            PhotoGateUtil.writeLog(LOG_TAG, "Set Function Mode Start");
            // A viewer request becomes remote (8) when the camera bits include 8 and either the
            // catalog marks remote support or no catalog entry exists;
            // bLaunchPhotoViewerFromLiveView then tells the remote screen to open in photo view.
            if (m_Function == 4
                    && ((m_FunctionType & 8) != 0)) {
                // Do Emulation for Skip MainMenu->SelectFunction Menu
                if( cameraInfo != null && cameraInfo.isbSupportRemoteFunc() ){
                    PhotoGateUtil.writeLog(LOG_TAG, "Change Launch Function. Exist CameraInfo (PhotoReceiver -> LiveView)");
                    bLaunchPhotoViewerFromLiveView = true;
                    m_Function = 8;
                }else if( cameraInfo == null ){
                    PhotoGateUtil.writeLog(LOG_TAG, "Change Launch Function. Not Exist CameraInfo (PhotoReceiver -> LiveView)");
                    bLaunchPhotoViewerFromLiveView = true;
                    m_Function = 8;
                }
            }
            // Mode codes depend on function and m_MsgArg1; for functions 1, 4 and 2 the values 4
            // and 6 pick the same Ver1.2 code. If m_MsgArg1 matches none of the listed values, no
            // mode is set and returnLong stays 0.
            if (m_Function == 8) {
                PhotoGateUtil.writeLog(LOG_TAG, "カメラに\"Remote Moode\"を設定");
                returnLong = m_FFIRSDK.SetFunctionMode(0x05);
            } else if (m_Function == 1) {
                // These checks apply only when the camera did not itself start receiving
                // (m_MsgArg1 not 1) and SD hot swap is unsupported: -1 means event 15 never came,
                // 0 means no images.
                if (m_MsgArg1 != 1 && !isbSupportSDHotSwap ) {
                    if (m_RequestObjectHandleValue == NO_REQUEST_OBJECT_HANDLE) {
                        PhotoGateUtil.writeLog("フォトレシーバー", "Handleが取得できない");
                        m_FFIRSDK.Close();
                        showErrorDialog();
                        return;
                    }
                    if (m_RequestObjectHandleValue == NO_FILE_REQUEST_OBJECT_HANDLE) {
                        PhotoGateUtil.writeLog("フォトレシーバー", "カメラ内に画像がない");
                        m_FFIRSDK.Close();
                        showErrorDialog(ERRORTYPE_NO_FILE);
                        return;
                    }
                }
                PhotoGateUtil.writeLog("フォトレシーバー", "カメラに\"１コマ送信／複数コマ送信\"を設定");
                if (m_MsgArg1 == 1) {
                    PhotoGateUtil.writeLog("フォトレシーバー", "画像受信モードをカメラに通知");
                    returnLong = m_FFIRSDK.SetFunctionMode(0x01);
                } else if (m_MsgArg1 == 4) {
                    PhotoGateUtil.writeLog("フォトレシーバー", "画像受信Ver1.2モードをカメラに通知");
                    returnLong = m_FFIRSDK.SetFunctionMode(0x08);
                } else if (m_MsgArg1 == 6) {
                    PhotoGateUtil.writeLog("フォトレシーバー", "画像受信Ver1.2モードをカメラに通知");
                    returnLong = m_FFIRSDK.SetFunctionMode(0x08);
                }
                PhotoGateUtil.writeLog("フォトレシーバー", "カメラモードを設定 " + returnLong);
            } else if (m_Function == 4) {
                // In neutral modes the viewer needs event 12 to have arrived; -1 means it did not,
                // and the session is closed.
                if (m_isNeutral20Mode || m_isNeutralMode) {
                    if (m_ObjectCountValue == NO_STORAGE_OBJECT_HANDLE) {
                        PhotoGateUtil.writeLog("カメラビューアー", "ObjectHandleが無い");
                        m_FFIRSDK.Close();
                        showErrorDialog();
                        return;
                    }
                }
                PhotoGateUtil.writeLog("カメラビューアー", "カメラに\"スマートフォンから見るモード\"を設定");
                if (m_MsgArg1 == 2) {
                    PhotoGateUtil.writeLog("カメラビューアー", "カメラ内閲覧モードをカメラに通知");
                    returnLong = m_FFIRSDK.SetFunctionMode(0x02);
                } else if (m_MsgArg1 == 4) {
                    PhotoGateUtil.writeLog("カメラビューアー", "カメラ内閲覧Ver1.2モードをカメラに通知");
                    returnLong = m_FFIRSDK.SetFunctionMode(0x09);
                } else if (m_MsgArg1 == 6) {
                    PhotoGateUtil.writeLog("カメラビューアー", "カメラ内閲覧Ver1.2モードをカメラに通知");
                    returnLong = m_FFIRSDK.SetFunctionMode(0x09);
                }
            } else if (m_Function == 2) {
                // Location assist needs either m_MsgArg1 17 or an earlier event 13; without both
                // the session is closed.
                if (m_MsgArg1 != 17 && m_GPSInfoValue != REQUEST_GPS) {
                    PhotoGateUtil.writeLog("位置情報アシスト", "GPS情報設定要求通知がない");
                    m_FFIRSDK.Close();
                    showErrorDialog();
                    return;
                }
                PhotoGateUtil.writeLog("位置情報アシスト", "カメラに位置情報アシストモードを設定のイベント受信");
                if (m_MsgArg1 == 17) {
                    PhotoGateUtil.writeLog("位置情報アシスト", "位置情報アシストモードをカメラに通知");
                    returnLong = m_FFIRSDK.setGPSAssistFunctionMode(17, this);
                } else if (m_MsgArg1 == 4) {
                    PhotoGateUtil.writeLog("位置情報アシスト", "位置情報アシストVer1.2モードをカメラに通知");
                    returnLong = m_FFIRSDK.setGPSAssistFunctionMode(10,
                            this);
                } else if (m_MsgArg1 == 6) {
                    PhotoGateUtil.writeLog("位置情報アシスト", "位置情報アシストVer1.2モードをカメラに通知");
                    returnLong = m_FFIRSDK.setGPSAssistFunctionMode(10,
                            this);
                }
            }
            // Nonzero mode results: 4145 or 4146 on location assist end the setup without a
            // dialog; 8194 shows the error dialog; other codes close and show the dialog unless
            // ControlFFIR already reports closed, in which case the setup just ends.
            if (0 != returnLong) {

                // 位置情報アシストの設定失敗・停止失敗の場合は何もせず終了
                if (m_Function == 2
                        && (4145 == returnLong || 4146 == returnLong)) {
                    return;
                } else if (8194 == returnLong) {
                    PhotoGateUtil.writeLog(LOG_TAG, "カメラ側タイムアウト");
                    showErrorDialog();// 何もせずエラー画面に飛ぶ
                    return;
                } else if (!ControlFFIR.isClosedFlg()) {
                    PhotoGateUtil.writeLog(LOG_TAG, "【障害】カメラモード設定失敗");
                    m_FFIRSDK.Close();
                    showErrorDialog();
                    return;
                }
                return;
            }
            PhotoGateUtil.writeLog(LOG_TAG, "Set Function Mode End");
            PhotoGateUtil.writeLog(LOG_TAG, "Get Function Version Start");
            // GetFunctionVersion returns the result code at index 0 and the camera's version at
            // index 1. productVersion stays 1 where nothing is queried, such as the photo receiver
            // with m_MsgArg1 1 or 2.
            ArrayList<Long> list = new ArrayList<Long>();
            long productVersion = 1;
            TraceDefinition.GAAction action = null;

            switch (m_Function) {
            case 1:
                if (m_MsgArg1 == 1 || m_MsgArg1 == 2) {
                } else {
                    action = TraceDefinition.GAAction.INFO_PHOTORECEIVER_VER;
                    list = m_FFIRSDK.GetFunctionVersion(57121);
                    returnLong = list.get(0);
                    productVersion = list.get(1);
                }
                break;
            case 4:
                action = TraceDefinition.GAAction.INFO_PHOTOGATE_VER;
                list = m_FFIRSDK.GetFunctionVersion(57122);
                returnLong = list.get(0);
                productVersion = list.get(1);
                PhotoGateUtil.setCameraPhotoViewerVersion(productVersion);
                break;
            case 2:
                action = TraceDefinition.GAAction.INFO_GPSASSISTS_VER;
                list = m_FFIRSDK.GetFunctionVersion(57137);
                returnLong = list.get(0);
                productVersion = list.get(1);
                PhotoGateUtil.setCameraGPSSetVersion(productVersion);
                break;
            case 8:
                action = TraceDefinition.GAAction.INFO_CAMERAREMOTE_VRE;
                list = m_FFIRSDK.GetFunctionVersion(57124);
                returnLong = list.get(0);
                productVersion = list.get(1);
                PhotoGateUtil.setCameraRemoteVersion(productVersion);
            default:
                break;
            }

            PhotoGateUtil.writeLog(LOG_TAG, "バージョン : " + PhotoGateUtil.getLongToHexStr(productVersion));

            // The camera's version is traced only when the query succeeded and a trace action was
            // chosen.
            if (returnLong == 0 && action != null) {
                TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.INFO, action,
                        PhotoGateUtil.getLongToHexStr(productVersion));
            }
            PhotoGateUtil.writeLog(LOG_TAG, "Get Function Version End");
            PhotoGateUtil.writeLog(LOG_TAG, "Set Function Version Start");
            // Sends the app's own version for the function: the per-model value from
            // hasViewFunctionVersion when it is nonzero, otherwise the default constant. The photo
            // receiver sends it only outside no-neutral mode.
            switch (m_Function) {
            case 1:
                if (!m_NoNeutralMode) {
                    // Receiverバージョンの値をSDKにセット
                    String versionResourcesPath = "versionPhotoReceive";
                    int functionVersionId = RemoteShooterUtil.hasViewFunctionVersion(productName, versionResourcesPath);

                    if (functionVersionId != 0) {
                        returnLong = m_FFIRSDK.SetFunctionVersion(
                                57121, functionVersionId);
                    } else {// TODO プロパティが無ければそのままセットするが、ある挙動なら抜けるを検討
                        returnLong = m_FFIRSDK.SetFunctionVersion(
                                57121,
                                PhotoGateUtil.PHOTO_RECEIVER_VERSION);
                    }
                }
                break;
            case 4:
                // Viewer selected on the camera (m_MsgArg1 1 or 2) sends version 2 and lets the
                // SDK ignore connect errors for cameras in its exception list.
                if (m_MsgArg1 == 1 || m_MsgArg1 == 2) {
                    boolean ignoreConnectError = m_FFIRSDK
                            .checkExceptionRuleCameraProduct(ControlFFIR.exceptionRuleArrayIgnoreConnectErrorCameras);
                    returnLong = m_FFIRSDK.SetFunctionVersion(
                            57122,
                            PhotoGateUtil.PHOTO_VIEWER_VERSION_2, ignoreConnectError);
                } else {
                    // Viewerバージョンの値をSDKにセット
                    String versionResourcesPath = "versionPhotoView";
                    int functionVersionId = RemoteShooterUtil.hasViewFunctionVersion(productName, versionResourcesPath);
                    if (functionVersionId != 0) {
                        returnLong = m_FFIRSDK.SetFunctionVersion(
                                57122, functionVersionId);
                    } else {// TODO プロパティが無ければそのままセットするが、ある挙動なら抜けるを検討
                        returnLong = m_FFIRSDK.SetFunctionVersion(
                                57122,
                                PhotoGateUtil.PHOTO_VIEWER_VERSION);
                    }
                }
                if (m_NoNeutralMode) {
                    // ニュートラルでない場合はバージョン通知の結果をエラーにしない
                    returnLong = 0;
                }
                break;
            case 2:
                if (m_MsgArg1 == 17) {
                    boolean ignoreConnectError = m_FFIRSDK
                            .checkExceptionRuleCameraProduct(ControlFFIR.exceptionRuleArrayIgnoreConnectErrorCameras);
                    returnLong = m_FFIRSDK.SetFunctionVersion(
                            57137,
                            PhotoGateUtil.GPS_SET_VERSION, ignoreConnectError);
                } else {
                    returnLong = m_FFIRSDK.SetFunctionVersion(
                            57137,
                            PhotoGateUtil.GPS_SET_VERSION);
                }
                break;
            case 8:
                // Remoteバージョンの値をSDKにセット
                String versionResourcesPath = "versionRemote";
                int functionVersionId = RemoteShooterUtil.hasViewFunctionVersion(productName, versionResourcesPath);

                if (functionVersionId != 0) {
                    returnLong = m_FFIRSDK.SetFunctionVersion(
                            57124, functionVersionId);
                } else {// TODO プロパティが無ければそのままセットするが、ある挙動なら抜けるを検討
                    returnLong = m_FFIRSDK.SetFunctionVersion(
                            57124,
                            PhotoGateUtil.REMOTE_MODE_VERSION);
                }
            default:
                break;
            }
            // Version errors stop the setup only outside no-neutral mode; in no-neutral mode the
            // result is ignored.
            if (!m_NoNeutralMode && returnLong != 0) {
                PhotoGateUtil.writeLog(LOG_TAG, "バージョン通知でエラー発生");
                m_FFIRSDK.Close();
                showErrorDialog();
                return;
            } else {
                PhotoGateUtil.writeLog(LOG_TAG, "Set Function Version End");
                // Viewer image checks: with camera viewer version 4 or more the slot status also
                // counts, and the error needs no hot swap, no slots and a count of 0 or less;
                // below 4 only an exact count of 0 stops here, and the launch step checks again.
                if (m_Function == 4) {
                    if (productVersion >= 4) {
                        // SDカード本数取得
                        m_DualSlotStatus = getDualslotStatus();
                        // カメラ内に画像なし&ダブルスロットではない場合エラー
                        if (isbSupportSDHotSwap == false && m_DualSlotStatus == 0 && m_ObjectCountValue <= 0) {
                            PhotoGateUtil.writeLog(LOG_TAG, "カメラ内に画像がない(1)");
                            showErrorDialog(ERRORTYPE_NO_FILE);
                            return;
                        }
                    } else if (m_ObjectCountValue == 0) {
                        PhotoGateUtil.writeLog(LOG_TAG, "カメラ内に画像がない(2)");
                        showErrorDialog(ERRORTYPE_NO_FILE);
                        return;
                    }
                }
                // The SSID is stored even when the screen then waits for the user.
                PhotoGateUtil.setCameraSSID(m_CameraSSID);
                // While waiting, the launch message comes from the OK button instead of from here.
                if (m_WaitUserAction) {
                    PhotoGateUtil.writeLog(LOG_TAG, "<--- startFunction (WaitUserAction is true)");
                    return;
                }
                m_FFIRSDK.clearRetrySetting();

                /**  ADD機能確認用Traceデータ送信 S **/
                CounterLogInformation information = new CounterLogInformation();
                // 通知済みチェック
                boolean sendAlready = m_FFIRSDK.getCounterLogInfo(information);
                // 取得に成功した場合のみ、GoogleAnalyticsに送信する
                if(sendAlready) {
                    // Counter log information is traced only when getCounterLogInfo returns true.
                    TraceUtility.sendCounterLogInfomation(RemoteshooterApplication.getRemoteshooterApplicationContext(), information);
                }

                /** ADD機能確認用Traceデータ送信 E **/

                photoReceiverVersionCamera = productVersion;
                // The blind view must be changed on the UI thread because this code runs in the
                // background; the launch message is queued right after.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setBlindViewVisibilityWithWaitMessage(View.VISIBLE, View.VISIBLE);
                    }
                });
                m_FFIRSDKHandler.sendEmptyMessage(EVENTTYPE_START_ACTIVITY);
            }
        }
        PhotoGateUtil.writeLog(LOG_TAG, "<--- startFunction");
    }

    /**
     * Tries Open up to 7 times with PhotoGateUtil.getName() and 5000, stopping early on 0 or on
     * 59, 63 or 64, and returns the last result. A pending back action returns
     * EVENT_CODE_CANCEL_OPEN before the next attempt; for example failures on attempts 1 and 2
     * followed by a back press give 999, not the failure code. Each attempt posts
     * EVENTTYPE_OPEN_RUNNING to the front of the handler queue.
     */
    private long openCamera() {
        long returnLong = 0;

        for (int i = 1; i <= 7; i++) {
            if (m_IsClosing) {
                returnLong = EVENT_CODE_CANCEL_OPEN;
                break;
            }
            PhotoGateUtil.writeLog(LOG_TAG, "カメラ接続開始" + i);
            returnLong = m_FFIRSDK.Open(PhotoGateUtil.getName(), 5000);
            Message msg = Message.obtain();
            msg.what = EVENTTYPE_OPEN_RUNNING;
            m_FFIRSDKHandler.sendMessageAtFrontOfQueue(msg);
            // 他の端末と接続中の場合は処理中断
            if ((returnLong == 59)
                    || returnLong == 64
                    || (returnLong == 63)) {
                break;
            }
            if (0 == returnLong) {
                break;
            }
        }
        return returnLong;
    }

    /**
     * Show UnknownErrorDialog.
     */
    private void showErrorDialog(){
        // Checklist dialog with a guide button. It reposts itself to the UI thread, closes the SDK
        // on a worker thread and posts dialog creation back through errDialogHandler. If the last
        // error dialog reports showing, nothing happens; after a move to the remote screen only
        // the SDK is closed and the top menu notified.
        if ( !isOnUIThread() )
        {
            runOnUiThread( new Runnable()
            {
                @Override
                public void run() {
                    showErrorDialog();
                }
            } );
            return;
        }

        // new Handler() binds to the current looper, the main one at this point, which is why it
        // is created before the worker thread starts.
        final Handler errDialogHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isShowPopupDialogConnectError()) {
                    return;
                }

                m_FFIRSDK.Close();

                // Sends what 7 to the top menu handler only when one is set.
                if (RemoteShooterUtil.m_TopMenuHandler != null) {
                    RemoteShooterUtil.m_TopMenuHandler.sendEmptyMessage(7);
                }

                if (isMove) {
                    return;
                }

                //OK押下時
                final PopupDialog.PopupDialogCallback callbackCloseDialog = new PopupDialog.PopupDialogCallback() {
                    @Override
                    public void onClick() {
                        // OK hides the connect layout and the blind view and wait message before
                        // finishing.
                        findViewById(R.id.layoutCameraConnect).setVisibility(View.INVISIBLE);
                        setBlindViewVisibilityWithWaitMessage( View.INVISIBLE, View.INVISIBLE );
                        finishActivity();
                    }
                };

                //ガイド押下時
                final PopupDialog.PopupDialogCallback callBackGoSelectCategory = new PopupDialog.PopupDialogCallback() {
                    @Override
                    public void onClick() {
                        // ヘルプ画面へ
                        UIUtils.moveHelpActivity(CameraConnectActivity.this);
                        findViewById(R.id.layoutCameraConnect).setVisibility(View.INVISIBLE);
                        finishActivity();
                    }
                };

                //ロケール対応
                final List< CustomListInfo> connectErrList = new ArrayList<>();
                final Context context = getApplicationContext();
                // Checklist texts are read on the worker thread and handed to the UI thread in a
                // final list.
                connectErrList.add(new CustomListInfo(0, true, context.getString(R.string.M_MSG_WINDOW_CONNECTWINDOW)));
                connectErrList.add(new CustomListInfo(1, true, context.getString(R.string.M_MSG_WINDOW_WIFI_ON)));
                connectErrList.add(new CustomListInfo(2, true, context.getString(R.string.M_MSG_WINDOW_DEVICENAME)));

                errDialogHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDialogConnectError = new PopupDialog();
                        mDialogConnectError.setTitleId(R.string.M_TITLE_WINDOW_NO_CONNECT);
                        mDialogConnectError.setListInfo(connectErrList, 140);
                        mDialogConnectError.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.M_NAME_WINDOW_OK, callbackCloseDialog));
                        mDialogConnectError.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.FLAT, R.string.M_NAME_WINDOW_GUIDE, callBackGoSelectCategory));

                        mDialogConnectError.show(getSupportFragmentManager(), "CONNECT_ERROR");
                        // The loading and registration dialogs are dismissed after the error
                        // dialog appears, and the wait message stays visible over a hidden blind
                        // view.
                        dismissPopupDialog();
                        setBlindViewVisibilityWithWaitMessage( View.INVISIBLE, View.VISIBLE );
                    }
                });
            }
        }).start();

    }
    /**
     * Single-button dialog: ERRORTYPE_NO_FILE shows the no-image message, any other type the
     * no-connect text. Unlike the checklist version it closes the SDK on the UI thread after
     * showing, and OK only finishes the screen.
     */
    private void showErrorDialog(final int errorType){
        if ( !isOnUIThread() )
        {
            runOnUiThread( new Runnable()
            {
                @Override
                public void run() {
                    showErrorDialog(errorType);
                }
            } );
            return;
        }

        if (isShowPopupDialogConnectError()) {
            return;
        }
        dismissPopupDialog();
        mDialogConnectError = new PopupDialog();

        final PopupDialog.PopupDialogCallback okCallback = new PopupDialog.PopupDialogCallback() {
            @Override
            public void onClick () {
                finishActivity();
            }
        };
        switch ( errorType ){
            case ERRORTYPE_NO_FILE:
                mDialogConnectError.setMessageId(R.string.M_MSG_WINDOW_NOIMAGE);
                break;
            default:
                mDialogConnectError.setMessageId(R.string.M_TITLE_WINDOW_NO_CONNECT);
        }
        mDialogConnectError.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.M_NAME_WINDOW_OK, okCallback));
        mDialogConnectError.show(getSupportFragmentManager(), "");

        m_FFIRSDK.Close();
        m_SuccessSetFuncMode = false;

        if( RemoteShooterUtil.m_TopMenuHandler != null )
        {
            RemoteShooterUtil.m_TopMenuHandler.sendEmptyMessage( 7 );
        }
        setBlindViewVisibilityWithWaitMessage( View.INVISIBLE, View.VISIBLE );
    }

    /**
     * Dialog for an unknown camera mode; the SDK is closed again after showing, and OK dismisses
     * the dialog and finishes.
     */
    private void showFunctionModeErrorDialog(){

        PopupDialog dialog;
        if ( !isOnUIThread() )
        {
            runOnUiThread( new Runnable()
            {
                @Override
                public void run() {
                    showFunctionModeErrorDialog();
                }
            } );
            return;
        }
        if( isShowPopupDialogConnectError() ){
            return;
        }
        // 前の画面に戻る
        dialog = new PopupDialog();
        mDialogConnectError = dialog;
        dialog.setMessageId( R.string.CR_REC_ERROR_DIFFERENT_APP);
        dialog.addActionInfo( new PopupDialogActionInfo( CustomButton.ActionType.DEFAULT , R.string.M_NAME_WINDOW_OK, new PopupDialog.PopupDialogCallback() {
            @Override
            public void onClick() {
                mDialogConnectError.dismiss();
                finishActivity();
            }
        }));
        dialog.show(getSupportFragmentManager(), "");
        m_FFIRSDK.Close();
        m_SuccessSetFuncMode = false;
        setBlindViewVisibilityWithWaitMessage( View.INVISIBLE, View.VISIBLE );
    }


    /***
     * Check Dialog is Showing. Connect Error Dialog or Register Unregistered Camera.
     * @return If Are Already Dialog showing is true . Not Showing is false.
     */
    private boolean isShowPopupDialogConnectError(){

        // if error dialog is showing skip procedure.
        if(mDialogConnectError != null ){
            // Uses getShowsDialog of the last error dialog; null means none was created yet.
            return mDialogConnectError.getShowsDialog();
        }
    	return false;
    }
    private boolean isShowPopupDialogConnectUnregisteredCamera(){
    	// if Unregistered Camera dialog is showing skip procedure.
        if(mDialogConnectUnregisteredCamera != null ){
            return mDialogConnectUnregisteredCamera.getShowsDialog();
        }
        return false;
    }
    /**
     * Dismisses the loading and registration dialogs but leaves mDialogConnectError in place.
     */
    private void dismissPopupDialog(){

        if(mConnectIndicator != null && mConnectIndicator.getShowsDialog() ){
            mConnectIndicator.dismiss();
        }
        if(mDialogConnectUnregisteredCamera != null && mDialogConnectUnregisteredCamera.getShowsDialog() ){
            mDialogConnectUnregisteredCamera.dismiss();
        }
    }

    private void close(){
        finishActivity();
    }

    /**
     * Detaches this activity and its handler from the SDK singleton first, so later SDK events are
     * not delivered here, then dismisses dialogs, finishes and requests garbage collection. A
     * dialog failure is logged and does not stop the finish.
     */
    private void finishActivity(){

        if( m_FFIRSDK != null ) {
            m_FFIRSDK.SetHandler( null );
            m_FFIRSDK.SetActivity(null);
        }
        try {
            dismissPopupDialog();
        }catch (Exception e){
            PhotoGateUtil.writeLog(LOG_TAG, "failed dismiss Dialog.(finishActivity)");
        }
        finish();
        System.gc();
    }

    /**
     * Called through MemoryReleaseInterface; it takes the same path as closing the screen.
     */
    @Override
    public void memoryRelease() {
        finishActivity();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Trace view start and stop are paired across onStart and onStop.
        TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.REMOTE_CONNECT_VIEW);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.REMOTE_CONNECT_VIEW);
    }

    /**
     * 画面破棄されたときの処理
     *
     */
    @Override
    protected void onDestroy() {
        // The receiver exists only after startLocalService ran, so it is unregistered only in that
        // case.
        super.onDestroy( );

        if( mBTManagerReceiver != null ){
            unregisterReceiver(mBTManagerReceiver);
        }
    }

    /**
     * @param value 定数
     *
     */
    private void showCameraFuncView(int value){
        // Maps the mismatch bits to a message: 15, 7 and 1 have texts, any other value shows an
        // empty panel. For example m_FunctionType 13 gives an empty message.
        Resources res = getResources();
        String msg = "";
        if (value == 15) {
            msg = res.getString(R.string.FUNCTION_MSG_TYPE4);
        } else if (value == 7) {
            msg = res.getString(R.string.FUNCTION_MSG_TYPE3);
        } else if (value == 1) {
            msg = res.getString(R.string.FUNCTION_MSG_TYPE1);
        }
        boolean isAppend = false;
        setVisibilityLayoutState(true, msg, isAppend);
    }

    /**
     * @param value 定数
     *
     */
    private void showChangeFunctionView(int value){

        // Appends to the current panel text, so when a mismatch message was shown first, this one
        // follows it on a new line.
        Resources res = getResources();
        String msg = "";
        switch (value){
            case 1://互換性処理でフォトレシーバに設定
                msg = res.getString(R.string.EXEC_FUNCTION_MSG_RECEIVER);
                break;
            case 4://互換性処理でカメラ内閲覧に設定
                msg = res.getString(R.string.EXEC_FUNCTION_MSG_VIEWER);
                break;
            case 2://互換性処理でGPSアシストに設定した
                msg = res.getString(R.string.EXEC_FUNCTION_MSG_GPS);
                break;
            default:
                break;
        }
        boolean isAppend = true;
        setVisibilityLayoutState( true, msg, isAppend );
    }

    /**
     * @param value changeEntoryValue
     *
     */
    private void showForceChangeFunctionView(int value){
        // Only 1 and 4 have texts; any other forced value replaces the panel text with an empty
        // string.
        Resources res = getResources();
        String msg = "";
        if (value == 1) {
            msg = res.getString(R.string.FORCE_EXEC_MSG_RECEIVER);
        } else if (value == 4) {
            msg = res.getString(R.string.FORCE_EXEC_MSG_VIEWER);
        }
        boolean isAppend = false;
        setVisibilityLayoutState( true, msg, isAppend );
    }

    /**
     * true shows the state panel with stateMsg, appended after a newline to existing text when
     * isAppend is set, dismisses the loading dialog and hides the blind view. false hides the
     * panel and shows the blind view on the camera AP or a new loading dialog otherwise.
     */
    private void setVisibilityLayoutState(boolean isChange, String stateMsg, boolean isAppend )
    {
        ConstraintLayout layoutState = findViewById(R.id.layoutState);
        if ( isChange )  {
            layoutState.setVisibility( View.VISIBLE );
            AppCompatTextView messageText = findViewById(R.id.textMessage);

            String msg = stateMsg;
            if ( isAppend ) {
                String prevMsg = messageText.getText().toString();
                if ( !TextUtils.isEmpty( prevMsg ) )
                {
                    msg = String.format( "%s\n%s", prevMsg, msg );
                }
            }
            messageText.setText(msg);
            if (mConnectIndicator != null && mConnectIndicator.getShowsDialog() ) {
                mConnectIndicator.dismiss();
            }
            setBlindViewVisibilityWithWaitMessage( View.INVISIBLE, View.VISIBLE);
        }else  {
            layoutState.setVisibility( View.INVISIBLE );
            // カメラAP接続時はローディングダイアログを出さない
            if (mIsConnectedCameraAP) {
                setBlindViewVisibilityWithWaitMessage( View.VISIBLE, View.VISIBLE);
            }else{
                createLoadingDialog();
                mConnectIndicator.show(getSupportFragmentManager(), "CONNECT_INDICATOR");
            }
        }
    }

    /**
     * Always builds a new instance without dismissing the previous one; callers show it
     * themselves.
     */
    private void createLoadingDialog(){
        mConnectIndicator = new LoadingDialog();
        mConnectIndicator.setUpperTextId(R.string.M_TITLE_WINDOW_CONNECT);
        mConnectIndicator.setUnderTextId(R.string.M_MSG_WINDOW_WAIT);
    }
    /**
     * SDカード本数取得
     *
     *
     */
    private int getDualslotStatus(){
        // Reads GetDualSlotStatus as result at index 0 and slot count at index 1; any nonzero
        // result gives 0. For example [0, 2] gives 2 and [5, 2] gives 0.
        int getCountNumber = 0;
        final int COMMAND_RECEIVE_SUCCESSFUL = 0;
        final int RESPONSE_DATA_ARRAY_INDEX = 1;
        final int RETURN_VALUE_ID = 0;

        ArrayList<Long> list = m_FFIRSDK.GetDualSlotStatus();

        //カメラからのレスポンス正常
        if(list.get(RETURN_VALUE_ID) == COMMAND_RECEIVE_SUCCESSFUL){
            //SDスロット数をセット
            getCountNumber = list.get(RESPONSE_DATA_ARRAY_INDEX).intValue();
        }else{
            getCountNumber = 0;
        }

        return getCountNumber;
    }

    /**
     * 接続カメラの登録状態を確認して機能を開始する
     */
    private void startFunctionPreProc(){
        // Three sources are handled: a connection through the camera's AP, a registered target
        // camera, or a camera with no-product data. Only the second can be unregistered for Wi-Fi,
        // which is when the target has no SSID. Exceptions go to outputDebugLog, which writes
        // nothing, and then the error dialog is shown.
        PhotoGateUtil.writeLog(LOG_TAG, "--> startFunctionPreProc");
        // The connected model name is compared below with the catalog's send name to choose which
        // product name to register.
        ModelInfo modelInfo = new ModelInfo();
        m_FFIRSDK.GetDeviceModelInfo(modelInfo);
        String productName = modelInfo.getProductName();
        outputDebugLog("startFunctionPreProc", "mIsConnectedCameraAP=" + mIsConnectedCameraAP);

        boolean isNewRegisteredModel = false;
        String targetSsid = null;
        BTCamera targetCamera;
        boolean isWifiUnregistered;
        // The camera-AP and no-product paths take the SSID from the SDK and never ask for
        // registration.
        if (mIsConnectedCameraAP) {
            m_CameraSSID = m_FFIRSDK.getCurrentSSID();
            targetCamera = null;
            isWifiUnregistered = false;
        } else if (BTManagerUtil.getNoProductCameraData() == null) {
            targetCamera = BTManagerRepository.INSTANCE.getCurrentTarget();
            if (targetCamera != null) {
                targetSsid = targetCamera.ssid;
                outputDebugLog("startFunctionPreProc", "CameraInfo.serialNo(cameraID)=" + targetCamera.cameraID);
            } else {
                outputDebugLog("startFunctionPreProc", "CameraInfo is NULL.");
            }
            FirebaseEventHandler.setRegProductName("");
            // An empty or missing SSID on the target marks the Wi-Fi entry unregistered; with no
            // target at all, requireNonNull below throws and the catch shows the error dialog.
            isWifiUnregistered = TextUtils.isEmpty(targetSsid);
        } else {
            outputDebugLog("startFunctionPreProc", "NoProductCamera");
            m_CameraSSID = m_FFIRSDK.getCurrentSSID();
            BTManagerUtil.updateNoProductCameraSSID(m_CameraSSID);
            FirebaseEventHandler.setRegProductName(productName);
            targetCamera = null;
            isWifiUnregistered = false;
        }
        try {
            if (isWifiUnregistered) {
                CategoryCameraInfoManager categoryCameraInfoManager = CategoryCameraInfoManager.getInstance();
                connectSsidName = RemoteShooterUtil.getWifiCameraSsid(m_FFIRSDK.getWifiManager());
                // The pairing entry for the target's camera ID supplies the product name and
                // serial used for registration.
                BTCamera pairingCamera = categoryCameraInfoManager.findPairingEntryWithCameraID(Objects.requireNonNull(targetCamera).cameraID);
                CameraInfo cameraInfo = categoryCameraInfoManager.getCameraInfoWithProductName(pairingCamera.productName);
                // If the catalog's send name differs from what the connected camera reports, the
                // connected name is registered and the old pairing is removed; otherwise the
                // paired name is used and the camera counts as a new model.
                if (cameraInfo != null && !productName.equals(cameraInfo.getCameraSendProductName())) {
                    registerProductName = productName;
                } else {
                    registerProductName = pairingCamera.productName;
                    isNewRegisteredModel = true;
                }
                // Cameras in this exception list skip the dialog and start the Bluetooth service
                // directly; others get showConnectUnregisteredCamera, and either way the result
                // returns through BTManagerServiceHandler.
                if (m_FFIRSDK.checkExceptionRuleCameraProduct(ControlFFIR.exceptionRuleArrayNotShowCameraRegisterDialogCameras)) {
                    if (isNewRegisteredModel) {
                        String[] keys = {PhotoGateUtil.KEY_CAMERA_PRODUCT_NAME,PhotoGateUtil.KEY_CAMERA_SSID,PhotoGateUtil.KEY_CAMERA_SERIALNUMBER};
                        String[] values = { registerProductName, connectSsidName, pairingCamera.cameraID };
                        startLocalService( "registerWifiCamera", keys, values );
                    } else {
                        if (!PhotoGateUtil.canRegisterTargetProduct(registerProductName)) {
                            showRegisterCameraFailedDialog();
                            return;
                        }
                        String[] keys = {"TargetSerial"};
                        String[] values = {Objects.requireNonNull(getCurrentCameraInfo(PhotoGateUtil.getCurrentBLETargetSerial())).serialNo};
                        startLocalService("removePairing", keys, values);
                    }
                } else {
                    showConnectUnregisteredCamera(isNewRegisteredModel);
                }
            } else if (mIsConnectedCameraAP) {
                startFunction(getConnectCameraInfo(true));
            } else {
                // isNewRegisteredModel is still false on this path, so the lookup is by connected
                // model only when no-product data exists, and otherwise by the paired camera
                // matching the current BLE target serial.
                startFunction(getConnectCameraInfo(BTManagerUtil.getNoProductCameraData() != null || isNewRegisteredModel));
            }
        } catch (Exception e) {
            // Any exception, including a missing target or pairing entry, ends in the error
            // dialog.
            outputDebugLog("startFunctionPreProc", "Exception: " + e.getLocalizedMessage());
            showErrorDialog();
        }
    }

    /**
     * Created and registered on the first startLocalService call; its handler receives the
     * Bluetooth service's broadcast results.
     */
    private BTManagerReceiver mBTManagerReceiver;
    /**
     * Built with the default looper of the thread that creates it; startLocalService is reached
     * from handleMessage or dialog clicks, both on the UI thread.
     */
    class BTManagerServiceHandler extends Handler {

        @Override
        public void handleMessage( Message msg ){

            switch( msg.what ){

                // Pairing completed: the first entry whose SSID equals connectSsidName and whose
                // local name ends with "__WiFi" is taken, and its catalog bits, or 15 without a
                // catalog entry, become the menu function bits.
                case 9:
                    PhotoGateUtil.writeLog(LOG_TAG, "------> NOTIFY_PAIRING_COMPLETED");
                    Bundle bundle = (Bundle) msg.obj;
                    ArrayList<BTCameraData> btCameras = (ArrayList<BTCameraData>)bundle.getSerializable("BLEPairingCameraObj");

                    BTCameraData pairingCameraData = null;
                    for( BTCameraData btCameraData : btCameras ){
                        String isExistInfo = btCameraData == null? "not Exist":"Exist";
                        PhotoGateUtil.writeLogBuildTypeDebug(String.format("---- btCameraData %s", isExistInfo) );
                        PhotoGateUtil.writeLogBuildTypeDebug(String.format("---- btCameraData[%s]", btCameraData.toString()) );
                        if( btCameraData.mSSID != null && btCameraData.mSSID.equals(connectSsidName) ){
                            if( btCameraData.mCameraLocalName.endsWith("__WiFi") ){
                                CategoryCameraInfoManager categoryCameraInfoManager = CategoryCameraInfoManager.getInstance();
                                CameraInfo cameraInfo = categoryCameraInfoManager.getCameraInfoWithProductName( btCameraData.mCameraProductName );
                                if( cameraInfo != null ){
                                    m_TopMenuFunctionType = categoryCameraInfoManager.getSupportFunction(cameraInfo);
                                }else{
                                    m_TopMenuFunctionType = 15;
                                }
                                pairingCameraData = btCameraData;
                                break;
                            }
                        }
                    }
                    // Registration state is cleared and the dialog closed whether or not a match
                    // was found; without a match nothing further happens on this screen.
                    registerProductName = null;
                    connectSsidName = null;
                    if( mDialogConnectUnregisteredCamera != null){
                        if(mDialogConnectUnregisteredCamera.getShowsDialog() ) {
                            mDialogConnectUnregisteredCamera.dismiss();
                        }
                        mDialogConnectUnregisteredCamera = null;
                    }

                    if( pairingCameraData != null ) {
                        PhotoGateUtil.setCameraLocalName(pairingCameraData.mCameraLocalName);
                        // The matched camera becomes the current BLE target, so
                        // getConnectCameraInfo(false) below finds it among the paired cameras.
                        PhotoGateUtil.setCurrentBLETarget(pairingCameraData.mSerialNumber);
                        m_CameraSSID = pairingCameraData.mSSID;
                        // My カメラ登録完了
                        FirebaseEventHandler.sendMyCameraRegisterSuccess( FirebaseEventHandler.createFirebaseKeyInfo(
                                pairingCameraData.mCameraProductName,
                                pairingCameraData.mCameraFirmwareVersion,
                                pairingCameraData.mLensProductName,
                                pairingCameraData.mLensFirmwareVersion,
                                pairingCameraData.mBleProtocolVersion) );
                        startFunction(getConnectCameraInfo(false));
                    }
                    break;
                case 14:
                    PhotoGateUtil.writeLog(LOG_TAG, "------> RECIEVE_SDP_PAIRING_CAMERA");

                    // Registers with product name and SSID only; an empty name means a pairing
                    // already completed or no registration was chosen.
                    if( TextUtils.isEmpty(registerProductName) ){
                        PhotoGateUtil.writeLog(LOG_TAG, "------> RECIEVE_SDP_PAIRING_CAMERA(Camera is Already Registered.)");
                    }else{
                        String[] keys = {PhotoGateUtil.KEY_CAMERA_PRODUCT_NAME,PhotoGateUtil.KEY_CAMERA_SSID};
                        String[] values = { registerProductName, connectSsidName };
                        startLocalService( "registerWifiCamera", keys, values );
                    }
                    break;
            }
        }
    }

    private class ScreenTitleDelegateAction extends ScreenTitleDelegate
    {
        @Override
        public void didClickBack( )
        {
            // Title-bar back also resets the launch counters before the same back handling as the
            // system key.
            PhotoGateUtil.resetFunctionLauncedCount( );
            PhotoGateUtil.resetEnableLaunchFunctionCountUp( );

            onBack();
        }
    }

    /**
     * Shown when canRegisterTargetProduct refuses; OK closes the SDK, resets the AP launch and
     * finishes the screen.
     */
    private void showRegisterCameraFailedDialog(){
        PopupDialog dialog = new PopupDialog();
        dialog.setMessage(getString(R.string.BLE_DLG_TEXT_MAX_REGISTERED));
        dialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.M_NAME_WINDOW_OK, new PopupDialog.PopupDialogCallback() {
            @Override
            public void onClick() {
                m_FFIRSDK.Close();
                m_FFIRSDK.resetAPLaunch();
                finishActivity();
            }
        }));
        dialog.show(getSupportFragmentManager(), "BLE_DLG_TEXT_MAX_REGISTERED");
    }

    /**
     * true looks the catalog up by the connected camera's model name; false scans paired cameras
     * for the serial of the current BLE target and looks up its product name. Returns null when
     * nothing matches.
     */
    public CameraInfo getConnectCameraInfo( final boolean isConnectedCamera ){
        CameraInfo cameraInfo = null;
        if(isConnectedCamera) {
            ModelInfo model = new ModelInfo();
            m_FFIRSDK.GetDeviceModelInfo(model);
            String modelName = model.getProductName();
            if (modelName.equals("Finepix XP170")) {
                // XP170はXP90のカメラ情報を使用する
                modelName = "XP90";
                cameraInfo = CategoryCameraInfoManager.getInstance().getCameraInfoWithProductNameOnly(modelName);
            } else {
                CategoryCameraInfoManager categoryCameraInfoManager = CategoryCameraInfoManager.getInstance();
                cameraInfo = categoryCameraInfoManager.getCameraInfoWithProductName(modelName);
            }
        }else{
            List<BTManagerService.BTCameraInfo> cameraInfos = PhotoGateUtil.getPairedCameraInformations();
            if ( cameraInfos != null ) {
                for( BTManagerService.BTCameraInfo camera : cameraInfos ){
                    if( camera.serialNo.equals(PhotoGateUtil.getCurrentBLETargetSerial()) ){
                        cameraInfo = CategoryCameraInfoManager.getInstance().getCameraInfoWithProductName(camera.productName);
                        break;
                    }
                }
            }
        }
        return cameraInfo;
    }

    private void outputDebugLog( final String methodName, final String message ){
    }

    /**
     * Skipped while either dialog reports showing. New models offer registration with product
     * name, SSID and serial; known ones first check the registration limit, then remove the old
     * pairing. Cancel skips registration and starts the function with the connected model's
     * catalog entry. The loading dialog is dismissed before this one shows.
     */
    private void showConnectUnregisteredCamera( final boolean isNewRegisteredModel ){

        // if error dialog or unknownCamera dialog is showing skip procedure.
        if(isShowPopupDialogConnectError() || isShowPopupDialogConnectUnregisteredCamera() ){
            return;
        }
        mDialogConnectUnregisteredCamera  = new PopupDialog();
        mDialogConnectUnregisteredCamera .setTitle( String.format( getResources().getString(R.string.M_TITLE_WINDOW_CONNECTCAMERA), connectSsidName) );
        mDialogConnectUnregisteredCamera .setMessage(getResources().getString(R.string.M_MSG_WINDOW_USECAMERA));

        if( isNewRegisteredModel ) {


            mDialogConnectUnregisteredCamera.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.M_NAME_WINDOW_MYCAMERA, new PopupDialog.PopupDialogCallback() {
                @Override
                public void onClick() {
                    setBlindViewVisibilityWithWaitMessage( View.VISIBLE, View.VISIBLE );
                    String value = null;
                    value = registerProductName;
                    String[] keys = {PhotoGateUtil.KEY_CAMERA_PRODUCT_NAME,PhotoGateUtil.KEY_CAMERA_SSID,PhotoGateUtil.KEY_CAMERA_SERIALNUMBER};
                    String[] values = { value, connectSsidName, getCurrentCameraInfo(PhotoGateUtil.getCurrentBLETargetSerial()).serialNo };
                    startLocalService( "registerWifiCamera", keys, values );
                }
            }));
        }else {
            mDialogConnectUnregisteredCamera.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.M_NAME_WINDOW_MYCAMERA, new PopupDialog.PopupDialogCallback() {
                @Override
                public void onClick() {
                    PhotoGateUtil.writeLog(LOG_TAG, "------> different: select camera and connect camera");

                    if(!PhotoGateUtil.canRegisterTargetProduct(registerProductName)){
                        showRegisterCameraFailedDialog();
                        return;
                    }
                    String[] keys = {"TargetSerial"};
                    String[] values = {getCurrentCameraInfo(PhotoGateUtil.getCurrentBLETargetSerial()).serialNo};
                    CameraConnectActivity.this.startLocalService("removePairing", keys, values);
                }
            }));
        }
        mDialogConnectUnregisteredCamera.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.FLAT, R.string.M_NAME_WINDOW_CANCEL, new PopupDialog.PopupDialogCallback() {
            @Override
            public void onClick() {

                m_CameraSSID = m_FFIRSDK.getCurrentSSID();
                CameraInfo cameraInfo = getConnectCameraInfo(true);
                startFunction(cameraInfo);
            }
        } ));

        //If Display Loading Dialog Try Dismiss
        if(mConnectIndicator != null && mConnectIndicator.getShowsDialog() ) {
            mConnectIndicator.dismiss();
            mConnectIndicator = null;
        }
        mDialogConnectUnregisteredCamera.show(getSupportFragmentManager(), "");
    }

    /***
     * Get paired camera from connect camera info.
     * @param currentSerial Connect camera serial number.
     * @return Camera Information that object is registered and selected.
     */
    private BTManagerService.BTCameraInfo getCurrentCameraInfo(String currentSerial){
        // Returns the first paired camera whose serial equals currentSerial, or null when the list
        // is null or holds no match.
        List<BTManagerService.BTCameraInfo> cameras = PhotoGateUtil.getPairedCameraInformations();
        if(cameras == null){
            return null;
        }
        for (BTManagerService.BTCameraInfo camera : cameras) {
            if (camera.serialNo.equals(currentSerial)) {
                return camera;
            }
        }
        return null;
    }

    /****
     * Launch Bluetooth service for Main process.
     * @param action Service action name.
     * @param keys intent key map.
     * @param values intent value map.
     */
    private void startLocalService( String action, String[] keys, String[] values ){
        // Registers the receiver once for both broadcast actions, as not exported on API 26 and
        // above; later calls reuse it and only start the service.
        if( mBTManagerReceiver == null ){
            mBTManagerReceiver = new BTManagerReceiver();
            BTManagerServiceHandler handler = new BTManagerServiceHandler();
            mBTManagerReceiver.registerHandler(handler);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("receivePairingCompleted");
            intentFilter.addAction("getPairingCamera");
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(mBTManagerReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
            }else {
                registerReceiver(mBTManagerReceiver, intentFilter);
            }
        }

        // Each key is paired with the value at the same index, so values must be at least as long
        // as keys.
        Intent intent = new Intent( this, BTManagerService.class );
        intent.setAction(action);
        int index = 0;
        for( String key : keys ){
            intent.putExtra(key, values[index]);
            index ++;
        }
        startService( intent );
    }

    /**
     * The blind overlay and the wait message are set independently; for example INVISIBLE with
     * VISIBLE keeps the wait text over a hidden blind.
     */
    private void setBlindViewVisibilityWithWaitMessage( int blindVisibility, int waitMsgVisibility ){
        findViewById(R.id.blindView).setVisibility(blindVisibility);
        findViewById(R.id.waitMsg).setVisibility(waitMsgVisibility);
    }

    /****
     *  MainThread check Utility
     * @return true is MainThread Context.If false is BackgroundThread
     */
    private boolean isOnUIThread(){
        // Compares the current thread with the main looper's thread.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Returns function & mode, or when that is 0, the first nonzero function & (mode >> n) for n =
     * 1, 2, and so on. For example function 7, mode 8: 7 & 8 is 0, then 8 >> 1 is 4 and 7 & 4
     * gives 4. Function 1, mode 8 tries 4, then 2, then 1 and returns 1. If mode shifts down to 0
     * first, as with function 0, the result is 0.
     */
    private int changeSelectedFunction(int function, int mode) {
        int result = function & mode;
        if (result == 0) {
            int shiftCount = 1;
            while (result == 0) {
                int b = mode >> shiftCount;
                if (b == 0) {
                    break;
                }
                result = function & b;
                shiftCount++;
            }
        }
        return result;
    }
}
