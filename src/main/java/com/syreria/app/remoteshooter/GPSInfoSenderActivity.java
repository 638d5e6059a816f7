/*
 * Runs the screen that lends the phone's location to a connected camera for a limited number of
 * minutes. onCreate binds the ControlFFIR singleton to m_Handler, and handleMessage then takes
 * both camera events and the screen's own events above 100. startGPSInfo starts the assist,
 * directly before Android Q and through the Wi-Fi handover service from Q on, and starts a
 * one-minute countdown. stopGPSInfo stops on a worker thread and posts back either a button reset
 * or a finish request. The flags m_IsStart, m_DisableSenderButton and m_DisableBackTopPageButton
 * are set and cleared across these paths to block repeated taps.
 */
package com.syreria.app.remoteshooter;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.photo_receiver.GPSInformation;
import com.syreria.app.remoteshooter.common.BaseWifiHandoverActivity;
import com.syreria.app.remoteshooter.component.BottomConnectView;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.loading.LoadingDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;
import com.syreria.app.remoteshooter.notification.NotificationUtils;

/**
 * Acts as the Handler.Callback for the camera's handler, so camera events and internal button and
 * finish events share one switch in handleMessage; a memory-release request simply finishes the
 * screen.
 */
public class GPSInfoSenderActivity extends BaseWifiHandoverActivity implements Handler.Callback, MemoryReleaseInterface {
    private final String LOG_TAG = GPSInfoSenderActivity.class.getSimpleName();

    public static final String KEYNAME_IS_CALL_FROM_NOTIFICATION = "IS_CALL_FROM_NOTIFICATION";

    /**
     * Static, so it outlives a single instance. Case 13 sets it to 1 and case 8 resets it to
     * NO_REQUEST_GPS; case 11 reads it only for camera modes 4 and 6.
     */
    private static int m_GPSInfoValue = -1;
    private NotificationManagerCompat m_NotificationManager = null;
    private CustomButton m_SenderButton;
    private ControlFFIR m_Camera = null;
    /**
     * Built with this activity as its callback and handed to the camera, so both sources end up in
     * handleMessage on the thread that ran onCreate.
     */
    private Handler m_Handler = null;
    /**
     * The countdown handler and runnable are non-null only while a countdown is scheduled;
     * stopRemainGPSInfoAssistTime clears both.
     */
    private Handler m_GPSInfoHandler = null;
    private String m_CameraSSID = null;
    private Runnable m_GPSInfoRunnable = null;
    /**
     * Changed only by events 101 (false) and 103 (true); it decides whether the sender button
     * starts or stops, and whether back asks for confirmation.
     */
    private boolean m_IsStart = false;
    private PopupDialog m_GPSInfoSendStopDlg;
    private LoadingDialog m_StopGPSProgress = null;
    private CustomDialog m_ErrorDlg = null;
    /**
     * Made with no arguments at field initialisation, so it binds to the main looper; worker
     * threads use it to post dialogs and the service start back onto the UI thread.
     */
    private final Handler mHandler = new Handler();

    /*****************************************************************************************
     * 定数
     ****************************************************************************************/
    private static final long ENABLE_STOP_BUTTON_DELAY_TIME = 500;

    /*****************************************************************************************
     * 変数 (private)
     ****************************************************************************************/
    private boolean m_DisableBackTopPageButton = false; //「戻る」ボタンの無効フラグ
    /**
     * Set when the sender button is pressed and while the stop dialog is open; only events 101 and
     * 103 clear it.
     */
    private boolean m_DisableSenderButton = false; //「GPS測位情報の提供開始／停止」ボタンの無効フラグ
    /**
     * Set only after finish() has run on the main looper; later finishActivity calls see it and do
     * nothing.
     */
    private boolean m_IsFinished = false; // 終了フラグ

    
    /*****************************************************************************************
     * 定数 (private)
     ****************************************************************************************/
    private final int APP_EVENTTYPE_STARTBUTTON_ON = 101; //「GPS測位情報の提供開始」ボタン表示への切り替え
    /**
     * These event numbers share msg.what with the camera's event codes handled in handleMessage
     * (-2 to 14), so new values must not collide with them.
     */
    private final int APP_EVENTTYPE_STARTBUTTON_OFF = 103; //「GPS測位情報の提供中」ボタン表示への切り替え
    private final int APP_EVENTTYPE_SHOW_PROCESSING_PROGRESS_DLG = 104; //「処理中」ダイアログ表示要求のイベント
    private final int EVENTTYPE_FINISH_ACTIVITY = 105; //「アクティビティ終了」要求のイベント
    /**
     * Milliseconds between re-posted finish requests while the error dialog is still on screen.
     */
    private final long EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME = 300; //「アクティビティ終了」要求してから終了まで遅れる時間
    private final int NO_REQUEST_GPS = -1;
    /**
     * One countdown tick in milliseconds; the remaining-time label counts whole minutes, so each
     * tick takes away 1.
     */
    private static final int GPS_INFO_TIMER_INTERVAL = 60000;
    
