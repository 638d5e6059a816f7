package com.syreria.app.remoteshooter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;

import com.syreria.app.analytics.firebaseanalytics.FirebaseEventHandler;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.common.BaseAutoTransferActivity;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.mention.MentionLayout;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseAutoTransferActivity implements
        Handler.Callback, ActivityCompat.OnRequestPermissionsResultCallback {

    public static final int AP_PORT_NUMBER = 55740;
    private boolean bShowForcedUpdateDialog = false;
    private boolean bShowFWUpdate = false;

    private final String LOG_TAG = "MainActivity";
    private AlertDialog deleteDialog = null;

    public enum ViewMode {
        EXISTING,
        RESERVED_PHOTO_RECEIVE,
        TOPMENU;
    }

    /**
     * Tracks which balloon or dialog stage the main screen is in. INIT is the only state from
     * which the Xapp balloon may be shown.
     */
    private enum DialogStatus {
        INIT,
        DISPLAY_BALLOON,
        BALLOON_HIDE,
        DISPLAY_DIALOG
    }

    private boolean m_IsWaitWifiSetting = false; // 初回起動後のWi-Fi接続待ちフラグ
    private boolean m_IsInit = true; //初回起動後のWi-Fi接続画面起動スキップフラグ
    private final String ZENKAKU = "abc"; //文字種判定用
    private final int CHAR_NUM = 6; //文字数判定用
    private final int REQUEST_SETTINGS = 1001;
    private final int REQUEST_REMOTE_RELEASE = 1002;
    private final int REQUEST_CHANGE_CAMERA = 1003;
    private final int REQUEST_ALBUM = 1004;
    private final int REQUEST_PHOTO_RECEIVER = 1005;
    private final int REQUEST_GPS_ASSIST = 1006;
    private final int REQUEST_PHOTO_VIEWER = 1007;
    private final int REQUEST_LIVE_VIEW = 1008;

    private final int EVENTTYPE_CONNECT_SUCCESS = 101;
    private final int EVENTTYPE_CONNECT_FAILED = 102;
    private PopupDialog mDialogConnectError;

    private boolean m_IsCancel = false;

    private boolean isBLENotSupportCamera = false;          // スキャン時にサポートしないカメラを発見したか否かのフラグ
    private boolean isSearchFailed = false;                 // カメラ接続失敗ダイアログ表示済みか否かのフラグ

    private boolean isWlanFunction = false;                 // 機能起動済みかカメラAP状態待ちか否かのフラグ

    private boolean isApReboot = false;                     // SSIDが初期値かWLANShutdownか否かのフラグ

    private final String SSID_PREFIX = "FUJIFILM-";

    private boolean isDisconnected = false;                 // プログレスダイアログの処理が終了したか否かのフラグ

    private boolean isFWUpdateCheck = true;                 // ファーム更新チェックフラグ
    private boolean isShowXappSupportCameraSelected = false;
    private DialogStatus dialogStatus = DialogStatus.INIT;  // MainActivity表示の状態(balloon, fw, xappなど)
    private boolean currentXappCameraConnect = false;       // Xapp未対応カメラを含めた、選択カメラの接続状態(true：接続 false：未接続)
    private ControlFFIR m_FFIRSDK;
    private Handler mHandler;
    private ConnectReceiver mReceiver;                      // ConnectServiceからのBroadcastを受け取るためのレシーバー
    private BTManagerReceiver mBTManagerReceiver;
    private MentionLayout mMentionView;
    private boolean mPaused;

    private boolean m_isReservedReceiveOpenApp = false;     // true：予約受信中に予約受信以外の画面を移動した場合、すぐにAPに戻す
    private ViewMode mPrevVideMode = ViewMode.TOPMENU;

    private List<FWUpInfo> mFwUpInfoList; // カメラ本体のFWの情報
    private FWUpInfo m_fwUpInfo; // カメラ本体のFWの情報
    private Timer m_updateDisplayTimer;
    private int m_UpdateDisplayDelay; // カメラをピックアップした時のディレイ時間（ms単位）
    private PopupDialog fwDialog = null;

    private int m_wlanFunctionType = 0;
    private String m_CameraLocalName = "";
    private String m_handOverSSID = "";
    private CustomButton m_StopReceivingButton;
    private LinearLayout m_ReserveStatusLayout;
    private ProgressBar m_ProgressBarReservedPhotoCount;
    private TextView m_TextViewNumberOfFrames;
    private LinearLayout m_LinearLayoutReservedPhotoReceive;
    private ReservedPhotoReceiver m_ReservedPhotoReceiver;
    private PopupDialog m_DialogReservedCancel;
    private PopupDialog m_DialogReservedEnd;
    private int m_ReservedAllNum = 0;
    private RemoteReleaseFragment mRemoteReleaseFragment = null;
    private BLEStatus m_BLEStatus = BLEStatus.STANDBY;
    private Timer BLEScanningTimer; // BLEスキャンのタイムアウト用タイマー
    /**
     * BLE scan timeout in milliseconds (60 s).
     */
    private final int BLE_SCANING_TIMEOUT = 60000;
    private boolean isLaunchedFromInitializedActivity = false;
    private final int AUTO_TRANSFER_DISP_TIMEOUT = 3000;  // 自動連携ダイアログ表示時間(3秒)
    private Timer m_AutoTransferDispTimer;

    private int m_ConnectType = PhotoGateUtil.CONNECT_TYPE_WIFI; //現在の接続状態
    private String m_CameraSerialNumber = "";                   // カメラのシリアル番号

    boolean m_notifyWifiSetting = false;
    private String m_NotifyTransferSerial = "";
    /**
     * Static, so its value is shared by every MainActivity instance and outlives any single one.
     */
    private static boolean mCloseActivity;

    //画面ロックの状態
    private BroadcastReceiver screenStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d("MainActivity", "Screen Off");
                Log.d("MainActivity", "AppStatus:" + ((RemoteshooterApplication) context.getApplicationContext()).getAppStatus());
                // Tells the SDK about screen-off and screen-on state. This field must already be
                // set when the receiver is registered.
                m_FFIRSDK.SetScreenOff(true);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d("MainActivity", "Screen On");
                Log.d("MainActivity", "AppStatus:" + ((RemoteshooterApplication) context.getApplicationContext()).getAppStatus());
                m_FFIRSDK.SetScreenOff(false);
                // When the screen comes back on during an open reserved receive, that view is
                // shown again.
                if(ReservedPhotoReceiver.GetInstance().isSuccessOpen()) showReservedPhotoReceiveView();
            }
        }
    };

    private boolean m_IsWifiSettingFromService = false;
    private AlertDialog xappDialog = null;
    private static AlertDialog updateSupportedREDDialog = null;
    private boolean mRemoteReleaseEnding = false;
    private boolean mRemoteReleaseStarting = false;
    private boolean isXappBalloonHide = false;                  // 言語が変わったときに、ballon表示中かいなかを判定するフラグ
    private DialogStatus lastStatus = DialogStatus.INIT;
    boolean isInitialCommandExecuted = false;
    Timer updateInfoTimer = null;
    private boolean isDisplayUpdateDialog = true;

    // 自動連携バルーンの表示時間カウント開始
    public void AutoTransferDispTimeOutCount() {
        if (null == m_AutoTransferDispTimer) {
            m_AutoTransferDispTimer = new Timer(true);
            // Created on the calling thread so that the Timer's background thread can hand the
            // balloon work back to it.
            final Handler handler = new Handler();
            // The task's first run calls hideAutoTransferBalloon(), which cancels the timer, so it
            // fires once after AUTO_TRANSFER_DISP_TIMEOUT (3000 ms) and the 10000 ms period never
            // applies.
            m_AutoTransferDispTimer.schedule(new TimerTask(){
                @Override
                public void run(){
                    handler.post(new Runnable(){
                        public void run(){
                            hideAutoTransferBalloon();
                        }
                    });
                }
            } , AUTO_TRANSFER_DISP_TIMEOUT, 10000);
        }
    }

    private void hideAutoTransferBalloon() {
        if (null != m_AutoTransferDispTimer) {
            m_AutoTransferDispTimer.cancel();
            m_AutoTransferDispTimer = null;
        }
    }

    public void startUpdateDislpayTimer(final FWUpInfo fwUpInfo) {

        // While a timer is pending, further calls are ignored, including their fwUpInfo.
        // m_fwUpInfo keeps the first value until stopUpdateDisplayTimer() clears the timer.
        if (null == m_updateDisplayTimer) {
            PhotoGateUtil.writeLog(LOG_TAG, "UpdateDisplay StartTimer");
            m_updateDisplayTimer = new Timer(true);
            // The Handler binds to the calling thread's Looper. The daemon Timer thread posts back
            // through it, so the stop and the dialog run on that thread.
            final Handler handler = new Handler();
            m_fwUpInfo = fwUpInfo;
            // Milliseconds from now until the scheduled display time. For example, dateDelay 5000
            // ms after the current time gives 5000.
            long delayTime_l = fwUpInfo.dateDelay.getTime() - (new Date()).getTime();
            PhotoGateUtil.writeLog(LOG_TAG, "UpdateDisplayTime:" + fwUpInfo.dateDelay + "(" + delayTime_l + ")");
            // The 10000 ms period never repeats, because the task's first run calls
            // stopUpdateDisplayTimer(), which cancels this timer. In effect the dialog is shown
            // once, at fwUpInfo.dateDelay.
            m_updateDisplayTimer.schedule(new TimerTask(){
                @Override
                public void run(){
                    handler.post(new Runnable(){
                        public void run(){
                            stopUpdateDisplayTimer();
                            showFwUpdateDialog(m_fwUpInfo);
                        }
                    });
                }
            } , delayTime_l, 10000);
        }

    }

    public void stopUpdateDisplayTimer () {
        if (null != m_updateDisplayTimer) {
            PhotoGateUtil.writeLog(LOG_TAG, "UpdateDisplay StopTimer");
            m_updateDisplayTimer.cancel();
            m_updateDisplayTimer = null;
        }
    }

    private BTCameraData getTargetBTCameraData(String serial_str) {

        // Returns null for a null or empty pairing list and when no serial matches. If serials
        // repeat, the first match wins.
        if (getPairingCameraObj() == null || getPairingCameraObj().size() == 0) {
            return null;
        }

        // SERIALをキーとして対象のカメラデータをm_pairingCameraObjから取得します。
        BTCameraData cameraData = null;
        for (BTCameraData target : getPairingCameraObj()) {
            if (target.mSerialNumber.equals(serial_str)) {
                cameraData = target;
                break;
            }
        }

        return cameraData;
    }

    private void clearRcvCameraState() {

        m_CameraSerialNumber = "";

    }

    int getAPState() {
        BTCamera btCamera = BTManagerRepository.INSTANCE.getCurrentTarget();
        // A present no-product camera entry makes this return 0 even when a current target exists.
        // The two getters below follow the same rule.
        if( btCamera != null && BTManagerUtil.getNoProductCameraData() == null ) {
            return btCamera.getApStateValue();
        }
        return 0;
    }

    int getTransferState() {
        BTCamera btCamera = BTManagerRepository.INSTANCE.getCurrentTarget();
        if( btCamera != null && BTManagerUtil.getNoProductCameraData() == null) {
            return btCamera.getTransferStateValue();
        }
        return 0;
    }

    String getShortSerialNumber() {
        BTCamera btCamera = BTManagerRepository.INSTANCE.getCurrentTarget();
        if( btCamera != null && BTManagerUtil.getNoProductCameraData() == null) {
            return btCamera.cameraID;
        }
        return "";
    }

    String getCurrentSerial() {
        return BTManagerRepository.INSTANCE.getCurrentSerial();
    }

    String getCameraSSID() {
        return MainActivityRepository.INSTANCE.getCameraSSID();
    }

    MainActivity.ViewMode getViewMode() {
        return MainActivityRepository.INSTANCE.getViewMode();
    }

    int getFunctionType() {
        return MainActivityRepository.INSTANCE.getFunctionType();
    }

    ArrayList<BTCameraData> getPairingCameraObj() {
        return MainActivityRepository.INSTANCE.getPairingCameraObj();
    }

    void setMainActivityState(MainActivityState mainActivityState) {
        // The previous state must be read before the repository is updated, or the transition test
        // below could never see a change.
        MainActivityState prevMainActivityState = MainActivityRepository.INSTANCE.getMainActivityState();
        MainActivityRepository.INSTANCE.setMainActivityState(mainActivityState);

        // && binds tighter than ||, so this reads as two transitions: entering Main, or entering
        // AutoTransferEnd. Setting the same state again does not call checkAutoTransfer a second
        // time.
        if ((prevMainActivityState != MainActivityState.Main) && (mainActivityState == MainActivityState.Main) ||
                (prevMainActivityState != MainActivityState.AutoTransferEnd) && (mainActivityState == MainActivityState.AutoTransferEnd)) {
            checkAutoTransfer(autoTransferViewModel.getAutoTransferTarget());
        }
    }

    private boolean isDisplayedBLEConnectSelectedXappSupportCamera() {

        // Returns false only while the title is in Xapp-support mode, and true in every other
        // mode.
        if (((ScreenTitle) findViewById(R.id.screenTitle)).getScreenMode() == ScreenTitle.ScreenMode.MODE_CAMERA_XAPP_SUPPORT) {
            return false;
        }

        return true;
    }

    private void showXappSupportCameraSelectedScreen(String serial_str, boolean isLaunchDialog) {
        BTCameraData cameraData = getTargetBTCameraData(serial_str);
        if (null == cameraData) {
            return;
        }
        if (UIUtils.isXappSupportCamera(cameraData.mCameraProductName, cameraData.mCameraFirmwareVersion)) {
            try {
                ((ScreenTitle) findViewById(R.id.screenTitle)).showScreenTitle(ScreenTitle.ScreenMode.MODE_CAMERA_XAPP_SUPPORT, "");
                // The balloon is shown only from INIT. Moving to DISPLAY_BALLOON stops repeated
                // calls from showing it again.
                if (isLaunchDialog && (dialogStatus == DialogStatus.INIT)) {
                    showBaloonView(MainActivity.BalloonMode.BALLOON_MODE_XAPP_SUPPORT);
                    dialogStatus = DialogStatus.DISPLAY_BALLOON;
                }
                currentXappCameraConnect = cameraData.isConnected();
                // The analytics event is sent once per activity instance, however often this
                // screen is refreshed.
                if (!isShowXappSupportCameraSelected) {
                    FirebaseEventHandler.sendDialogScreenInfo(FirebaseEventHandler.createFirebaseKeyInfo(cameraData.mCameraProductName, cameraData.mCameraFirmwareVersion, cameraData.mLensProductName, cameraData.mLensFirmwareVersion, cameraData.mBleProtocolVersion), "MainActivity");
                    isShowXappSupportCameraSelected = true;
                }
            } catch (Exception e) {
                PhotoGateUtil.writeLog(LOG_TAG, "Show MainActivity(Xapp Support Camera Selected) failed.", e, true);
            }
        } else {
            findViewById(R.id.xappBaloonLayout).setVisibility(View.GONE);
            // Back to INIT so that a later Xapp-supported camera can show its balloon again.
            dialogStatus = DialogStatus.INIT;
        }
    }

    enum BalloonMode {
        BALLOON_MODE_FW,
        BALLOON_MODE_AUTO_TRANSFER,
        BALLOON_MODE_REMOTE_RELEASE,
        BALLOON_MODE_HIDE,
        BALLOON_MODE_XAPP_SUPPORT,
        BALLOON_MODE_REPAIRING_SUPPORT,
    }

    private enum BLEStatus {
        STANDBY,            // BLE接続待ち
        PAIRING,            // BLEペアリング実行
        WIFIHANDOVER,       // WiFi確認中
        RESERVED,           // BLEスキャン予約済み(取得)
        WLAN_LAUNCHING,     // WLAN機能起動中
    }

    /**
     * WLAN接続の自動起動を行うかをチェックして機能の起動を行う
     *
     * @return true : 自動起動を行った, false : 自動起動を行わなかった
     */
    private boolean startFunctionAutoLaunch() {

        PhotoGateUtil.writeLog(LOG_TAG, String.format("---> startFunctionAutoLaunch()"));

        boolean isLaunch = false;
        try{

            // ------------------------------------------------------------
            // 起動した機能を保存
            // 自動起動時に使用するために初期化
            PhotoGateUtil.savePreferenceAutoStartFunction("");
            // ------------------------------------------------------------

            if (!isLaunchedFromInitializedActivity) {
                return false;
            }

            // The flag is consumed here, so only the first call after launch from the initialized
            // activity can auto-start a function.
            isLaunchedFromInitializedActivity = false;

            // カメラSSIDの取得
            String ssidString = m_FFIRSDK.getCurrentSSID();

            // 選択されているカメラ情報を取得
            BTManagerService.BTCameraInfo selectedCameraInfo = PhotoGateUtil.getSelectedBTCameraInfo();

            // Wi-Fi で接続されておらず、
            // Bluetooth が ON の状態で選択されているカメラが WiFi で接続されていなければ return
            if ((ssidString == null || !ssidString.startsWith(SSID_PREFIX))
                    && (RemoteShooterUtil.isBluetoothOn() && selectedCameraInfo != null && !selectedCameraInfo.localName.endsWith("__WiFi"))) {
                return false;
            }

            // 起動回数が自動起動回数に達した機能を起動
            if(checkFunctionAutoLaunch(PhotoGateUtil.AUTO_COUNT.PHOTORECEIVER_AUTO_LAUNCH_COUNT, PhotoGateUtil.FUNCTION.FUNCTION_PHOTO_RECEIVER)) {

                // Photo Receiver
                UIUtils.preventDoubleClick(findViewById(R.id.photoReceiverRoundButton));
                launchFunction(1, true);
                isLaunch = true;
            }
            else  if(checkFunctionAutoLaunch(PhotoGateUtil.AUTO_COUNT.PHOTOVIEWER_AUTO_LAUNCH_COUNT, PhotoGateUtil.FUNCTION.FUNCTION_PHOTO_VIEWER)) {

                // Photo Viewer
                UIUtils.preventDoubleClick(findViewById(R.id.photoViewerButton));
                launchFunction(3, true);
                isLaunch = true;
            }

            return isLaunch;
        }finally {
            PhotoGateUtil.writeLog(LOG_TAG, String.format("<--- startFunctionAutoLaunch, isLaunch : %s", String.valueOf(isLaunch)));
        }
    }

    /**
     * WLAN での自動連携機能の起動回数が設定値を超えたかを判定
     *
     * @param autoCount : Photo Receiver / Photo Viewer での連携を起動する回数 AUTO_COUNT を設定
     * @param function : チェックするファンクションを設定(起動をpreferenceで保存する場合のキーとして使用)
     * @return 設定値を超えていれば true を返す
     */
    private boolean checkFunctionAutoLaunch(PhotoGateUtil.AUTO_COUNT autoCount, PhotoGateUtil.FUNCTION function){

        PhotoGateUtil.writeLog(LOG_TAG, String.format("---> checkFunctionAutoLaunch, function : %s", function.getFunction()));

        // PhotoGateActivity の自動起動回数を取得
        int count = PhotoGateUtil.getFunctionAutoLaunchCount(autoCount);

        boolean isLaunchFunction = false;

        // 自動起動回数が設定されない場合は false
        if(count > 0){

            // PhotoGateActivity の起動回数を取得
            int  launchCount = PhotoGateUtil.getFunctionLaunchedCount(function);

            // 起動回数が設定値を超えたかチェック
            isLaunchFunction = (count <= launchCount) ? true : false;

            if(isLaunchFunction) {

                // ------------------------------------------------------------
                // 起動した機能を保存
                // 自動起動時に使用する
                PhotoGateUtil.savePreferenceAutoStartFunction(function.getFunction());
                // ------------------------------------------------------------
            }
        }

        PhotoGateUtil.writeLog(LOG_TAG, String.format("<--- checkFunctionAutoLaunch, isLaunchFunction : %s", String.valueOf(isLaunchFunction)));
        return isLaunchFunction;
    }

    // 機能起動
    private void launchFunction(int wlanFunctionType, boolean isAutoLaunch ) {

        PhotoGateUtil.writeLog(LOG_TAG, String.format("launchFunction(wlanFunctionType = %s)", String.valueOf(wlanFunctionType)));

        // Reset before the permission checks, so every early return leaves it false.
        isWlanFunction = false;

        // 未許可のパーミッションのチェック
        ArrayList<String>permissions = PermissionUtil.getNotGrantedPermissionList(getApplicationContext(), false);
        if(PermissionUtil.requestPermission(this, permissions)){

            // ダイヤログ表示後、パーミッションの許可/拒否が選択されるため、後続の処理は実行しない
            return;
        }

        // ストレージアクセスのパーミッションチェック
        if (wlanFunctionType == 3 || wlanFunctionType == 4) {

            // ストレージアクセスに関連する未許可のパーミッション取得
            ArrayList<String> accessPermissions = PermissionUtil.getNotGrantedStrorageAccessPermissionList(getApplicationContext());

            // ストレージアクセスのパーミッションが未決定か
            if(PhotoGateUtil.isStoragePermissionUndetermined()) {

                // ストレージアクセスのパーミッションをリクエスト
                if(PermissionUtil.requestPermission(this, accessPermissions)){

                    // パーミッション選択後に起動する機能を保存
                    PermissionRepository.INSTANCE.setLaunchFunction(wlanFunctionType, isAutoLaunch, getCurrentSerial());
                    return;
                }
            }
            else {
                // ストレージアクセスのパーミッションが許可されていることを確認
                boolean isGranted = PermissionUtil.isGrantedStoragePermission(this, accessPermissions);
                // A denied storage permission ends the launch with no message here.
                if(isGranted == false) {

                    // 許可されていない場合は処理を終了
                    return;
                }
            }
        }

        // Reset so that balloon handling starts again from INIT after the function screen.
        dialogStatus = DialogStatus.INIT;
        execLaunchFunction(wlanFunctionType, isAutoLaunch, getCurrentSerial());
    }

}