    /*****************************************************************************************
     * Activity life Cycle
     ****************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PhotoGateUtil.writeLog(LOG_TAG, "--> onCreate");

        super.onCreate(savedInstanceState);

        // Sets up the handover base class before anything else; startGPSAssistAfterQ later relies
        // on its viewModel.
        initWifiHandoverActivity();

        //サービスが停止しないようにする
        WiFiHandOverRepository.INSTANCE.setBNotStopSelf(true);

        try {
            // Without the required permissions the screen finishes and the whole process is
            // killed; the return skips all of the setup below.
            if (!PermissionUtil.permissionCheck(getApplicationContext())) {
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }

            //通知バーから呼び出されたかチェック
            if (getIntent().getBooleanExtra(KEYNAME_IS_CALL_FROM_NOTIFICATION, false)) {
                PhotoGateUtil.writeLog("位置情報アシスト", "通知バーから呼び出された場合は、新しいアクティビティが作成されてしまうので、即破棄する");
                // Returns before setContentView, so this duplicate instance gets no layout, no
                // camera handler and no notification.
                finish();
                return;
            }
            setContentView(R.layout.gps_info_sender);
            // Writes the configured wait time into both time labels; the countdown and event 14
            // later parse RemainTimeValue, so this must happen before any start.
            initLocationProvideTime();
            
            // 画面遷移元から接続カメラのSSID取得
            m_CameraSSID = "";
            // Starts as an empty string, but getStringExtra gives null when the extra is absent,
            // so m_CameraSSID may be null; case 9 checks for that.
            try {
                m_CameraSSID = getIntent().getStringExtra(PhotoGateUtil.IntentKey.CAMERA_SSID.toString());
            } catch (Exception e) {
                PhotoGateUtil.writeLog("接続するカメラのSSIDが指定されていない", e);
            }
            PhotoGateUtil.writeLog("上位より渡された接続するカメラのSSID", m_CameraSSID);
            BottomConnectView bottomView = findViewById(R.id.bottomView);
            bottomView.setCameraSsid(m_CameraSSID);
            bottomView.setPhoneName(PhotoGateUtil.getName(getApplicationContext()));

            // 接続カメラのSSIDを表示
            TextView connectCameraSSIDTextView = (TextView) findViewById(R.id.connectCameraSSIDTextView);
            connectCameraSSIDTextView.setText(m_CameraSSID);

            // 画面タイトル
            ScreenTitle screenTitle = (ScreenTitle) findViewById(R.id.screenTitle);
            screenTitle.setScreenTitleDelegat(new ScreenTitleDelagetAction());
            screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_CAMERA_FUNCTION, getString(R.string.M_NAME_TOP_LOCATION));

            // ControlFFIR is a shared instance, so SetActivity and SetHandler point its callbacks
            // at this screen; m_Handler has to exist before SetHandler is called.
            m_Camera = ControlFFIR.GetInstance();
            m_Camera.SetActivity(this);
            m_Handler = new Handler(this);

            m_Camera.SetServiceOnly(false);
            m_Camera.SetHandler(m_Handler);
            // 「GPS測位情報の提供開始／停止」ボタン
            m_SenderButton = findViewById(R.id.GPSInfoSenderButton);
            // The button is disabled at once and stays disabled until updateUI runs for event 101
            // or 103; the flag also swallows taps that arrive before the view disables.
            m_SenderButton.setCallback(new CustomButton.CustomButtonCallback() {
                @Override
                public void onClick() {
                    PhotoGateUtil.writeLog("位置情報アシスト", "GPS測位情報の提供開始／停止ボタンが押された");
                    //連続クリック防止
                    if (m_DisableSenderButton) {
                        PhotoGateUtil.writeLog("位置情報アシスト", "何も行わない（現在、GPS測位情報の提供開始／停止ボタンの処理を実行中）");
                        return;
                    }
                    m_SenderButton.setEnabled(false);
                    m_DisableSenderButton = true;
                    if (!m_IsStart) {
                        startGPSInfo();
                    } else {
                        stopGPSInfo(false);
                    }
                }
            });

            //SSIDを記憶している場合は、すぐに提供を開始する
            boolean isRememberSSID = getIntent().getBooleanExtra(PhotoGateUtil.IntentKey.REMEMBER_SSID.toString(), false);
            PhotoGateUtil.writeLog(LOG_TAG, "isRememberSSID " + isRememberSSID);

            // With a remembered SSID the provision starts right away, without waiting for a button
            // press.
            if (isRememberSSID) {
                startGPSInfo();
            }

            //常駐（通知バー）の開始
            drawNotification();
        } catch (Exception e) {
            PhotoGateUtil.writeLog("位置情報アシスト", e);
        }

        PhotoGateUtil.writeLog(LOG_TAG, "<-- onCreate");
    }

    /**
     * 「戻る」ボタンの処理
     */
    @Override
    public void onBackPressed() {
        backTopPage();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (m_ErrorDlg != null) {
            if (!m_ErrorDlg.isShowing()) {
                m_ErrorDlg = null;
            }
        }
        switch (msg.what) {
            // Shows a short toast only; the provision state and the countdown are left as they
            // are.
            case -2: //GPS情報の送信失敗
                Toast.makeText(getApplicationContext(), R.string.ERROR_FAILED_TO_SEND_GPSINFO, Toast.LENGTH_SHORT).show();
                break;

            // Stops the countdown and queues event 101, which runs after this message returns. It
            // then closes the camera synchronously and releases the camera's wait with
            // NO_REQUEST_GPS.
            case -1: //カメラからのエラー発生のイベント受信
                PhotoGateUtil.writeLog("位置情報アシスト", String.format("%s%s%s", "カメラからエラー発生のイベント受信(errcoe:", m_Camera.GetErrorNumber(), ")"));
                stopRemainGPSInfoAssistTime();
                changeDisplayToStartGPSInfo();
                close();
                m_Camera.releseGPSRoop(NO_REQUEST_GPS);
                break;

            case 11: //カメラモードの通知イベント
                // The mode check runs on a worker thread but is joined below, so the main thread
                // blocks until it finishes; the dialogs posted to mHandler appear only after
                // handleMessage returns. arg1 17 goes straight to SetFunctionMode(17). arg1 4 or 6
                // also needs m_GPSInfoValue set by event 13 and is mapped to SetFunctionMode(10).
                // Any other value gets the mode-mismatch dialog, and values other than 1 and 2
                // also get SetFunctionMode(7) first.
                Thread cameraGetModeThread = new Thread(() -> {
                    PhotoGateUtil.writeLog("位置情報アシスト常駐画面","カメラモード取得");
                    if (msg.arg1 != 17) {
                        if (msg.arg1 != 4 && msg.arg1 != 6) {
                            if (msg.arg1 != 1 && msg.arg1 != 2) {
                                PhotoGateUtil.writeLog("位置情報アシスト常駐画面","【障害】未知のカメラモードを受け取った");
                                m_Camera.SetFunctionMode(7);
                            }
                            PhotoGateUtil.writeLog("位置情報アシスト常駐画面","【障害】カメラモードに相違");
                            close();
                            mHandler.post(this::showFunctionModeErrorDialog);
                            m_Camera.releseGPSRoop(NO_REQUEST_GPS);
                            return;
                        }
                        if (m_GPSInfoValue == NO_REQUEST_GPS) {
                            PhotoGateUtil.writeLog("位置情報アシスト常駐画面","GPS情報設定要求通知がない");
                            close();
                            mHandler.post(this::showErrorDialog);
                            m_Camera.releseGPSRoop(NO_REQUEST_GPS);
                            return;
                        }
                    }
                    PhotoGateUtil.writeLog("位置情報アシスト常駐画面","カメラに位置情報アシストモードを設定のイベント受信");
                    if (msg.arg1 == 17) {
                        PhotoGateUtil.writeLog("位置情報アシスト常駐画面","位置情報アシストモードをカメラに通知");
                        m_Camera.SetFunctionMode(17);
                    } else if (msg.arg1 == 4 || msg.arg1 == 6) {
                        PhotoGateUtil.writeLog("位置情報アシスト常駐画面","位置情報アシストVer1.2モードをカメラに通知");
                        m_Camera.SetFunctionMode(10);
                    }
                    // Stores the element at index 1 of the list that GetFunctionVersion returns,
                    // cast to Long; a differently shaped result would throw inside this worker
                    // thread.
                    PhotoGateUtil.setCameraGPSSetVersion((Long) m_Camera.GetFunctionVersion(57137).get(1));
                    //バージョン設定は常に行い、失敗時の中断はVer1.2モードのみ
                    long setVersionResult;
                    // The version is always set; only for mode 17 is the extra camera-exception
                    // flag passed.
                    if (msg.arg1 == 17) {
                        setVersionResult = m_Camera.SetFunctionVersion(57137, PhotoGateUtil.GPS_SET_VERSION,
                                m_Camera.checkExceptionRuleCameraProduct(ControlFFIR.exceptionRuleArrayIgnoreConnectErrorCameras));
                    } else {
                        setVersionResult = m_Camera.SetFunctionVersion(57137, PhotoGateUtil.GPS_SET_VERSION);
                    }
                    // A non-zero result aborts only for modes 4 and 6. If ControlFFIR reports it
                    // is already closed, the thread returns silently without closing again or
                    // showing a dialog.
                    if (setVersionResult != 0L && (msg.arg1 == 4 || msg.arg1 == 6)) {
                        if (!ControlFFIR.isClosedFlg()) {
                            PhotoGateUtil.writeLog("位置情報アシスト常駐画面","【障害】カメラモード設定失敗");
                            close();
                            mHandler.post(this::showErrorDialog);
                            m_Camera.releseGPSRoop(NO_REQUEST_GPS);
                        }
                        return;
                    }
                    PhotoGateUtil.writeLog("位置情報アシスト常駐画面","wait解除して位置情報転送");
                    // Passing 1 lets the camera proceed with the transfer; every failure path
                    // passes NO_REQUEST_GPS instead.
                    m_Camera.releseGPSRoop(1);
                });
                cameraGetModeThread.start();
                try {
                    cameraGetModeThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                break;


            // Records that the camera asked for location, which case 11 requires before accepting
            // mode 4 or 6.
            case 13: //カメラからの位置情報設定要求通知
                m_GPSInfoValue = 1;
                break;

            case 8: //カメラ検索中のイベント受信
                PhotoGateUtil.writeLog("位置情報アシスト","カメラ検索中のイベント受信");
                m_GPSInfoValue = NO_REQUEST_GPS;
                break;

            case 9: //カメラ検出のイベント受信
                PhotoGateUtil.writeLog("位置情報アシスト","カメラ検出のイベント受信");
                // arg1 0 means the requested SSID was not found. An SSID mismatch is only logged;
                // the connection is kept either way.
                if (msg.arg1 == 0) {
                    PhotoGateUtil.writeLog("【障害】上位から指定されたSSIDのカメラが見つからない", (String) msg.obj);
                } else { //アクセスポイント検出成功

                    String connectSSID = (String) msg.obj;

                    PhotoGateUtil.writeLog("位置情報アシスト", "カメラが見つかった");

                    if (m_CameraSSID != null && !m_CameraSSID.equals(connectSSID)) {
                        PhotoGateUtil.writeLog("【障害】上位から指定されたSSIDと異なるカメラに接続した", connectSSID);
                    }
                }
        
                break;

            case 7: //カメラからのClose要求のイベント受信
                PhotoGateUtil.writeLog("位置情報アシスト","カメラからのClose要求のイベント受信");
                // Only releases the camera's wait; the UI and the countdown are left untouched.
                m_Camera.releseGPSRoop(NO_REQUEST_GPS);
                break;


            // Returns to the idle state: closes both dialogs, resets the labels to the full wait
            // time, re-enables the sender and back buttons and clears m_IsStart. Reached from
            // changeDisplayToStartGPSInfo and from stopGPSInfo(false).
            case APP_EVENTTYPE_STARTBUTTON_ON:
                PhotoGateUtil.writeLog("位置情報アシスト", "位置情報未提供");
                dismissProcessingProgressDialog();
                dismissGPSInfoSendStopDialog(); //上位からの指示で停止へ遷移する場合を考慮
                //ボタン表示回復処理
                updateLocationProvideTime(PhotoGateUtil.getWaitTime());
                updateUI(false);
                m_DisableBackTopPageButton = false;
                m_DisableSenderButton = false;
                m_IsStart = false;
                m_Camera.releseGPSRoop(NO_REQUEST_GPS);
                break;

            // Leaves m_DisableBackTopPageButton as it is; the cancel path of the stop dialog
            // clears that flag itself.
            case APP_EVENTTYPE_STARTBUTTON_OFF:
                PhotoGateUtil.writeLog("位置情報アシスト", "位置情報提供中");
                //「GPS測位情報の提供開始／停止」ボタンの表示を「GPS測位情報の提供中」に切り替え
                updateUI(true);
                m_DisableSenderButton = false;
                m_IsStart = true;
                break;

            case APP_EVENTTYPE_SHOW_PROCESSING_PROGRESS_DLG: //「処理中」ダイアログ表示要求
                showProcessingProgressDialog();
                break;

            // Positioning time is the configured wait minus the remaining minutes shown, with 60
            // used when the setting is negative. Example: wait 10 and label 7 gives "3", sent to
            // tracking. The label must hold a plain integer or parseInt throws.
            case 14: //カメラからの位置情報設定完了のイベント受信
                PhotoGateUtil.writeLog("位置情報アシスト常駐画面", "カメラに位置情報の設定成功のイベント受信");
                Toast.makeText(getApplicationContext(), R.string.GPS_SENDER_END, Toast.LENGTH_SHORT).show();

                GPSInformation gpsInformation = m_Camera.GetGPSInfo();
                if (gpsInformation != null) {
                    PhotoGateUtil.writeLog("位置情報アシスト Latitude", gpsInformation.Latitude);
                    PhotoGateUtil.writeLog("位置情報アシスト Longitude", gpsInformation.Longitude);
                    PhotoGateUtil.writeLog("位置情報アシスト Altitude", gpsInformation.Altitude);
                    PhotoGateUtil.writeLog("位置情報アシスト Speed", gpsInformation.Speed);
                    PhotoGateUtil.writeLog("位置情報アシスト DateStamp", gpsInformation.DateStamp);
                    PhotoGateUtil.writeLog("位置情報アシスト TimeStamp", gpsInformation.TimeStamp);
                }

                //【位置情報アシスト】位置測位時間のGA計測用
                int SetWaitTime = PhotoGateUtil.getWaitTime();
                if (SetWaitTime < 0) {
                    SetWaitTime = 60;
                }
                TextView remainTime = findViewById(R.id.RemainTimeValue);
                int positioningTime = SetWaitTime - Integer.parseInt(remainTime.getText().toString());
                String positioningTimeSt = String.valueOf(positioningTime);
                TraceUtility.sendTraceCategoryWithEvent(GPSInfoSenderActivity.this, TraceDefinition.GACategory.GPS, TraceDefinition.GAAction.GPS_PROVIDE, positioningTimeSt);
                break;

            case EVENTTYPE_FINISH_ACTIVITY:
                finishActivity();
                break;

            default:
                PhotoGateUtil.writeLog("位置情報アシスト",String.format("%s%s%s", "カメラから想定外のイベント受信(メッセージ番号:", msg.what, ")"));
                break;
        }
        return false;
    }


    /**
     * Kept in m_ErrorDlg so finishActivity can hold off while it is visible.
     */
    private void showErrorDialog() {
        PhotoGateUtil.writeLog(LOG_TAG, "--> showErrorDialog");
        m_ErrorDlg = new CustomDialog(this, CustomDialog.DialogKey.ERROR1);
        m_ErrorDlg.show();
        PhotoGateUtil.writeLog(LOG_TAG, "<-- showErrorDialog");
    }

    /**
     * カメラモードに相違がある旨のダイアログを表示します
     */
    private void showFunctionModeErrorDialog() {
        PhotoGateUtil.writeLog(LOG_TAG, "--> showFunctionModeErrorDialog");
        // Not stored in a field, so finishActivity does not wait for this dialog.
        CustomDialog errorDialog = new CustomDialog(this, CustomDialog.DialogKey.DIFFERENT_APP);
        errorDialog.show();
        PhotoGateUtil.writeLog(LOG_TAG, "<-- showFunctionModeErrorDialog");
    }

    /**
     * 「GPS測位情報の提供開始」の表示に切り替える要求を送る
     *
     */
    private void changeDisplayToStartGPSInfo() {
        // Goes through m_Handler instead of touching views, so worker threads can call it and the
        // change runs in order with the other queued events.
        PhotoGateUtil.writeLog(LOG_TAG, "--> changeDisplayToStartGPSInfo");

        Message startbuttonOnMsg = Message.obtain();
        startbuttonOnMsg.what = APP_EVENTTYPE_STARTBUTTON_ON;
        m_Handler.sendMessage(startbuttonOnMsg);
        PhotoGateUtil.writeLog(LOG_TAG, "<-- changeDisplayToStartGPSInfo");
    }

    /**
     * 「GPS測位情報の提供中」の表示に切り替える要求を送る
     *
     */
    private void changeDisplayToStopGPSInfo() {
        PhotoGateUtil.writeLog(LOG_TAG, "--> changeDisplayToStopGPSInfo");
        Message startbuttonOffMsg = Message.obtain();
        startbuttonOffMsg.what = APP_EVENTTYPE_STARTBUTTON_OFF;
        m_Handler.sendMessage(startbuttonOffMsg);

        PhotoGateUtil.writeLog(LOG_TAG, "<-- changeDisplayToStopGPSInfo");
    }

    /**
     * GPS測位情報の提供を開始する
     */
    private void startGPSInfo() {
        // Starts the countdown and queues event 103 right after the start call, whether or not the
        // assist has actually begun.
        PhotoGateUtil.writeLog("位置情報アシスト", "位置情報の提供を開始");
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            m_Camera.StartGPSAssist(m_CameraSSID, PhotoGateUtil.getName());
        } else {
            startGPSAssistAfterQ(m_CameraSSID, PhotoGateUtil.getName());
        }
        remainGPSInfoAssistTime();
        changeDisplayToStopGPSInfo();
        PhotoGateUtil.writeLog(LOG_TAG, "<-- startGPSInfo");
    }

    /**
     * A watcher thread polls isStopGPSAssistFlg every 200 ms and stops the handover service once
     * it is set; it has no other exit. The flag is checked again after each step so a stop that
     * happens mid-setup also ends the service. NotHandOver starts the Wi-Fi handover, and
     * HandOverComplete goes straight to completing the assist.
     */
    private void startGPSAssistAfterQ(String ssidName, String phoneName){
        Thread threadWaitStopGpsAssistAfterQ = new Thread(() -> {
            // GPSアシストの停止フラグを監視し、停止されたらサービスを止める
            while (!m_Camera.isStopGPSAssistFlg()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) { e.printStackTrace();
                }
            }
            stopHandoverService();
        });

        threadWaitStopGpsAssistAfterQ.start();
        m_Camera.startGPSAssistAfterQSettingFlag(ssidName, phoneName);

        // GPSアシストのステータスをアシスト中に変更
        m_Camera.setGPSAssistStatusAssisting();

        // アシストが停止済みならWiFiHandoverサービスを停止
        if (m_Camera.isStopGPSAssistFlg()) {
            stopHandoverService();
        }

        HandOverState handoverState =viewModel.getHandoverState();
        switch (handoverState) {
            case NotHandOver:
                // WiFi接続
                startHandover();
                break;
            case HandOverComplete:
                CompleteGPSAssistAfterQ();
                // WiFiHandoverサービスを停止
                if(m_Camera.isStopGPSAssistFlg()){
                    stopHandoverService();
                }
                break;
            default:
                // ここに落ちることがない認識
                Log.d(LOG_TAG ,"ここに落ちることがない認識　バグ");
                break;
        }
        //WiFiHandoverサービスを停止
        if(m_Camera.isStopGPSAssistFlg()){
            stopHandoverService();
        }

    }

    /**
     * Runs in the background: completes the assist and, unless stopped, waits 30 s and checks
     * again. It then either tells a running handover service to start through the repository
     * value, or starts the service itself.
     */
    private  void CompleteGPSAssistAfterQ(){
        Thread threadCompleteGpsAssistAfterQ = new Thread(() -> {
            m_Camera.CompleteGPSAssistAfterQ();

            if (m_Camera.isStopGPSAssistFlg()) {
                return;
            }
            // 30秒待機
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (m_Camera.isStopGPSAssistFlg()) {
                return;
            }

            //サービス起動中ならハンドオーバー開始を通知し、未起動なら開始する
            if(viewModel.isActiveWiFiHandOverService()) {
                WiFiHandOverRepository.INSTANCE.getBStartWifiHandover().setValue(true);
            }else {
                startHandover();
            }
        });

        threadCompleteGpsAssistAfterQ.start();
    }

    /**
     * Stops the handover service and then asks the camera to check its callback, always in that
     * order.
     */
    private void stopHandoverService(){
        viewModel.stopWiFiHandOverService();
        m_Camera.checkCallback();
    }

    /**
     * If the main screen is already destroyed the provision is stopped and this screen finishes;
     * otherwise the detecting flag is set and the service started on the main thread, in that
     * order.
     */
    private void startHandover() {
        //メイン画面が破棄済みなら提供を停止して終了する
        if( ((RemoteshooterApplication) RemoteshooterApplication.getRemoteshooterApplicationContext()).isMainActivityDestoroyed()){
            stopGPSInfo(true);
        }else {
            mHandler.post(() -> {
                m_Camera.setDetectingFlag();
                viewModel.startWiFiHandOverService(false, m_CameraSSID, false);
            });
        }
    }

    /**
     * 位置情報の提供を停止する。
     * 停止処理は別スレッドで実行する。
     */
    private void stopGPSInfo(boolean isJumpMainActivity) {
        // The countdown is stopped first so it cannot trigger a second stop. The "processing"
        // request is queued before the worker starts, so it is handled before the follow-up event,
        // which is 105 (finish) or 101 (idle).
        PhotoGateUtil.writeLog("位置情報アシスト", "位置情報の提供を停止");
        stopRemainGPSInfoAssistTime();

        m_Handler.sendEmptyMessage(APP_EVENTTYPE_SHOW_PROCESSING_PROGRESS_DLG);
        m_Camera.releseGPSRoop(NO_REQUEST_GPS);
        new Thread(() -> {
                m_Camera.StopGPSAssist();
                int nextEventType = isJumpMainActivity ? EVENTTYPE_FINISH_ACTIVITY : APP_EVENTTYPE_STARTBUTTON_ON;
                m_Handler.sendEmptyMessage(nextEventType);
        }).start();

        PhotoGateUtil.writeLog(LOG_TAG, "--> startGPSInfo");
    }

    /**
     * カメラと切断します。<br />
     * 別スレッドで実行し、その終了を待ちます。
     */
    private void close() {
        // Joining makes the close synchronous; called on the main thread, it blocks that thread
        // until Close returns.
        Thread closeThread = new Thread(() -> m_Camera.Close());
        closeThread.start();
        try {
            //同期処理
            closeThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 常駐を開始します。
     */
    private void drawNotification() {
        PhotoGateUtil.writeLog("位置情報アシスト", "常駐開始の通知バーを表示");
        // The notification id is the R.string.app_name resource number; cancelNotification must
        // use the same id to remove it.
        m_NotificationManager = NotificationManagerCompat.from(getApplicationContext()) ;
        m_NotificationManager.notify(R.string.app_name, NotificationUtils.createLocationAndDataNotification(this, getApplicationContext()));
    }

    /**
     * 作成した通知を破棄します。
     */
    private void cancelNotification() {
        PhotoGateUtil.writeLog("位置情報アシスト", "常駐開始の通知バーを消去");
        // Clearing the manager makes a second call a no-op.
        if (m_NotificationManager != null) {
            m_NotificationManager.cancel(R.string.app_name);
            m_NotificationManager = null;
        }
    }

    /**
     * カメラ側にGPS測位情報を提供している待ち時間をTimer実装を行う。
     */
    private void remainGPSInfoAssistTime() {
        PhotoGateUtil.writeLog(LOG_TAG, "--> remainGPSInfoAssistTime");
        // The Handler binds to the calling thread's looper. Trace with label 3: after 60 s it
        // shows 2 and reschedules, then 1, then the result is 0 and stopGPSInfo(false) runs, so
        // the total time equals the starting minutes. A parse error is logged and nothing is
        // rescheduled, which ends the countdown.
        m_GPSInfoHandler = new Handler();

        m_GPSInfoRunnable = () -> {
            TextView remainTimeValue = findViewById(R.id.RemainTimeValue);
            try {
                //残り時間を取得、1分減算
                int remainTime = Integer.parseInt(remainTimeValue.getText().toString()) - 1;

                if (remainTime > 0) {

                    //残り時間を1分引いて表示更新
                    updateLocationProvideTime(remainTime);
                    //60秒後に再びHandlerするようにする
                    m_GPSInfoHandler.postDelayed(m_GPSInfoRunnable, GPS_INFO_TIMER_INTERVAL);

                    PhotoGateUtil.writeLog("位置情報アシスト", String.format("%s%s%s", "待機時間の残り時間を更新(残り：", remainTime, "分)"));
                } else {
                    PhotoGateUtil.writeLog("位置情報アシスト", "待機の時間を経過したので終了");
                    m_GPSInfoHandler.removeCallbacks(m_GPSInfoRunnable);

                    stopGPSInfo(false);
                }
            } catch (Exception e) {
                PhotoGateUtil.writeLog("位置情報アシスト", e);
            }
        };
        m_GPSInfoHandler.postDelayed(m_GPSInfoRunnable, GPS_INFO_TIMER_INTERVAL);
        PhotoGateUtil.writeLog(LOG_TAG, "<-- remainGPSInfoAssistTime");
    }

    /**
     * 残り時間のタイマーを止める
     */
    private void stopRemainGPSInfoAssistTime() {
        PhotoGateUtil.writeLog(LOG_TAG, "--> stopRemainGPSInfoAssistTime");
        // Nulling both fields means later calls do nothing and the countdown cannot be cancelled
        // twice.
        if (m_GPSInfoHandler != null && m_GPSInfoRunnable != null) {
            m_GPSInfoHandler.removeCallbacks(m_GPSInfoRunnable);
            m_GPSInfoHandler = null;
            m_GPSInfoRunnable = null;
        }
        PhotoGateUtil.writeLog(LOG_TAG, "<-- stopRemainGPSInfoAssistTime");
    }

    /**
     * While providing, the back flag stays set until the dialog's cancel or event 101 clears it;
     * when idle the notification is removed and the screen finishes.
     */
    private void backTopPage(){
        PhotoGateUtil.writeLog("位置情報アシスト","戻るボタンが押された");
        //連続クリック防止
        if (m_DisableBackTopPageButton) {
            PhotoGateUtil.writeLog("位置情報アシスト","何も行わない（現在、戻るボタンの処理を実行中）");
            return;
        }
        m_DisableBackTopPageButton = true;

        if (m_IsStart) {
            PhotoGateUtil.writeLog("位置情報アシスト","位置情報提供終了の確認ダイアログ表示");
            showGPSInfoSendStopDialog();
        } else {
            cancelNotification();
            PhotoGateUtil.writeLog("位置情報アシスト","位置情報は未提供中なのでメイン画面に遷移");
            finishActivity();
        }
    }

    private void showGPSInfoSendStopDialog() {
        PhotoGateUtil.writeLog(LOG_TAG, "--> showGPSInfoSendStopDialog");
        try {
            // Each callback keeps its own one-shot m_NawOnClick guard, so only the first tap on
            // each button acts.
            PopupDialog.PopupDialogCallback okCallback = new PopupDialog.PopupDialogCallback() {

                private Boolean m_NawOnClick = false;

                @Override
                public void onClick() {
                    PhotoGateUtil.writeLog("位置情報アシスト","OKボタンが押された");
                    if (m_NawOnClick) {
                        PhotoGateUtil.writeLog("位置情報アシスト","何も行わない（現在、OKボタンの処理を実行中）");
                        return;
                    }
                    this.m_NawOnClick = true;

                    PhotoGateUtil.writeLog("位置情報アシスト","位置情報提供を終了してメイン画面に遷移");
                    // Finishes through event 105 after the stop completes, then removes the
                    // notification.
                    m_GPSInfoSendStopDlg.dismiss();
                    //停止処理＆アクティビティ終了
                    stopGPSInfo(true);
                    //通知バーを破棄
                    cancelNotification(); 
                }
            };

            PopupDialog.PopupDialogCallback cancelCallback = new PopupDialog.PopupDialogCallback() {

                private Boolean m_NawOnClick = false;

                @Override
                public void onClick() {
                    PhotoGateUtil.writeLog("位置情報アシスト","キャンセルボタンが押された");
                    if (m_NawOnClick) {
                        PhotoGateUtil.writeLog("位置情報アシスト","何も行わない（現在、キャンセルボタンの処理を実行中）");
                        return;
                    }
                    this.m_NawOnClick = true;

                    PhotoGateUtil.writeLog("位置情報アシスト","位置情報提供画面に留まる");
                    m_GPSInfoSendStopDlg.dismiss();
                    //遅延してボタン表示を「提供中」に戻す
                    m_Handler.sendEmptyMessageDelayed(APP_EVENTTYPE_STARTBUTTON_OFF, ENABLE_STOP_BUTTON_DELAY_TIME);
                    m_DisableBackTopPageButton = false;
                }
            };
            m_GPSInfoSendStopDlg = new PopupDialog();
            m_GPSInfoSendStopDlg.setTitleId(R.string.GPS_SENDER_STOP_MESSAGE);
            m_GPSInfoSendStopDlg.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT,R.string.COMMON_OK, okCallback));
            m_GPSInfoSendStopDlg.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.FLAT,R.string.COMMON_CANCEL, cancelCallback));
            m_GPSInfoSendStopDlg.show(getSupportFragmentManager(), "CONNECT_ERROR");

            // The sender button is locked while the dialog is open, so start or stop cannot run
            // alongside it.
            m_SenderButton.setEnabled(false);
            m_DisableSenderButton = true;

        } catch (OutOfMemoryError memError) {
            PhotoGateUtil.writeLog("位置情報提供終了の確認ダイアログ", memError);

        } catch (Exception e) {
            PhotoGateUtil.writeLog("位置情報提供終了の確認ダイアログ", e);
        }
        PhotoGateUtil.writeLog(LOG_TAG, "<-- showGPSInfoSendStopDialog");
    }
    
    
    private void dismissGPSInfoSendStopDialog() {
        PhotoGateUtil.writeLog(LOG_TAG, "--> dismissGPSInfoSendStopDialog");
        if (m_GPSInfoSendStopDlg != null) {
            m_GPSInfoSendStopDlg.dismiss();
            m_GPSInfoSendStopDlg = null;
        }
        PhotoGateUtil.writeLog(LOG_TAG, "<-- dismissGPSInfoSendStopDialog");
    }
    
    
    /**
     * 「処理中」ダイアログを表示します。
     */
    private void showProcessingProgressDialog() {
        PhotoGateUtil.writeLog(LOG_TAG, "--> showProcessingProgressDialog");

        //フォアグラウンドの場合のみ表示
        if (((RemoteshooterApplication)getApplicationContext()).isForeground()) {
            m_StopGPSProgress = new LoadingDialog();
            m_StopGPSProgress.setUnderTextId(R.string.COMMON_PROCESSING);
            m_StopGPSProgress.showNow(getSupportFragmentManager(), "CONNECT_INDICATOR");
        }
        PhotoGateUtil.writeLog(LOG_TAG, "<-- showProcessingProgressDialog");
    }

    /**
     * 「処理中」ダイアログを閉じます。
     */
    private void dismissProcessingProgressDialog() {
        PhotoGateUtil.writeLog(LOG_TAG, "--> dismissProcessingProgressDialog");
        // Null-checked and cleared, so event 101 and finishActivity can both call it.
        if (m_StopGPSProgress != null) {
            m_StopGPSProgress.dismiss();
            m_StopGPSProgress = null;
        }
        PhotoGateUtil.writeLog(LOG_TAG, "<-- dismissProcessingProgressDialog");
    }

    /**
     * アクティビティを終了処理する
     * 処理起動要求だけして、実際の処理はスレッド内で実行する
     */
    private void finishActivity() {
        // Bound to the caller's looper, so the caller's thread must have one. The teardown steps
        // run on a worker thread, and finish() is posted back through this handler.
        Handler finishHandler = new Handler();
        Thread finishThread = new Thread(new Runnable() {
            @Override
            public void run() {
                PhotoGateUtil.writeLog(LOG_TAG, "--> finishActivity");
                //既にfinishされている場合
                if (m_IsFinished) {
                    PhotoGateUtil.writeLog(GPSInfoSenderActivity.class.getSimpleName(), "finishActivity:処理中止(finish済み)");
                } else {
                    dismissProcessingProgressDialog();
                    dismissGPSInfoSendStopDialog();
                    // While the error dialog is still visible, finishing is deferred by re-queuing
                    // event 105 every 300 ms. handleMessage drops the reference once the dialog is
                    // gone, and the next attempt proceeds.
                    if (m_ErrorDlg != null) {
                        if (m_ErrorDlg.isShowing()) {
                            PhotoGateUtil.writeLog(GPSInfoSenderActivity.class.getSimpleName(), "finishActivity:エラーダイアログが閉じられるまで、finishActivityの呼び出し要求イベントをポストする");
                            finishHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //アクティビティの終了要求を遅延して送る
                                    Message eventFinishActivityMsg = Message.obtain();
                                    eventFinishActivityMsg.what = EVENTTYPE_FINISH_ACTIVITY;
                                    PhotoGateUtil.writeLog(GPSInfoSenderActivity.class.getSimpleName(), "postFinishActivity");
                                    m_Handler.sendMessageDelayed(eventFinishActivityMsg, EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME);
                                }
                            });
                            PhotoGateUtil.writeLog(GPSInfoSenderActivity.class.getSimpleName(), "finishActivity:処理中止");
                            return;
                        } else {
                            m_ErrorDlg = null;
                        }
                    }
                    //サービスの停止を許可する
                    WiFiHandOverRepository.INSTANCE.setBNotStopSelf(false);

                    //接続中のservice終了
                    stopHandoverService();
                    close();
                    // Informs the top menu through its handler with event 7, only when that
                    // handler exists.
                    if (RemoteShooterUtil.m_TopMenuHandler != null) {
                        RemoteShooterUtil.m_TopMenuHandler.sendEmptyMessage(7);
                    }
                    finishHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            //ビューの後始末
                            PhotoGateUtil.cleanupView(findViewById(R.id.rootGPSInfoSender));
                            
                            //finishはアクティビティを終了するのみ
                            finish();

                            // Set after finish() so repeated finish requests arriving later stop
                            // at the check above.
                            m_IsFinished = true;

                            PhotoGateUtil.writeLog(GPSInfoSenderActivity.class.getSimpleName(), "finishActivity:処理終了");
                        }
                    });
                }
            }
        });
        finishThread.start();
    }

    /**
     * アクティビティの終了要求を遅延して送る
     */
    private void postFinishActivity() {
        // Queues event 105 with the same 300 ms delay as the deferred path in finishActivity.
        PhotoGateUtil.writeLog(LOG_TAG, "--> postFinishActivity");
        Handler finishHandler = new Handler();
        finishHandler.post(() -> {
                //アクティビティの終了を非同期で行う
                Message eventFinishActivityMsg = Message.obtain();
                eventFinishActivityMsg.what = EVENTTYPE_FINISH_ACTIVITY;
                PhotoGateUtil.writeLog(GPSInfoSenderActivity.class.getSimpleName(), "postFinishActivity");
                m_Handler.sendMessageDelayed(eventFinishActivityMsg, EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME);
        });
        PhotoGateUtil.writeLog(LOG_TAG, "<-- postFinishActivity");
    }

    private void initLocationProvideTime() {
        PhotoGateUtil.writeLog(LOG_TAG, "--> initLocationProvideTime");
        updateLocationProvideTime(PhotoGateUtil.getWaitTime());
        PhotoGateUtil.writeLog(LOG_TAG, "<-- initLocationProvideTime");
    }

    /**
     * GPS測位の時間のラベルを変更する
     * @param nTime 時間(分)
     */
    private void updateLocationProvideTime(int nTime) {
        // Writes the same number twice: once into the formatted label and once bare into
        // RemainTimeValue, which the countdown and event 14 parse back as an integer.
        PhotoGateUtil.writeLog(LOG_TAG, "--> updateLocationProvideTime");
        String strTime= String.format("%s%s%s", getString(R.string.GPS_REMAIN_LABEL),nTime, getString(R.string.SETTINGS_GPS_UNIT));
        TextView locationProvideTimeLabel = findViewById(R.id.locationProvideTimeLabel);
        locationProvideTimeLabel.setText(strTime);

        TextView RemainTimeValue = findViewById(R.id.RemainTimeValue);
        RemainTimeValue.setText(String.valueOf(nTime));

        PhotoGateUtil.writeLog(LOG_TAG, "<-- updateLocationProvideTime");
    }

    /**
     * GPS測位情報の提供開始／停止ボタンのUIを変更する
     * @param bON UIを更新するのがtrueであれば「ON」時の画面、falseの場合は「OFF」時の画面へとUIを更新します。
     */
    private void updateUI(boolean bON) {
        // Always re-enables the sender button, which is how the lock taken on a button press ends.
        PhotoGateUtil.writeLog(LOG_TAG, "<-- updateUI");

        TextView GPSSenderTextView= findViewById(R.id.GPSSenderTextView);

        if (bON) {
            GPSSenderTextView.setText(R.string.GPS_SENDER_STATUS_TEXT_ON);
            m_SenderButton.setTextId(R.string.GPS_BUTTON_END);
        } else {
            GPSSenderTextView.setText(R.string.GPS_SENDER_STATUS_TEXT_OFF);
            m_SenderButton.setTextId(R.string.GPS_BUTTON_START);
        }
        m_SenderButton.setEnabled(true);

        PhotoGateUtil.writeLog(LOG_TAG, "--> updateUI");

    }

    /**
     * メモリ解放要求時にアクティビティを終了する
     */
    @Override
    public void memoryRelease() {
        PhotoGateUtil.writeLog(LOG_TAG, "--> memoryRelease");
        // Reuses the normal teardown, so a pending error dialog also delays this finish.
        finishActivity();
        PhotoGateUtil.writeLog(LOG_TAG, "<-- memoryRelease");
    }

    @Override
    protected void onStart() {
        // Starts the view tracking that onStop ends.
        super.onStart();
        // GA
        TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.GPS_ASSIST_PROVIDE_VIEW);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // GA
        TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.GPS_ASSIST_PROVIDE_VIEW);
    }

    // ハンドオーバー状態の変化時に呼ばれる
    @Override
    public void changeHandoverState(HandOverState state) {
        // On complete or unavailable the camera is told the search ended. CompleteGPSAssistAfterQ
        // is asynchronous, so the check right after it sees only a stop set before the call.
        super.changeHandoverState(state);
        Log.d(LOG_TAG ,"changeHandoverState handoverstate:" + state );

        switch (state) {
            case HandOverComplete:
            case HandOverUnavailable:
                // 検索完了をカメラ制御側に通知
                m_Camera.SendEventSearchCompleteFromActivity();

                //アシストが停止済みならWiFiHandoverサービスを停止
                if (m_Camera.isStopGPSAssistFlg()) {
                    stopHandoverService();
                }else {
                    CompleteGPSAssistAfterQ();
                    if(m_Camera.isStopGPSAssistFlg()){
                        stopHandoverService();
                        return;
                    }
                }
                break;

            default:
                // do nothing.
                break;
        }
    }

    private boolean isOnUIThread(){
        // Compares the current thread with the main looper's thread.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    // Local classes
    private class ScreenTitleDelagetAction extends ScreenTitleDelegate {
        @Override
        public void didClickClose() {
            // The title's close action behaves exactly like the back button.
            backTopPage();
        }
    }
}
