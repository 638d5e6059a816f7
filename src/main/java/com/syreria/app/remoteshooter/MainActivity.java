package com.syreria.app.remoteshooter;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syreria.app.analytics.firebaseanalytics.FirebaseEventHandler;
import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.camera_registration.CameraInfo;
import com.syreria.app.remoteshooter.camera_registration.CategoryCameraInfoManager;
import com.syreria.app.remoteshooter.camera_registration.SelectPairingActivity;
import com.syreria.app.remoteshooter.camera_registration.StartPairingActivity;
import com.syreria.app.remoteshooter.common.BaseAutoTransferActivity;
import com.syreria.app.remoteshooter.common.REDCameraInfo;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.component.AspectFrameLayout;
import com.syreria.app.remoteshooter.component.BottomConnectView;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.CustomTextView;
import com.syreria.app.remoteshooter.component.album.AlbumActivity;
import com.syreria.app.remoteshooter.component.connectWait.BLEConnectWaitingView;
import com.syreria.app.remoteshooter.component.connectWait.NavigateView;
import com.syreria.app.remoteshooter.component.layout.RoundFrameLayout;
import com.syreria.app.remoteshooter.component.layout.RoundLinearLayout;
import com.syreria.app.remoteshooter.component.layout.RoundRelativeLayout;
import com.syreria.app.remoteshooter.component.list.CustomListInfo;
import com.syreria.app.remoteshooter.component.loading.LoadingView;
import com.syreria.app.remoteshooter.component.mention.MentionLayout;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;
import com.syreria.app.remoteshooter.notification.AWSUtil;
import com.syreria.app.remoteshooter.notification.CameraRemoteNotificationManager;
import com.syreria.app.remoteshooter.notification.NotificationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * メイン画面.
 */
/**
 * MainActivity はメイン画面を制御するクラスです。
 */
public class MainActivity extends BaseAutoTransferActivity implements
        Handler.Callback, ActivityCompat.OnRequestPermissionsResultCallback {

    public static final int AP_PORT_NUMBER = 55740;
    /**
     * Only displayUpdateDialog sets this true and only closeUpdateDialog sets it false. While it
     * is true, the firmware dialog, the update-supported-RED dialog, the re-pairing panel and the
     * delete-pairing dialog all return without showing. The remote release finish callback also
     * leaves reserved receive switched off while it is set.
     */
    private boolean bShowForcedUpdateDialog = false;
    /**
     * True from the moment showFwUpdateDialog builds its dialog until one of its buttons is
     * pressed or closeFWDialog runs. While it is set, checkNotifyFwUpdate returns at once, and the
     * AP state message (19) skips its Wi-Fi handover step for the selected camera.
     */
    private boolean bShowFWUpdate = false;

    private final String LOG_TAG = "MainActivity";
    /**
     * Holds the delete-pairing dialog from displayDeletePairingCameraDialog until that dialog's
     * delete button, which dismisses it and sets the field back to null.
     */
    private AlertDialog deleteDialog = null;

    // 画面表示モード
    /** UI表示状態 **/
    public enum ViewMode {
        /**
         * 既存機能
         */
        EXISTING, // 画像取り出しモード
        /**
         * 予約撮影転送
         */
        RESERVED_PHOTO_RECEIVE, //受信予約設定 and 受信モード
        /**
         * トップメニュー
         */
        TOPMENU,
    }

    //Dialog状態管理
    // Dialog status.
    /**
     * DialogStatus.
     */
    private enum DialogStatus {
        /** 初期化状態. */
        INIT,
        /** 吹き出し表示状態. */
        DISPLAY_BALLOON,
        /** 吹き出し非表示状態. */
        BALLOON_HIDE,
        /** ダイアログ表示状態. */
        DISPLAY_DIALOG
    }

    //region メンバー変数
    // Wi-Fi設定待ちか？
    /**
     * Wi-Fi設定画面からの復帰待ちフラグ。
     */
    private boolean m_IsWaitWifiSetting = false; // 初回起動後のWi-Fi接続待ちフラグ
    /**
     * Starts true, and onWindowFocusChanged clears it on its first call. As a result, the logging
     * in that method runs once per activity instance, and every later focus change returns before
     * reaching super.
     */
    private boolean m_IsInit = true; //初回起動後のWi-Fi接続画面起動スキップフラグ
    private final String ZENKAKU = "abc"; //文字種判定用
    private final int CHAR_NUM = 6; //文字数判定用
    /**
     * Request codes for startActivityForResult. onActivityResult and the transition methods
     * compare and pass the literal numbers, not these names, so a change to one of these values
     * must also be made in those places.
     */
    private final int REQUEST_SETTINGS = 1001;
    private final int REQUEST_REMOTE_RELEASE = 1002;
    private final int REQUEST_CHANGE_CAMERA = 1003;
    private final int REQUEST_ALBUM = 1004;
    private final int REQUEST_PHOTO_RECEIVER = 1005;
    private final int REQUEST_GPS_ASSIST = 1006;
    private final int REQUEST_PHOTO_VIEWER = 1007;
    private final int REQUEST_LIVE_VIEW = 1008;

    /**
     * Values of the connect-success and connect-failed messages handled by handleMessage. Both
     * that handler and the code that posts the messages write the literals 101 and 102 directly.
     */
    private final int EVENTTYPE_CONNECT_SUCCESS = 101;
    private final int EVENTTYPE_CONNECT_FAILED = 102;
    /**
     * 接続エラーダイアログ。<br>
     */
    private PopupDialog mDialogConnectError;

    // for WiFi 通知(キャンセル用)
    private boolean m_IsCancel = false;

    /** True when the selected camera is not usable over BLE. */
    private boolean isBLENotSupportCamera = false;          // スキャン時にサポートしないカメラを発見したか否かのフラグ
    /**
     * Set when a search ends with no camera, or finds an SSID other than the one targeted.
     * showConnectionView sends one ERROR trace with reason "1" for it and then clears it, so each
     * failure is reported at most once.
     */
    private boolean isSearchFailed = false;                 // カメラ接続失敗ダイアログ表示済みか否かのフラグ

    /**
     * Cleared at the start of every launchFunction call and set in execLaunchFunction when a
     * launch request goes to a connected Bluetooth camera. The transition methods read it to store
     * function type 15 (all four menu bits) in the repository, to fill the BootBT extra and to
     * copy firmware and lens details through setWlanCameraInfo.
     */
    private boolean isWlanFunction = false;                 // 機能起動済みかカメラAP状態待ちか否かのフラグ

    /**
     * Set when a launch request goes out while the phone is already on the camera access point. If
     * that access point then drops, ConnectReceiver starts a fresh handover to the same SSID.
     * Message 16 stays in WLAN_LAUNCHING instead of running the function, and every transition
     * method clears the flag.
     */
    private boolean isApReboot = false;                     // SSIDが初期値かWLANShutdownか否かのフラグ

    /**
     * Prefix that marks a camera access point SSID. Only startFunctionAutoLaunch reads this field;
     * the rest of the class repeats the same literal.
     */
    private final String SSID_PREFIX = "FUJIFILM-";

    /**
     * Written on the main thread (by message 11 and by finishApplication) and read by the polling
     * thread that finishApplication starts. Because it is volatile, each write is visible to that
     * thread without a lock.
     */
    private volatile boolean isDisconnected = false;        // プログレスダイアログの処理が終了したか否かのフラグ

    // AWSファームウェアアップデート関連
    private boolean isFWUpdateCheck = true;                 // ファーム更新チェックフラグ
    // Xappサポート対象外のBTカメラを選択したか？
    private boolean isShowXappSupportCameraSelected = false;
    /** Set status of ShowDialog */
    /**
     * Set to DISPLAY_DIALOG while the xapp dialog is open, BALLOON_HIDE after it is cancelled or
     * the balloon is tapped, and INIT when leaving for settings, the album or camera selection.
     */
    //ダイアログ状態保持
    private DialogStatus dialogStatus = DialogStatus.INIT;  // MainActivity表示の状態(balloon, fw, xappなど)
    /**
     * Connected state of the selected camera as last recorded by
     * showXappSupportCameraSelectedScreen. The reconnect message (12) compares it with the new
     * state and opens the balloon again only when the camera has gone from not connected to
     * connected.
     */
    private boolean currentXappCameraConnect = false;       // Xapp未対応カメラを含めた、選択カメラの接続状態(true：接続 false：未接続)
    /**
     * The shared ControlFFIR instance. After every Close, the code calls SetActivity and, unless a
     * reserved receive owns the events, SetHandler(mHandler) again. This is how search and connect
     * results keep arriving in handleMessage.
     */
    private ControlFFIR m_FFIRSDK;
    /** Handler. */
    /**
     * ハンドラのオブジェクト。
     */
    private Handler mHandler;
    /**
     * Registered in onStart and unregistered in onStop. Each step is guarded by a null check, so a
     * second onStart does not register the receiver twice; onStop keeps both receivers registered
     * while a WLAN function is pending.
     */
    private ConnectReceiver mReceiver;                      // ConnectServiceからのBroadcastを受け取るためのレシーバー
    /**
     * Created in onStart together with a BLEMessageHandler. Every Bluetooth service action listed
     * there is delivered to that handler.
     */
    private BTManagerReceiver mBTManagerReceiver;
    /** Mention */
    private MentionLayout mMentionView;
    /**
     * 一時バックグラウンド表示状態。
     */
    private boolean mPaused;

    /**
     * True when the app was opened from, or found running, a reserved photo receive. While it is
     * set, the SDK handler is not replaced, and onStart skips both the scan and the connection
     * view and keeps the blind view up. The receive-finished message (102) clears it.
     */
    private boolean m_isReservedReceiveOpenApp = false;     // true：予約受信中に予約受信以外の画面を移動した場合、すぐにAPに戻す
    // 直前のVIEWの表示モード
    /**
     * 前回のメイン画面のUIモード.
     */
    private ViewMode mPrevVideMode = ViewMode.TOPMENU;

    /**
     * Firmware update entries, filled from PhotoGateUtil.getFirmwareUpdateInfo once the firmware
     * download finishes. checkNotifyFwUpdate walks the list in order, and showFwUpdateDialog marks
     * the entry it shows as isDisplayed so later walks skip that entry.
     */
    private List<FWUpInfo> mFwUpInfoList; // カメラ本体のFWの情報
    /**
     * The entry waiting on m_updateDisplayTimer. The timer callback shows this entry, not the head
     * of the list.
     */
    private FWUpInfo m_fwUpInfo; // カメラ本体のFWの情報
    /**
     * At most one firmware display timer exists at a time. startUpdateDislpayTimer creates it only
     * while the field is null, and stopUpdateDisplayTimer cancels it and sets it to null; screen
     * changes and function launches call the stop method first.
     */
    private Timer m_updateDisplayTimer;
    private int m_UpdateDisplayDelay; // カメラをピックアップした時のディレイ時間（ms単位）
    /**
     * The open firmware dialog, or null. closeFWDialog dismisses it, and both of its click
     * handlers set the field to null.
     */
    private PopupDialog fwDialog = null;

    /** WLAN系機能起動指示機能種別. */
    /**
     * カメラ連携の機能種別.
     */
    private int m_wlanFunctionType = 0;
    /**
     * Local camera name from the last pairing or reconnect message. showCameraStatus clears it
     * when no camera is paired.
     */
    private String m_CameraLocalName = "";
    /**
     * 現在実施しているWi-Fiハンドオーバーの接続先SSID。
     */
    private String m_handOverSSID = "";
    /**
     * Views of the reserved photo receive panel. They are looked up once in onCreate and reused by
     * the handlers that show progress, status and the stop button.
     */
    private CustomButton m_StopReceivingButton;
    private LinearLayout m_ReserveStatusLayout;
    private ProgressBar m_ProgressBarReservedPhotoCount;
    private TextView m_TextViewNumberOfFrames;
    private LinearLayout m_LinearLayoutReservedPhotoReceive;
    /**
     * Cached ReservedPhotoReceiver singleton. Many methods fetch it again with GetInstance before
     * using it, and setReservedStatus and several handlers fetch it lazily when it is still null.
     */
    private ReservedPhotoReceiver m_ReservedPhotoReceiver;
    /**
     * Becomes non-null once showStopReservedReceiveDialog builds it. The receive-finished message
     * (102) reads that as a stop by the user and skips the completion dialog, and message 100 sets
     * the field back to null.
     */
    private PopupDialog m_DialogReservedCancel;
    private PopupDialog m_DialogReservedEnd;
    /**
     * Total number of received frames, taken from the finish message and formatted into the
     * completion dialog.
     */
    private int m_ReservedAllNum = 0;
    /**
     * Non-null from the moment the remote release button builds the fragment until the exit flip
     * or onResume removes it. Back, menu, album and camera select each call end on it while it is
     * set.
     */
    private RemoteReleaseFragment mRemoteReleaseFragment = null;
    // BLE独自ステータス（アプリの挙動変更のためのステータス）
    /** Status of BLE */
    /**
     * BLEStatus.
     */
    /**
     * 接続用アプリの管理状態
     */
    private BLEStatus m_BLEStatus = BLEStatus.STANDBY;
    private Timer BLEScanningTimer; // BLEスキャンのタイムアウト用タイマー
    private final int BLE_SCANING_TIMEOUT = 60000;
    /**
     * Read from the launchFromInitializedActivity extra. startFunctionAutoLaunch clears it on
     * first use, message 14 clears it when no function is due, and a refused permission clears it,
     * so the automatic launch is tried at most once per start.
     */
    private boolean isLaunchedFromInitializedActivity = false;
    /**
     * Delay in milliseconds before the auto transfer balloon timer first fires.
     */
    private final int AUTO_TRANSFER_DISP_TIMEOUT = 3000;  // 自動連携ダイアログ表示時間(3秒)
    private Timer m_AutoTransferDispTimer;

    /**
     * The last connection type passed to showCameraStatus.
     */
    private int m_ConnectType = PhotoGateUtil.CONNECT_TYPE_WIFI; //現在の接続状態
    /**
     * Serial number from the latest AP state or transfer notification. clearRcvCameraState empties
     * it, and the connect-success handler looks the camera up by this serial.
     */
    private String m_CameraSerialNumber = "";                   // カメラのシリアル番号

    /**
     * Wi-Fi設定画面を表示する要求が発行されたか否かを示すフラグ。<br>
     */
    boolean m_notifyWifiSetting = false;
    /**
     * Serial number of the camera that sent the last transfer state notification while auto
     * receive was on.
     */
    private String m_NotifyTransferSerial = "";
    // Activityを閉じる場合はカレントカメラを設定しない
    private static boolean mCloseActivity = false;

    //画面ロックの状態
    private BroadcastReceiver screenStatusReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each screen on or off broadcast registered in onCreate.
        // Screen off is passed to the SDK. Screen on clears that flag and, if a reserved receive
        // connection has opened successfully, shows the receive panel again.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d("MainActivity", "Screen Off");
                Log.d("MainActivity", "AppStatus:" + ((RemoteshooterApplication) context.getApplicationContext()).getAppStatus());
                m_FFIRSDK.SetScreenOff(true);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d("MainActivity", "Screen On");
                Log.d("MainActivity", "AppStatus:" + ((RemoteshooterApplication) context.getApplicationContext()).getAppStatus());
                m_FFIRSDK.SetScreenOff(false);
                if(ReservedPhotoReceiver.GetInstance().isSuccessOpen()) showReservedPhotoReceiveView();
            }
        }
    };

    /**
     * Wi-Fi設定誘導がサービスから要求されたか否かを示すフラグ。
     */
    private boolean m_IsWifiSettingFromService = false;
    /**
     * The xapp introduction dialog built in didClickXappIcon. closeXAppDialog and the dialog's two
     * buttons dismiss it and set the field to null.
     */
    private AlertDialog xappDialog = null;
    /**
     * This field is static, so all MainActivity instances share it. A new dialog is only built
     * while it is null, and it is reset in closeUpdateSupportedREDDialog and onDestroy.
     */
    private static AlertDialog updateSupportedREDDialog = null;
    /**
     * Set when remote release finishes. The exit flip clears it only if the activity is not paused
     * when the flip ends; otherwise onResume removes the fragment and clears the flag.
     */
    private boolean mRemoteReleaseEnding = false;
    /**
     * Set when the remote release button starts the entry flip. The end of the flip clears it
     * after adding the fragment; if the activity paused first, onResume performs the fragment
     * replace and clears it.
     */
    private boolean mRemoteReleaseStarting = false;
    /**
     * Set by onStop when the balloon was hidden or a dialog was open. On the next start, onStart
     * restores dialogStatus from lastStatus instead of resetting it to INIT.
     */
    private boolean isXappBalloonHide = false;                  // 言語が変わったときに、ballon表示中かいなかを判定するフラグ
    private DialogStatus lastStatus = DialogStatus.INIT;
    /**
     * Lets doInitialCommandWhenShowScreen run once per visible period, even though both onStart
     * and onResume call it. onPause clears the flag, so the next return to the screen asks the
     * service again.
     */
    boolean isInitialCommandExecuted = false;
    /**
     * Repeating update-info timer. createUpdateInfoTimer creates it at most once, and
     * stopUpdateInfoTimer cancels it and sets it to null.
     */
    Timer updateInfoTimer = null;
    /**
     * Turned off while remote release is open so that displayUpdateDialog returns without showing
     * anything, and turned back on in the remote release finish callback.
     */
    private boolean isDisplayUpdateDialog = true;
    // 初回起動された場合True
    private boolean isInitStart;
    //endregion
    // 自動連携バルーンの表示時間カウント開始
    public void AutoTransferDispTimeOutCount() {
        // Creates the timer only when none exists. It first fires after AUTO_TRANSFER_DISP_TIMEOUT
        // (3000 ms) with a 10000 ms period, but that first run posts hideAutoTransferBalloon,
        // which cancels the timer, so the task runs once.
        if (null == m_AutoTransferDispTimer) {
            m_AutoTransferDispTimer = new Timer(true);
            // A Handler built with no arguments binds to the calling thread's Looper. This method
            // must therefore be called from a thread that has a Looper, such as the main thread,
            // and the posted runnable then runs on that thread.
            final Handler handler = new Handler();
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

    /**
     * Cancels the auto transfer timer and forgets it, so a later AutoTransferDispTimeOutCount call
     * can start a new one.
     */
    private void hideAutoTransferBalloon() {
        if (null != m_AutoTransferDispTimer) {
            m_AutoTransferDispTimer.cancel();
            m_AutoTransferDispTimer = null;
        }
    }

    public void startUpdateDislpayTimer(final FWUpInfo fwUpInfo) {

        // Only one display timer runs at a time; while one is pending, a call for another entry is
        // ignored. The delay is the entry's dateDelay minus the current time in milliseconds, so
        // an entry due 5 seconds from now gets about 5000. Timer.schedule rejects a negative
        // delay, so callers must pass only entries still in the future, as checkNotifyFwUpdate
        // does.
        if (null == m_updateDisplayTimer) {
            PhotoGateUtil.writeLog(LOG_TAG, "UpdateDisplay StartTimer");
            m_updateDisplayTimer = new Timer(true);
            final Handler handler = new Handler();
            m_fwUpInfo = fwUpInfo;
            long delayTime_l = fwUpInfo.dateDelay.getTime() - (new Date()).getTime();
            PhotoGateUtil.writeLog(LOG_TAG, "UpdateDisplayTime:" + fwUpInfo.dateDelay + "(" + delayTime_l + ")");
            m_updateDisplayTimer.schedule(new TimerTask(){
                @Override
                public void run(){
                    handler.post(new Runnable(){
                        public void run(){
                            // The timer is stopped before the dialog opens. This keeps the 10000
                            // ms repeat from firing a second dialog and lets a later entry start
                            // its own timer.
                            stopUpdateDisplayTimer();
                            showFwUpdateDialog(m_fwUpInfo);
                        }
                    });
                }
            } , delayTime_l, 10000);
        }

    }

    /**
     * Cancels the pending firmware display timer if there is one; with no timer it does nothing.
     */
    public void stopUpdateDisplayTimer () {
        if (null != m_updateDisplayTimer) {
            PhotoGateUtil.writeLog(LOG_TAG, "UpdateDisplay StopTimer");
            m_updateDisplayTimer.cancel();
            m_updateDisplayTimer = null;
        }
    }

    /**
     * Linear search of the shared pairing list by mSerialNumber, where the first match wins. It
     * returns null when the list is null or empty, when nothing matches, or when serial_str is
     * null, because equals(null) is false for every entry.
     */
    private BTCameraData getTargetBTCameraData(String serial_str) {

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

    /**
     * Forgets the serial from the last notification. Message 14 calls it when a saved target is
     * found, and message 11 calls it when that camera is still connected.
     */
    private void clearRcvCameraState() {

        m_CameraSerialNumber = "";

    }

    /**
     * Returns 0 when there is no current Bluetooth target or when a camera without product data is
     * selected. Callers that compare the result with 1 or 3 therefore treat both of those cases as
     * matching neither value.
     */
    int getAPState() {
        BTCamera btCamera = BTManagerRepository.INSTANCE.getCurrentTarget();
        if( btCamera != null && BTManagerUtil.getNoProductCameraData() == null ) {
            return btCamera.getApStateValue();
        }
        return 0;
    }

    /**
     * Follows the same rules as getAPState: 0 without a current target or with a camera that lacks
     * product data.
     */
    int getTransferState() {
        BTCamera btCamera = BTManagerRepository.INSTANCE.getCurrentTarget();
        if( btCamera != null && BTManagerUtil.getNoProductCameraData() == null) {
            return btCamera.getTransferStateValue();
        }
        return 0;
    }

    /**
     * Returns an empty string under the same conditions as getAPState.
     */
    String getShortSerialNumber() {
        BTCamera btCamera = BTManagerRepository.INSTANCE.getCurrentTarget();
        if( btCamera != null && BTManagerUtil.getNoProductCameraData() == null) {
            return btCamera.cameraID;
        }
        return "";
    }

    /**
     * These accessors read shared singletons on every call, so anything another screen writes into
     * BTManagerRepository or MainActivityRepository is seen here on the next read.
     */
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

    /**
     * Stores the new state, then starts an auto transfer check only on entry into Main or into
     * AutoTransferEnd. Since && binds tighter than ||, each pair forms one condition. Going from
     * Dialog to Main triggers the check, while setting Main when already in Main does not, so
     * repeated Main calls start only one check.
     */
    void setMainActivityState(MainActivityState mainActivityState) {
        MainActivityState prevMainActivityState = MainActivityRepository.INSTANCE.getMainActivityState();
        MainActivityRepository.INSTANCE.setMainActivityState(mainActivityState);

        if ((prevMainActivityState != MainActivityState.Main) && (mainActivityState == MainActivityState.Main) ||
                (prevMainActivityState != MainActivityState.AutoTransferEnd) && (mainActivityState == MainActivityState.AutoTransferEnd)) {
            checkAutoTransfer(autoTransferViewModel.getAutoTransferTarget());
        }
    }

    /**
     * Returns false only when the title bar already shows the xapp support mode.
     * checkAWSDownloadData therefore redraws that screen only when it is not showing yet.
     */
    private boolean isDisplayedBLEConnectSelectedXappSupportCamera() {

        if (((ScreenTitle) findViewById(R.id.screenTitle)).getScreenMode() == ScreenTitle.ScreenMode.MODE_CAMERA_XAPP_SUPPORT) {
            return false;
        }

        return true;
    }

    /**
     * Does nothing when the serial is not in the pairing list. For a camera that UIUtils lists as
     * xapp supported, it switches the title, may open the balloon, records the connected state and
     * sends one Firebase screen event. For any other camera it hides the xapp balloon and resets
     * dialogStatus to INIT.
     */
    private void showXappSupportCameraSelectedScreen(String serial_str, boolean isLaunchDialog) {
        BTCameraData cameraData = getTargetBTCameraData(serial_str);
        if (null == cameraData) {
            return;
        }
        if (UIUtils.isXappSupportCamera(cameraData.mCameraProductName, cameraData.mCameraFirmwareVersion)) {
            try {
                ((ScreenTitle) findViewById(R.id.screenTitle)).showScreenTitle(ScreenTitle.ScreenMode.MODE_CAMERA_XAPP_SUPPORT, "");
                // The balloon opens only from INIT, so a balloon the user hid (BALLOON_HIDE) or an
                // open dialog (DISPLAY_DIALOG) is not overridden. showBaloonView resets
                // dialogStatus to INIT, which is why DISPLAY_BALLOON has to be set after that
                // call.
                if (isLaunchDialog && (dialogStatus == DialogStatus.INIT)) {
                    showBaloonView(MainActivity.BalloonMode.BALLOON_MODE_XAPP_SUPPORT);
                    dialogStatus = DialogStatus.DISPLAY_BALLOON;
                }
                currentXappCameraConnect = cameraData.isConnected();
                // The screen event goes out once per visible period, because onResume and
                // onDestroy clear this flag.
                if (!isShowXappSupportCameraSelected) {
                    FirebaseEventHandler.sendDialogScreenInfo(FirebaseEventHandler.createFirebaseKeyInfo(cameraData.mCameraProductName, cameraData.mCameraFirmwareVersion, cameraData.mLensProductName, cameraData.mLensFirmwareVersion, cameraData.mBleProtocolVersion), "MainActivity");
                    isShowXappSupportCameraSelected = true;
                }
            } catch (Exception e) {
                // A failure while switching the title or opening the balloon is logged, and the
                // screen stays as it was.
                PhotoGateUtil.writeLog(LOG_TAG, "Show MainActivity(Xapp Support Camera Selected) failed.", e, true);
            }
        } else {
            findViewById(R.id.xappBaloonLayout).setVisibility(View.GONE);
            dialogStatus = DialogStatus.INIT;
        }
    }

    //region 接続状態（メインメニュー）
    /** 吹き出し表示モード **/
    /**
     * エラーのバルーン表示 種類
     */
    /**
     * バルーン表示モード
     */
    /**
     * Balloon display mode
     */
    enum BalloonMode {
        /** Firmware balloon */
        BALLOON_MODE_FW, // FW
        /** Auto Transfer Mode */
        BALLOON_MODE_AUTO_TRANSFER, // 自動転送
        /** Remote release mode */
        BALLOON_MODE_REMOTE_RELEASE, // リモートリリース
        /** Hide balloons */
        BALLOON_MODE_HIDE, // 非表示
        /** Support xApp */
        BALLOON_MODE_XAPP_SUPPORT, // XApp対象外カメラ
        /** Repairing support */
        BALLOON_MODE_REPAIRING_SUPPORT,
    }

    /**
     * 接続用アプリの管理状態
     */
    /**
     * BLEStatus.
     */
    /**
     * BLE connection status
     */
    private enum BLEStatus {
        /**
         * スタンバイ中。
         */
        /** スタンバイ状態. */
        // 待受状態 / 待機中 / スタンバイ（デフォルト）
        STANDBY,            // BLE接続待ち
        /**
         * ペアリング中。
         */
        /** 初回接続状態. */
        // ペアリング中 / ペアリング処理中 / ペアリング
        PAIRING,            // BLEペアリング実行
        /**
         * Wi-Fiハンドオーバー中。
         */
        /** WIFI-AP接続替え状態. */
        // WiFiハンドオーバー実行中 / WiFiハンドオーバー中 / WiFiハンドオーバー
        WIFIHANDOVER,       // WiFi確認中
        /**
         * 予約受信。
         */
        /** 予約撮影状態. */
        // 予約受信待受中 / 予約写受中 / 予約画像受信
        RESERVED,           // BLEスキャン予約済み(取得)
        /**
         * カメラ連携起動中。
         */
        /** 機能起動処理中状態. */
        WLAN_LAUNCHING,     // WLAN機能起動中
    }
    //endregion

    /**
     * WLAN接続の自動起動を行うかをチェックして機能の起動を行う
     *
     * @return true : 自動起動を行った, false : 自動起動を行わなかった
     */
    private boolean startFunctionAutoLaunch() {

        PhotoGateUtil.writeLog(LOG_TAG, String.format("---> startFunctionAutoLaunch()"));

        boolean isLaunch = false;
        // The saved auto-start function is emptied before anything else, so a value from an
        // earlier run cannot remain. checkFunctionAutoLaunch writes a new one only when it picks a
        // function.
        try{

            // ------------------------------------------------------------
            // 起動した機能を保存
            // 自動起動時に使用するために初期化
            PhotoGateUtil.savePreferenceAutoStartFunction("");
            // ------------------------------------------------------------

            if (!isLaunchedFromInitializedActivity) {
                return false;
            }

            // The flag is consumed here, so later calls return false until a new intent sets it
            // again.
            isLaunchedFromInitializedActivity = false;

            // カメラSSIDの取得
            String ssidString = m_FFIRSDK.getCurrentSSID();

            // 選択されているカメラ情報を取得
            BTManagerService.BTCameraInfo selectedCameraInfo = PhotoGateUtil.getSelectedBTCameraInfo();

            // Wi-Fi で接続されておらず、
            // Bluetooth が ON の状態で選択されているカメラが WiFi で接続されていなければ return
            if ((ssidString == null || !ssidString.startsWith(SSID_PREFIX))
                    && (RemoteShooterUtil.isBluetoothOn() && selectedCameraInfo != null && !selectedCameraInfo.localName.endsWith("__WiFi"))) {
                // No automatic launch happens when the phone is not on a camera access point (SSID
                // null or without SSID_PREFIX) while Bluetooth is on and a selected camera exists
                // whose local name does not end in "__WiFi". In every other case the method goes
                // on to check the counters.
                return false;
            }

            // 起動回数が自動起動回数に達した機能を起動
            if(checkFunctionAutoLaunch(PhotoGateUtil.AUTO_COUNT.PHOTORECEIVER_AUTO_LAUNCH_COUNT, PhotoGateUtil.FUNCTION.FUNCTION_PHOTO_RECEIVER)) {

                // Photo Receiver
                UIUtils.preventDoubleClick(findViewById(R.id.photoReceiverRoundButton));
                // Photo Receiver is checked first and wins when both counters qualify. The launch
                // passes isAutoLaunch true, which execLaunchFunction treats as a direct launch, so
                // the Bluetooth launch request is skipped.
                launchFunction(1, true);
                isLaunch = true;
            }
            else  if(checkFunctionAutoLaunch(PhotoGateUtil.AUTO_COUNT.PHOTOVIEWER_AUTO_LAUNCH_COUNT, PhotoGateUtil.FUNCTION.FUNCTION_PHOTO_VIEWER)) {

                // Photo Viewer
                UIUtils.preventDoubleClick(findViewById(R.id.photoViewerButton));
                // Photo Viewer (function 3) is launched only when Photo Receiver did not qualify.
                launchFunction(3, true);
                isLaunch = true;
            }

            return isLaunch;
        }finally {
            // The finally block logs the result on every return path, including the early returns
            // above.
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

        // A function qualifies when its configured auto-launch count is above zero and its
        // launched count has reached that value. With a count of 3, launched counts of 3 or more
        // qualify and 2 does not, and a count of 0 or less disables the function. The name of a
        // qualifying function is saved as the auto-start function.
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

        // Permission gate in front of execLaunchFunction. When requestPermission returns true, the
        // user's answer arrives later in onRequestPermissionsResult and this call ends here.
        PhotoGateUtil.writeLog(LOG_TAG, String.format("launchFunction(wlanFunctionType = %s)", String.valueOf(wlanFunctionType)));

        // Cleared on each call; execLaunchFunction sets it again only on the Bluetooth launch
        // path.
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
                    // Functions 3 (Photo Viewer) and 4 (live view) also need storage access. While
                    // that permission is undetermined, the request is made and the pending launch
                    // is stored in PermissionRepository, so onRequestPermissionsResult can call
                    // execLaunchFunction with the same type, auto flag and serial.
                    return;
                }
            }
            else {
                // ストレージアクセスのパーミッションが許可されていることを確認
                boolean isGranted = PermissionUtil.isGrantedStoragePermission(this, accessPermissions);
                // Storage access was already decided and refused, so the launch is dropped without
                // a message.
                if(isGranted == false) {

                    // 許可されていない場合は処理を終了
                    return;
                }
            }
        }

        // Any balloon or dialog state is reset before the screen leaves the menu.
        dialogStatus = DialogStatus.INIT;
        execLaunchFunction(wlanFunctionType, isAutoLaunch, getCurrentSerial());
    }

    /** WLAN系起動(Launch)処理. */
    private void execLaunchFunction(int pairingFunction, boolean isDirectActFunction, String connectedCameraSerialNumber) {
        //WLANに切り替えた場合は、時間監視を一時中断
        stopUpdateDisplayTimer();

        // A camera without product data takes priority over the selected serial. When there is
        // neither such a camera nor a matching paired camera, the launch is abandoned.
        BTCameraData targetBTCameraData = null;
        if (BTManagerUtil.getNoProductCameraData() != null) {
            targetBTCameraData = BTManagerUtil.getNoProductCameraData();
        } else {
            targetBTCameraData = getTargetBTCameraData(connectedCameraSerialNumber);
            if (targetBTCameraData == null) {
                return;
            }
        }

        // The pending function stays stored here until execFunction clears it. The Bluetooth
        // messages 12, 16 and 19, the connect-success branch of handleMessage and ConnectReceiver
        // all read it to resume the launch once Bluetooth or Wi-Fi is ready.
        m_wlanFunctionType = pairingFunction;
        //製品としてのカメラ登録がない場合は、無条件でWiFiのみ
        if (BTManagerUtil.getNoProductCameraData() != null) {

            // For a camera without product data, the stored SSID is cleared and the handover
            // searches by prefix alone, with no serial; the navigation view then shows no camera
            // name.
            MainActivityRepository.INSTANCE.setCameraSSID(null);

            wifiHandOver("FUJIFILM-", null);

            // 画面遷移
            setNavigateViewVisibility(0, "");
            return;
        }

        //直接起動でなく、BLEサポートカメラかつBluetoothがONの場合はBLEを試行する
        if (!isDirectActFunction && targetBTCameraData.isBLESupportCamera() && RemoteShooterUtil.isBluetoothOn()) {
            // Bluetooth path: taken only for a user tap (not a direct launch) on a
            // Bluetooth-capable camera with Bluetooth switched on.
            PhotoGateUtil.writeLog("MainActivity", "Selected BLE Support camera.");
            if (!targetBTCameraData.isConnected()) {
                PhotoGateUtil.writeLog("MainActivity", "Wait BLE Connect.");
                // The camera is not connected yet, so the waiting view is shown. The reconnect
                // message (12) relaunches the function once the camera connects, as long as this
                // view is still visible.
                setBLEConnectWaitingViewVisibility(0, targetBTCameraData.mSSID);
            } else {
                PhotoGateUtil.writeLog("MainActivity", "Send Launch Request For Camera.");
                // The camera is connected, so it is asked to start its function and the answer
                // comes back as message 16. If the phone is already on that camera's access point,
                // reserved receive is reset and isApReboot is set, so a dropped access point
                // triggers a new handover. The menu stays disabled until the function starts.
                setBLEStatus(BLEStatus.WLAN_LAUNCHING);
                // WLAN占有フラグを立てる
                isWlanFunction = true;
                if (RemoteShooterUtil.isCameraApConnected(targetBTCameraData.mSSID)) {
                    m_FFIRSDK.resetReservedPhotoReciver();
                    isApReboot = true;
                }
                //WLAN化に備え無効化する。
                enableFunctionMenu(getFunctionType(), false);
                startLocalService("notifyFunctionLaunchRequest", "Function", m_wlanFunctionType);
            }
            return;
        }

        // BLE未サポートカメラ or BLEサポートなしカメラ(WLAN接続要)

        PhotoGateUtil.writeLog("MainActivity", "Selected WLAN camera.");

        //SSID登録の有無を確認(登録なし)
        if (targetBTCameraData.mSSID == null) {
            // No SSID is stored for this camera, so the handover searches by prefix alone and the
            // search result supplies the SSID.
            PhotoGateUtil.writeLog("MainActivity", "SSID is not Registered [%s]");
            PhotoGateUtil.writeLog("MainActivity", "Start WiFi Handover.");

            MainActivityRepository.INSTANCE.setCameraSSID(null);

            wifiHandOver("FUJIFILM-", null);

            // 画面遷移
            setNavigateViewVisibility(0, "");
            return;
        } else {

            //SSID登録の有無を確認(登録あり)
            PhotoGateUtil.writeLog("MainActivity", String.format("SSID is already Registered [%s]", targetBTCameraData.mSSID));

            // 接続確認
            if (RemoteShooterUtil.isCameraApConnected(targetBTCameraData.mSSID)) {
                // The phone is already on the camera's access point, so the function runs at once
                // without a handover.
                PhotoGateUtil.writeLog("MainActivity", String.format("Already Associated To SSID(%s)", targetBTCameraData.mSSID));

                setNavigateViewVisibility(0, targetBTCameraData.mSSID);
                execWLANFunction(m_wlanFunctionType);
                return;
            }

            // 接続なし
            PhotoGateUtil.writeLog("MainActivity", "Start WiFi Handover.");
            // Not connected: the handover targets the stored SSID together with the serial, or
            // uses the prefix alone for a camera without product data.
            if (targetBTCameraData.isNoProductCamera()) {
                wifiHandOver("FUJIFILM-", null);
            } else {
                wifiHandOver(targetBTCameraData.mSSID, targetBTCameraData.mSerialNumber);
            }
        }
    }

    /**
     * サービスを開始.
     *
     */
    private void startService(final String serialNumber, final String ssid) {
        // Starts the Android 10 and later handover through the view model. wifiHandOver passes the
        // handover SSID as the first argument and a mode name or serial as the second, and the
        // service start receives the inverse of isBLENotSupportCamera. Exceptions are logged and
        // dropped, so after a failure the navigation view shown by wifiHandOver stays up.
        Log.d("MainActivity", String.format("startService() [%s]", serialNumber));

        try {
            m_FFIRSDK.setDetectingFlag();
            viewModel.setConnectREDCameraInfo(serialNumber, ssid);
            viewModel.startWiFiHandOverService(!isBLENotSupportCamera, serialNumber, true);
        } catch (Exception e) {
            Log.d("MainActivity", "startService() Err: " + e.getLocalizedMessage());
        }
    }

    /** WLAN系機能処理を実行. */
    private void execWLANFunction(int functionType) {
        // The register-start event is sent only for a camera without product data whose list entry
        // is Wi-Fi only (serial ending in "__WiFi") or has no SSID. In every case the function
        // then runs with isNoProductCamera false.
        PhotoGateUtil.writeLog("MainActivity", "Exec Function : " + m_wlanFunctionType);
        if (BTManagerUtil.getNoProductCameraData() != null) {
            BTCameraData btCameraData = getTargetBTCameraData(getCurrentSerial());
            if (btCameraData != null) {
                if (btCameraData.mSerialNumber.endsWith("__WiFi") || btCameraData.mSSID == null || btCameraData.mSSID.length() == 0) {
                    FirebaseEventHandler.sendMyCameraRegisterStart(
                                    FirebaseEventHandler.createFirebaseKeyInfo(
                                                    btCameraData.mCameraProductName,
                                                    btCameraData.mCameraFirmwareVersion,
                                                    btCameraData.mLensProductName,
                                                    btCameraData.mLensFirmwareVersion,
                                                    btCameraData.mBleProtocolVersion));
                }
            }
        }
        execFunction(functionType, false);
    }

    /**
     * Function codes here are 1 receiver, 2 GPS assist, 3 camera viewer and 4 live view. The menu
     * bit masks and the "function" intent extras use other numbers (1, 2, 4, 8). Any other code
     * opens nothing, but the status is still reset below.
     */
    private void execFunction(int functionType, boolean isNoProductCamera) {
        // 選択された機能動作処理設定
        switch (functionType) {
            case 1:
                // 転送ビューへ遷移
                transitionPhotoReceiver(isNoProductCamera);
                break;
            case 2:
                // GPS情報テーラービューへ遷移
                transitionGPSInfoAssist(isNoProductCamera);
                break;
            case 3:
                // カメラ情報ビューへ遷移
                transitionCameraViewer(isNoProductCamera);
                break;
            case 4:
                // ライブビューへ遷移
                transitionRemoteView(isNoProductCamera);
                break;
            default:
        }
        // Once the transition has started, the SDK returns to STANDBY, the pending function is
        // cleared so that resume paths do not run it again, and the blind view is hidden.
        setStatus(ControlFFIR.Status.STANDBY);
        m_wlanFunctionType = 0;
        setBlindViewVisibility(View.INVISIBLE);
    }

    /** 転送待受をキャンセル. */
    private void cancelTransfer() {

        // 予約画像なしに設定
        m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
        // Marks that no reserved photos are waiting, then stops any search or network change that
        // is in progress.
        m_ReservedPhotoReceiver.setTransferState(0);

        if (m_FFIRSDK.isStatus(ControlFFIR.Status.SEARCHING)) {
            cancel();
        }
        m_FFIRSDK.stopChangeNetwork();

        //WiFiサーチ終了後にフラグをFalseに
        if ((m_FFIRSDK.isStatus(ControlFFIR.Status.STANDBY))
                        || (m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE))) {
            // When the SDK is idle or connected and the phone sits on the camera access point, the
            // SDK is closed and bound again to this activity and mHandler, so that later events
            // still reach handleMessage.
            if (RemoteShooterUtil.isCameraApConnected(getCameraSSID())) {
                m_FFIRSDK.Close();
                m_FFIRSDK.SetActivity(this);
                m_FFIRSDK.SetHandler(mHandler);

                m_IsCancel = false;

                showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);
                setReservedStatus();
            }
        }
        // Runs again outside the branch so the reserved status row is updated even when no reset
        // took place.
        setReservedStatus();

        //機能メニューの解除
        enableFunctionMenu(getFunctionTypeFromBTCameraData(),true);
        //ナビゲート表示を非表示に
        setNavigateViewVisibility(8, "");

        //スタンバイ状態へ遷移
        setBLEStatus(BLEStatus.STANDBY);
    }

    /** 予約ステータス表示処理. */
    private void setReservedStatus() {
        // Shows the reserved status row only for a paired camera whose
        // mConnectedDeviceDisconnectedReason is 1. A camera without product data always hides the
        // row, and when the selected serial is not found the row keeps its previous visibility.
        if (m_ReservedPhotoReceiver == null) {
            m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
        }
        BTCameraData noProductCamera = BTManagerUtil.getNoProductCameraData();
        if (noProductCamera != null) {
            m_ReserveStatusLayout.setVisibility(View.INVISIBLE);
            return;
        } else {
            BTCameraData targetBTCameraData = getTargetBTCameraData(getCurrentSerial());
            if (targetBTCameraData != null) {
                m_ReserveStatusLayout.setVisibility(targetBTCameraData.mConnectedDeviceDisconnectedReason == 1 ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * handleMessage, cancelTransfer and others test the SDK status with isStatus, so the SDK
     * status is changed here before the status message is updated.
     */
    private void setStatus(ControlFFIR.Status status) {
        PhotoGateUtil.writeLog("MainActivity", "setStatus(" + status.toString() + ")");

        m_FFIRSDK.setStatus(status);

        updateWiFiSearchStatusMessage(status);
    }

    private void updateWiFiSearchStatusMessage(ControlFFIR.Status status) {
        switch (status) {
            case SEARCHING:
                break;
            case CONNECT_COMPLETE:
                break;
            case STANDBY:
            default:
                break;
        }
    }

    private void setBLEStatus(BLEStatus status) {
        // Stores the Bluetooth-side state that onBackPressed, cancelHandOver, wifiHandOver and
        // both message handlers branch on. The connect-success branch of handleMessage also writes
        // this field directly, without this log line.
        m_BLEStatus = status;
        Log.d("MainActivity", "setBLEStatus:" + status);
        PhotoGateUtil.writeLogBuildTypeDebug("setBLEStatus:" + status);

        switch (status) {
            case PAIRING:
                break;
            case RESERVED:
                break;
            case WIFIHANDOVER:
                break;
            case WLAN_LAUNCHING:
                break;
            case STANDBY:
            default:
                break;
        }
    }

    /**
     * Dismisses the xapp dialog if it is open and marks the balloon as hidden; onStop saves that
     * state and onStart restores it.
     */
    private void closeXAppDialog() {
        if (xappDialog != null) {
            xappDialog.dismiss();
            dialogStatus = MainActivity.DialogStatus.BALLOON_HIDE;
            xappDialog = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A relaunch intent that carries APP_FIN true shuts the app down; any other intent is
        // ignored here.
        super.onNewIntent(intent);

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("APP_FIN") &&
                            bundle.getBoolean("APP_FIN")) {
                PhotoGateUtil.writeLog("MainActivity", "APP_FIN is true. -> finish Camera Remote Application.");
                finishApplication();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters here. The screen receiver is registered before the early returns below
        // because onDestroy unregisters it without a check, and unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        super.onCreate(savedInstanceState);
        PhotoGateUtil.writeLog("MainActivity", "onCreate");
        initWifiHandoverActivity();
        initAutoTransferActivity();
        // The current serial is cleared so that message 14 picks the target from the saved
        // preference or from the pairing list.
        BTManagerRepository.INSTANCE.setCurrentSerial("");
        // Register for screen on/off broadcasts.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_SCREEN_OFF);
        iFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenStatusReceiver, iFilter);
        m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
        mCloseActivity = false;
        MainActivityRepository.INSTANCE.setShowFailedHandOverDialog(false);
        // If the shared pairing list is missing, an empty one is created so the loops below do not
        // meet null before the first pairing message arrives.
        if (MainActivityRepository.INSTANCE.getPairingCameraObj() == null) {
            MainActivityRepository.INSTANCE.setPairingCameraObj(new ArrayList<>());
        }

        m_isReservedReceiveOpenApp = false;

        // The extras decide the start mode: reserved receive requested by the service, opened from
        // a running receive, launched from the initial screen, or a request to quit.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            m_IsWifiSettingFromService = bundle.getBoolean("ReservedReceiveInService", false);
            m_isReservedReceiveOpenApp = bundle.getBoolean("OpenApp", false);
            isLaunchedFromInitializedActivity = bundle.getBoolean("launchFromInitializedActivity", false);
            if (bundle.containsKey("APP_FIN")) {
                if (bundle.getBoolean("APP_FIN")) {
                    PhotoGateUtil.writeLog("MainActivity", "APP_FIN is true. -> finish Camera Remote Application.");
                    finishApplication();
                    return;
                }
            }
        }
        // This activity is the Handler.Callback, so every message sent to mHandler lands in
        // handleMessage on the main thread, including the 101 and 102 messages the class posts to
        // itself.
        mHandler = new Handler(this);

        m_FFIRSDK = ControlFFIR.GetInstance();
        m_FFIRSDK.SetActivity(this);
        // The SDK handler is replaced only when no reserved receive was opened or is running;
        // otherwise those events keep going to their current handler.
        if (!m_isReservedReceiveOpenApp && !m_ReservedPhotoReceiver.isRunning()) {
            m_FFIRSDK.SetHandler(mHandler);
        }

        try {
            // GoogleAnalyticsの更新
            TraceUtility.sendAllTrace(this);

            // Without the required permissions the activity finishes and the process is killed at
            // once.
            boolean bRtn = PermissionUtil.permissionCheck(getApplicationContext());
            if (!bRtn) {
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }

            // レイアウトを適用
            setContentView(R.layout.main);

            // Tablet layout: each row gets side margins of weight 14 and content of weight 72. The
            // weights add up to 100, so the content takes 72% of the width.
            if (PhotoGateUtil.isTablet(getApplicationContext())) {
                // タブレット用のレイアウト調整
                // ステータスエリアの左右マージンの調整
                LinearLayout.LayoutParams layoutParamsMarginLeft = (LinearLayout.LayoutParams) findViewById(R.id.leftStatusVerticalSpacer).getLayoutParams();
                layoutParamsMarginLeft.weight = 14;
                LinearLayout.LayoutParams layoutParamsContents = (LinearLayout.LayoutParams) findViewById(R.id.statusContentLayout).getLayoutParams();
                layoutParamsContents.weight = 72;
                LinearLayout.LayoutParams layoutParamsMarginRight = (LinearLayout.LayoutParams) findViewById(R.id.rightStatusVerticalSpacer).getLayoutParams();
                layoutParamsMarginRight.weight = 14;
                // 中央エリアの左右マージンの調整
                LinearLayout.LayoutParams layoutParamsContentsMarginLeft = (LinearLayout.LayoutParams) findViewById(R.id.leftContentVerticalSpacer).getLayoutParams();
                layoutParamsContentsMarginLeft.weight = 14;
                LinearLayout.LayoutParams layoutParamsMenu = (LinearLayout.LayoutParams) findViewById(R.id.main_function_panel).getLayoutParams();
                layoutParamsMenu.weight = 72;
                LinearLayout.LayoutParams layoutParamsContentsMarginRight = (LinearLayout.LayoutParams) findViewById(R.id.rightContentVerticalSpacer).getLayoutParams();
                layoutParamsContentsMarginRight.weight = 14;
            }

            // Debug builds append the version name to the window title.
            if (PhotoGateUtil.getDebugMode()) {
                // アプリはデバッグ版
                // タイトルバーのバージョン表示を行う
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                setTitle(getText(R.string.app_name) + "                                         " + "Ver:" + packageInfo.versionName);
            }

            ScreenTitle screenTitle = (ScreenTitle) findViewById(R.id.screenTitle);
            screenTitle.setScreenTitleDelegat(new ScreenTitleDelagetAction());
            screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_HOME, "");

            mMentionView = (MentionLayout) findViewById(R.id.mentionView);
            mMentionView.setDelegat(new MentionDelagetAction());

            // Tapping the balloon backdrop hides every balloon, switches reserved receive back on
            // and records that the user hid the balloon.
            findViewById(R.id.baloonBaseLayout).setOnClickListener(new BaloonBaseClickListener());
            findViewById(R.id.imageViewNotPaired).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIUtils.preventDoubleClick(view);
                    doShowParingView(false);
                }
            });
            // These touch listeners return true and so consume every touch. Taps on the receive
            // panel or the blind view therefore do not pass through to the menu underneath.
            findViewById(R.id.linearLayoutReservedPhotoReceive).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });

            findViewById(R.id.blindView).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // The blind stays up until the pairing list arrives; message 14 hides it.
            setBlindViewVisibility(View.VISIBLE);

            LoadingView loadingView = (LoadingView) findViewById(R.id.loadingView);
            loadingView.setUpperTextId(R.string.M_TITLE_WINDOW_CONNECT);
            loadingView.setUnderTextid(R.string.M_MSG_WINDOW_WAIT);

            NavigateView navigateView = (NavigateView) findViewById(R.id.wifiNavigateView);
            navigateView.setTitleDelegate(new ScreenTitleDelagetAction());

            // Auto transfer toggle: it flips the preference, redraws the switch, shows the balloon
            // that matches the new setting and, when the setting is now on, checks the current
            // target at once.
            findViewById(R.id.btnAutoTransferSetting).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // クリック
                    UIUtils.preventDoubleClick(v);
                    // オンオフの切り替え
                    if (PhotoGateUtil.isAutoRecieve()) {
                        PhotoGateUtil.setAutoRecieve(false);
                    } else {
                        PhotoGateUtil.setAutoRecieve(true);
                    }
                    // 自動転送のスイッチ表示更新
                    updateTransferStateButtonState();
                    // バルーンを表示
                    showBaloonView(BalloonMode.BALLOON_MODE_AUTO_TRANSFER);
                    // 自動転送の有効化を開始
                    if (PhotoGateUtil.isAutoRecieve()) {
                        checkAutoTransfer(autoTransferViewModel.getAutoTransferTarget());
                    }
                }
            });

            // Clears the notification whose id is the app name resource id.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(R.string.app_name);
            // Static hooks that let other classes reach this screen. PhotoGateUtil.m_MainHandler
            // is set later in this method and cleared in onStop.
            RemoteShooterUtil.m_Context = this;
            RemoteShooterUtil.m_TopMenuHandler = mHandler;
            // Each menu button first blocks a double tap and then calls launchFunction with its
            // code: the receiver buttons use 1, the viewer buttons 3, GPS 2 and live view 4.
            findViewById(R.id.photoReceiverButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtils.preventDoubleClick(v);
                    launchFunction(1, false);
                }
            });

            findViewById(R.id.photoReceiverRoundButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtils.preventDoubleClick(v);
                    launchFunction(1, false);
                }
            });

            findViewById(R.id.photoViewerButton).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    UIUtils.preventDoubleClick(v);
                    launchFunction(3, false);
                }
            });
            findViewById(R.id.photoViewerRoundButton).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    UIUtils.preventDoubleClick(v);
                    launchFunction(3, false);
                }
            });

            findViewById(R.id.gpsInfoAssistButton).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    UIUtils.preventDoubleClick(v);
                    launchFunction(2, false);
                }
            });

            // 位置情報の権限がある場合のみGPSプロバイダを取得
            if (PermissionUtil.isPermissionGranted(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    || PermissionUtil.isPermissionGranted(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                locationManager.getProvider(LocationManager.GPS_PROVIDER);
            }

            findViewById(R.id.liveViewButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIUtils.preventDoubleClick(view);
                    launchFunction(4, false);
                }
            });

            // リモートリリース画面へ遷移
            findViewById(R.id.remoteReleaseButton).setOnClickListener(new OnClickListener() {
                // Remote release runs inside this activity. The function panel flips out, the
                // fragment replaces R.id.main_function and the panel flips back in. The update
                // dialog is held off while remote release is open.
                @Override
                public void onClick(View v) {
                    UIUtils.preventDoubleClick(v);
                    // タイマー受信を無効に
                    // Update check Timer
                    stopUpdateDisplayTimer();
                    // ダイアログが表示出来るフラグを無効に
                    isDisplayUpdateDialog = false;
                    // リモートリリースの開始
                    BTCameraData targetCamera = getTargetBTCameraData(getCurrentSerial());
                    // Without a selected camera there is nothing to control, so nothing opens.
                    if (targetCamera == null) {
                        // ターゲットがない場合
                        PhotoGateUtil.writeLog("MainActivity", "Target Camera is not selected. launch RemoteRelease Failed.");
                        return;
                    }
                    CameraInfo cameraInfo = CategoryCameraInfoManager.getInstance().getCameraInfoWithProductName(targetCamera.mCameraProductName);
                    // リモートリリース対応カメラか確認
                    int compareResult = 0;
                    if (cameraInfo == null) {
                        compareResult = targetCamera.mBleProtocolVersion < 2 ? -1 : (targetCamera.mBleProtocolVersion == 2) ? 0 : 1;
                    } else {
                        if (cameraInfo.isbSupportRemoteReleaseFunc() && targetCamera.isBLESupportCamera()) {
                            compareResult = targetCamera.mBleProtocolVersion < 2 ? -1 : (targetCamera.mBleProtocolVersion == 2) ? 0 : 1;
                        }
                    }

                    // BluetoothがONかチェック
                    if (!RemoteShooterUtil.isBluetoothOn()) { // Bluetoothが無効化されている場合
                        // ポップアップを表示する
                        PopupDialog dialog = new PopupDialog();
                        // With Bluetooth off, only a notice is shown. The state is Dialog while
                        // the notice is open and becomes Main after OK.
                        dialog.setTitleId(R.string.M_NAME_WINDOW_BTOFF);
                        dialog.setMessageId(R.string.M_MSG_WINDOW_BTOFF);
                        // 項目の追加
                        dialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.M_NAME_WINDOW_OK,
                                new PopupDialog.PopupDialogCallback() {
                                    @Override
                                    public void onClick() {
                                        setMainActivityState(MainActivityState.Main);
                                    }
                                }));
                        setMainActivityState(MainActivityState.Dialog);
                        dialog.show(getSupportFragmentManager(), "REMOTE_RELEASE_BT_OFF");
                        return;
                    }

                    // The camera is not connected, so the button is greyed out and nothing opens.
                    if (!targetCamera.isConnected()) {
                        // カメラと接続されていない場合
                        // 画面リリースを無効化
                        setayoutEnable(false, (AspectFrameLayout) findViewById(R.id.remoteReleaseBase),
                                (AppCompatTextView) findViewById(R.id.textRemoteRelease), (ImageView) findViewById(R.id.iconRemoteRelease));
                        return;
                    }
                    // The menu is disabled and reserved receive is paused before the flip starts.
                    enableFunctionMenu(getFunctionType(), false);
                    PhotoGateUtil.writeLog("MainActivity", "リモートリリーズに遷移");
                    setMainActivityState(MainActivityState.RemoteRelease);
                    m_FFIRSDK.SetReservedReceive(false);
                    // The finish callback turns the update dialog back on, checks for updates
                    // again, enables all four function bits (15), turns reserved receive back on
                    // unless the forced update dialog is showing, and flips the panel back to the
                    // menu.
                    mRemoteReleaseFragment = new RemoteReleaseFragment();
                    // リモートリリース終了時の処理
                    mRemoteReleaseFragment.setCallback(new RemoteReleaseFragment.RemoteReleaseFragmentCallback() {
                        @Override
                        public void onFinishRemoteRelease(boolean isAutoFinish) {
                            // リモートリリース終了中
                            mRemoteReleaseEnding = true;
                            isDisplayUpdateDialog = true;
                            checkUpdateInfoFromAWS();
                            enableFunctionMenu(15, true);
                            if (isAutoFinish) {
                                // 自動的に終了した場合
                                // メインを表示状態に変更
                                setMainActivityState(MainActivityState.Main);
                            }
                            // 強制アップデート確認フラグを確認
                            if (!bShowForcedUpdateDialog) {
                                m_FFIRSDK.SetReservedReceive(true);
                            }
                            FrameLayout currentView = (FrameLayout) findViewById(R.id.main_function_panel);
                            final float scale = getResources().getDisplayMetrics().density;
                            // Multiplying the camera distance by the screen density keeps the 3D
                            // flip from being clipped on dense screens, since the distance is
                            // given in pixels.
                            currentView.setCameraDistance(8000 * scale);

                            Animator animatorOut = AnimatorInflater.loadAnimator(MainActivity.this, R.animator.flip_out_animation);
                            // アニメーションの終了時の動作
                            animatorOut.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // If the activity is paused when the flip ends, the fragment
                                    // stays and mRemoteReleaseEnding stays true, so onResume
                                    // removes the fragment later.
                                    if (!mPaused) {
                                        // フラグメントの削除
                                        FragmentTransaction bf = getSupportFragmentManager().beginTransaction();
                                        bf.remove(mRemoteReleaseFragment);
                                        bf.commit();
                                        mRemoteReleaseFragment = null;
                                        FrameLayout currentView = (FrameLayout) findViewById(R.id.main_function_panel);
                                        // Inを開始
                                        Animator animatorIn = AnimatorInflater.loadAnimator(MainActivity.this, R.animator.flip_in_animation);
                                        animatorIn.setTarget(currentView);
                                        animatorIn.start();
                                        mRemoteReleaseEnding = false;
                                    }
                                    // After the exit flip, dialogStatus returns to INIT so the
                                    // xapp balloon can open again for the current camera.
                                    dialogStatus = DialogStatus.INIT;
                                    showXappSupportCameraSelectedScreen(getCurrentSerial(), true);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });
                            animatorOut.setTarget(currentView);
                            animatorOut.start();
                        }
                    });
                    // Set before the flip starts so that onResume can add the fragment if the
                    // activity pauses first.
                    mRemoteReleaseStarting = true;
                    FrameLayout currentView = (FrameLayout) findViewById(R.id.main_function_panel);
                    final float scale = getResources().getDisplayMetrics().density;
                    currentView.setCameraDistance(8000 * scale);
                    // アニメーション
                    Animator animatorOut = AnimatorInflater.loadAnimator(MainActivity.this, R.animator.flip_out_animation);
                    animatorOut.setTarget(currentView);
                    animatorOut.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The fragment is added only if it still exists and the activity is
                            // running; otherwise mRemoteReleaseStarting stays true and onResume
                            // finishes the job.
                            if (mRemoteReleaseFragment != null && !mPaused) {
                                // フラグメントの設定
                                FragmentTransaction bf = getSupportFragmentManager().beginTransaction();
                                bf.replace(R.id.main_function, mRemoteReleaseFragment);
                                bf.addToBackStack(null);
                                bf.commit();
                                // アニメーションを開始
                                Animator animatorIn = AnimatorInflater.loadAnimator(MainActivity.this, R.animator.flip_in_animation);
                                animatorIn.setTarget(currentView);
                                animatorIn.start();
                                // リモートリリースの表示開始処理が完了
                                mRemoteReleaseStarting = false;
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    animatorOut.start();
                }
            });

            TextView name = (TextView) findViewById(R.id.textViewName);
            // Shows the phone name saved in preferences; onRestart refreshes it.
            name.setText(PhotoGateUtil.getName());

            // 宛先表示
            setCameraSSIDName("");

            // The receive panel views are bound once here and reused by the Bluetooth message
            // handler.
            m_ReserveStatusLayout = (LinearLayout) findViewById(R.id.reserveStatusLayout);
            m_LinearLayoutReservedPhotoReceive = (LinearLayout) findViewById(R.id.linearLayoutReservedPhotoReceive);
            m_TextViewNumberOfFrames = (TextView) findViewById(R.id.textViewNumberOfFrames);
            m_ProgressBarReservedPhotoCount = (ProgressBar) findViewById(R.id.progressImageReceived);
            m_StopReceivingButton = (CustomButton) findViewById(R.id.buttonStopReceiving);
            // The stop button disables itself at once, so a second tap does nothing. When a
            // receive is running, the button raises the waiting overlay and asks the receiver to
            // stop. If the start-up service was running only in forced mode, that service is
            // released as well.
            m_StopReceivingButton.setCallback(new CustomButton.CustomButtonCallback() {
                @Override
                public void onClick(CustomButton button) {
                    UIUtils.preventDoubleClick(button);
                    m_StopReceivingButton.setEnabled(false);

                    // GAトラック送信
                    TraceUtility.sendTraceCategoryWithEvent(MainActivity.this,
                            TraceDefinition.GACategory.RESERVEDPHOTORECEIVER,
                            TraceDefinition.GAAction.RESERVEDPHOTORECEIVER_RECEIVE_STOP_BUTTON,
                            null);

                    if (MainActivity.this.m_ReservedPhotoReceiver == null) {
                        MainActivity.this.m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
                    }
                    if (MainActivity.this.m_ReservedPhotoReceiver.isRunning()) {
                        findViewById(R.id.alternativeIndicatorLayout).setVisibility(View.VISIBLE);
                        findViewById(R.id.alternativeIndicatorLayout).bringToFront();

                        MainActivity.this.m_ReservedPhotoReceiver.stopReceiving(MainActivity.this);

                        if (!PhotoGateUtil.isStartUpService() && PhotoGateUtil.isStartUpServiceForceMode(getApplicationContext())) {
                            // 強制起動のサービス停止
                            startLocalService("actionReleaseStartUpServiceForceMode",
                                    new String[]{},
                                    new String[]{});
                        }
                    }
                }
            });

            // Opened by the service to ask for Wi-Fi settings: the state becomes RESERVED and the
            // settings or error dialog is shown.
            if (m_IsWifiSettingFromService) {
                setBLEStatus(BLEStatus.RESERVED);
                showAlertWlanConnectImpossible();
            }
            // A receive opened from the notification, or one that is already open, continues on
            // the receive panel.
            if (m_isReservedReceiveOpenApp || m_ReservedPhotoReceiver.isSuccessOpen()) {
                // 予約受信の途中
                showReservedPhotoReceiveView();
            }

            // With the CloseActivity extra, the task moves to the background right away, before
            // the main handler is published below. The static mCloseActivity then stops onDestroy
            // from saving a current target.
            if (getIntent().getBooleanExtra("CloseActivity", false)) {
                mCloseActivity = true;
                moveTaskToBack(true);
                Log.d("MainActivity", "moveTaskToBack");
                return;
            }

            PhotoGateUtil.m_MainHandler = mHandler;

            findViewById(R.id.alternativeIndicatorLayout).setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // 転送失敗画面等の表示非表示
            findViewById(R.id.alternativeIndicatorLayout).setVisibility(View.GONE);
            // The failure overlay and the re-pairing panel start hidden; onStart shows the
            // re-pairing panel when it is needed.
            findViewById(R.id.need_reconnect_panel).setVisibility(View.GONE);
        } catch (Exception e) {
            // Any exception during setup is logged, and the activity stays open with whatever had
            // been set up by then.
            PhotoGateUtil.writeLog("メイン", e);
        }
    }
    private class BaloonBaseClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // バルーンを非表示
            showBaloonView(BalloonMode.BALLOON_MODE_HIDE);
            m_FFIRSDK.SetReservedReceive(true);
            dialogStatus = DialogStatus.BALLOON_HIDE;
        }

    }

    private int getContentViewTop() {
        View contentView = getWindow().findViewById(android.R.id.content);

        return contentView.getTop();
    }

    /**
     * Sends an action to BTManagerService on Lollipop and later devices that support Bluetooth; on
     * other devices nothing happens. keys[i] is paired with values[i], so values must be at least
     * as long as keys. Failures are logged and not thrown.
     */
    private void startLocalService(String action, String[] keys, String[] values) {
        try {
            if (PhotoGateUtil.isOverLollipop() && PhotoGateUtil.isBluetoothSupportedDevice(getApplicationContext())) {
                Intent serIntent = new Intent(this, BTManagerService.class);
                serIntent.setAction(action);
                int i = 0;
                for (int keySize = keys.length; i < keySize; i++) {
                    serIntent.putExtra(keys[i], values[i]);
                }
                startService(serIntent);
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog("MainActivity", "startLocalService is failed.", e, true);
        }
    }
    /**
     * Same as the array version, with a single int extra.
     */
    private void startLocalService(String action, String key, int value) {
        try {
            if (PhotoGateUtil.isOverLollipop() && PhotoGateUtil.isBluetoothSupportedDevice(getApplicationContext())) {
                Intent serIntent = new Intent(this, BTManagerService.class);
                serIntent.setAction(action);
                serIntent.putExtra(key, value);

                startService(serIntent);
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog("MainActivity", "startLocalService is failed.", e, true);
        }
    }

    /**
     * Same as the array version, with a single String extra.
     */
    private void startLocalService(String action, String key, String value) {
        try {
            if (PhotoGateUtil.isOverLollipop() && PhotoGateUtil.isBluetoothSupportedDevice(getApplicationContext())) {
                Intent serIntent = new Intent(this, BTManagerService.class);
                serIntent.setAction(action);
                serIntent.putExtra(key, value);

                startService(serIntent);
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog("MainActivity", "startLocalService is failed.", e, true);
        }
    }

    /**
     * called when the first time when the main view drawn.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (!m_IsInit)
            return;

        PhotoGateUtil.writeLog("MainActivity", "onWindowFocusChanged");

        // release init flag

        m_IsInit = false;

        // call super
        super.onWindowFocusChanged(hasFocus);

        for (int i = 0; i < 9; i++)
        {
        }

        PhotoGateUtil.writeNativeHeapLog("MainActivity onWindowFocusChanged");
    }

    private String getLongestStr(int maxSize) {
       StringBuilder sb = new StringBuilder();

        for (int i = 0; i < maxSize; i++) {
            sb.append("abc");
        }
        return sb.toString();
    }

    /**
     * Decides whether a back press may stop the handover. The cases are checked in order: RESERVED
     * or WIFIHANDOVER before a receive has opened; WLAN_LAUNCHING; and a receive that has opened,
     * in which case the open flag is cleared and the receiver posts its finish. Any other case
     * returns false and changes nothing.
     */
    private boolean cancelHandOver(){

        PhotoGateUtil.writeLogBuildTypeDebug("---> cancelHandOver()");
        m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();

        if ((m_BLEStatus == BLEStatus.RESERVED || m_BLEStatus == BLEStatus.WIFIHANDOVER)
                && !m_ReservedPhotoReceiver.isSuccessOpen()) {
            // 1st: accept cancel handover.
            PhotoGateUtil.writeLogBuildTypeDebug("<--- cancelHandOver() Can Cancel Handover.");
            cancelTransfer();

            return true;
        }
        else if(m_BLEStatus == BLEStatus.WLAN_LAUNCHING) {
            // 2nd: accept cancel handover when rebooting AP Mode.
            PhotoGateUtil.writeLogBuildTypeDebug("<--- cancelHandOver() Can Cancel Handover. [ AP Reboot Handver ]");
            cancelTransfer();

            return true;
        }
        else if(m_ReservedPhotoReceiver.isSuccessOpen()) {
            // 3rd: accept cancel handover when ReservedPhotoReceiver Open Success.
            PhotoGateUtil.writeLogBuildTypeDebug("<--- cancelHandOver() Can Cancel Handover. [ ReservedPhotoReceiver Open Success. ]");
            // Set OpenSuccess State  false.
            m_ReservedPhotoReceiver.m_SuccessOpen = false;
            cancelTransfer();
            // Post finish post open succes.
            m_ReservedPhotoReceiver.postFinishActivity();

            return true;
        }
        else {
            // 4th: not accept cancel handover.
            PhotoGateUtil.writeLogBuildTypeDebug("<--- cancelHandOver() Can not Cancel Handover.");
        }


        return false;
    }

    @Override
    public void onBackPressed()
    {
        // A back press is handled in priority order: remote release, the Bluetooth waiting view,
        // the handover navigation view, the receive panel, the busy states, and finally the exit
        // confirmation or a return to the menu.
        PhotoGateUtil.writeLog("MainActivity", String.format("---> onBackPressed(mViewMode = %s)", getViewMode().toString()));
        viewModel.setShouldShowWiFiConnectDialog(false);

        // Ends remote release with isAutoFinish true, so the finish callback sets the state to
        // Main.
        if (mRemoteReleaseFragment != null) {
            mRemoteReleaseFragment.end(true);
        }
        else if (findViewById(R.id.bleConnectWaitingView).getVisibility() == View.VISIBLE) {
            // Closing the waiting view leaves m_wlanFunctionType as it is. The reconnect message
            // then does not relaunch the function, because it needs this view to be visible.
            setBLEConnectWaitingViewVisibility(View.GONE, "");
        }
        else if (findViewById(R.id.wifiNavigateView).getVisibility() == View.VISIBLE) {
            // Stops the handover service, resets both launch counters and hides the blind before
            // trying to cancel.
            viewModel.stopWiFiHandOverService();
            PhotoGateUtil.resetFunctionLauncedCount();
            // Oh! we'd like to stop launching app.
            PhotoGateUtil.resetEnableLaunchFunctionCountUp();

            setBlindViewVisibilityWithWaitMessage(View.INVISIBLE, View.INVISIBLE);

            // If cancelHandOver refuses while the state is already STANDBY, the transfer is
            // cancelled anyway. In both cases the service is told to clear its stored
            // notification.
            boolean isCancel = cancelHandOver();

            if(isCancel) {
                // 接続状態を操作するフラグを変更
                startLocalService("clearReceivedNotifyInfo", new String[]{}, new String[]{});
            }else{

                if(m_BLEStatus == BLEStatus.STANDBY){
                    cancelTransfer();
                    startLocalService("clearReceivedNotifyInfo", new String[]{}, new String[]{});
                }
            }
        }
        else if (getViewMode() == ViewMode.RESERVED_PHOTO_RECEIVE) {
            // On the receive panel, back acts like the stop button: a trace is sent, the overlay
            // is raised and the receiver is stopped.
            TraceUtility.sendTraceCategoryWithEvent(MainActivity.this,
                    TraceDefinition.GACategory.RESERVEDPHOTORECEIVER, TraceDefinition.GAAction.RESERVEDPHOTORECEIVER_RECEIVE_STOP_BUTTON, null);
            // View Mode が予約受信の場合は、こちらに遷移される
            if (m_ReservedPhotoReceiver == null) {
                m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
            }

            findViewById(R.id.alternativeIndicatorLayout).setVisibility(View.VISIBLE );
            findViewById(R.id.alternativeIndicatorLayout).bringToFront();

            m_ReservedPhotoReceiver.stopReceiving(this);

            PhotoGateUtil.writeLog("MainActivity", "<--- onBackPressed()");
            return;
        }
        else if (m_BLEStatus == BLEStatus.WIFIHANDOVER || m_BLEStatus == BLEStatus.RESERVED) {
            // Back is ignored while a handover connection is in progress.
            PhotoGateUtil.writeLog("MainActivity", "<--- onBackPressed()");
            // Back does nothing while a handover, a reserved wait or a function launch is under
            // way.
            return;
        }
        else if (m_BLEStatus == BLEStatus.WLAN_LAUNCHING) {
            PhotoGateUtil.writeLog("MainActivity", "<--- onBackPressed()");
            return;
        }
        else if (!m_FFIRSDK.isStatus(ControlFFIR.Status.SEARCHING)
                && !m_FFIRSDK.isStatus(ControlFFIR.Status.SEARCH_COMPLETE))
        {
            // When no search is running, the top menu opens an exit confirmation whose text
            // depends on whether the start-up service is running; any other view returns to the
            // menu.
            if (getViewMode() == ViewMode.TOPMENU) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
                dlg.setMessage(PhotoGateUtil.isStartUpService() ? R.string.DLG_TEXT_CONFIRM_EXIT : R.string.DLG_TEXT_CONFIRM_EXIT_NO_RESTRICT_SERVICE);
                dlg.setNegativeButton(R.string.COMMON_NO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        setMainActivityState(MainActivityState.Main);
                    }
                });
                dlg.setPositiveButton(R.string.COMMON_YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finishApplication();
                    }
                });
                setMainActivityState(MainActivityState.Dialog);
                dlg.create().show();
            } else {
                PhotoGateUtil.writeLog("MainActivity", "showConnectionView start");
                showConnectionView();
                PhotoGateUtil.writeLog("MainActivity", "showConnectionView end");
            }
            PhotoGateUtil.writeLog("MainActivity", "<--- onBackPressed()");
            return;
        }
        else
        {
            // A search or an unprocessed search result is pending, so it is cancelled and the menu
            // is rebuilt.
            cancel();
            showConnectionView();
        }

    }

    /**
     * On Lollipop and later, connected cameras are first told to disconnect. A background thread
     * then waits in 100 ms steps until isDisconnected is true (message 11 sets it once no paired
     * camera is connected) or the thread is interrupted, and only then finishes, stops the
     * services and kills the process.
     */
    private void finishApplication(){
        if(PhotoGateUtil.isOverLollipop()) {
            boolean isConnectedCamera = false;
            ArrayList<BTCameraData> pairingObj = getPairingCameraObj();
            for(BTCameraData data : pairingObj){
                if(data.isConnected()){
                    isConnectedCamera = true;
                }
            }

            if(isConnectedCamera){
                startLocalService("disconnectCamera", new String[]{}, new String[]{});
            }else{
                // Nothing is connected, so the wait below ends on its first check.
                isDisconnected = true;
            }

            Thread thread = new Thread(() -> {
                while (true) {
                    if (isDisconnected) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }

                if (m_FFIRSDK != null) {
                    m_FFIRSDK.resetAPLaunch();
                }

                finish();

                stopService(new Intent(this, BTManagerService.class));
                // On Android 10 and later, the handover service is stopped only when the view
                // model reports it as active.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (viewModel.isActiveWiFiHandOverService()) {
                        stopService(new Intent(this, WiFiHandOverService.class));
                    }
                }

                android.os.Process.killProcess(android.os.Process.myPid());

                super.onBackPressed();
            });
            thread.start();
        }else{
            finish();

            android.os.Process.killProcess(android.os.Process.myPid());

            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 1003 is ignored. The album (1004) switches reserved receive back on, and
        // 1002 also re-enables the function menu. The function screens 1005 to 1008 hide the
        // navigation view, and GPS (1006) and live view (1008) also reset the launch counters.
        // Only 1001 reaches the RESULT_OK check and sends the settings reset trace.
        super.onActivityResult(requestCode, resultCode, data); // 戻り先のコールバック(Activity)に処理を引き渡す
        if (requestCode == 1003){
            return;
        }

        try
        {
            if (requestCode == 1004) {
                m_FFIRSDK.SetReservedReceive(true);
                return;
            }

            if (requestCode == 1002) {
                enableFunctionMenu(getFunctionTypeFromBTCameraData(), true);
                m_FFIRSDK.SetReservedReceive(true);
                return;
            }

            if (requestCode == 1005 ||
                requestCode == 1006 ||
                requestCode == 1007 ||
                requestCode == 1008)
            {
                setNavigateViewVisibility(View.GONE, "");

                if (requestCode == 1006 ||
                    requestCode == 1008)
                {
                    PhotoGateUtil.resetFunctionLauncedCount();
                    // Oh! we'd like to stop launching apps.
                    PhotoGateUtil.resetEnableLaunchFunctionCountUp();
                }
                return;
            }


            if (resultCode != RESULT_OK)
            {
                return;
            }

            if (requestCode == 1001)
            {
                TraceUtility.sendTraceCategoryWithEvent(MainActivity.this,
                        TraceDefinition.GACategory.SETTING, TraceDefinition.GAAction.SETTING_RESET, null);
            }

        }
        catch (Exception e)
        {
            PhotoGateUtil.writeLog("onActivityResult", e);
        }

    }

    @Override
    public boolean handleMessage(Message msg) {

        // Receives ControlFFIR events and the 101 and 102 messages this class posts to mHandler.
        // It returns false in every case.
        switch (msg.what) {
            // camera disconnected
            case 7:
                PhotoGateUtil.writeLog("MainActivity", "Receive Camera Disconnect at HOME.");
                PhotoGateUtil.writeLog("MainActivity", "Enable Function Button.");
                // Camera disconnected. On the top menu, when the previous mode was not EXISTING,
                // the menu comes back and the service is asked to reconnect; otherwise the
                // connection view is rebuilt.
                if (getViewMode() == ViewMode.TOPMENU && mPrevVideMode != ViewMode.EXISTING) {
                    setBLEStatus(BLEStatus.STANDBY);
                    PhotoGateUtil.writeLog("MainActivity", String.format("SDK_EVENTTYPE_CAMERA_DISCONNECT : showFunctionMenu(funcType = %s, true)", String.valueOf(getFunctionType())));
                    this.showFunctionMenu(getFunctionType(), true);
                    startLocalService("reconnectCamera", new String[0], new String[0]);
                } else {
                    showConnectionView();
                }

                break;
            // notify the Wi-Fi setting change once, if requested
            case 8:
                // Shows the Wi-Fi settings notification once, after wifiHandOver found Wi-Fi off
                // and set the flag.
                if(m_notifyWifiSetting) {
                    m_notifyWifiSetting = false;
                    NotificationUtils.notifyWiFiSettingChangeNotifyMessage(getApplicationContext());
                }
                break;
            // camera search complete
            case 9:
            {
                // Search finished. msg.obj carries the detected SSID and must not be null because
                // toString is called on it, and arg1 0 means no camera was found. One path handles
                // the handover, reserved and launching states; the other handles a plain search.
                Log.d("MainActivity", "SDK_EVENTTYPE_SEARCH_COMPLETE");
                Object objCameraSSID = msg.obj;
                String detectSSID = objCameraSSID.toString();
                PhotoGateUtil.writeLog("MainActivity", String.format("カメラ検索完了 (detectSSID = %s)", TextUtils.isEmpty(detectSSID) ?  "not exist" : detectSSID));
                if(m_BLEStatus == BLEStatus.WIFIHANDOVER || m_BLEStatus == BLEStatus.RESERVED || m_BLEStatus == BLEStatus.WLAN_LAUNCHING) {
                    // A cancel requested through cancel() is consumed here: the flag is cleared
                    // and the result is ignored.
                    if(m_IsCancel) {
                        m_IsCancel = false;
                        setStatus(ControlFFIR.Status.STANDBY);
                        return false;
                    }

                    setStatus(ControlFFIR.Status.SEARCH_COMPLETE);

                    // The phone is already on the detected access point, so connect success (101)
                    // is posted and the network switch is skipped.
                    if(RemoteShooterUtil.isCameraApConnected(detectSSID)) {
                        Message message = Message.obtain();
                        message.what = 101;
                        message.obj = detectSSID;
                        mHandler.sendMessage(message);
                        return false;
                    }else {
                        // Nothing was found during a handover: the failure is recorded, the SDK
                        // returns to STANDBY, the error dialog opens and Utils is told that no
                        // handover is running.
                        if(msg.arg1 == 0) {
                            PhotoGateUtil.writeLog("MainActivity", "【障害】WLANハンドオーバーのエラー：カメラが見つからない");
                            isSearchFailed = true;
                            setStatus(ControlFFIR.Status.STANDBY);
                            showAlertWlanConnectImpossible();
                            Utils.INSTANCE.setNotHandOver();
                            return false;
                        }else {
                            String ssid = objCameraSSID.toString();
                            // With no target SSID, the detected SSID is adopted; an SSID that
                            // differs from the target counts as a failure.
                            if (TextUtils.isEmpty(getCameraSSID())) {
                                MainActivityRepository.INSTANCE.setCameraSSID(detectSSID);
                            } else {
                                if(!getCameraSSID().equals(ssid)) {
                                    PhotoGateUtil.writeLog("MainActivity", "WLANハンドオーバーのエラー(対象SSIDと異なる)");
                                    isSearchFailed = true;
                                    setStatus(ControlFFIR.Status.STANDBY);
                                    showAlertWlanConnectImpossible();
                                    return false;
                                }
                            }
                        }
                    }
                }
                else {
                    // Plain search: a result that arrives while no search is running is dropped,
                    // and any leftover cancel flag is cleared.
                    if(!m_FFIRSDK.isStatus(ControlFFIR.Status.SEARCHING)){
                        PhotoGateUtil.writeLog("MainActivity", "サーチ中以外から通知 Status = " + m_FFIRSDK.getStatus());
                        m_IsCancel = false;
                        return false;
                    }

                    setStatus(ControlFFIR.Status.SEARCH_COMPLETE);

                    if (m_IsCancel) {
                        m_IsCancel = false;
                        setStatus(ControlFFIR.Status.STANDBY);
                        return false;
                    }

                    // No camera was found, so the navigation view is hidden; the failure is
                    // reported the next time the connection view is built.
                    if (!m_IsCancel && msg.arg1 == 0)
                    {
                        PhotoGateUtil.writeLog("MainActivity", "【障害】カメラが見つからない");
                        isSearchFailed = true;
                        setNavigateViewVisibility(View.GONE, "");
                        return false;
                    }

                    // The found SSID is stored both in the repository and in preferences before
                    // the network switch.
                    MainActivityRepository.INSTANCE.setCameraSSID(detectSSID);
                    PhotoGateUtil.setCameraSSID(detectSSID);
                    setStatus(ControlFFIR.Status.SEARCH_COMPLETE);
                }

                // The network switch runs on a new thread. Its outcome comes back as 101
                // (connected) or 102 (failed) on mHandler, and the stop path uses runOnUiThread
                // because it changes views.
                new Thread(new Runnable() {
                    public void run() {
                        if (BTManagerUtil.getNoProductCameraData() == null) {
                            BTManagerService.BTCameraInfo info = PhotoGateUtil.getSelectedBTCameraInfo();
                            if (info != null) {
                                if (!info.isBLESupportCamera()) {
                                    FirebaseEventHandler.sendFindWLANCameraApp(FirebaseEventHandler.createFirebaseKeyInfo(
                                            info.productName, info.firmwareVersion, info.lenseProductName,
                                            info.lenseFirmwareVersion, info.bleProtocolVersion));
                                } else {
                                    FirebaseEventHandler.sendFindBleCameraApp(FirebaseEventHandler.createFirebaseKeyInfo(
                                            info.productName, info.firmwareVersion, info.lenseProductName,
                                            info.lenseFirmwareVersion, info.bleProtocolVersion));
                                }
                            }
                        }

                        boolean ret;
                        Message message = Message.obtain();
                        if (m_FFIRSDK == null) {
                            m_FFIRSDK = ControlFFIR.GetInstance();
                        }
                        BTCamera btCamera = BTManagerRepository.INSTANCE.getWlanBTCamera();
                        int transferState = 0;
                        if (btCamera != null) {
                            transferState = btCamera.getTransferStateValue();
                        }
                        PhotoGateUtil.writeLog("MainActivity", "Wifiアクセスポイントの切り替えを実施");
                        ret = m_FFIRSDK.chgEnableNetwork();
                        if (ret) {
                            // The switch succeeded while in RESERVED with nothing to transfer
                            // (transfer state 0), so the SDK returns to STANDBY instead of
                            // reporting connect success.
                            if(m_BLEStatus == BLEStatus.RESERVED && transferState == 0) {
                                setStatus(ControlFFIR.Status.STANDBY);
                            }else {
                                message.what = 101;
                                message.obj = objCameraSSID;
                                mHandler.sendMessage(message);
                            }
                        } else {
                            // The switch failed. Failure 102 is reported unless the switch was
                            // stopped on purpose, in which case the menu and both states are reset
                            // quietly; the stop request is cleared in both cases.
                            if (!m_FFIRSDK.isStopChangeNetwork()) {
                                message.what = 102;
                                mHandler.sendMessage(message);
                            } else {
                                runOnUiThread(() -> {
                                    enableFunctionMenu(getFunctionType(), true);
                                    setNavigateViewVisibility(View.GONE, "");
                                    setBLEStatus(BLEStatus.STANDBY);
                                    setStatus(ControlFFIR.Status.STANDBY);
                                });
                            }
                            m_FFIRSDK.clearsStopChangeNetwork();
                        }
                    }
                }).start();
            }
                break;
            // access point changed
            case 101:
            {
                // Connect success. camera is the Wi-Fi target from the repository, and its AP and
                // transfer states default to 0 when there is none.
                BTCamera camera = BTManagerRepository.INSTANCE.getWlanBTCamera();
                int apState = 0;
                if(camera != null) {
                    apState = camera.getApStateValue();
                }
                int transferState = 0;
                if (camera != null) {
                    transferState = camera.getTransferStateValue();
                }
                // Outside the handover, reserved and launching states, this was a plain
                // connection. The menu is rebuilt for the function type derived from the SSID, the
                // scan stops, and the Bluetooth link is dropped with ConnectWiFi 1.
                if(m_BLEStatus != BLEStatus.WIFIHANDOVER && m_BLEStatus != BLEStatus.RESERVED && m_BLEStatus != BLEStatus.WLAN_LAUNCHING) {
                    MainActivityRepository.INSTANCE.setFunctionType(RemoteShooterUtil.getFunctionTypeBySsid(getCameraSSID()));

                    PhotoGateUtil.writeLog("MainActivity", String.format("EVENTTYPE_CONNECT_SUCCESS : showFunctionMenu(funcType = %s, true)", String.valueOf(getFunctionType())));
                    this.showFunctionMenu(getFunctionType(), true);

                    startLocalService("stopScan", new String[0], new String[0]);
                    startLocalService("disconnectCamera", "ConnectWiFi", 1);
                }

                setStatus(ControlFFIR.Status.CONNECT_COMPLETE);
                PhotoGateUtil.writeLog("MainActivity", "接続完了：(m_BLEStatus,apState,transferState)=" + String.format("(%s,%s,%s)", m_BLEStatus, apState, transferState));
                showCameraStatus(PhotoGateUtil.CONNECT_TYPE_WIFI);

                // During a launch, the pending function runs only if the phone really is on the
                // access point, and is then cleared.
                if(m_BLEStatus == BLEStatus.WLAN_LAUNCHING) {
                    if (RemoteShooterUtil.isCameraApConnected(getCameraSSID())) {
                        execWLANFunction(m_wlanFunctionType);
                        m_wlanFunctionType = 0;
                    }
                }else if(m_BLEStatus == BLEStatus.RESERVED || (apState == 3 && m_BLEStatus == BLEStatus.WIFIHANDOVER)){
                    // Reserved, or handover with AP state 3. Transfer state can only be 1 when
                    // camera is non-null, so camera.cameraID is read only in that case. A receive
                    // starts unless one is already running; otherwise the camera from the last
                    // notification decides between the error dialog and a return to the menu.
                    m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
                    if (transferState == 1 && !m_ReservedPhotoReceiver.isRunning()) {
                        m_FFIRSDK.SetActivity(this);

                        PhotoGateUtil.writeLog("MainActivity", "接続完了：予約画像転送開始");
                        BTManagerRepository.INSTANCE.setAutoTransferCameraID(camera.cameraID);
                        ReservedPhotoReceiver.m_doInBackground = false;
                        m_ReservedPhotoReceiver.StartReservedPhotoReceive(PhotoGateUtil.m_ServiceHandler, getApplicationContext(), camera.ssid);
                        setStatus(ControlFFIR.Status.STANDBY);
                        setReservedStatus();
                    } else {
                        BTCameraData cameraDataInfo = getTargetBTCameraData(m_CameraSerialNumber);
                        if (cameraDataInfo != null) {
                            if (!RemoteShooterUtil.isCameraApConnected(cameraDataInfo.mSSID)) {
                                showAlertWlanConnectImpossible();
                            } else {
                                enableFunctionMenu(getFunctionType(), true);
                                setNavigateViewVisibility(View.GONE, "");
                                m_BLEStatus = BLEStatus.STANDBY;
                            }
                        }
                    }
                }else if(m_BLEStatus == BLEStatus.WIFIHANDOVER){
                    // Handover with no function pending: the menu is re-enabled and the navigation
                    // view hidden.
                    if(m_wlanFunctionType == 0) {
                        PhotoGateUtil.writeLog("MainActivity", "function not set");
                        enableFunctionMenu(getFunctionType(), true);
                        setNavigateViewVisibility(View.INVISIBLE, "");
                    }else {
                        // A pending function runs when the phone is on the target SSID, or when
                        // the target is empty or is only the bare prefix, as after a prefix-only
                        // handover.
                        if((!TextUtils.isEmpty(getCameraSSID()) && RemoteShooterUtil.isCameraApConnected(getCameraSSID()))
                                || TextUtils.isEmpty(getCameraSSID()) || getCameraSSID().equals("FUJIFILM-")){
                            execWLANFunction(m_wlanFunctionType);
                        }
                    }
                }else if(getViewMode() == ViewMode.TOPMENU && getAPState() == 1){
                    // On the top menu with AP state 1, the paired camera for this SSID is looked
                    // up and its catalog functions are shown, with 15 (all four bits) as the
                    // default; the break leaves the loop after the first match.
                    if (RemoteShooterUtil.isCameraApConnected(getCameraSSID())) {
                        for(BTCameraData cameraData : getPairingCameraObj()) {
                            if(getCameraSSID().equals(cameraData.mSSID)) {
                                CategoryCameraInfoManager cam = CategoryCameraInfoManager.getInstance();
                                CameraInfo info = cam.getCameraInfoWithProductName(cameraData.mCameraProductName);
                                int mViewMode = 15;
                                if(info != null) {
                                    mViewMode = cam.getSupportFunction(info);
                                }

                                PhotoGateUtil.writeLog("MainActivity", String.format("EVENTTYPE_CONNECT_SUCCESS : showFunctionMenu(funcType = %s, false) mViewMode = %s ", String.valueOf(getViewMode()), String.valueOf(mViewMode)));
                                this.showFunctionMenu(mViewMode, false);
                                setNavigateViewVisibility(View.GONE, "");
                                setStatus(ControlFFIR.Status.STANDBY);
                                setBLEStatus(BLEStatus.STANDBY);
                                break;
                            }
                        }
                    }else {
                        // Not on the access point, so the error dialog opens.
                        this.showAlertWlanConnectImpossible();
                    }
                }
            }
                break;
            // access point change failed
            case 102:
                // Connect failed: both state machines return to STANDBY and the error dialog
                // opens.
                setBLEStatus(BLEStatus.STANDBY);
                setStatus(ControlFFIR.Status.STANDBY);
                showAlertWlanConnectImpossible();
                break;
            // reset the transfer and restart scanning
            case 106:
                // Resets the service's transfer and starts a new scan in mode 1.
                startLocalService("resetTransfer", new String[0], new String[0]);
                startLocalService("startScan", "ScanMode", 1);
                break;
            default :
                break;
        }

        return false;
    }

    @Override
    public void onRestart() {
        // Returning from the back stack: the phone name is refreshed and, if the receive panel is
        // showing but the receiver has stopped, the menu is rebuilt. System.gc only asks the
        // runtime to collect garbage.
        super.onRestart();

        PhotoGateUtil.writeLog("MainActivity", "---> onRestart");

        System.gc();

        TextView textViewName = (TextView) findViewById(R.id.textViewName);
        textViewName.setText(PhotoGateUtil.getName());
        if(getViewMode() == ViewMode.RESERVED_PHOTO_RECEIVE && !m_ReservedPhotoReceiver.isRunning()) {
            showConnectionView();
        }

        PhotoGateUtil.writeLog("MainActivity", "<--- onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();

        PhotoGateUtil.writeLog("MainActivity", "---> onStart");

        // When returning from another activity, the state goes back to RemoteRelease if its
        // fragment is still open and to Main otherwise; Main also triggers an auto transfer check
        // through setMainActivityState.
        if (MainActivityRepository.INSTANCE.getMainActivityState() == MainActivityState.OtherActivity) {
            // リモートリリース起動中の場合はRemoteRelease、それ以外の場合はMainとする
            setMainActivityState((mRemoteReleaseFragment != null) ?
                    MainActivityState.RemoteRelease :
                    MainActivityState.Main);
        }

        //GA
        TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.MENU_VIEW);

        // Intentフィルタを作成
        if (mReceiver == null) {
            mReceiver = new ConnectReceiver();
            IntentFilter filter2 = new IntentFilter();
            filter2.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            // Receiverの登録と、Intentフィルタの設定
            registerReceiver(mReceiver, filter2);

        }

        // Bluetooth service actions delivered to BLEMessageHandler. From Android 8.0 on, the
        // not-exported flag is passed so that broadcasts from other apps are not received.
        if (mBTManagerReceiver == null) {
            mBTManagerReceiver = new BTManagerReceiver();
            BLEMessageHandler messageHandler = new BLEMessageHandler();
            mBTManagerReceiver.registerHandler(messageHandler);

            IntentFilter btIntentFilter = new IntentFilter();
            btIntentFilter.addAction("getDetectedCamera");
            btIntentFilter.addAction("RECIEVE_SDP_FIND");
            btIntentFilter.addAction("receivePairingCompleted");
            btIntentFilter.addAction("getPairingCamera");
            btIntentFilter.addAction("receiveReconnectCompleted");
            btIntentFilter.addAction("receiveDisconnect");
            btIntentFilter.addAction("receiveDisconnect_RED");
            btIntentFilter.addAction("updateAPState");
            btIntentFilter.addAction("updateTransferState");
            btIntentFilter.addAction("receiveReservedPhotoReceiver");
            btIntentFilter.addAction("updateConnectableState");
            btIntentFilter.addAction("receiveWLANConnectableState");
            btIntentFilter.addAction("actionHandOverSuccess");
            btIntentFilter.addAction("actionHandOverfailed");
            btIntentFilter.addAction("reservedPhotoReceiverStart");
            btIntentFilter.addAction("reservedPhotoReceiverClose");
            btIntentFilter.addAction("reservedPhotoReceiverFinish");
            btIntentFilter.addAction("reservedPhotoReceiverOpenFailed");
            btIntentFilter.addAction("reservedPhotoReceiverObjectCount");
            btIntentFilter.addAction("getServiceStatus");
            btIntentFilter.addAction("terminalBTSettingTurnOn");
            btIntentFilter.addAction("terminalBTSettingTurnOff");
            btIntentFilter.addAction("receiveReservedPhotoReceiveStateOnFromOtherCamera");
            btIntentFilter.addAction("receiveReservedPhotoReceiveStateOffFromOtherCamera");
            btIntentFilter.addAction("RECEIVE_SUPPORTED_RED_RECONNECT_FIND");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(mBTManagerReceiver, btIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mBTManagerReceiver, btIntentFilter);
            }
        }

        m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
        // A receive that is already running puts the screen into open-from-receive mode, which
        // skips the scan and the connection view below.
        if (m_ReservedPhotoReceiver.isRunning()) {
            // 受信モード画像受信起動
            m_isReservedReceiveOpenApp = true;
        }

        // 起動時に常に実行
        {
            // Requests the service status (answered by message 20) and the pairing list (answered
            // by message 14), once per visible period.
            doInitialCommandWhenShowScreen();

            // Normal start: the connection view is rebuilt when the receive panel is stale or the
            // service asked for Wi-Fi settings, and otherwise only the status is refreshed. The
            // phone name is then sent to the service.
            if (!m_isReservedReceiveOpenApp) {
                if (!m_ReservedPhotoReceiver.isRunning() && getViewMode() == ViewMode.RESERVED_PHOTO_RECEIVE
                        || m_IsWifiSettingFromService) {
                    // 接続画面を表示
                    showConnectionView();

                } else {
                    // 転送状態のみを表示
                    showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);
                }

                // スマートフォン名を通知
                String smartPhone = PhotoGateUtil.getName();
                {
                    String[] params = {smartPhone};
                    String[] paramsString = {"Name"};
                    startLocalService("notifySmartPhoneName", paramsString, params);
                }
                isFWUpdateCheck = true;
            } else {
                setBlindViewVisibility(View.VISIBLE);
            }

            // Back from Wi-Fi settings after a receive request. If the camera still wants a
            // transfer (transfer 1 or AP 3) and no failed-handover dialog is open, the saved SSID
            // is used when none is stored, and the dialog opens again if the phone is still not on
            // that SSID.
            if (m_IsWaitWifiSetting
                    && (getTransferState() == 1
                    || getAPState() == 3)
                    && !MainActivityRepository.INSTANCE.isShowFailedHandOverDialog()) {
                // ハンドオーバー失敗ダイアログ確認中は除外
                m_IsWaitWifiSetting = false;

                m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();

                if (getCameraSSID() == null || getCameraSSID().equals("")) {
                    MainActivityRepository.INSTANCE.setCameraSSID(PhotoGateUtil.getCameraSSID());
                }

                if (!RemoteShooterUtil.isCameraApConnected(getCameraSSID())) {
                    // カメラのSSIDに接続済みでない場合のみ表示
                    showAlertWlanConnectImpossible();
                }
            }

            // The scan starts only when the screen is neither waiting for Wi-Fi settings nor in
            // reserved receive.
            if (!m_IsWaitWifiSetting && !m_isReservedReceiveOpenApp) {
                // カメラスキャン開始
                String mode = "ScanMode";
                int value = 1;
                startLocalService(
                        "startScan", mode, value);
            }

            CameraRemoteNotificationManager.getInstance().setChannels(getApplicationContext(), PhotoGateUtil.getName());

            //GA
            TraceUtility.sendAllTrace(this);

            // In EXISTING mode with a finished connection, connect success is replayed as 101 to
            // rebuild the screen.
            if (getViewMode() == ViewMode.EXISTING) {
                if (m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE)) {
                    Message message = Message.obtain();
                    message.what = 101;
                    mHandler.sendMessage(message);
                } else if (m_FFIRSDK.isWiFiHandOverProcessing()) {
                    updateWiFiSearchStatusMessage(m_FFIRSDK.getStatus());
                }
            }
            updateTransferStateButtonState();

            // The location-off notice replaces any other notice; otherwise the notice area is
            // cleared.
            if (!PermissionUtil.isLocationServiceEnable()) {
                mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_LOCATION_SERVICE_OFF, "", "");
            } else {
                mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_NONE, "", "");
            }

            // 新着画像アイコンの更新
            updateExistNewImageIcon();

            // メニュー更新情報の更新を確認
            updateExistNewMenueInfoIcon(false);

            // Restores the balloon or dialog state saved by onStop, or starts again from INIT.
            if (isXappBalloonHide) {
                dialogStatus = lastStatus;
                isXappBalloonHide = false;
                lastStatus = DialogStatus.INIT;
            } else {
                dialogStatus = DialogStatus.INIT;
            }

            // RED notices: the update notice and the re-pairing panel open when Utils asks for
            // them, and otherwise the re-pairing panel is closed.
            if (Utils.INSTANCE.isDisplayFindReconnectREDCamera()) {
                showUpdateSupportedREDDialog();
            }

            if (Utils.INSTANCE.isDisplayNeedRePairingCamera()) {
                showRePairingREDCameraView();
            } else {
                closeReConnectREDCameraView();
            }

            // Cameras whose bonding info was deleted get the delete-pairing dialog.
            List<REDCameraInfo> cameraList = Utils.INSTANCE.isExistsDeletedBondingInfo(getApplicationContext());
            if (cameraList != null && !cameraList.isEmpty()) {
                displayDeletePairingCameraDialog(this, cameraList);
            }

            // フォアグラウンド復帰時のアップデートチェック
            if (((RemoteshooterApplication) getApplicationContext()
                    .getApplicationContext())
                    .getAppStatus().equals(RemoteshooterApplication.AppStatus.RETURNED_TO_FOREGROUND)) {
                // Back in the foreground with a camera: a stored update URL is shown at once, then
                // fresh update info is fetched, its callback shows or closes the dialog, and the
                // repeating timer is created.
                if (hasPairingCamera()) {
                    isInitStart = false;
                    // すでに更新対象がある場合、更新ダイアログを表示する。
                    String URL = AWSUtil.GetInstance().getUpdateURL();
                    if (URL != null && !URL.isEmpty()) {
                        displayUpdateDialog(URL);
                    }

                    //　最新のアップデート情報を取得する。
                    final AWSUtil instance = AWSUtil.GetInstance();
                    instance.startDownLoadUpdateInfo(new AWSUtil.AWSUtilCallback() {

                        @Override
                        public void complete(Exception e) {
                            // アップデート情報の定期自動更新タイマーを生成する。
                            createUpdateInfoTimer();

                            String URL = instance.getUpdateURL();
                            if (URL != null && !URL.isEmpty()) {
                                displayUpdateDialog(URL);
                            } else {
                                closeUpdateDialog(false);
                            }
                        }
                    });
                }
            }

        }
        PhotoGateUtil.writeLog("MainActivity", "<--- onStart");

    }

    /**
     * True when at least one camera is paired or a camera without product data is selected.
     */
    private boolean hasPairingCamera() {
        return (getPairingCameraObj() != null && getPairingCameraObj().size() != 0) ||
                !(BTManagerUtil.getNoProductCameraData() == null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mPaused gates the flip callbacks, the firmware dialog, the Wi-Fi settings dialog and
        // messages 14, 17 and 19. Clearing isInitialCommandExecuted makes the next onStart or
        // onResume ask the service again, and the SDK is told that only the service side is
        // active.
        mPaused = true;
        isInitialCommandExecuted = false;
        // 画面のみクローズ
        m_FFIRSDK.SetServiceOnly(true);
    }


    @Override
    protected void onStop() {
        // The main handler is withdrawn, and the balloon state is saved for onStart when it is
        // BALLOON_HIDE or DISPLAY_DIALOG.
        super.onStop();
// Handlerのクリア
        PhotoGateUtil.m_MainHandler = null;

        if (dialogStatus == DialogStatus.BALLOON_HIDE
                || dialogStatus == DialogStatus.DISPLAY_DIALOG) {
            isXappBalloonHide = true;
            lastStatus = dialogStatus;
        }

        //GA
        TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.MENU_VIEW);

        // 通知設定
        CameraRemoteNotificationManager.getInstance().setChannels(getApplicationContext(), PhotoGateUtil.getName());

        // While a WLAN function is pending, both receivers stay registered, and the null checks in
        // onStart stop them from being registered twice.
        if (m_wlanFunctionType != 0) {
            return;
        }

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mBTManagerReceiver != null) {
            unregisterReceiver(mBTManagerReceiver);
            mBTManagerReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {

        {
            // Sends the shooting_S1_S0 action to the service, then unregisters the screen receiver
            // registered in onCreate.
            super.onDestroy();
            String param = "shooting_S1_S0";
            {
                startLocalService(param, new String[0], new String[0]);
            }
        }

        {
            unregisterReceiver(screenStatusReceiver);
        }

        // Closes any permission dialog that PermissionUtil is still showing.
        PermissionUtil.dismissDlg();

        {
            // カレントカメラを設定
            if (!mCloseActivity) {
                // Saves the current serial as the Bluetooth target, unless the activity was
                // created only to close.
                PhotoGateUtil.setCurrentBLETarget(getCurrentSerial());
            }
        }

        // Resets per-instance state, stops the update timer, and closes the update dialog while
        // leaving reserved receive off. The static RED dialog is dismissed so that it does not
        // outlive this activity.
        isShowXappSupportCameraSelected = false;

        dialogStatus = DialogStatus.INIT;
        stopUpdateInfoTimer();
        closeUpdateDialog(true);
        if (updateSupportedREDDialog != null) {
            updateSupportedREDDialog.dismiss();
            updateSupportedREDDialog = null;
        }

        // アップデートダイアログ情報の破棄
        Utils.INSTANCE.clearUpdateDialogInfo();

    }

    @Override
    protected void onResume() {

        // Runs after onStart. It finishes fragment swaps that a flip skipped while the activity
        // was paused, then hands the SDK back to this activity.
        PhotoGateUtil.writeLog("MainActivity", "---> onResume");

        super.onResume();
        mPaused = false;
        isShowXappSupportCameraSelected = false;
        // 常に実行する処理
        {
            doInitialCommandWhenShowScreen();

            // リモートリリース開始待ちの場合のみ実行する処理。
            if (mRemoteReleaseStarting && mRemoteReleaseFragment != null) {
                // The entry flip ended while paused, so the fragment is added now and the panel
                // flips in.
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction =
                        fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_function, mRemoteReleaseFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                FrameLayout functionPanel = (FrameLayout) findViewById(R.id.main_function_panel);
                Animator animator = AnimatorInflater.loadAnimator(this, R.animator.flip_in_animation);
                animator.setTarget(functionPanel);
                animator.start();
                mRemoteReleaseStarting = false;
            }

            // The exit flip ended while paused, so the fragment is removed and the menu flips
            // back.
            if (mRemoteReleaseEnding) {
                if (mRemoteReleaseFragment != null ) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(mRemoteReleaseFragment);
                    fragmentTransaction.commit();
                    mRemoteReleaseFragment = null;
                    FrameLayout functionPanel = (FrameLayout) findViewById(R.id.main_function_panel);
                    Animator animator = AnimatorInflater.loadAnimator(this, R.animator.flip_in_animation);
                    animator.setTarget(functionPanel);
                    animator.start();
                }
                mRemoteReleaseEnding = false;

            }

            // ActivityとHandlerを登録
            m_FFIRSDK.SetActivity(this);
            // Reserved receive is switched on again. The SDK handler is replaced only when no
            // reserved receive was opened or is running.
            m_FFIRSDK.SetReservedReceive(true);
            if (!m_isReservedReceiveOpenApp && !m_ReservedPhotoReceiver.isRunning()) {
                m_FFIRSDK.SetHandler(mHandler);
            }
            // サービスの有効化
            m_FFIRSDK.SetServiceOnly(false);

            // A camera without product data has no stored SSID, so the current Wi-Fi SSID is shown
            // instead.
            if (BTManagerUtil.getNoProductCameraData() != null) {
                updateWiFiSSIDForNoProductCamera();
            }
        }

        PhotoGateUtil.writeLog("MainActivity", "<--- onResume");
    }

    /**
     * Guarded by isInitialCommandExecuted, so the two service requests go out once per visible
     * period even though onStart and onResume both call this method.
     */
    private void doInitialCommandWhenShowScreen() {

        if (isInitialCommandExecuted) {
            return;
        }

        isInitialCommandExecuted = true;

        String[] params = {};
        // Serviceのステータス取得
        startLocalService("getServiceStatus", params, params);

        {
            String[] paramNames = {};
            String[] paramsString = {};
            // ペアリング済みカメラリスト取得を要求
            startLocalService("getPairingCamera", paramNames, paramsString);
        }
        if (isInitStart) {
            isInitStart = false;
            // アップデート情報の定期自動更新タイマーを生成する。
            createUpdateInfoTimer();
        }
    }

    /**
     * Cancels detection and sets m_IsCancel, which the search-complete branch of handleMessage
     * consumes. On Android 10 and later, the SDK is also asked to send its search-complete event
     * from the activity.
     */
    private void cancel() {
        // 検出のキャンセル
        m_FFIRSDK.CancelDetect();
        m_IsCancel = true;
        // ステータスの更新
        setStatus(ControlFFIR.Status.STANDBY);
        // Android 10 以上の場合
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            m_FFIRSDK.SendEventSearchCompleteFromActivity();
        }
    }

    /**
     * カメラの状態に応じてリモートリリースボタンの表示と有効/無効を切り替える
     *
     * @param enable false の場合、ボタンは常に無効
     */
    private void setRemoteReleaseButtonState(boolean enable) {
        // The button is visible for a Bluetooth camera whose catalog entry supports remote
        // release, or for any Bluetooth camera without a catalog entry. With location on, protocol
        // below 2.0 disables it and shows the remote release balloon; 2.0 or higher enables it
        // when the camera is connected or Bluetooth is off. The final state is enable &&
        // enableFlag: enable true with a connected protocol-2 camera gives enabled, and enable
        // false always gives disabled.
        boolean visibleFlag;
        boolean enableFlag;

        BTCameraData btCameraData = getTargetBTCameraData(getCurrentSerial());
        if (btCameraData != null && btCameraData.isBLESupportCamera()) {
            CameraInfo catInfo = CategoryCameraInfoManager.getInstance().getCameraInfoWithProductName(btCameraData.mCameraProductName);
            boolean supported = false;
            if (catInfo == null) {
                supported = btCameraData.isBLESupportCamera();
            } else {
                supported = catInfo.isbSupportRemoteReleaseFunc();
            }
            if (supported) {
                visibleFlag = true;

                if (PermissionUtil.isLocationServiceEnable()) {
                    if (btCameraData.mBleProtocolVersion < 2.0) {
                        enableFlag = false;
                        showBaloonView(BalloonMode.BALLOON_MODE_REMOTE_RELEASE);
                    } else {
                        enableFlag = btCameraData.isConnected();
                        // Bluetooth OFFの場合、リモートリリースボタンを無条件でenableにする。
                        if (!RemoteShooterUtil.isBluetoothOn()) {
                            enableFlag = true;
                        }
                    }
                } else {
                    enableFlag = false;
                }

            } else {
                visibleFlag = false;
                enableFlag = false;
            }
        } else {
            visibleFlag = false;
            enableFlag = false;
        }

        findViewById(R.id.remoteReleaseLayout).setVisibility(visibleFlag ? View.VISIBLE : View.INVISIBLE);
        setRemoteReleaseButtonEnable((!enable || !enableFlag) ? false : true);
    }

    /**
     * Sets the button and redraws its background, text and icon to match.
     */
    private void setRemoteReleaseButtonEnable(boolean enabled) {
        findViewById(R.id.remoteReleaseButton).setEnabled(enabled);
        setayoutEnable(enabled,
                (AspectFrameLayout) findViewById(R.id.remoteReleaseBase),
                (AppCompatTextView) findViewById(R.id.textRemoteRelease),
                (ImageView) findViewById(R.id.iconRemoteRelease));
    }

    /**
     * With showRemoteReleaseButton false, the round receiver layout is drawn. With true, only the
     * text and icon of the plain layout change and no background is passed.
     */
    private void setPhotoReceiverLayoutEnable(boolean receivingFlag, boolean showRemoteReleaseButton) {
        setayoutEnable(receivingFlag,
                !showRemoteReleaseButton?(RoundRelativeLayout) findViewById(R.id.photoReceiverRoundLayout):null,
                !showRemoteReleaseButton?(AppCompatTextView) findViewById(R.id.textPhotoReceiverRound):(AppCompatTextView) findViewById(R.id.textPhotoReceiver),
                !showRemoteReleaseButton?(ImageView) findViewById(R.id.iconPhotoReceiverRound):(ImageView) findViewById(R.id.iconPhotoReceiver));
    }

    private void setGPSAssistLayoutEnable(boolean enable){
        setayoutEnable(enable,
                null,
                (AppCompatTextView) findViewById(R.id.textGpsInfoAssist),
                (ImageView) findViewById(R.id.iconGpsInfoAssist));
    }

    private void setLiveviewLayoutEnable(boolean enable){
        setayoutEnable(enable,
                (RoundFrameLayout) findViewById(R.id.liveViewBase),
                (AppCompatTextView) findViewById(R.id.textLiveView),
                (ImageView) findViewById(R.id.iconLiveView));
    }

    /**
     * The same choice for the viewer, except that both variants pass a background.
     */
    private void setPhotoViewerLayoutEnable(boolean showImageFlag, boolean showRemoteReleaseButton) {
        setayoutEnable(showImageFlag,
                !showRemoteReleaseButton?(RoundRelativeLayout) findViewById(R.id.photoViewerRoundLayout):(RoundFrameLayout)findViewById(R.id.photoViewerBase),
                !showRemoteReleaseButton?(AppCompatTextView) findViewById(R.id.textPhotoViewerRound):(AppCompatTextView) findViewById(R.id.textPhotoViewer),
                !showRemoteReleaseButton?(ImageView) findViewById(R.id.iconPhotoViewerRound):(ImageView) findViewById(R.id.iconPhotoViewer));
    }

    /**
     * Enabled draws light grey text and a fully opaque icon; disabled draws dark grey text and a
     * half-transparent icon. backgroundView may be null and only the four layout classes listed
     * are handled, while textView and iconImageView must not be null.
     */
    private void setayoutEnable(boolean enable, ViewGroup backgroundView, AppCompatTextView textView, ImageView iconImageView) {
        if (enable) {
            if(backgroundView != null) {
                if (backgroundView instanceof AspectFrameLayout){
                    ((AspectFrameLayout)backgroundView).setLayoutEnable(true);
                }
                else if (backgroundView instanceof RoundRelativeLayout) {
                    ((RoundRelativeLayout) backgroundView).setLayoutEnable(true);
                } else if (backgroundView instanceof RoundFrameLayout) {
                    ((RoundFrameLayout) backgroundView).setLayoutEnable(true);
                } else if (backgroundView instanceof RoundLinearLayout) {
                    ((RoundLinearLayout) backgroundView).setLayoutEnable(true);
                }
            }
            textView.setTextColor(Color.parseColor("#B2B2B2"));
            iconImageView.setAlpha(1.0f);
        } else {
            if(backgroundView != null) {
                if (backgroundView instanceof AspectFrameLayout){
                    ((AspectFrameLayout)backgroundView).setLayoutEnable(false);
                }
                else if (backgroundView instanceof RoundRelativeLayout) {
                    ((RoundRelativeLayout) backgroundView).setLayoutEnable(false);
                } else if (backgroundView instanceof RoundFrameLayout) {
                    ((RoundFrameLayout) backgroundView).setLayoutEnable(false);
                } else if (backgroundView instanceof RoundLinearLayout) {
                    ((RoundLinearLayout) backgroundView).setLayoutEnable(false);
                }
            }
            textView.setTextColor(Color.parseColor("#333333"));
            iconImageView.setAlpha(0.5f);
        }
    }

    // 配置機能の有効状態を決める。funcTypeは機能配置bit情報。
    private void enableFunctionMenu(int funcType, boolean isBLEOK) {
        // funcType is a bit mask: bit 0 receiver, bit 1 GPS assist, bit 2 viewer, bit 3 live view.
        // A bit counts only when isBLEOK is true, and location service off forces isBLEOK to
        // false. For 5 (binary 0101), the receiver and viewer are enabled and the others disabled;
        // 0 or isBLEOK false disables everything, and 15 enables all four.
        PhotoGateUtil.writeLogBuildTypeDebug("enableFunctionMenu(type = " + funcType + " , enable = " + isBLEOK + ")");

        //位置情報サービスが無効化されてたら、強制的にボタンを無効にする。
        if (!PermissionUtil.isLocationServiceEnable()) {
            isBLEOK = false;
        }

        //LiveView engage可否
        Button btn = (Button) findViewById(R.id.liveViewButton);
        if ((funcType >> 3 & 1) != 0 && isBLEOK) {
            btn.setEnabled(true);
            setLiveviewLayoutEnable(true);
        } else {
            btn.setEnabled(false);
            setLiveviewLayoutEnable(false);
        }

        //PhotoViewr engage可否
        final Button btnPhotoViewr = (Button) findViewById(R.id.photoViewerButton);
        // Both viewer buttons, in the combined layout and in the round layout, change together.
        if ((funcType >> 2 & 1) != 0 && isBLEOK) {
            btnPhotoViewr.setEnabled(true);
            setPhotoViewerLayoutEnable(true, true) ;
            findViewById(R.id.photoViewerRoundButton).setEnabled(true) ;
            setPhotoViewerLayoutEnable(true, false);
        } else {
            btnPhotoViewr.setEnabled(false);
            setPhotoViewerLayoutEnable(false, true);
            findViewById(R.id.photoViewerRoundButton).setEnabled(false) ;
            setPhotoViewerLayoutEnable(false, false);
        }

        //GPS情報アシストengage可否
        final Button btnGpsInfoAssist = (Button) findViewById(R.id.gpsInfoAssistButton);
        if ((funcType >> 1 & 1) != 0 && isBLEOK) {
            btnGpsInfoAssist.setEnabled(true);
            setGPSAssistLayoutEnable(true);
        } else {
            btnGpsInfoAssist.setEnabled(false);
            setGPSAssistLayoutEnable(false);
        }

        //Photo Receiver engage可否
        final Button btnPhotoReceiver = (Button) findViewById(R.id.photoReceiverButton);
        // Both receiver buttons change together in the same way.
        if ((funcType & 1) != 0 && isBLEOK) {
            btnPhotoReceiver.setEnabled(true);
            setPhotoReceiverLayoutEnable(true, true) ;
            findViewById(R.id.photoReceiverRoundButton).setEnabled(true);
            setPhotoReceiverLayoutEnable(true, false);
        } else {
            btnPhotoReceiver.setEnabled(false);
            setPhotoReceiverLayoutEnable(false, true);
            findViewById(R.id.photoReceiverRoundButton).setEnabled(false);
            setPhotoReceiverLayoutEnable(false, false);
        }

        //Remote release engage可否
        setRemoteReleaseButtonState(isBLEOK);
    }

    // *****************************************************************
    // function        ：配置機能表示設定を行う。
    // argument        ：funcType : 機能配置bit情報
    // return value    ：
    // *****************************************************************
    private void showFunctionMenu(final int funcType, boolean bExisting) {
        // Chooses the panel and visible items for a bit mask. A mask of 1 shows only the receiver
        // panel. Otherwise, a viewer bit without a live view bit picks the viewer-only layout, so
        // 4 (0100) gets it and 12 (1100) gets the combined layout. Unset bits hide the live view,
        // viewer and receiver items with INVISIBLE, which keeps their space.
        PhotoGateUtil.writeLogBuildTypeDebug("showFunctionMenu(type = "+funcType+" , bExisting = "+bExisting+")");

        if(funcType == 1){
            findViewById(R.id.only_photo_receiver_function_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.wlan_ble_function_panel).setVisibility(View.GONE);
        } else {
            findViewById(R.id.only_photo_receiver_function_panel).setVisibility(View.GONE);
            findViewById(R.id.wlan_ble_function_panel).setVisibility(View.VISIBLE);
            // 4in_RED対応
            if( (funcType >> 3 & 1) == 0 && (funcType >> 2 & 1) == 1 ) {
                findViewById(R.id.function_photoviewer_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.function_liveview_photoviewer_layout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.function_photoviewer_layout).setVisibility(View.GONE);
                findViewById(R.id.function_liveview_photoviewer_layout).setVisibility(View.VISIBLE);
            }
        }

        // Every call puts the screen back into TOPMENU mode.
        MainActivityRepository.INSTANCE.setViewMode(ViewMode.TOPMENU);

        // LiveView
        int visibleState = (funcType >> 3 & 1) != 0 ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.liveViewLayout).setVisibility(visibleState);

        // PhotoViewer
        visibleState = (funcType >> 2 & 1) != 0 ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.photoViewerLayout).setVisibility(visibleState);

        int gpsInfoVisibleState;
        BTCameraData targetBTCameraData = getTargetBTCameraData(getCurrentSerial());

        // GPS情報
        if((funcType >> 1 & 1) != 0 && ((targetBTCameraData == null) || !(targetBTCameraData.isBLESupportCamera()))){
            //以下に限り表示する
            //・機種抽出済
            //・BLEをサポートしていない
            //・機種抽出前
            findViewById(R.id.photoReceiverLayoutVerticalSeparator).setVisibility(View.VISIBLE);
            // GPS assist is shown only when its bit is set and the camera is unknown or has no
            // Bluetooth support. In that case the receiver shares the row (weight 45) instead of
            // filling it (weight 94).
            findViewById(R.id.centerSpacer).setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) findViewById(R.id.photoReceiverLayout).getLayoutParams();
            layoutParam.weight = 45f;
            gpsInfoVisibleState = View.VISIBLE;
        } else {
            findViewById(R.id.photoReceiverLayoutVerticalSeparator).setVisibility(View.INVISIBLE);
            findViewById(R.id.centerSpacer).setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) findViewById(R.id.photoReceiverLayout).getLayoutParams();
            layoutParam.weight = 94f;
            gpsInfoVisibleState = View.GONE;
        }

        findViewById(R.id.gpsAssistInfoLayout).setVisibility(gpsInfoVisibleState);

        // PhotoReceiver
        // RED対応カメラでは表示しない
        visibleState = (funcType & 1) != 0 && !Utils.INSTANCE.isCurrentCameraSupportedRED() ? View.VISIBLE : View.INVISIBLE;
        // The receiver is also hidden when Utils reports that the current camera supports RED.
        findViewById(R.id.photoReceiverLayout).setVisibility(visibleState);
        setRemoteReleaseButtonState(true);

        // The receive panel is hidden and the status is redrawn as Bluetooth.
        m_LinearLayoutReservedPhotoReceive.setVisibility(View.GONE);
        showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);
    }

    // *****************************************************************
    // function        ：接続先選択View表示処理。
    // explanation     ：保持している機能表示情報を元に表示を行う。
    // argument        ：
    // return value    ：
    // *****************************************************************
    private void showConnectionView() {
        // Resets the screen to the top menu. It stops the display timer, starts the update checks,
        // closes the SDK and binds it to a new Handler, clears the cancel flag and the status,
        // reports a search failure once, shows the camera's functions and starts the scan.
        stopUpdateDisplayTimer();

        checkAWSDownloadData();

        //MainActivity m_ViewMode初期化
        MainActivityRepository.INSTANCE.setViewMode(MainActivity.ViewMode.TOPMENU);
        mPrevVideMode = MainActivity.ViewMode.TOPMENU;
        // Close comes before GetInstance and SetActivity. SetHandler is skipped while the screen
        // was opened from a reserved receive.
        m_FFIRSDK.Close();
        mHandler = new Handler(this);
        m_FFIRSDK = ControlFFIR.GetInstance();
        m_FFIRSDK.SetActivity(this);
        if (!m_isReservedReceiveOpenApp) {
            PhotoGateUtil.writeLog("MainActivity", "showConnectionView()");
            m_FFIRSDK.SetHandler(mHandler);
        }

        //キャンセルフラグを初期化する。
        m_IsCancel = false;

        //接続状態を初期化する。
        setStatus(ControlFFIR.Status.STANDBY);

        //>>サーチ失敗時の原因をログ送信する
        if (isSearchFailed) {
            TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.ERROR, TraceDefinition.GAAction.ERROR_FAILED_CONNECT_RESESON, "1");
            isSearchFailed = false;
        }
        //<<

        setBLEStatus(BLEStatus.STANDBY);//スタンバイを設定する。

        PhotoGateUtil.writeLog("MainActivity", String.format("showConnectionView : showFunctionMenu(funcType = %s, false)", String.valueOf(getFunctionType())));
        showFunctionMenu(getFunctionType(), false);
        enableFunctionMenu(getFunctionType(), true);

        startLocalService("startScan", "ScanMode", 1);
    }

    /**
     * For a camera without product data, the current Wi-Fi SSID is shown only if it starts with
     * the camera prefix. The check is repeated inside the runnable because the selection may have
     * changed before it runs.
     */
    private void updateWiFiSSIDForNoProductCamera() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BTManagerUtil.getNoProductCameraData() != null) {
                    String ssid = RemoteShooterUtil.getWifiCameraSsid((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE));

                    if ((!TextUtils.isEmpty(ssid) && ssid.startsWith("FUJIFILM-"))) {
                        setCameraSSIDName(ssid);
                    } else {
                        setCameraSSIDName("");
                    }

                    chgWiFiIconImage(ssid);
                    chgBTIconImage(false, false, false);
                    findViewById(R.id.imageViewWiFi).invalidate();//更新する
                }
            }
        });
    }

    /**
     * An empty name hides the label with INVISIBLE, so the row keeps its height.
     */
    private void setCameraSSIDName(String cameraSsid) {
        FontFitTextView labelCameraName = (FontFitTextView) findViewById(R.id.textViewCameraName);
        labelCameraName.setText(cameraSsid);
        labelCameraName.setVisibility(TextUtils.isEmpty(cameraSsid) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * WifiInfo.getSSID returns a UTF-8 name wrapped in double quotes, so the quotes are stripped
     * and a name returned in quotes comes back without them. The method returns "" when there is
     * no WifiInfo and null when the SSID itself is null.
     */
    private String getCurrentSSID() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null)
            return "";
        String ssid = wifiInfo.getSSID();
        if (wifiInfo.getSSID() != null)
            ssid = wifiInfo.getSSID().replace("\"", "");
        return ssid;
    }

    /**
     * Switches to the receive panel. The navigation view is hidden without its own state change
     * because the state is set to AutoTransfer right after, and the previous view mode is kept for
     * the back and disconnect checks.
     */
    private void showReservedPhotoReceiveView() {
        // GA送信(画像受信View表示)
        TraceUtility.sendScreenView(MainActivity.this, TraceDefinition.GAViewID.RESERVED_PHOTORECEIVER_RECEIVE);

        setNavigateViewVisibility(View.GONE, "", false);
        mPrevVideMode = getViewMode();

        MainActivityRepository.INSTANCE.setViewMode(ViewMode.RESERVED_PHOTO_RECEIVE);

        //MainActivity状態遷移
        setMainActivityState(MainActivityState.AutoTransfer);

        m_LinearLayoutReservedPhotoReceive.setVisibility(View.VISIBLE);

        // A receive-finished dialog still open from an earlier receive is dismissed.
        if (this.m_DialogReservedEnd != null && this.m_DialogReservedEnd.getShowsDialog()) {
            this.m_DialogReservedEnd.dismiss();
        }

        BottomConnectView bv = (BottomConnectView) findViewById(R.id.bottomReservedPhotoReceiveView);
        bv.setPhoneName(PhotoGateUtil.getName());
        String ssid = "";
        // The bottom row shows the SSID of the saved Bluetooth target, or "" when that target is
        // not in the pairing list.
        BTCameraData targetBTCameraData = getTargetBTCameraData(PhotoGateUtil.getCurrentBLETargetSerial(getApplicationContext()));
        if (targetBTCameraData != null) {
            ssid = targetBTCameraData.mSSID;
        }
        bv.setCameraSsid(ssid);

        m_StopReceivingButton.setEnabled(true);

        // The state becomes RESERVED, so a back press stops the receive instead of leaving the
        // screen.
        setBLEStatus(BLEStatus.RESERVED);
        showCameraStatus(PhotoGateUtil.CONNECT_TYPE_WIFI);
        m_ReserveStatusLayout.setVisibility(View.INVISIBLE);
    }

    // *****************************************************************
    // function        ：PhotoReceiver画面への遷移を行う。
    // explanation     ：CameraConnctActivityに切り替える為の共通処理を行う。
    // argument        ：nwAutoConnectFlg	WL接続済みか否か
    // return value    ：なし
    // *****************************************************************
    private void transitionPhotoReceiver(final boolean nwAutoConnectFlg) {
        // Opens the receiver screen with function 1. The "function" extra values (1 receiver, 2
        // GPS, 4 viewer, 8 live view) match the bits of the menu mask, not the codes that
        // launchFunction takes.
        isApReboot = false;

        PhotoGateUtil.writeLog("MainActivity", "PhotoReceiverに遷移");
        Intent it = new Intent(getApplication(), CameraConnectActivity.class);
        it.putExtra("function", 1);
        it.putExtra("mac", RemoteShooterUtil.getCameraApMacAddress());
        it.putExtra(PhotoGateUtil.KEY_CONNECTED_CAMERA_AP, nwAutoConnectFlg);

        // After a Bluetooth launch, type 15 is written to the repository before it goes into
        // menuFuncType, and the camera's firmware and lens details are copied.
        if (isWlanFunction) {
            //WLANカメラ対応
            MainActivityRepository.INSTANCE.setFunctionType(15);
        }
        it.putExtra("menuFuncType", getFunctionType());
        //WakeupからのBT接続で起動されたか
        it.putExtra("BootBT", isWlanFunction);

        if (isWlanFunction) {
            //WLANカメラを接続する場合所定の情報を取得して置く必要がある
            setWlanCameraInfo();
        }

        //状態復帰戻り時にAutoTransferの状態に戻れるようにする。
        stopUpdateDisplayTimer();
        // OtherActivity lets onStart restore Main or RemoteRelease when the user comes back.
        setMainActivityState(MainActivityState.OtherActivity);


        startActivityForResult(it, 1005);
        //アプリ離脱トランジションをなしにする
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14 and later use overrideActivityTransition, older versions
            // overridePendingTransition, both with no animation.
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0);
        } else {
            overridePendingTransition(0, 0);
        }

        //メインメニューに変更
        mPrevVideMode = getViewMode();
        // The menu is re-enabled, the scan is stopped and the Bluetooth link dropped while the
        // other screen runs, and the BLE state returns to STANDBY.
        enableFunctionMenu(getFunctionType(), true);

        // ScanServiceを停止
        startLocalService("stopScan", new String[0], new String[0]);
        //BT接続のある場合は切断をスキャンの前に実施する。
        startLocalService("disconnectCamera", "ConnectWiFi", 1);

        //BLE処理(スキャン)開始を通知する。
        setBLEStatus(BLEStatus.STANDBY);

        //デバッグ用ログ
        PhotoGateUtil.writeNativeHeapLog("MainActivity PhotoReceiver");
    }

    // *****************************************************************
    // function        ：RemoteView画面への遷移を行う。
    // explanation     ：RemoteView画面に切り替える為の共通処理を行う。
    // argument        ：nwAutoConnectFlg	WL接続済みか否か
    // return value    ：なし
    // *****************************************************************
    private void transitionRemoteView(final boolean nwAutoConnectFlg) {
        // Same steps as the receiver, with function 8 and request code 1008; any exception is
        // printed and the screen stays as it is.
        isApReboot = false;

        PhotoGateUtil.writeLog("MainActivity", "RemoteViewに遷移");
        try {
            Intent it = new Intent(getApplication(), CameraConnectActivity.class);
            it.putExtra("function", 8);
            it.putExtra("mac", RemoteShooterUtil.getCameraApMacAddress());
            it.putExtra(PhotoGateUtil.KEY_CONNECTED_CAMERA_AP, nwAutoConnectFlg);

            if (isWlanFunction) {
                //WLANカメラ接続対応
                MainActivityRepository.INSTANCE.setFunctionType(15);
            }
            it.putExtra("menuFuncType", getFunctionType());
            //WakeupからのBT接続で起動されたか
            it.putExtra("BootBT", isWlanFunction);

            if (isWlanFunction) {
                //WLANカメラを接続する場合所定の情報を取得して置く必要がある
                setWlanCameraInfo();
            }

            //状態復帰戻り時にAutoTransferの状態に戻れるようにする。
            stopUpdateDisplayTimer();
            setMainActivityState(MainActivityState.OtherActivity);

            startActivityForResult(it, 1008);
            //アプリ離脱トランジションをなしにする
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0);
            } else {
                overridePendingTransition(0, 0);
            }

            //メインメニューに変更
            mPrevVideMode = getViewMode();
            enableFunctionMenu(getFunctionType(), true);

            // CameraScanを停止
            startLocalService("stopScan", new String[0], new String[0]);
            //BT接続のある場合は切断をスキャンの前に実施する。
            startLocalService("disconnectCamera", "ConnectWiFi", 1);

            //BLE処理(スキャン)開始を通知する。
            setBLEStatus(BLEStatus.STANDBY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // *****************************************************************
    // function        ：GPS情報アシストへの遷移を行う。
    // explanation     ：GPS情報アシスト画面に切り替える為の共通処理を行う。
    // argument        ：nwAutoConnectFlg	WL接続済みか否か
    // return value    ：なし
    // *****************************************************************
    private void transitionGPSInfoAssist(boolean nwAutoConnectFlg) {
        // Same steps with function 2 and request code 1006, except that when GPS is unavailable a
        // dialog opens and nothing starts. The repository and camera details written above stay
        // changed in that case.
        isApReboot = false;

        PhotoGateUtil.writeLog("MainActivity", "位置情報アシストに遷移");
        Intent it = new Intent();
        it.putExtra("function", 2);
        it.putExtra("mac", RemoteShooterUtil.getCameraApMacAddress());
        it.putExtra(PhotoGateUtil.KEY_CONNECTED_CAMERA_AP, nwAutoConnectFlg);
        if (isWlanFunction) {
            //WLANカメラ接続対応
            MainActivityRepository.INSTANCE.setFunctionType(15);
        }
        it.putExtra("menuFuncType", getFunctionType());
        //WakeupからのBT接続で起動されたか
        it.putExtra("BootBT", isWlanFunction);

        if (isWlanFunction) {
            //WLANカメラを接続する場合所定の情報を取得して置く必要がある
            setWlanCameraInfo();
        }

        if (!PhotoGateUtil.isGpsServiceEffectively(this))//GPSモジュールが無効な場合はDialogを出して遷移しない
        {
            // 位置情報サービス無効であればPopUp表示する
            CustomDialog dialog = new CustomDialog(this, CustomDialog.DialogKey.GPS_SERVICE_START);
            dialog.show();
            return;
        }
        it.setClass(getApplication(), CameraConnectActivity.class);

        //状態復帰戻り時にAutoTransferの状態に戻れるようにする。
        stopUpdateDisplayTimer();
        setMainActivityState(MainActivityState.OtherActivity);

        startActivityForResult(it, 1006);
        //アプリ離脱トランジションをなしにする
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0);
        } else {
            overridePendingTransition(0, 0);
        }

        //メインメニューに変更
        mPrevVideMode = getViewMode();
        enableFunctionMenu(getFunctionType(), true);

        // CameraScanを停止
        startLocalService("stopScan", new String[0], new String[0]);
        PhotoGateUtil.writeLogBuildTypeDebug("scan send anction ACTION_STOP_SCAN");
        //BT接続のある場合は切断をスキャンの前に実施する。
        startLocalService("disconnectCamera", "ConnectWiFi", 1);

        //BLE処理(スキャン)開始を通知する。
        setBLEStatus(BLEStatus.STANDBY);
    }

    // *****************************************************************
    // function        ：カメラ内閲覧への遷移を行う。
    // explanation     ：カメラ内閲覧画面に切り替える為の共通処理を行う。
    // argument        ：nwAutoConnectFlg	WL接続済みか否か
    // return value    ：なし
    // *****************************************************************
    private void transitionCameraViewer(final boolean nwAutoConnectFlg) {
        // Same steps with function 4 and request code 1007.
        isApReboot = false;

        PhotoGateUtil.writeLog("MainActivity", "カメラ内閲覧に遷移");
        Intent it = new Intent(getApplication(), CameraConnectActivity.class);
        it.putExtra("function", 4);
        it.putExtra("mac", RemoteShooterUtil.getCameraApMacAddress());
        it.putExtra(PhotoGateUtil.KEY_CONNECTED_CAMERA_AP, nwAutoConnectFlg);

        if (isWlanFunction) {
            //WLANカメラ接続対応
            MainActivityRepository.INSTANCE.setFunctionType(15);
        }
        it.putExtra("menuFuncType", getFunctionType());
        //WakeupからのBT接続で起動されたか
        it.putExtra("BootBT", isWlanFunction);

        if (isWlanFunction) {
            //WLANカメラを接続する場合所定の情報を取得して置く必要がある
            setWlanCameraInfo();
        }

        //状態復帰戻り時にAutoTransferの状態に戻れるようにする。
        stopUpdateDisplayTimer();
        setMainActivityState(MainActivityState.OtherActivity);


        startActivityForResult(it, 1007);
        //アプリ離脱トランジションをなしにする
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0);
        } else {
            overridePendingTransition(0, 0);
        }

        //メインメニューに変更
        mPrevVideMode = getViewMode();
        enableFunctionMenu(getFunctionType(), true);

        // ScanServiceを停止
        startLocalService("stopScan", new String[0], new String[0]);
        //BT接続のある場合は切断をスキャンの前に実施する。
        startLocalService("disconnectCamera", "ConnectWiFi", 1);

        //BLE処理(スキャン)開始を通知する。
        setBLEStatus(BLEStatus.STANDBY);
    }

    /**
     * @param connectType 接続種別
     * @fn private void showCameraStatus(int connectType)
     * @biref 接続種別に応じてカメラ名の表示を更新する
     */
    private void showCameraStatus(int connectType) {
        // Records the type, then changes nothing else while a receive is open. Bluetooth with no
        // paired camera clears the stored and shown names. Wi-Fi without a finished connection or
        // access point falls back to the Bluetooth case, one level deep.
        m_ConnectType = connectType;

        if (m_ReservedPhotoReceiver.isSuccessOpen()) {
            return;
        }

        if (connectType == PhotoGateUtil.CONNECT_TYPE_BT) {
            if (getPairingCameraObj() == null || getPairingCameraObj().size() == 0) {
                //ペアリング済みカメラが無い場合はカメラ名をクリアする
                PhotoGateUtil.setCameraLocalName("");
                m_CameraLocalName = "";
                setCameraSSIDName("");
            }
        } else {
            // WiFi状態
            // カメラと接続できていなければBT状態として扱う
            if (!m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE) &&
                    !RemoteShooterUtil.isCameraApConnected(getCameraSSID())) {
                showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);
            }
        }
    }

    /**
     * Wi-Fiハンドオーバー処理を実行する。
     *
     * @param handOverSSID ハンドオーバー対象のカメラのSSID。
     * @param bleModeName  モード名
     */
    private void wifiHandOver(String handOverSSID, String bleModeName) {
        // Does nothing while the failed-handover dialog is open. Otherwise it shows the navigation
        // view and starts only when the SDK is idle and no handover is running, so a second call
        // during a handover is logged and ignored. An exception rebuilds the connection view.
        PhotoGateUtil.writeLog("MainActivity", TextUtils.isEmpty(handOverSSID) ? "ハンドオーバー処理：検索対象SSIDを指定せずにハンドオーバー" : "ハンドオーバー処理：対象SSID[" + handOverSSID + "]を検索して接続");

        try {
            if (MainActivityRepository.INSTANCE.isShowFailedHandOverDialog()) {
                return;
            }

            setNavigateViewVisibility(View.VISIBLE, handOverSSID);

            if (m_FFIRSDK.isStatus(ControlFFIR.Status.STANDBY) && WiFiHandOverRepository.INSTANCE.getHandOverState().getValue() != HandOverState.DuringHandOver) {
                m_FFIRSDK.resetWifiSetting();
                m_FFIRSDK.clearCancel();
                m_FFIRSDK.clearsStopChangeNetwork();

                // SEARCHING is set before the search so handleMessage accepts the result. The BLE
                // state becomes WIFIHANDOVER unless a function launch already owns it.
                setStatus(ControlFFIR.Status.SEARCHING);

                if (m_BLEStatus != BLEStatus.WLAN_LAUNCHING) {
                    setBLEStatus(BLEStatus.WIFIHANDOVER);
                }

                //Wi-Fiオンへの遷移許可チェック
                if (RemoteShooterUtil.isPossibleToChangeWifiSettings()) {
                    // If the app may change Wi-Fi settings and Wi-Fi is off, message 8 in
                    // handleMessage later shows the settings notification once.
                    if (!RemoteShooterUtil.isWifiEnabled()) {
                        m_notifyWifiSetting = true;
                    }
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    //接続対象カメラのパスフレーズを設定
                    WiFiHandOverRepository.INSTANCE.setTargetPassPhrase("");
                    // Before Android 10, the SDK runs the search itself. The target passphrase is
                    // set (empty unless the camera has one) and Detect runs with a 180000 ms, or
                    // three-minute, limit; a non-zero result means the search did not start.
                    BTCameraData btCamera = getTargetBTCameraData(getCurrentSerial());
                    if (btCamera != null
                            && btCamera.mPassPhrase != null
                            && !btCamera.mPassPhrase.isEmpty()) {
                        WiFiHandOverRepository.INSTANCE.setTargetPassPhrase(btCamera.mPassPhrase);
                    }

                    long ret = m_FFIRSDK.Detect(handOverSSID, 180000L);
                    if (0 != ret) {
                        PhotoGateUtil.writeLog("MainActivity", "[wifiHandOver()] 【障害】カメラ検索開始失敗");
                    } else {
                        showCameraStatus(PhotoGateUtil.CONNECT_TYPE_WIFI);
                    }
                } else {
                    // On Android 10 and later, the SSID is remembered and the handover service
                    // takes over.
                    m_handOverSSID = handOverSSID;
                    startService(handOverSSID, bleModeName);
                }
            } else {
                PhotoGateUtil.writeLog("MainActivity", "[wifiHandOver] 既にハンドオーバー処理中");
            }
        } catch (Exception e) {
            showConnectionView();
            PhotoGateUtil.writeLog("カメラ検索", e);
        }
    }

    /**
     * カメラへの接続ができなかった場合に、
     * Wi-Fi設定誘導ダイアログまたは接続エラーダイアログを表示する。
     */
    private void showAlertWlanConnectImpossible() {
        //Firebaseへ接続失敗を送信
        if (BTManagerUtil.getNoProductCameraData() != null) {
            // The failure event goes to Firebase only for a camera without product data, split by
            // whether that camera supports Bluetooth.
            BTManagerService.BTCameraInfo btManagerCam = PhotoGateUtil.getSelectedBTCameraInfo();
            if (btManagerCam != null) {
                if (!btManagerCam.isBLESupportCamera()) {
                    //非 BLEカメラの場合
                    FirebaseEventHandler
                            .sendFailedAssosiatedAPWLANCamera(
                                    FirebaseEventHandler.createFirebaseKeyInfo(
                                            btManagerCam.productName,
                                            btManagerCam.firmwareVersion,
                                            btManagerCam.lenseProductName,
                                            btManagerCam.lenseFirmwareVersion,
                                            btManagerCam.bleProtocolVersion));
                } else {
                    //BLEカメラの場合
                    FirebaseEventHandler
                            .sendFailedAssosiatedAPBLECamera(
                                    FirebaseEventHandler.createFirebaseKeyInfo(
                                            btManagerCam.productName,
                                            btManagerCam.firmwareVersion,
                                            btManagerCam.lenseProductName,
                                            btManagerCam.lenseFirmwareVersion,
                                            btManagerCam.bleProtocolVersion));
                }
            }
        }

        PhotoGateUtil.writeLogBuildTypeDebug("---> showAlertWlanConnectImpossible");

        //region カメラ連携起動中
        if (m_BLEStatus == BLEStatus.WLAN_LAUNCHING) {
            // During a function launch, the state returns to STANDBY, the service is sent
            // shooting_S1_S0, and the failed-handover dialog opens.
            setBLEStatus(BLEStatus.STANDBY);
            startLocalService("shooting_S1_S0", new String[0], new String[0]);
            //ダイアログ表示
            showFailedHandOverDialog();
        }
        //endregion
        else {
            // region Wi-Fi設定誘導ダイアログ表示時
            BTCamera lcCamData = BTManagerRepository.INSTANCE.getWlanBTCamera();
            // When the camera reported AP state 3, or the service asked for settings, and the app
            // may change Wi-Fi settings, a dialog offers Wi-Fi settings. Its button sets
            // m_IsWaitWifiSetting so that onStart checks again. While the activity is paused, the
            // method returns here and skips clearWlanCamera below.
            if (((lcCamData != null ? lcCamData.getApStateValue() : 0) == 3 || m_IsWifiSettingFromService) && RemoteShooterUtil.isPossibleToChangeWifiSettings()) {
                setNavigateViewVisibility(View.GONE, "", false);
                m_wlanFunctionType = 0;
                if (mPaused) {
                    PhotoGateUtil.writeLogBuildTypeDebug("showAlertWlanConnectImpossible");
                    return;
                }
                PopupDialog dialog = new PopupDialog();
                dialog.setTitleId(R.string.BLE_RECEIVED_DETECTED);
                dialog.setMessageId(R.string.BLE_DLG_TEXT_RECEIVED_DETECTED);
                dialog.addActionInfo(
                        new PopupDialogActionInfo(
                                CustomButton.ActionType.DEFAULT, R.string.COMMON_CONNECT, new PopupDialog.PopupDialogCallback() {
                            @Override
                            public void onClick() {
                                m_IsWaitWifiSetting = true;
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);

                                setMainActivityState(MainActivityState.OtherActivity);
                            }
                        }));

                setMainActivityState(MainActivityState.Dialog);
                dialog.show(getSupportFragmentManager(), "SETTING_OPEN");
            } else {
                //endregion
                //region 接続エラーダイアログ表示時
                setStatus(ControlFFIR.Status.STANDBY);
                // Otherwise both states return to STANDBY, and the error dialog opens only on the
                // top menu.
                setBLEStatus(BLEStatus.STANDBY);

                if (getViewMode() == ViewMode.TOPMENU) {
                    showFailedHandOverDialog();
                }
                //endregion
            }
        }
        // Forgets the Wi-Fi target camera once the failure has been handled.
        BTManagerRepository.INSTANCE.clearWlanCamera();

        PhotoGateUtil.writeLogBuildTypeDebug("<--- showAlertWlanConnectImpossible");
    }

    /**
     * 接続エラーダイアログ表示。
     */
    private void showFailedHandOverDialog() {
        // The flag is set first: while it is set, wifiHandOver refuses to start and onStart skips
        // its re-check, and each of the three buttons clears it.
        MainActivityRepository.INSTANCE.setShowFailedHandOverDialog(true);


        //region OKボタン
        PopupDialog.PopupDialogCallback okCallback = new PopupDialog.PopupDialogCallback() {
            @Override
            public void onClick() {
                MainActivityRepository.INSTANCE.setShowFailedHandOverDialog(false);
                setNavigateViewVisibility(View.GONE, "");
                PhotoGateUtil.writeLog("MainActivity", String.format("showFailedHandOverDialog (OK) : showFunctionMenu(funcType = %s, false)", getFunctionType()));
                showFunctionMenu(getFunctionType(), false);
                enableFunctionMenu(getFunctionType(), true);
            }
        };
        //endregion

        //region トラブルシューティングボタン
        PopupDialog.PopupDialogCallback troubleshootingCallback = new PopupDialog.PopupDialogCallback() {
            @Override
            public void onClick() {
                MainActivityRepository.INSTANCE.setShowFailedHandOverDialog(false);
                m_wlanFunctionType = 0;
                UIUtils.moveTroubleshootingActivity(MainActivity.this);
                setBlindViewVisibility(View.VISIBLE);
                setNavigateViewVisibility(View.GONE, "", false);

                PhotoGateUtil.writeLog("MainActivity", String.format("showFailedHandOverDialog (Troubleshooting) : showFunctionMenu(funcType = %s, false)", getFunctionType()));
                showFunctionMenu(getFunctionType(), false);
                enableFunctionMenu(getFunctionType(), true);
                setMainActivityState(MainActivityState.OtherActivity);
            }
        };
        //endregion

        //region 設定ボタン
        PopupDialog.PopupDialogCallback settingCallback = new PopupDialog.PopupDialogCallback() {
            @Override
            public void onClick() {
                MainActivityRepository.INSTANCE.setShowFailedHandOverDialog(false);
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);

                setNavigateViewVisibility(View.GONE, "", false);
                PhotoGateUtil.writeLog("MainActivity", String.format("showFailedHandOverDialog (Setting) : showFunctionMenu(funcType = %s, false)", getFunctionType()));
                showFunctionMenu(getFunctionType(), false);
                enableFunctionMenu(getFunctionType(), true);
                setMainActivityState(MainActivityState.OtherActivity);
            }
        };
        //endregion
        List<CustomListInfo> listInfo = new ArrayList<>();
        Context context = getApplicationContext();
        // Exactly Android 10 (== Q) adds a Wi-Fi settings button; other versions get only
        // troubleshooting and OK.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            //region Android 10
            listInfo.add(new CustomListInfo(0, false, context.getString(R.string.M_MSG_WINDOW_COMMUNICATIONERROR_ANDROID10)));
            mDialogConnectError = new PopupDialog();
            mDialogConnectError.setTitleId(R.string.M_TITLE_COMMUNICATIONERROR);
            mDialogConnectError.setListInfo(listInfo, 280);

            mDialogConnectError.addActionInfo(
                    new PopupDialogActionInfo(
                            CustomButton.ActionType.FLAT, R.string.M_NAME_COMMUNICATIONERROR_SETTING, settingCallback));
            mDialogConnectError.addActionInfo(
                    new PopupDialogActionInfo(
                            CustomButton.ActionType.FLAT, R.string.M_NAME_COMMUNICATIONERROR_TS, troubleshootingCallback));
            mDialogConnectError.addActionInfo(
                    new PopupDialogActionInfo(
                            CustomButton.ActionType.DEFAULT, R.string.M_NAME_COMMUNICATIONERROR_OK, okCallback));
            mDialogConnectError.show(getSupportFragmentManager(), "CONNECT_ERROR");
            //endregion
        } else {
            //region Android 10以外
            listInfo.add(new CustomListInfo(0, false, context.getString(R.string.M_MSG_WINDOW_COMMUNICATIONERROR)));
            mDialogConnectError = new PopupDialog();
            mDialogConnectError.setTitleId(R.string.M_TITLE_COMMUNICATIONERROR);
            mDialogConnectError.setListInfo(listInfo, 280);

            mDialogConnectError.addActionInfo(
                    new PopupDialogActionInfo(
                            CustomButton.ActionType.FLAT, R.string.M_NAME_COMMUNICATIONERROR_TS, troubleshootingCallback));
            mDialogConnectError.addActionInfo(
                    new PopupDialogActionInfo(
                            CustomButton.ActionType.DEFAULT, R.string.M_NAME_COMMUNICATIONERROR_OK, okCallback));
            mDialogConnectError.show(getSupportFragmentManager(), "CONNECT_ERROR");
            //endregion
        }
    }

    //region ＦＷアップデートチュートリアル表示メソッド
    private void showFirmwareUpTutorial() {
        // Shows the firmware balloon after the user chose not to update now.
        showBaloonView(BalloonMode.BALLOON_MODE_FW);
    }

    /**
     * Hides the balloons, switches reserved receive back on and asks the service to re-evaluate
     * auto transfer.
     */
    private void hideFirmwareUpTutorial() {
        showBaloonView(BalloonMode.BALLOON_MODE_HIDE);

        // 予約受信
        m_FFIRSDK.SetReservedReceive(true);

        // 予約受信サービス起動
        startLocalService("changeAutoTransfer", new String[0], new String[0]);
    }
    //endregion

    private boolean isWlanLaunching() {
        // True on the top menu while a function launch is under way.
        return getViewMode() == ViewMode.TOPMENU && m_BLEStatus == BLEStatus.WLAN_LAUNCHING;
    }

    private boolean isReservedReceiveForTopMenu() {
        // True on the top menu after returning from the receive panel.
        return getViewMode() == ViewMode.TOPMENU && mPrevVideMode == ViewMode.RESERVED_PHOTO_RECEIVE;
    }

    private boolean isExistingFunctionMenu() {
        return getViewMode() == ViewMode.TOPMENU && mPrevVideMode == ViewMode.EXISTING;
    }

    /**
     * 接続中カメラのファームウェア・レンズ情報を設定する。
     */
    private void setWlanCameraInfo() {
        // Turns the camera SSID into a local name by removing the prefix, then copies firmware and
        // lens details from every paired camera with that name; with several matches the last one
        // wins. A non-null camera SSID is expected.
        String serialNumber = getCameraSSID().replace("FUJIFILM-", "");
        //指定のシリアルNo.のカメラ情報の取得
        for (BTCameraData btCamera : getPairingCameraObj()) {
            if (serialNumber.equals(btCamera.mCameraLocalName)) {
                PhotoGateUtil.setCameraFirmwareVersion(btCamera.mCameraFirmwareVersion);
                PhotoGateUtil.setLensProductName(btCamera.mLensProductName);
                PhotoGateUtil.setLensFirmwareVersion(btCamera.mLensFirmwareVersion);
            }
        }
    }

    /**
     * Catalog function mask for the selected camera, or 15 (all four bits) when the camera or its
     * catalog entry is missing.
     */
    private int getFunctionTypeFromBTCameraData() {
        BTCameraData btCamera = getTargetBTCameraData(getCurrentSerial());
        // カメラ情報が取得できない場合の既定値
        int supportFunction = 15;
        if (btCamera != null) {
            CameraInfo cameraInfo = CategoryCameraInfoManager.getInstance().getCameraInfoWithProductName(btCamera.mCameraProductName);
            if (cameraInfo != null) {
                supportFunction = CategoryCameraInfoManager.getInstance().getSupportFunction(cameraInfo);
            }
        }
        return supportFunction;
    }


    /**
     * Starts the update checks on a background thread unless a connection is under way. A second
     * thread waits for the first with join and then posts to mHandler, so the xapp screen is drawn
     * on the main thread only after checkAWSDataExist has returned.
     */
    private void checkAWSDownloadData() {
        // 接続処理中の場合、AWSダウンロードを中断
        if (isProcessingConnection()) {
            return;
        }

        final Thread checkAWSDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                PhotoGateUtil.writeLog("MainActivity", "アップデート情報のチェック START");
                checkAWSDataExist();
                PhotoGateUtil.writeLog("MainActivity", "アップデート情報のチェック END");
            }
        });
        checkAWSDownloadThread.start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    checkAWSDownloadThread.join();
                } catch (Exception e) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("MainActivity", "XappCameraInfoList" +
                                " Created.");
                        if (isDisplayedBLEConnectSelectedXappSupportCamera()) {
                            showXappSupportCameraSelectedScreen(getCurrentSerial(), true);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Skipped while the phone is on a camera access point. Otherwise it checks for an app update
     * and starts four downloads: camera master data, the xapp camera list (built only once),
     * firmware updates (which may open the firmware dialog) and news. The last two refresh the
     * info badge.
     */
    private void checkAWSDataExist() {

        if (RemoteShooterUtil.isConnectedFujifilmCameraAP((WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE))) {
            PhotoGateUtil.writeLog("MainActivity", "checkAWSDataExist is Finish. ( Reason : associated To Camera)");
            return;
        }

        // アップデートの表示チェック
        checkUpdateInfoFromAWS();


        // カメラマスター情報取得
        AWSUtil.GetInstance().startDownLoadCameraInfo(new AWSUtil.AWSUtilCallback() {
            @Override
            public void complete(final Exception error) {
                PhotoGateUtil.setCameraInfo(CategoryCameraInfoManager.getInstance().getUpdateCameraInfoArray());
            }
        });

        AWSUtil.GetInstance().getXAppCameraInfoJsonFromAWS(new AWSUtil.AWSUtilCallback() {
            @Override
            public void complete(final Exception error) {
                //連携対応カメラリスト未作成の場合のみ取得する
                if (!UIUtils.isXappSupportCameraListCreated) {
                    getXappCameraInfoList();
                }
            }
        });

        //AWS ファームウェアアップデート情報取得
        AWSUtil.GetInstance().startDownLoadFWUpdateInfo(new AWSUtil.AWSUtilCallback() {
            @Override
            public void complete(Exception error) {
                mFwUpInfoList = PhotoGateUtil.getFirmwareUpdateInfo();
                notifyFWUpdateInfo();
                updateExistNewMenueInfoIcon(true);
            }
        });

        //AWS NEWSアップデート情報取得
        AWSUtil.GetInstance().startDownLoadNewsInfo(new AWSUtil.AWSUtilCallback() {
            @Override
            public void complete(Exception error) {
                updateExistNewMenueInfoIcon(true);
            }
        });
    }

    /**
     * Runs only when a camera is paired. A stored update URL is shown at once. Then either the
     * timer is created, or, when AWSUtil says the info should be fetched again, a download runs
     * and its callback shows or closes the dialog and creates the timer.
     */
    private void checkUpdateInfoFromAWS() {
        if (hasPairingCamera()) {
            isInitStart = false;

            AWSUtil instance = AWSUtil.GetInstance();
            final String urlString = instance.getUpdateURL();
            if (urlString != null && !urlString.isEmpty()) {
                displayUpdateDialog(urlString);
            }

            if (AWSUtil.isReacquisitionUpdateInfo() == false) {
                createUpdateInfoTimer();
            } else {
                instance.startDownLoadUpdateInfo(new AWSUtil.AWSUtilCallback() {
                    @Override
                    public void complete(Exception error) {
                        createUpdateInfoTimer();
                        String value = instance.getUpdateURL();
                        if (value != null && !value.isEmpty()) {
                            displayUpdateDialog(value);
                        } else {
                            closeUpdateDialog(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Creates at most one daemon timer. After a first wait of 10000 ms and then every 10000 ms, it
     * fetches the update info again when AWSUtil asks for it, and shows or closes the update
     * dialog.
     */
    public void createUpdateInfoTimer() {
        if (updateInfoTimer != null) {
            return;
        }
        final long _10000_SEC = 10000;
        updateInfoTimer = new Timer(true);
        TimerTask monitorTask = new TimerTask() {
            @Override
            public void run() {
                AWSUtil instance = AWSUtil.GetInstance();
                if (AWSUtil.isReacquisitionUpdateInfo() == false) {
                    return;
                }
                instance.startDownLoadUpdateInfo(new AWSUtil.AWSUtilCallback() {
                    @Override
                    public void complete(Exception error) {
                        String value = instance.getUpdateURL();
                        if (value != null && !value.isEmpty()) {
                            displayUpdateDialog(value);
                        } else {
                            closeUpdateDialog(false);
                        }
                    }
                });
            }
        };
        updateInfoTimer.schedule(monitorTask, _10000_SEC, _10000_SEC);
    }

    /**
     * Cancels and forgets the update timer so createUpdateInfoTimer can create a new one.
     */
    private void stopUpdateInfoTimer() {
        if (updateInfoTimer != null) {
            updateInfoTimer.cancel();
            updateInfoTimer = null;
        }
    }

    /** カメラファームウェア種別 */
    private enum BTFirmwareType {
        /**
         * Values compared with FWUpInfo.iFwType in showFwUpdateDialog; any other value is labelled
         * as the camera body.
         */
        fwType_CameraBody(0),
        fwType_Lens(1),
        fwType_Flash(2),
        fwType_MountAdapter(3),
        fwType_TeleConverter(4);

        private int value;
        BTFirmwareType(int value) {
            this.value = value;
        }
        public int getValue() {
            return this.value;
        }
    }

    /**
     * Ignored while update dialogs are turned off (during remote release) or a connection is under
     * way. The other dialogs are closed and reserved receive paused first, and the state becomes
     * UpdateDialog, which closeUpdateDialog turns back into Main.
     */
    private void displayUpdateDialog(String message) {
        if (!isDisplayUpdateDialog || isProcessingConnection()) {
            return;
        }
        preparationShowForcedUpdateDialog();
        UIUtils.showForcedUpdateDialog(MainActivity.this, message);
        bShowForcedUpdateDialog = true;

        setMainActivityState(MainActivityState.UpdateDialog);
    }

    private void preparationShowForcedUpdateDialog() {
        closeFWDialog();
        closeXAppDialog();
        m_FFIRSDK.SetReservedReceive(false);
    }

    /**
     * Closes the dialog on every call and returns UpdateDialog to Main. Reserved receive is
     * switched back on unless isForcedUpdateDownloading is true, which onDestroy and the no-camera
     * path pass.
     */
    private void closeUpdateDialog(boolean isForcedUpdateDownloading) {
        UIUtils.closeForcedUpdateDialog();
        bShowForcedUpdateDialog = false;
        if (MainActivityRepository.INSTANCE.getMainActivityState() == MainActivityState.UpdateDialog) {
            setMainActivityState(MainActivityState.Main);
        }
        if (!isForcedUpdateDownloading) {
            m_FFIRSDK.SetReservedReceive(true);
        }
    }

    /** 再ペアリング表示 */
    private void showRePairingREDCameraView() {
        // Skipped during a connection or while the update dialog is open. It swaps the function
        // panel for the re-pairing panel, shows the re-pairing balloon, closes the firmware and
        // xapp dialogs, and makes the panel open pairing in RED mode.
        if (isProcessingConnection() || bShowForcedUpdateDialog) {
            return;
        }
        //再ペアリングが必要な場合のみ表示
        if (!Utils.INSTANCE.isDisplayNeedRePairingCamera()) {
            return;
        }
        findViewById(R.id.main_function_panel).setVisibility(View.GONE);		//表示非表示切り替え
        findViewById(R.id.need_reconnect_panel).setVisibility(View.VISIBLE);

        showBaloonView(BalloonMode.BALLOON_MODE_REPAIRING_SUPPORT);

        closeFWDialog();
        closeXAppDialog();

        findViewById(R.id.reconnectPairingView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.preventDoubleClick(v);
                doShowParingView(true);
            }
        });
    }

    /** カメラ再ペアリング表示クローズ */
    private void closeReConnectREDCameraView() {
        findViewById(R.id.main_function_panel).setVisibility(View.VISIBLE);		//表示非表示切り替え
        findViewById(R.id.need_reconnect_panel).setVisibility(View.GONE);		//表示非表示切り替え
    }

    /** ペアリングカメラ削除ダイアログ表示 */
    private void displayDeletePairingCameraDialog(Activity activity, List<REDCameraInfo> list) {
        // Skipped while the update dialog is open. Names are joined as prefix plus product name
        // with ", ", and the last two characters are trimmed, so two cameras give "A, B" with the
        // prefix in front of each. The list must not be empty, because the trim would throw; the
        // catch logs that case.
        if (bShowForcedUpdateDialog) {
            return;
        }

        try {
            //カスタムのダイアローグ
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = layoutInflater.inflate(
                    R.layout.dialog_delete_pairingcamera,
                    (ViewGroup) activity.findViewById(R.id.layout_root_delete));

            // 削除対象カメラ一覧表示
            StringBuilder name = new StringBuilder();
            for (REDCameraInfo camera : list) {
                name.append(String.format("%s%s, ", "FUJIFILM-", camera.getProductName()));
            }
            StringBuilder deleteCameraName = new StringBuilder(name.substring(0, name.length() - 2));
            String displayText = String.format(activity.getString(R.string._A10_09AG_001_CR), deleteCameraName);
            CustomTextView deleteDialogMainText = layout.findViewById(R.id.deleteDialogMainText);
            deleteDialogMainText.setText(displayText);

            //ボタン作成
            CustomButton deleteButton = layout.findViewById(R.id.buttonDeletePairingCamera);

            //ダイアログビルダー作成
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(layout);
            builder.setCancelable(false);
            deleteDialog = builder.create();

            //リスナー設定
            dialogStatus = DialogStatus.DISPLAY_DIALOG;
            // Deletes every listed camera, then opens camera registration if none is left, or the
            // camera selection screen with isScreenThrough otherwise.
            deleteButton.setCallback(new CustomButton.CustomButtonCallback() {
                @Override
                public void onClick(CustomButton button) {
                    UIUtils.preventDoubleClick(button);
                    for (REDCameraInfo camera : list) {
                        Utils.INSTANCE.removePairingCameraInfo(getApplicationContext(),
                                activity,
                                camera.getProductName(),
                                camera.getSerialNumber());
                    }
                    dialogStatus = DialogStatus.INIT;
                    stopUpdateInfoTimer();

                    //登録カメラの有無で遷移先を切り替え
                    if (getPairingCameraObj() == null || getPairingCameraObj().isEmpty()) {
                        UIUtils.showCameraRegistration(getApplication(), MainActivity.this, UIUtils.MoveScreenMode.MoveScreenMode_HOME);
                    } else {
                        Intent selectIntent = new Intent(getApplication(), SelectPairingActivity.class);
                        selectIntent.putExtra("isScreenThrough",true);        //Select画面でScreenの遷移をすり抜ける
                        setMainActivityState(MainActivityState.OtherActivity);
                        startActivity(selectIntent);
                    }
                    deleteDialog.dismiss();
                    deleteDialog = null;
                }
            });

            deleteDialog.show();
            setMainActivityState(MainActivityState.Dialog);

        } catch (Exception e) {
            PhotoGateUtil.writeLog("MainActivity", "displayDeletePairingCameraDialog exception:" + e.getMessage());
        }
    }

    /** アプリのアップデート案内ダイアログ表示 */
    private void showUpdateSupportedREDDialog() {
        // Skipped during a connection or while the update dialog is open, and the notice is built
        // only while the static field is null. The dialog is built on the UI thread with the
        // product name up to its first ":" in the text; a name without ":" throws, and the catch
        // logs it.
        if (isProcessingConnection() || bShowForcedUpdateDialog) {
            return;
        }

        if (updateSupportedREDDialog == null && Utils.INSTANCE.isDisplayFindReconnectREDCamera()) {
            preparationShowForcedUpdateDialog();

            BTCamera btCamera = BTManagerRepository.INSTANCE.getCurrentTarget();
            if (btCamera == null) {
                return;
            }
            String productname = btCamera.productName;
            MainActivity activity = this;
            this.runOnUiThread(() -> {
                try {
                    Context context = getApplicationContext();

                    //インフレータ呼び出し
                    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout = layoutInflater.inflate(
                            R.layout.dialog_update_supported_red,
                            (ViewGroup) activity.findViewById(R.id.layout_supportedRED_update_dialog));
                    //メイン文字列設定
                    TextView mainText = layout.findViewById(R.id.redDialogMainText);
                    mainText.setText(context.getString(R.string._A10_09AH_001_CR));
                    //サブ文字列設定
                    TextView subText = layout.findViewById(R.id.redDialogSubText);
                    subText.setText(String.format(context.getString(R.string._A10_09AH_002_CR),
                            productname.substring(0, productname.indexOf(":")),
                            context.getString(R.string.app_name)));

                    //ボタン作成
                    CustomButton mainButton = layout.findViewById(R.id.redDialogMainBtn);
                    mainButton.setTextId(R.string._A10_09AH_003_CR);
                    CustomButton subButton = layout.findViewById(R.id.redDialogSubBtn);
                    subButton.setTextId(R.string._A10_09AH_004_CR);

                    //ダイアログビルダー作成
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setView(layout);
                    builder.setCancelable(false);
                    updateSupportedREDDialog = builder.create();

                    //リスナー設定
                    mainButton.setCallback(new CustomButton.CustomButtonCallback() {
                        @Override
                        public void onClick(CustomButton button) {
                            // Opens the app's store page through the store app and closes the
                            // dialog, which switches reserved receive back on.
                            UIUtils.preventDoubleClick(button);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.syreria.app.remoteshooter"));
                            intent.setPackage("com.android.vending");
                            startActivity(intent);
                            closeUpdateSupportedREDDialog();
                        }
                    });

                    subButton.setVisibility(View.VISIBLE);
                    subButton.setCallback(new CustomButton.CustomButtonCallback() {
                        @Override
                        public void onClick(CustomButton button) {
                            UIUtils.preventDoubleClick(button);
                            closeUpdateSupportedREDDialog();
                        }
                    });

                    //画面表示
                    updateSupportedREDDialog.show();
                    // Tells Utils that the notice has been shown.
                    Utils.INSTANCE.updateFindReconnectREDCameraInfo();

                } catch (Exception e) {
                    Log.e("MainActivity", "showUpdateSupportedREDDialog Err=" + e.getMessage());
                    PhotoGateUtil.writeLog("SupportedRED Ver Update Introduce Dialog Display Err.", e);
                }
                Log.d("MainActivity", "showUpdateSupportedREDDialog End.");
            });
        } else {
            Log.d("MainActivity", "showUpdateSupportedREDDialog End. [Dialog previously displayed]");
        }
    }

    /** ダイアログのクローズ */
    private void closeUpdateSupportedREDDialog() {
        // Dismisses the notice, clears the static field so that the notice can be built again, and
        // switches reserved receive back on.
        if (updateSupportedREDDialog != null) {
            updateSupportedREDDialog.dismiss();
            updateSupportedREDDialog = null;
            m_FFIRSDK.SetReservedReceive(true);
        }
    }

    /** FWアップデートがある場合に通知、表示処理 */
    private void notifyFWUpdateInfo() {
        // The firmware download callback may run off the main thread, so the check is posted to
        // the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Firmware更新があればUserにお知らせする。
                checkNotifyFwUpdate();
            }
        });
    }

    /** Firmware更新があるか */
    private void checkNotifyFwUpdate() {
        // Shows at most one firmware dialog per call. Entries already shown are skipped, the first
        // entry whose time has come is shown and ends the loop, and an entry still in the future
        // starts the display timer while the loop continues. For [A due tomorrow, B due
        // yesterday], A gets the timer and B is shown now; only the first future entry gets a
        // timer, since one timer is kept at a time.
        if (bShowFWUpdate) {
            return;
        }

        //通知情報確認
        if (mFwUpInfoList != null) {
            //アプリ更新通知が表示されていたらFWは表示せず終了
            if (bShowForcedUpdateDialog) {
                return;
            }

            //通知対象の中で最初に見つかったメッセージのみ表示
            for (int cntIdx = 0; cntIdx < mFwUpInfoList.size (); cntIdx++) {
                FWUpInfo fwUpInfo = mFwUpInfoList.get(cntIdx);

                //既に表示済の場合は次へ
                if (fwUpInfo.isDisplayed) {
                    continue;
                }

                //表示時刻を超えていたら通知
                if (fwUpInfo.dateDelay.compareTo(new Date()) <= 0) {
                    showFwUpdateDialog(fwUpInfo);

                    // 以降のfwUpInfo表示はしない。
                    break;
                } else {
                    //通知時間まで待つ。
                    startUpdateDislpayTimer(fwUpInfo);
                }
            }
        }
    }

    /** 拡張アプリ用カメラ情報取得 */
    private void getXappCameraInfoList() {
        UIUtils.createXappSupportCameraList();
    }

    private void showStopReservedReceiveDialog() {
        // The stop-confirmation dialog. While this field is set, the finish message treats the
        // receive as stopped by the user. OK redraws the new-image badge and returns the state to
        // Main.
        m_DialogReservedCancel = new PopupDialog();
        m_DialogReservedCancel.setTitleId(R.string.M_TITLE_WINDOW_STOP_INPORT);
        String strfmt = getResources().getString(R.string.M_MSG_WINDOW_CAMERAREBOOT);
        m_DialogReservedCancel.setMessage(strfmt);
        m_DialogReservedCancel.addActionInfo(new PopupDialogActionInfo(
                CustomButton.ActionType.DEFAULT,
                R.string.COMMON_OK,
                new PopupDialog.PopupDialogCallback() {
                    @Override
                    public void onClick() {
                        // OKボタンをクリックした際の処理
                        updateExistNewImageIcon();

                        m_DialogReservedCancel.dismiss();
                        setMainActivityState(MainActivityState.Main);
                    }
                }));
        m_DialogReservedCancel.show(getSupportFragmentManager(), "RECEIVED_CANCEL");
        setMainActivityState(MainActivityState.AutoTransferEnd);
    }

    /**
     * Yes: hands the list to the firmware selection screen (request 1001) and stops the update
     * timer.
     */
    public void onFwUpdatePositiveClick() {
        // Firmware更新選択画面に遷移
        PhotoGateUtil.setFirmwareUpdateInfo(mFwUpInfoList);

        stopUpdateInfoTimer();
        Intent localIntent = new Intent(getApplication(), FirmwareUpSelectActivity.class);
        startActivityForResult(localIntent, 1001);
        bShowFWUpdate = false;
        fwDialog = null;
    }

    /**
     * Not now: keeps the list for later and shows the firmware balloon.
     */
    public void onFwUpdateNegativeClick() {
        // アップデート対象の情報を設定
        PhotoGateUtil.setFirmwareUpdateInfo(mFwUpInfoList);

        showFirmwareUpTutorial();
        bShowFWUpdate = false;
        fwDialog = null;
    }

    /**
     * Not shown while paused, during remote release, during a connection, or under the update
     * dialog. Reserved receive is paused and the service asked to re-evaluate auto transfer before
     * the dialog opens, and the matching entry, found by camera name and short serial, is marked
     * as shown.
     */
    private void showFwUpdateDialog(FWUpInfo fwUpInfo) {
        if(mPaused || mRemoteReleaseFragment != null) {
            return;
        }
        if (isProcessingConnection() || bShowForcedUpdateDialog) {
            return;
        }

        bShowFWUpdate = true;

        m_FFIRSDK.SetReservedReceive(false);
        startLocalService("changeAutoTransfer",new String[0], new String[0]);

        //表示済に更新
        for (int cntIdx = 0; cntIdx < mFwUpInfoList.size (); cntIdx++) {
            String strCameraModel = mFwUpInfoList.get(cntIdx).strCameraName;
            String strCameraSerialNum = mFwUpInfoList.get(cntIdx).strShortSerialNumber;

            if (strCameraModel.equals(fwUpInfo.strCameraName) && strCameraSerialNum.equals(fwUpInfo.strShortSerialNumber)) {
                mFwUpInfoList.get (cntIdx).isDisplayed = true;
                break;
            }
        }

        //画面表示
        fwDialog = new PopupDialog();
        String title = fwUpInfo.strCameraName;

        // 「カメラ名」+ 装置
        String strFWType = getResources().getString(R.string.FIRMWARE_BODY);
        // The title is the camera name followed by the part type; unknown types keep the body
        // label.
        if (fwUpInfo.iFwType == BTFirmwareType.fwType_Lens.getValue()) {
            strFWType = getResources().getString(R.string.FIRMWARE_LENS);
        } else if (fwUpInfo.iFwType == BTFirmwareType.fwType_Flash.getValue()) {
            strFWType = getResources().getString(R.string.FIRMWARE_FLASH);
        } else if (fwUpInfo.iFwType == BTFirmwareType.fwType_MountAdapter.getValue()) {
            strFWType = getResources().getString(R.string.FIRMWARE_MOUNT_ADAPTER);
        } else if (fwUpInfo.iFwType == BTFirmwareType.fwType_TeleConverter.getValue()) {
            strFWType = getResources().getString(R.string.FIRMWARE_TELE_CONV);
        }

        title = String.format("%s %s", title, strFWType);
        fwDialog.setTitle(title);

        String msg = String.format(
                "%s\n%s",
                getResources().getString(R.string.FIRMWARE_LATEST_AVAILABLE),
                getResources().getString(R.string.FIRMWARE_UPDATE_CONFILM)
        );
        fwDialog.setMessage(msg);

        fwDialog.addActionInfo(new PopupDialogActionInfo(
                CustomButton.ActionType.DEFAULT,
                R.string.FIRMWARE_YES,
                new PopupDialog.PopupDialogCallback() {
                    @Override
                    public void onClick() {
                        onFwUpdatePositiveClick();
                        setMainActivityState(MainActivityState.OtherActivity);
                    }
                }));
        fwDialog.addActionInfo(new PopupDialogActionInfo(
                CustomButton.ActionType.FLAT,
                R.string.FIRMWARE_NOT_NOW,
                new PopupDialog.PopupDialogCallback() {
                    @Override
                    public void onClick() {
                        onFwUpdateNegativeClick();
                        setMainActivityState(MainActivityState.Main);
                    }
                }));
        fwDialog.show(getSupportFragmentManager(), "FW_UPDATE");

        setMainActivityState(MainActivityState.Dialog);

    }

    /**
     * Dismisses the firmware dialog if open and allows the next one to be shown.
     */
    private void closeFWDialog() {
        if (fwDialog != null) {
            fwDialog.dismiss();
            bShowFWUpdate = false;
            fwDialog = null;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The menu is redrawn first. The result is then routed by the request PermissionRepository
        // recorded: Album, LaunchFunction, AutoTransfer, or the initial automatic launch. Each
        // branch clears the recorded request before acting, so a new request made during that
        // action is kept.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        showFunctionMenu(getFunctionType(), false);

        //Photoアルバム画面遷移許可
        if (PermissionRepository.INSTANCE.isEqualPermissionRequestState(PermissionRequestState.Album)) {
            PermissionRepository.INSTANCE.clearPermissionRequestState();
            if (PermissionUtil.checkPermissionResult(this, requestCode, permissions, grantResults, true)) {
                transitionAlbumActivity();
            }
            return;
        }

        // 機能起動時の権限確認結果
        if (PermissionRepository.INSTANCE.isEqualPermissionRequestState(PermissionRequestState.LaunchFunction)) {
            // The stored type, auto flag and serial resume the launch at execLaunchFunction, after
            // the permission checks.
            int functionType = PermissionRepository.INSTANCE.getWlanFunctionType();
            boolean isAutoStart = PermissionRepository.INSTANCE.isAutoStart();
            String serialNumber = PermissionRepository.INSTANCE.getCurrentSerial();
            PermissionRepository.INSTANCE.clearPermissionRequestState();
            if (PermissionUtil.checkPermissionResult(this, requestCode, permissions, grantResults, true)) {
                execLaunchFunction(functionType, isAutoStart, serialNumber);
            }
            return;
        }

        // 自動転送時の権限確認結果
        if (PermissionRepository.INSTANCE.isEqualPermissionRequestState(PermissionRequestState.AutoTransfer)) {
            // The camera stored by checkedAutoTransfer is checked again whatever the answer was,
            // which either starts its transfer or clears its trigger.
            BTCamera camera = PermissionRepository.INSTANCE.getBtCamera();
            PermissionRepository.INSTANCE.clearPermissionRequestState();
            PermissionRepository.INSTANCE.setShowSystemDialog(false);
            checkAutoTransfer(camera);
            return;
        }

        // No recorded request: when permission is granted during the initial launch, the automatic
        // function launch is tried; when it is refused, the automatic launch is given up.
        if (PermissionUtil.checkPermissionResult(this, requestCode, permissions, grantResults, false)) {
            if (isLaunchedFromInitializedActivity) {
                // 初期表示の場合は permission が取れたタイミングで自動起動処理を実行する
                startFunctionAutoLaunch();
            }
        } else {
            isLaunchedFromInitializedActivity = false;
        }
    }


    /**アルバム・選択画面遷移*/
    private void transitionAlbumActivity() {
        //新着がある場合には未表示にする
        mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_HIDE, "", "");
        // The new-image notice and flag are cleared before the album opens, and reserved receive
        // stays paused until onActivityResult with 1004 switches it back on.
        m_FFIRSDK.SetReservedReceive(false);
        PhotoGateUtil.setNewReceiveImageFromCamera(false);

        Intent localIntent = new Intent(this.getApplication(), AlbumActivity.class);
        setMainActivityState(MainActivityState.OtherActivity);
        startActivityForResult(localIntent, 1004);
    }

    /**
     * Opens pairing from home, with isREDCameraPairing selecting RED pairing. The update timer
     * stops and dialogStatus is reset first.
     */
    private void doShowParingView(boolean isREDCameraPairing) {
        dialogStatus = DialogStatus.INIT;
        stopUpdateInfoTimer();
        Intent intent = new Intent(this.getApplication(), StartPairingActivity.class);
        intent.putExtra("START_SOURCE", UIUtils.MoveScreenMode.MoveScreenMode_StartPairingFromHome.toString());
        intent.putExtra("isREDCameraPairing",isREDCameraPairing);
        setMainActivityState(MainActivityState.OtherActivity);
        startActivity(intent);
    }

    /**
     * Called when a camera is selected in the list.
     * @param btCameraData Data for various camera information
     */
    private void setUpSelectCamera(BTCameraData btCameraData){
        // Switch to the selected camera if it differs from the current one
        if (TextUtils.isEmpty(getCurrentSerial()) || 0 != getCurrentSerial().compareTo(btCameraData.mSerialNumber)) {
            // The selection changes only when the serial differs (compareTo returns 0 for equal
            // strings). The SSID and the function mask follow the new serial, and the menu is
            // redrawn.
            BTManagerRepository.INSTANCE.setCurrentSerial(btCameraData.mSerialNumber);
            MainActivityRepository.INSTANCE.setCameraSSID(btCameraData.mSSID);
            MainActivityRepository.INSTANCE.setFunctionType(getFunctionTypeFromBTCameraData());
            PhotoGateUtil.writeLogBuildTypeDebug(String.format("setUpSelectCamera m_FunctionType = %d", getFunctionType()));

            showFunctionMenu(getFunctionType(), false);
        }
        // Features are not selectable during WLAN switching
        if (!BTManagerRepository.INSTANCE.isWLANFunctionLaunching()) {
            // The menu is enabled only when no WLAN function launch is in progress.
            enableFunctionMenu(getFunctionType(), true);
        }
    }

    private void updateStatusLayout(BTCameraData btCameraData, boolean bUpdateTitleView) {
        // Refreshes the title, SSID, icons and notice for a camera, with a camera without product
        // data replacing the argument. bUpdateTitleView false keeps the title and the shown SSID,
        // but the SSID is still stored.
        PhotoGateUtil.writeLogBuildTypeDebug("---> updateStatusLayout");
        PhotoGateUtil.writeLogBuildTypeDebug(String.format("---- btCameraData = \n%s", btCameraData.toString()));

        boolean bSupportBLEFunction = false;

        if (null != BTManagerUtil.getNoProductCameraData()) {
            btCameraData = BTManagerUtil.getNoProductCameraData();
        }
        String cameraLocalName = btCameraData.mCameraLocalName;
        String productName = btCameraData.mCameraProductName;
        String serialNumber = btCameraData.mSerialNumber;

        // Get information on layout display from SDK list
        CategoryCameraInfoManager sdkCameraInfo = CategoryCameraInfoManager.getInstance();
        CameraInfo sdkCameraData = sdkCameraInfo.getCameraInfoWithProductName(productName);

        // Update the screen title
        if (bUpdateTitleView) {
            if (null != sdkCameraData) {
                ((ScreenTitle) findViewById(R.id.screenTitle))
                    .showHomeScreenTitleWithcProductName(sdkCameraData.getProductName());
            } else {
                // If there is no camera information on the list
                ((ScreenTitle) findViewById(R.id.screenTitle))
                    .showHomeScreenTitleWithcProductName(productName);
            }
        }

        String cameraSsidBase = btCameraData.mSSID;

        if (btCameraData.isBLESupportCamera()) {
            // A Bluetooth camera with no stored SSID gets the camera prefix followed by its local
            // name.
            if (TextUtils.isEmpty(cameraSsidBase)) {
                // No SSID stored, so build it from the local name
                cameraSsidBase = "FUJIFILM-" + btCameraData.mCameraLocalName;
            }
        }

        // A camera without product data takes its SSID from the connected device
        if (null != BTManagerUtil.getNoProductCameraData()) {
            updateWiFiSSIDForNoProductCamera();
        } else {
            if (bUpdateTitleView) {
                setCameraSSIDName(cameraSsidBase);
            }
            MainActivityRepository.INSTANCE.setCameraSSID(cameraSsidBase);
            PhotoGateUtil.setCameraSSID(getApplicationContext(), getCameraSSID());
        }

        // get information about whether to support BLE functionality
        if (null != sdkCameraData && sdkCameraData.isSupportBLEFunction()) {
            // Bluetooth functions count as supported when the catalog says so or, with no catalog
            // entry, when the camera itself is a Bluetooth camera.
            bSupportBLEFunction = true;
        }
        if (null == sdkCameraData) {
            if (btCameraData.isBLESupportCamera()) {
                // not on the list, but the camera data reports BLE support
                bSupportBLEFunction = true;
            }
        }

        // Bluetooth-related information display
        if (bSupportBLEFunction) {
            // Supported model that is not a Bluetooth camera: the not-paired icon is shown.
            // isBLENotSupportCamera feeds the handover service start.
            if (!btCameraData.isBLESupportCamera()) {
                // Camera unsupported model or not registered
                isBLENotSupportCamera = true;
                (findViewById(R.id.imageViewNotPaired)).setVisibility(View.VISIBLE);
            } else {
                isBLENotSupportCamera = false;
                (findViewById(R.id.imageViewNotPaired)).setVisibility(View.INVISIBLE);
            }
        } else {
            // Camera unsupported models
            isBLENotSupportCamera = true;
            (findViewById(R.id.imageViewNotPaired)).setVisibility(View.INVISIBLE);
        }

        if (null == BTManagerUtil.getNoProductCameraData()) {
            // Icons are drawn here only when no camera without product data is selected; that case
            // is drawn by updateWiFiSSIDForNoProductCamera.
            chgBTIconImage(bSupportBLEFunction, btCameraData.isBLESupportCamera(), btCameraData.isConnected());
            chgWiFiIconImage(btCameraData.mSSID);
        }

        // Show/hide mention layers
        if (!(PermissionUtil.isLocationServiceEnable())) {
            mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_LOCATION_SERVICE_OFF, "", "");
        } else {
            // Check if a reserved photo receive mention is being displayed
            boolean bShowResultMention = false;
            // A receive notice already showing for a connected camera is left in place.
            if (btCameraData.isConnected()) {
                if (mMentionView.getMentionViewMode() == MentionLayout.MentionMode.MODE_RECEIVE_NOTIFY_RESERVED_PHOTO_RECEIVE_OTHER_CAMERA ||
                    mMentionView.getMentionViewMode() == MentionLayout.MentionMode.MODE_RECEIVE_NOTIFY_RESERVED_PHOTO_RECEIVE) {
                    bShowResultMention = true;
                }
            }

            if (bSupportBLEFunction) {
                if (!btCameraData.isBLESupportCamera()) {
                    if (!bShowResultMention) {
                        // not paired with the camera
                        if (!RemoteShooterUtil.isBluetoothOn()) {
                            mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_BLUETOOTH_OFF, "", "");
                        } else {
                            mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_NOT_PAIRED, serialNumber, cameraLocalName);
                        }
                    }
                } else {
                    // paired with the camera
                    if (!bShowResultMention) {
                        if (!RemoteShooterUtil.isBluetoothOn()) {
                            mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_BLUETOOTH_OFF, "", "");
                        } else {
                            mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_HIDE, "", "");
                        }
                    }
                }
            } else {
                // For an unsupported model, the notice is hidden only when auto receive from every
                // camera is on.
                if (PhotoGateUtil.isAutoRecieve() && PhotoGateUtil.isReceveReservedPhotoReceiveFromAllCamera()){
                    mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_HIDE, "", "");
                }
            }
        }

        PhotoGateUtil.writeLogBuildTypeDebug("<--- updateStatusLayout");
    }

    /**
     * The Wi-Fi icon is lit only when the active network is connected, the phone is on this
     * camera's access point, and the current SSID has the camera prefix. Level 1 lights it and 0
     * dims it; a dim icon also clears the shown name for a camera without product data.
     */
    private void chgWiFiIconImage(String ssidName) {
        boolean isWiFiIconOn;
        ConnectivityManager connectivityManager =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if ((null != networkInfo) && networkInfo.isConnected() &&
            RemoteShooterUtil.isCameraApConnected(ssidName)) {
            isWiFiIconOn = true;
        } else {
            isWiFiIconOn = false;
        }

        Context context = getApplicationContext();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!(RemoteShooterUtil.getWifiCameraSsid(wm).startsWith("FUJIFILM-"))) {
            isWiFiIconOn = false;
        }
        PhotoGateUtil.writeLog("MainActivity", String.format("AP(%s) %s.", ssidName, isWiFiIconOn ? "is associated" : "is not associated"));
        ((ImageView)findViewById(R.id.imageViewWiFi)).setImageLevel((isWiFiIconOn) ? 1 : 0);

        if (!isWiFiIconOn) {
            if (null != BTManagerUtil.getNoProductCameraData()) {
                setCameraSSIDName("");
            }
        }
    }

    /**
     * Change image of Bluetooth icon according to connection status.
     * @param bSupportBLEFunction Set to true if the camera supports BLE functionality
     * @param bParingRegistered Set to true if the camera is BLE paired
     * @param isConnected Set true when Bluetooth connected
     */
    private void chgBTIconImage(boolean bSupportBLEFunction, boolean bParingRegistered, boolean isConnected) {
        // The icon blinks while a supported camera is paired but not connected. It is hidden when
        // Bluetooth functions are unsupported and uses level 1 when the camera is connected.
        PhotoGateUtil.writeLogBuildTypeDebug(String.format("---> chgBTIconImage bSupportBLEFunction = %s, bParingRegistered = %s, isConnected = %s",
            String.valueOf(bSupportBLEFunction), String.valueOf(bParingRegistered), String.valueOf(isConnected)));

        if (bSupportBLEFunction) {
            setBTAnimation(bParingRegistered && !isConnected);
        } else {
            setBTAnimation(false);
        }

        ImageView imageViewBT = (ImageView)findViewById(R.id.imageViewBluetooth);
        imageViewBT.setVisibility((bSupportBLEFunction) ? View.VISIBLE : View.INVISIBLE);
        imageViewBT.setImageLevel(isConnected ? 1 : 0);

        PhotoGateUtil.writeLogBuildTypeDebug("<--- chgBTIconImage");
    }

    /**
     * Starts the alpha animation, or cancels and clears any animation that is running.
     */
    private void setBTAnimation(boolean start) {
        ImageView imageViewBT = findViewById(R.id.imageViewBluetooth);
        if (start) {
            Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.alpha_animation);
            imageViewBT.startAnimation(anim);
        } else {
            if (null != imageViewBT.getAnimation()) {
                imageViewBT.getAnimation().cancel();

                // animation cancellation
                imageViewBT.clearAnimation();
            }
        }
    }

    /**
     * Update the button state on the home screens.
     */
    void updateTransferStateButtonState() {
        // Draws the auto transfer button from the preference: on shows the ON text in green with
        // the mark, off shows the OFF text in grey without the mark.
        AppCompatTextView aiTextView = findViewById(R.id.btnAutoTransferText);
        aiTextView.setText(getString(PhotoGateUtil.isAutoRecieve() ? R.string.M_MSG_TOP_AUTOSEND_ON : R.string.M_MSG_TOP_AUTOSEND_OFF));
        aiTextView.setTextColor(Color.parseColor(PhotoGateUtil.isAutoRecieve() ? "#006E54" : "#666666"));

        findViewById(R.id.btnAutoTransferOnMark).setVisibility(PhotoGateUtil.isAutoRecieve() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Display Reservation Transfer Mention.
     * @param shortSerialNumber
     * @param cameraName
     * @param bShow
     */
    private void showAutoTransferStateMention(String shortSerialNumber, String cameraName, boolean bShow) {
        // Does nothing while location service is off. When shown, a transfer from a camera other
        // than the current one gets the other-camera notice unless every camera may send. The
        // current serial comes from the camera without product data when one is selected.
        PhotoGateUtil.writeLog("MainActivity", String.format("---> showAutoTransferStateMention(shortSerialNumber=[%s], cameraName=[%s], bShow=[%s])", shortSerialNumber, cameraName, String.valueOf(bShow)));

        if (!(PermissionUtil.isLocationServiceEnable())) {
            return;
        }

        if (bShow) {
            MentionLayout.MentionMode mode = MentionLayout.MentionMode.MODE_RECEIVE_NOTIFY_RESERVED_PHOTO_RECEIVE;

            // Check if the reserved transfer is for the current camera
            if (!PhotoGateUtil.isReceveReservedPhotoReceiveFromAllCamera()) {
                String currentSerial = PhotoGateUtil.getCurrentBLETargetSerial(getApplicationContext());
                if (null != BTManagerUtil.getNoProductCameraData()) {
                    currentSerial = BTManagerUtil.getNoProductCameraData().mSerialNumber;
                }
                // Transfer from a camera other than the current one
                if (0 != currentSerial.compareTo(shortSerialNumber)) {
                    mode = MentionLayout.MentionMode.MODE_RECEIVE_NOTIFY_RESERVED_PHOTO_RECEIVE_OTHER_CAMERA;
                }
            }
            mMentionView.setMentionViewMode(mode, shortSerialNumber, cameraName);
        } else {
            mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_HIDE, "", "");
        }
        PhotoGateUtil.writeLog("MainActivity", String.format("<--- showAutoTransferStateMention())"));
    }

    /**
     * Same as the three-argument version, with state changes turned on.
     */
    void setNavigateViewVisibility(int visibility, String cameraSsidName) {
        setNavigateViewVisibility(visibility, cameraSsidName, true);
    }

    /**
     * The help button is disabled while the navigation view is visible, and the loading view
     * always follows its visibility. With changeState, only a change across visible moves the
     * state: hidden to visible gives HandOver, visible to hidden gives Main, and GONE to INVISIBLE
     * changes nothing.
     */
    void setNavigateViewVisibility(int visibility, String cameraSsidName, boolean changeState) {
        NavigateView navigateView = (NavigateView) findViewById(R.id.wifiNavigateView);
        int oldVisibility = navigateView.getVisibility();
        navigateView.setVisibility(visibility);
        navigateView.setBottomViewContent(PhotoGateUtil.getName(), cameraSsidName);
        navigateView.setHelpButtonEnable((View.VISIBLE == visibility) ? false : true);

        // Loading view follows the navigate view visibility
        findViewById(R.id.loadingView).setVisibility(visibility);

        if (changeState) {
            // change of status when handover screen opens
            if (View.VISIBLE != oldVisibility && View.VISIBLE == visibility) {
                setMainActivityState(MainActivityState.HandOver);
            }

            // Change of status when handover screen is closed
            if (View.VISIBLE == oldVisibility && View.VISIBLE != visibility) {
                setMainActivityState(MainActivityState.Main);
            }
        }
    }

    /**
     * Shows or hides the Bluetooth waiting view together with the camera SSID.
     */
    void setBLEConnectWaitingViewVisibility(int visibility, String cameraSsidName) {
        BLEConnectWaitingView bleConnectWaitingView = (BLEConnectWaitingView) findViewById(R.id.bleConnectWaitingView);
        bleConnectWaitingView.setVisibility(visibility);
        bleConnectWaitingView.setSSIDName(cameraSsidName);
    }

    /**
     * A connection counts as under way when the waiting view or the navigation view is visible or
     * a function launch is running; the update, firmware and RED dialogs stay closed meanwhile.
     */
    boolean isProcessingConnection() {
        return (findViewById(R.id.bleConnectWaitingView).getVisibility() == View.VISIBLE) ||
            (findViewById(R.id.wifiNavigateView).getVisibility() == View.VISIBLE) ||
            (m_BLEStatus == BLEStatus.WLAN_LAUNCHING);
    }

    /**
     * Every balloon starts as GONE and only the chosen mode's views are turned on, so one call
     * replaces whatever was showing. dialogStatus is reset to INIT here, so callers that need
     * another state set it after this call. The xapp mode needs the current camera to be in the
     * pairing list.
     */
    void showBaloonView(BalloonMode mode) {
        int fwBaloonLayoutVisibility = View.GONE;
        int remoteReleaseBaloonLayoutVisibility = View.GONE;
        int autoTransferBaloonLayoutVisibility = View.GONE;
        int autoTransferBaloonTextVisibilityON_OFF = View.GONE;
        int autoTransferBaloonTextVisibilityOFF_ON = View.GONE;
        int baloonBaseLayoutVisibility = View.GONE;
        int xappBaloonLayoutVisibility = View.GONE;
        int repairingVisibility = View.GONE;

        dialogStatus = DialogStatus.INIT;
        switch (mode) {
            case BALLOON_MODE_REMOTE_RELEASE:
                fwBaloonLayoutVisibility = View.GONE;
                remoteReleaseBaloonLayoutVisibility = View.VISIBLE;
                autoTransferBaloonLayoutVisibility = View.GONE;
                autoTransferBaloonTextVisibilityON_OFF = View.GONE;
                autoTransferBaloonTextVisibilityOFF_ON = View.GONE;
                baloonBaseLayoutVisibility = View.VISIBLE;
                break;
            case BALLOON_MODE_HIDE:
                break;
            case BALLOON_MODE_REPAIRING_SUPPORT:
                baloonBaseLayoutVisibility = View.VISIBLE;
                AppCompatTextView repairingBaloonText = findViewById(R.id.repairingBaloonText);
                Resources resource = getResources();
                String text = resource.getString(R.string._10_09AF_001_CR);
                repairingBaloonText.setText(text);
                repairingVisibility = View.VISIBLE;
                break;
            case BALLOON_MODE_AUTO_TRANSFER:
                // The auto transfer balloon shows the text for the new setting, since the toggle
                // flips the preference before calling this.
                if (PhotoGateUtil.isAutoRecieve()) {
                    autoTransferBaloonTextVisibilityOFF_ON = View.VISIBLE;
                    autoTransferBaloonTextVisibilityON_OFF = View.GONE;
                } else {
                    autoTransferBaloonTextVisibilityOFF_ON = View.GONE;
                    autoTransferBaloonTextVisibilityON_OFF = View.VISIBLE;
                }
                baloonBaseLayoutVisibility = View.VISIBLE;
                autoTransferBaloonLayoutVisibility = View.VISIBLE;
                break;
            case BALLOON_MODE_FW:
                fwBaloonLayoutVisibility = View.VISIBLE;
                baloonBaseLayoutVisibility = View.VISIBLE;
                break;
            case BALLOON_MODE_XAPP_SUPPORT:
                //Show xappBaloonLayout
                // Register the product name in the xapp_baloon_text
                AppCompatTextView xappBaloonText = findViewById(R.id.xappBaloonText);
                BTCameraData btCame = getTargetBTCameraData(getCurrentSerial());
                Resources res = getResources();
                text = res.getString(R.string.m_msg_window_xapp_ready_01a);
                String t = text.replaceAll("%s",btCame.mCameraProductName);
                xappBaloonText.setText(t);
                xappBaloonLayoutVisibility = View.VISIBLE;
                baloonBaseLayoutVisibility = View.VISIBLE;
                break;
            default:
                break;
        }

        findViewById(R.id.fwBaloonLayout).setVisibility(fwBaloonLayoutVisibility);
        findViewById(R.id.remoteReleaseBaloonLayout).setVisibility(remoteReleaseBaloonLayoutVisibility);
        findViewById(R.id.autoTransferBaloonLayout).setVisibility(autoTransferBaloonLayoutVisibility);
        findViewById(R.id.balloonTextAutoTransfer_ON_OFF).setVisibility(autoTransferBaloonTextVisibilityON_OFF);
        findViewById(R.id.balloonTextAutoTransfer_OFF_ON).setVisibility(autoTransferBaloonTextVisibilityOFF_ON);
        // Show if the auto transfer appears at baloon
        findViewById(R.id.autoTransferBaloonLayout).setVisibility(autoTransferBaloonLayoutVisibility);
        findViewById(R.id.xappBaloonLayout).setVisibility(xappBaloonLayoutVisibility);
        findViewById(R.id.repairingBaloonLayout).setVisibility(repairingVisibility);

        findViewById(R.id.baloonBaseLayout).setVisibility(baloonBaseLayoutVisibility);
    }

    /**
     * Update the new image badge on the screen title.
     */
    private void updateExistNewImageIcon() {
        ((ScreenTitle)findViewById(R.id.screenTitle)).updateExistNewImageBadgeVisibility();
    }

    /**
     * Update the new info badge on the screen title.
     * @param bCheckThread If true, the update is posted to the UI thread
     */
    private void updateExistNewMenueInfoIcon(boolean bCheckThread) {
        if (bCheckThread) {
            // Always process InfoBadge process on main thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateExistNewMenueInfoIcon(false);
                }
            });
        } else {
            ((ScreenTitle)findViewById(R.id.screenTitle)).updateExistNewInfoBadgeVisibility();
        }
    }

    /**
     * Display a blind to prevent other operations.
     * @param visibility
     */
    private void setBlindViewVisibility(int visibility) {
        setBlindViewVisibilityWithWaitMessage(visibility, View.INVISIBLE);
    }

    private void setBlindViewVisibilityWithWaitMessage(int visibility, int waitMsgVisibility) {
        findViewById(R.id.blindView).setVisibility(visibility);
        findViewById(R.id.waitMsg).setVisibility(waitMsgVisibility);
    }

    @Override
    public void changeHandoverState(HandOverState handoverState) {
        // Every handover state change resets dialogStatus. When the handover becomes unavailable
        // or completes, the SDK is asked to send its search-complete event.
        super.changeHandoverState(handoverState);
        Log.d("MainActivity", "changeHandoverState");
        dialogStatus = DialogStatus.INIT;
        switch (handoverState) {
            case HandOverUnavailable:
            case HandOverComplete:
                m_FFIRSDK.SendEventSearchCompleteFromActivity();
                break;
            default:
                break;
        }
    }

    @Override
    public void checkedAutoTransfer(AutoTransferCheckInfo ati) {
        // A result for a camera that is no longer known only clears the trigger.
        super.checkedAutoTransfer(ati);
        BTCamera camera  = BTManagerRepository.INSTANCE.getBTCamera(ati.cameraID);
        if (camera != null) {
            checkedAutoTransfer(camera, ati);
        }else {
            autoTransferViewModel.setCheckAutoTransferTrigger(false);
        }
    }

    private void checkAutoTransfer(BTCamera camera) {
        // A null answer from the service means no auto transfer now, so the trigger is cleared.
        AutoTransferCheckInfo ati = BTManagerService.checkAutoTransfer(camera);
        if (ati != null) {
            checkedAutoTransfer(camera, ati);
        }else {
            autoTransferViewModel.setCheckAutoTransferTrigger(false);
        }
    }

    private void checkedAutoTransfer(BTCamera targetCamera, AutoTransferCheckInfo autoTransferCheckInfo) {
        // Auto transfer is not allowed. If the service asks for a permission check and a prompt
        // opens, the camera is stored for onRequestPermissionsResult; otherwise the trigger is
        // cleared only when storage access is not granted.
        if (!autoTransferCheckInfo.bCanAutoTransfer) {
            ArrayList<String> permissionList = PermissionUtil.getNotGrantedStrorageAccessPermissionList(RemoteshooterApplication.getRemoteshooterApplicationContext());

            if (autoTransferCheckInfo.bNeedSystemPermissionCheck && PermissionUtil.requestPermission(this, permissionList)) {
                PermissionRepository.INSTANCE.setAutoTransfer(targetCamera);
                return;
            }

            if (!PermissionUtil.isGrantedStoragePermission(this, permissionList)) {
                autoTransferViewModel.setCheckAutoTransferTrigger(false);
            }

            return;
        }

        // Nothing starts while the RED update notice is open.
        if (null != updateSupportedREDDialog) {
            // バージョンアップ促しダイアログが表示されている場合はAT処理は利用しない.
            return;
        }

        // The menu is disabled on the top menu while the transfer is prepared.
        if (getViewMode() == ViewMode.TOPMENU) {
            enableFunctionMenu(0, false);
        }

        // Not on the camera's access point: the receive notice is shown, the handover starts with
        // the camera's serial, and the camera is recorded as the Wi-Fi target.
        if (!RemoteShooterUtil.isCameraApConnected(targetCamera.ssid)) {
            // カメラAPに未接続の場合はWi-Fiハンドオーバーを行う
            showAutoTransferStateMention(targetCamera.cameraID, targetCamera.localName, true);

            wifiHandOver(targetCamera.ssid, targetCamera.getChCameraSerialNumber());

            BTManagerRepository.INSTANCE.setWlanCamera(targetCamera.cameraID, true);

            autoTransferViewModel.setCheckAutoTransferTrigger(false);
            return;
        }

        // ATが禁止されていないときはATの処理状態を更新する.
        showAutoTransferStateMention(targetCamera.cameraID, targetCamera.localName, false);

        // Already on the access point: the notice is hidden, the display timer stops, the SDK is
        // reset to STANDBY for this activity, and the receive starts directly.
        stopUpdateDisplayTimer();
        setReservedStatus();
        m_FFIRSDK.setStatus(ControlFFIR.Status.STANDBY);
        m_FFIRSDK.SetActivity(this);

        BTManagerRepository.INSTANCE.setAutoTransferCameraID(targetCamera.cameraID);
        ReservedPhotoReceiver.m_doInBackground = false;
        m_ReservedPhotoReceiver.StartReservedPhotoReceive(PhotoGateUtil.m_ServiceHandler, this.getApplicationContext(), targetCamera.ssid);
        autoTransferViewModel.setCheckAutoTransferTrigger(false);
    }

    /**
     * Reacts to network changes. It updates the Wi-Fi icon for the selected camera, restarts a
     * handover after an access point reboot, runs a pending function once the camera network is
     * joined and, in EXISTING mode, falls back to the connection view when the camera network is
     * lost.
     */
    class ConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PhotoGateUtil.writeLog("MainActivity", "ConnectReceiver(ネットワーク状態変化検知)");
            PhotoGateUtil.writeLogBuildTypeDebug("ConnectReceiver(ネットワーク状態変化検知" + "(intent : " + intent.toString() + "))");
            if (intent.getExtras() != null) {
                Set<String> keys = intent.getExtras().keySet();
                for (String key : keys) {
                    PhotoGateUtil.writeLogBuildTypeDebug("(key : " + key + ")");
                }
                PhotoGateUtil.writeLogBuildTypeDebug("(Extras : " + intent.getExtras().toString() + ")");
            }
            // A camera without product data only needs its SSID and icons refreshed.
            if (BTManagerUtil.getNoProductCameraData() != null) {
                updateWiFiSSIDForNoProductCamera();
                return;
            }

            // There is nothing to do without a selected paired camera.
            BTCameraData btCamera = getTargetBTCameraData(getCurrentSerial());
            if(null == btCamera) {
                return;
            }
            try {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                //Wi-Fi状態
                if (info != null && info.isConnected()) {
                    // The icon is lit when the active network is connected and is this camera's
                    // access point, and dimmed otherwise.
                    if (RemoteShooterUtil.isCameraApConnected(btCamera.mSSID)) {
                        PhotoGateUtil.writeLog("MainActivity", "ConnectReceiver(Camera AP is associated.)");
                        PhotoGateUtil.writeLog("MainActivity", String.format("ConnectReceiver(Current SSID = %s)", getCurrentSSID()));
                        ImageView imageViewWiFi = (ImageView)findViewById(R.id.imageViewWiFi);
                        imageViewWiFi.setImageLevel(1);
                    } else {
                        PhotoGateUtil.writeLog("MainActivity", "ConnectReceiver(Camera AP is not associated.)");
                        ImageView imageViewWiFi = (ImageView)findViewById(R.id.imageViewWiFi);
                        imageViewWiFi.setImageLevel(0);
                    }
                } else {
                    PhotoGateUtil.writeLog("MainActivity", "ConnectReceiver(Camera AP is not associated.)");
                    ImageView imageViewWiFi = (ImageView)findViewById(R.id.imageViewWiFi);
                    imageViewWiFi.setImageLevel(0);
                }
            } catch (Exception e) {
                PhotoGateUtil.writeLog("MainActivity", "ConnectReceiver(ネットワーク状態変化検知 Exception message:" + e.getMessage() + ")");
                // If reading the network fails, the icon is still redrawn when the phone is on the
                // camera network; otherwise the stored SSID is cleared.
                if ("".equals(btCamera.mSSID) == false) {
                    if (RemoteShooterUtil.isCameraApConnected(btCamera.mSSID)) {
                        chgWiFiIconImage(btCamera.mSSID);
                        return;
                    }
                }
                MainActivityRepository.INSTANCE.setCameraSSID(null);
            }

            if (!RemoteShooterUtil.isCameraApConnected(getCameraSSID())) {
                // The access point was lost after a launch request on the camera network, so a
                // handover to the same SSID starts once.
                if (isApReboot) {
                    PhotoGateUtil.writeLogBuildTypeDebug("ConnectReceiver(Start WiFi HandOver)");
                    isApReboot = false;
                    wifiHandOver(getCameraSSID(), null);
                }
            }

            if ("".equals(getCameraSSID()) == false) {
                PhotoGateUtil.writeLog("MainActivity", "ConnectReceiver(CameraSSID = " + getCameraSSID() + ")");
                // With a finished connection and a pending function, the function runs as soon as
                // the current SSID has the camera prefix, even if it is not the stored one.
                if(m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE)) {
                    try {
                        ConnectivityManager cm = (ConnectivityManager) context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo info = cm.getActiveNetworkInfo();
                        if (btCamera.mSSID == null || (!RemoteShooterUtil.isCameraApConnected(btCamera.mSSID))) {
                            if (m_wlanFunctionType != 0) {
                                setNavigateViewVisibility(View.INVISIBLE, "");
                                if (getCurrentSSID().startsWith("FUJIFILM-")) {
                                    if(m_wlanFunctionType != 0) {
                                        execWLANFunction(m_wlanFunctionType);
                                    }
                                }
                            }
                        }

                        // No active network, in EXISTING mode on the top menu, with no launch or
                        // receive going on: the connection view is rebuilt and the SSID forgotten.
                        if (info == null
                                && !isWlanLaunching()
                                && !isReservedReceiveForTopMenu()
                                && !m_ReservedPhotoReceiver.isRunning()
                                && getViewMode() == ViewMode.TOPMENU
                                && mPrevVideMode == ViewMode.EXISTING) {
                            PhotoGateUtil.writeLog("MainActivity", "ActiveNetworkInfo is null.");
                            showConnectionView();
                            MainActivityRepository.INSTANCE.setCameraSSID(null);
                        } else {
                            PhotoGateUtil.writeLog("MainActivity", "ActiveNetworkInfo is valid.");
                            if (RemoteShooterUtil.isCameraApConnected(getCameraSSID())
                                    || isWlanLaunching()
                                    || isReservedReceiveForTopMenu()
                                    || m_ReservedPhotoReceiver.isRunning()
                                    || getViewMode() != ViewMode.TOPMENU
                                    || mPrevVideMode != ViewMode.EXISTING) {
                                PhotoGateUtil.writeLog("MainActivity", "set connect status STANDBY");
                                // Both states return to STANDBY only in EXISTING mode or when the
                                // app has not just come to the foreground.
                                if(getViewMode() == ViewMode.EXISTING || !((RemoteshooterApplication)getApplicationContext()).isMainActivityBecomeForeGround()) {
                                    setStatus(ControlFFIR.Status.STANDBY);
                                    setBLEStatus(BLEStatus.STANDBY);
                                }

                                if (info != null && RemoteShooterUtil.isCameraApConnected(getCameraSSID()) == false) {
                                    // DoNothing
                                }
                            } else {
                                showConnectionView();
                                MainActivityRepository.INSTANCE.setCameraSSID(null);
                            }
                        }
                    } catch (Exception e) {
                        PhotoGateUtil.writeLog("MainActivity", "ネットワーク状態変化検知 Exception message:" + e.getMessage());
                        if ("".equals(getCameraSSID()) == false) {
                            if (RemoteShooterUtil.isCameraApConnected(getCameraSSID())) {
                                return;
                            }
                        }
                        showConnectionView();
                        MainActivityRepository.INSTANCE.setCameraSSID(null);
                    }
                } else {
                    // The connection is not finished: in EXISTING mode off the camera network, the
                    // connection view is rebuilt.
                    if(getViewMode() == ViewMode.TOPMENU && mPrevVideMode == ViewMode.EXISTING &&
                            !RemoteShooterUtil.isCameraApConnected(getCameraSSID())){
                        showConnectionView();
                    }
                }
            } else {
                PhotoGateUtil.writeLog("MainActivity", "CameraSSID is null");
                showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);
            }

            // At the end, the top menu redraws the status as Bluetooth.
            if(getViewMode() == ViewMode.TOPMENU) {
                showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);
            }
        }
    }

    private class ScreenTitleDelagetAction extends ScreenTitleDelegate {
        @Override
        public void didClickBack() {
            // The title's back button acts like the device back key.
            MainActivity.this.onBackPressed();
        }

        @Override
        public void didClickMenu() {
            // Settings: remote release is ended, the notice, timers and reserved receive are
            // stopped, and settings open with request 1001.
            if(mRemoteReleaseFragment != null) {
                mRemoteReleaseFragment.end(false);
            }
            dialogStatus = DialogStatus.INIT;
            stopUpdateInfoTimer();
            mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_HIDE, "", "");
            m_FFIRSDK.SetReservedReceive(false);
            clearRcvCameraState();
            stopUpdateDisplayTimer();
            final Intent intent = new Intent(getApplication(), SettingsActivity.class);
            setMainActivityState(MainActivityState.OtherActivity);
            startActivityForResult(intent, 1001);
        }

        @Override
        public void didClickAlbum() {
            // Album: storage permission is requested while undetermined, and the answer resumes
            // through the Album state; when storage was refused, the album is not opened.
            if(mRemoteReleaseFragment != null) {
                mRemoteReleaseFragment.end(false);
            }

            ArrayList<String> permissionList = PermissionUtil.getNotGrantedStrorageAccessPermissionList(getApplicationContext());
            if(PhotoGateUtil.isStoragePermissionUndetermined()) {
                if (PermissionUtil.requestPermission(MainActivity.this, permissionList)) {
                    PermissionRepository.INSTANCE.setPermissionRequestState(com.syreria.app.remoteshooter.PermissionRequestState.Album);
                    return;
                }
            } else {
                if (!PermissionUtil.isGrantedStoragePermission(MainActivity.this, permissionList)) {
                    return;
                }
            }
            dialogStatus = DialogStatus.INIT;
            transitionAlbumActivity();
        }

        @Override
        public void didClickXappIcon() {
            // Builds the xapp introduction dialog. Both buttons report to Firebase; install opens
            // the store page and moves to OtherActivity, while cancel marks the balloon hidden and
            // returns to RemoteRelease or Main. The saved target must be in the pairing list,
            // because every event reads btCameraData.
            try {
                final LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View free_dialog_layout = inflater.inflate(R.layout.dialog_xapp_introduction,
                        MainActivity.this.findViewById(R.id.layout_root));

                final TextView mainText = (TextView) free_dialog_layout.findViewById(R.id.xappDialogMainText);
                final TextView subText = (TextView) free_dialog_layout.findViewById(R.id.xappDialogSubText);
                mainText.setText(R.string.m_msg_window_xapp_ready_01b);
                subText.setText(R.string.m_msg_window_xapp_ready_02b);

                final CustomButton okButton = (CustomButton) free_dialog_layout.findViewById(R.id.buttonXappInstall);
                final CustomButton canButton = (CustomButton) free_dialog_layout.findViewById(R.id.buttonXappNotInstall);

                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setView(free_dialog_layout);
                builder.setCancelable(false);
                xappDialog = builder.create();
                dialogStatus = DialogStatus.DISPLAY_DIALOG;
                BTCameraData btCameraData = getTargetBTCameraData(PhotoGateUtil.getCurrentBLETargetSerial(getApplicationContext()));
                okButton.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton btn) {
                        UIUtils.preventDoubleClick(btn);
                        Intent intentUri = new Intent(Intent.ACTION_VIEW);
                        intentUri.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.fujifilm.xapp&utm_source=cameraremote&utm_medium=productpage&utm_campaign=FUJIFILM_Camera_Remote"));
                        startActivity(intentUri);

                        FirebaseEventHandler.FirebaseKeyInfo firebaseKeyInfo = FirebaseEventHandler.createFirebaseKeyInfo(btCameraData.mCameraProductName,
                                btCameraData.mCameraFirmwareVersion,
                                btCameraData.mLensProductName,
                                btCameraData.mLensFirmwareVersion,
                                btCameraData.mBleProtocolVersion);
                        FirebaseEventHandler.sendTappedDialogButtonInfo(firebaseKeyInfo, "MainActivity", true);

                        xappDialog.dismiss();
                        xappDialog = null;
                        setMainActivityState(MainActivityState.OtherActivity);
                    }
                });

                canButton.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton btn) {
                        UIUtils.preventDoubleClick(btn);

                        FirebaseEventHandler.FirebaseKeyInfo firebaseKeyInfo = FirebaseEventHandler.createFirebaseKeyInfo(btCameraData.mCameraProductName,
                                btCameraData.mCameraFirmwareVersion,
                                btCameraData.mLensProductName,
                                btCameraData.mLensFirmwareVersion,
                                btCameraData.mBleProtocolVersion);
                        FirebaseEventHandler.sendTappedDialogButtonInfo(firebaseKeyInfo, "MainActivity", false);

                        dialogStatus = DialogStatus.BALLOON_HIDE;
                        xappDialog.dismiss();
                        xappDialog = null;
                        setMainActivityState( mRemoteReleaseFragment != null ? MainActivityState.RemoteRelease : MainActivityState.Main);
                    }
                });

                xappDialog.show();

                setMainActivityState(MainActivityState.Dialog);

                FirebaseEventHandler.FirebaseKeyInfo firebaseKeyInfo = FirebaseEventHandler.createFirebaseKeyInfo(btCameraData.mCameraProductName,
                        btCameraData.mCameraFirmwareVersion,
                        btCameraData.mLensProductName,
                        btCameraData.mLensFirmwareVersion,
                        btCameraData.mBleProtocolVersion);
                FirebaseEventHandler.sendDisplayDialogInfo(firebaseKeyInfo, "MainActivity");
            } catch (final Exception e) {
                PhotoGateUtil.writeLog("MainActivity", "Xapp Icon Click exception:" + e.getMessage());
            }
        }

        @Override
        public void didClickCameraSelect() {
            // Camera select: with no paired camera, registration opens; otherwise the selection
            // screen opens.
            if (mRemoteReleaseFragment != null) {
                mRemoteReleaseFragment.end(false);
            }

            mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_HIDE, "", "");
            dialogStatus = DialogStatus.INIT;

            stopUpdateInfoTimer();

            if (getPairingCameraObj() == null || getPairingCameraObj().size() == 0) {
                //ペアリング済みカメラが無い場合
                UIUtils.showCameraRegistration(getApplication(), MainActivity.this, UIUtils.MoveScreenMode.MoveScreenMode_HOME);
            } else {
                //メインカメラ変更画面を表示する
                final Intent intent = new Intent(getApplication(), SelectPairingActivity.class);
                setMainActivityState(MainActivityState.OtherActivity);
                startActivity(intent);
            }
        }
    }

    /**
     * Handles taps on the notice bar and its close button.
     */
    private class MentionDelagetAction implements MentionLayout.MentionLayoutDelegate {
        @Override
        public void metionViewPushed() {
            MentionLayout.MentionMode mentionMode = mMentionView.getMentionViewMode();

            switch (mentionMode) {
                case MODE_RECEIVE_NOTIFY_RESERVED_PHOTO_RECEIVE_OTHER_CAMERA:
                    // Another camera's receive notice was tapped. That camera becomes the current
                    // target, any camera without product data is cleared, and the layout is
                    // redrawn. The service then connects to it, it gets priority, and auto
                    // transfer is checked for it.
                    BTCameraData btCamera = getTargetBTCameraData(mMentionView.getCameraShortSerialNumber());
                    if (btCamera != null) {
                        m_CameraSerialNumber = btCamera.mSerialNumber;
                        PhotoGateUtil.setCurrentBLETarget(getApplicationContext(), btCamera.mSerialNumber);

                        setUpSelectCamera(btCamera);

                        //選択なので、ペアリング済みのカメラが選択された。
                        BTManagerUtil.clearNoProductCamera();

                        updateStatusLayout(btCamera, true);
                        mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_NONE, "", "");
                        startLocalService("targetConnectCamera", "TargetSerial", btCamera.mSerialNumber);
                        BTManagerRepository.INSTANCE.setPriorityCamera(m_CameraSerialNumber);
                        checkAutoTransfer(BTManagerRepository.INSTANCE.getBTCamera(m_CameraSerialNumber));
                    }
                    break;
                case MODE_MENTION_NOT_PAIRED:
                    doShowParingView(false);
                    break;
                case MODE_MENTION_LOCATION_SERVICE_OFF:
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void metionViewClose() {
            mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_HIDE, "", "");
        }
    }

    /**
     * Handles Bluetooth service broadcasts forwarded by BTManagerReceiver. msg.what selects the
     * action, and msg.obj is usually a Bundle.
     */
    class BLEMessageHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            PhotoGateUtil.writeLog("MainActivity", "--> BLEMessageHandler#handleMessage");


            PhotoGateUtil.writeLog("MainActivity", String.format("what: %d", msg.what));
            switch (msg.what) {
                case 3:	// ペアリング中に検出したカメラ
                    if (m_BLEStatus == BLEStatus.PAIRING) {
                        final Bundle data = (Bundle) msg.obj;
                        final ArrayList<String> bleDetectedCameraList = data.getStringArrayList("BLEDetectedCamera");
                        final ArrayList<String> bleDetectedCameraSerial = data.getStringArrayList("BLEDetectedCameraSerialNumber");

                        final List<ParingCameraListItem> lstBLE = new ArrayList<>();
                        for (int i = 0; i < bleDetectedCameraList.size(); i++)
                        {
                            lstBLE.add(new ParingCameraListItem(bleDetectedCameraList.get(i), bleDetectedCameraSerial.get(i)));
                        }
                    }
                    break;

                // ペアリングカメラ情報受信時
                case 14: {
                    // Pairing list. It is ignored while paused. The target is the message's
                    // serial, else the saved target if it is still paired, else the last camera in
                    // the list.
                    if (mPaused) {	// バックグラウンド中は通知を破棄
                        PhotoGateUtil.writeLog("MainActivity", "Receive RECIEVE_SDP_PAIRING_CAMERA In BackGround.");
                        return;
                    }

                    final Bundle data = (Bundle) msg.obj;
                    // 取得したカメラペアリングデータを保持
                    MainActivityRepository.INSTANCE.setPairingCameraObj((ArrayList<BTCameraData>) data.getSerializable("BLEPairingCameraObj"));

                    String setCamSerialData = data.getString("TargetSerial");
                    String setCamSerialPrefference = null;
                    String setCamLocalNamePrefference = null;

                    // 対象のシリアル番号が無ければ保存済みの接続先を使う
                    if (setCamSerialData == null) {
                        setCamSerialPrefference = PhotoGateUtil.getCurrentBLETargetSerial(getApplicationContext());
                        final BTCameraData selectCameraData = getTargetBTCameraData(setCamSerialPrefference);
                        if (selectCameraData != null) {
                            setCamSerialData = setCamSerialPrefference;

                            clearRcvCameraState();
                        }
                    }

                    // 何もなければリストから一番最後を選択保持
                    if (setCamSerialData == null) {
                        if (getPairingCameraObj() != null && getPairingCameraObj().size() != 0) {
                            // The last entry in the list is chosen when nothing else applies.
                            setCamSerialData = getPairingCameraObj().get(getPairingCameraObj().size() - 1).mSerialNumber;
                        }
                    }

                    if (setCamSerialData != null) {
                        final BTCameraData camData = getTargetBTCameraData(setCamSerialData);
                        if (camData != null) {
                            setUpSelectCamera(camData);
                            updateStatusLayout(camData, true);
                            if (camData.mSSID != null && camData.mSSID.length() > 0) {
                                setCamLocalNamePrefference = camData.mSSID.replace("FUJIFILM-", "");
                            }
                        }
                        PhotoGateUtil.setCameraLocalName(setCamLocalNamePrefference);
                        PhotoGateUtil.setCurrentBLETarget(getApplicationContext(), setCamSerialData);

                        m_CameraLocalName = setCamLocalNamePrefference;
                        setReservedStatus();
                    }

                    // A camera without product data is shown as the target. With nothing paired,
                    // the blind stays up, the update dialog closes and registration opens.
                    // Otherwise the blind drops and the xapp balloon may appear.
                    if (BTManagerUtil.getNoProductCameraData() != null) {
                        // カメラリストに存在しないが選択されたカメラ
                        final BTCameraData noProductCameraData = BTManagerUtil.getNoProductCameraData();
                        setUpSelectCamera(noProductCameraData);
                        updateStatusLayout(noProductCameraData, true);
                        enableFunctionMenu(getFunctionType(), true);
                        setBlindViewVisibility(View.INVISIBLE);
                        setReservedStatus();
                    }
                    else if ((getPairingCameraObj() == null || getPairingCameraObj().size() == 0)
                            && (BTManagerUtil.getNoProductCameraData() == null)) {
                        // ペアリングが一つもない場合はカメラ登録画面へ誘導
                        setBlindViewVisibility(View.VISIBLE);
                        closeUpdateDialog(true);
                        stopUpdateInfoTimer();
                        UIUtils.showCameraRegistration(getApplication(), MainActivity.this, UIUtils.MoveScreenMode.MoveScreenMode_HOME);
                    } else {
                        setBlindViewVisibility(View.INVISIBLE);
                        showXappSupportCameraSelectedScreen(setCamSerialData, true);
                    }

                    // まだ許可が出されていない権限があるかチェック
                    ArrayList<String> permissionList = PermissionUtil.getNotGrantedPermissionList(getApplicationContext(), false);
                    // During the initial launch, missing permissions are requested. When no
                    // function is due for automatic launch, the flag is cleared first so the
                    // permission answer does not launch anything.
                    if (isLaunchedFromInitializedActivity && (setCamSerialData != null || (getPairingCameraObj() != null && getPairingCameraObj().size() != 0))) {
                        if (permissionList.size() >= 1) {
                            // どの機能も自動起動しない場合はフラグを下ろす
                            if (checkFunctionAutoLaunch(PhotoGateUtil.AUTO_COUNT.PHOTORECEIVER_AUTO_LAUNCH_COUNT, PhotoGateUtil.FUNCTION.FUNCTION_PHOTO_RECEIVER) == false
                                    && checkFunctionAutoLaunch(PhotoGateUtil.AUTO_COUNT.PHOTOVIEWER_AUTO_LAUNCH_COUNT, PhotoGateUtil.FUNCTION.FUNCTION_PHOTO_VIEWER) == false) {
                                isLaunchedFromInitializedActivity = false;
                            }
                            if (PermissionUtil.requestPermission(MainActivity.this, permissionList) == true) {
                                PhotoGateUtil.writeLog("MainActivity", "Receive RECIEVE_SDP_PAIRING_CAMERA Not Permission.");
                                return;
                            }
                        }
                    }

                    // 自動起動しなかった場合はファームウェア更新データを確認
                    isFWUpdateCheck = !startFunctionAutoLaunch();

                    // The update checks run only when no function was launched automatically.
                    if (isFWUpdateCheck) {
                        checkAWSDownloadData();
                        isFWUpdateCheck = false;
                    }
                    break;
                }

                // 検出したカメラのRED対応状況
                case 30: {
                    // A found camera that supports RED shows the update notice; otherwise the
                    // re-pairing panel opens when it is needed.
                    final Bundle redData = (Bundle) msg.obj;
                    final String productName = redData.getString("BLEDetectedCameraProductName", "");
                    if (redData.getBoolean("BLEDetectedCameraSupportedRED", false) && Utils.INSTANCE.isREDCamera(productName)) {
                        showUpdateSupportedREDDialog();
                    } else if (Utils.INSTANCE.isDisplayNeedRePairingCamera()) {
                        showRePairingREDCameraView();
                    }
                    break;
                }

                // 再接続完了
                case 12: {
                    // Reconnected. The list is refreshed and, if the reconnected camera is the
                    // selected one, the screen updates and a pending function launches when the
                    // waiting view was showing.
                    updateExistNewMenueInfoIcon(false);

                    TraceUtility.sendTraceCategoryWithEvent(MainActivity.this, TraceDefinition.GACategory.CONNECT, TraceDefinition.GAAction.CONNECT_BLE_RECONNECT, null);

                    PhotoGateUtil.writeLogBuildTypeDebug(String.format("BLEMessageHandler Receive Event = %s", "BTManagerService.NOTIFY_RECONNECT_COMPLETED"));

                    final Bundle reconectData = (Bundle) msg.obj;

                    // 再接続後に待機中の機能を起動するか
                    boolean doLaunchFunction = false;

                    // 取得したカメラペアリングデータを保持
                    MainActivityRepository.INSTANCE.setPairingCameraObj((ArrayList<BTCameraData>) reconectData.getSerializable("BLEPairingCameraObj"));

                    String targetSerial = reconectData.getString("TargetSerial");
                    String SetLocalCamName = reconectData.getString("BLECurrentCamera");

                    if (targetSerial != null) {
                        final BTCameraData btData = getTargetBTCameraData(targetSerial);
                        if (btData != null) {
                            if (btData.mSerialNumber.compareTo(getCurrentSerial()) == 0) {
                                //Update Selected Camera.
                                setUpSelectCamera(btData);
                                updateStatusLayout(btData, true);

                                // A launch is due only with a function pending and the waiting
                                // view visible; in this branch the view is closed in both cases.
                                if (m_wlanFunctionType == 0 || findViewById(R.id.bleConnectWaitingView).getVisibility() != View.VISIBLE) {
                                    doLaunchFunction = false;
                                } else {
                                    doLaunchFunction = true;
                                }
                                setBLEConnectWaitingViewVisibility(View.GONE, "");

                                MainActivityRepository.INSTANCE.setCameraSSID(btData.mSSID);
                                PhotoGateUtil.setCameraSSID(getCameraSSID());
                                setReservedStatus();

                                if (targetSerial.equals(getCurrentSerial())) {
                                    // The xapp balloon opens again only when the camera has just
                                    // become connected since the last check.
                                    final boolean isXappSupport = btData.isConnected() && !currentXappCameraConnect;
                                    if (isXappSupport) {
                                        dialogStatus = DialogStatus.INIT;
                                    }
                                    showXappSupportCameraSelectedScreen(getCurrentSerial(), isXappSupport);
                                }
                            } else {
                                doLaunchFunction = false;
                            }
                        } else {
                            doLaunchFunction = false;
                        }
                        PhotoGateUtil.setCameraLocalName(SetLocalCamName);
                        m_CameraLocalName = SetLocalCamName;
                    } else {
                        doLaunchFunction = false;
                    }
                    if (doLaunchFunction == true) {
                        PhotoGateUtil.writeLogBuildTypeDebug(String.format("BLEMessageHandler Launch Function = %s", String.valueOf(m_wlanFunctionType)));
                        launchFunction(m_wlanFunctionType, false);
                    }
                    break;
                }

                case 11:	// 切断
                {
                    // Disconnected. The list is refreshed, and isDisconnected is set when no
                    // paired camera is still connected, which lets finishApplication end its wait.
                    PhotoGateUtil.writeLog("MainActivity", "[BLE] Receive NOTIFY_DISCONNECT");

                    final Bundle disconnectData = (Bundle) msg.obj;

                    // 取得したカメラペアリングデータを保持
                    MainActivityRepository.INSTANCE.setPairingCameraObj((ArrayList<BTCameraData>) disconnectData.getSerializable("BLEPairingCameraObj"));

                    // All disconnected check.
                    boolean disconnectedAll = true;
                    Iterator<BTCameraData> it = getPairingCameraObj().iterator();
                    while (it.hasNext()) {
                        BTCameraData device = it.next();
                        if (device.isConnected()) {
                            disconnectedAll = false;
                            // The stored notification serial is cleared when that camera is still
                            // connected.
                            if (device.mSerialNumber != null && device.mSerialNumber.equals(m_CameraSerialNumber)) {
                                clearRcvCameraState();
                            }
                        }
                    }
                    isDisconnected = disconnectedAll;

                    // 選択中のカメラが切断された場合は表示を更新
                    String disconectSerial = disconnectData.getString("SerialNumber");
                    BTCameraData disconnectCamera = getTargetBTCameraData(disconectSerial);

                    // The selected camera is redrawn when the disconnected serial equals the
                    // current short serial.
                    if (disconnectCamera != null && disconnectCamera.mSerialNumber.compareTo(getShortSerialNumber()) == 0) {
                        setUpSelectCamera(disconnectCamera);
                        updateStatusLayout(disconnectCamera, true);
                    }

                    // The message must carry SerialNumber, because equals is called on it.
                    if(getViewMode() == ViewMode.TOPMENU && mPrevVideMode != MainActivity.ViewMode.EXISTING && disconectSerial.equals(getCurrentSerial())) {
                        // 予約画像受信中でなければメニューを戻す
                        if (null != m_ReservedPhotoReceiver && !m_ReservedPhotoReceiver.isRunning()) {
                            PhotoGateUtil.writeLog("MainActivity", "Not Update UI");
                            PhotoGateUtil.writeLog("MainActivity", String.format("BTManagerService.NOTIFY_DISCONNECT : showFunctionMenu(funcType = %s, false)", String.valueOf(getFunctionType())));
                            showFunctionMenu(getFunctionType(), false);
                            setNavigateViewVisibility(View.GONE, "", false);
                            showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);
                        }
                    }

                    // For the current camera, a handover or reserved wait is cancelled unless a
                    // receive has opened, and a function launch is cancelled as well.
                    if (m_BLEStatus == BLEStatus.RESERVED || m_BLEStatus == BLEStatus.WIFIHANDOVER) {
                        if(disconectSerial.equals(getCurrentSerial())) {
                            m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();

                            if(m_ReservedPhotoReceiver.isSuccessOpen() == false) {
                                cancelTransfer();
                            }
                        }
                    }
                    if (m_BLEStatus == BLEStatus.WLAN_LAUNCHING) {
                        if (disconectSerial.equals(getCurrentSerial())) {
                            cancelTransfer();
                        }
                    }

                    // The xapp screen is refreshed for the current camera without opening the
                    // balloon.
                    if (disconectSerial.equals(getCurrentSerial())) {
                        showXappSupportCameraSelectedScreen(getCurrentSerial(), false);
                    }

                    break;
                }

                // AP状態通知
                case 19:
                {
                    // AP state. It is ignored while paused or while the RED notice is open. With
                    // auto receive from every camera, another paired camera that reports AP state
                    // 3 becomes the selected camera.
                    Log.d("MainActivity", "NOTIFY_APSTATE");
                    if (!mPaused && updateSupportedREDDialog == null) {
                        final String serialNumber = ((Bundle) msg.obj).getString("SerialNumber");
                        final String cameraSsid = ((Bundle) msg.obj).getString("CameraSSID");
                        final BTCamera camera = BTManagerRepository.INSTANCE.getBTCamera(serialNumber);

                        if (null != camera) {
                            // Check to replace selected camera if receiving auto transfer.
                            final BTCameraData btData = getTargetBTCameraData(serialNumber);

                            if(null != btData && btData.mSerialNumber.compareTo(getCurrentSerial()) != 0 && PhotoGateUtil.isAutoRecieve() && PhotoGateUtil.isReceveReservedPhotoReceiveFromAllCamera()) {
                                if (camera.getApStateValue() == 3) {
                                    PhotoGateUtil.writeLog("MainActivity", String.format("Update Select Camera(%s -> %s)", getCurrentSerial(), btData.mSerialNumber));
                                    //Update Selected Camera.
                                    setUpSelectCamera(btData);
                                    if (BTManagerUtil.getNoProductCameraData() != null) {
                                        // カメラリストに存在しないが選択されたカメラ
                                        BTManagerUtil.clearNoProductCamera();
                                        BTManagerRepository.INSTANCE.setCurrentTarget(BTManagerRepository.INSTANCE.getBTCamera(btData.mSerialNumber));
                                        updateStatusLayout(btData, true);
                                    }
                                    else {
                                        updateStatusLayout(btData, false);
                                    }
                                    PhotoGateUtil.setCurrentBLETarget(getApplicationContext(), btData.mSerialNumber);
                                    MainActivityRepository.INSTANCE.setCameraSSID(cameraSsid);
                                }
                            }  // if
                            // AP state 1 while a Wi-Fi-only camera is selected is ignored, so no
                            // receive starts.
                            if(camera.getApStateValue() == 1) {
                                BTCameraData deepCameraData = getTargetBTCameraData(getCurrentSerial());
                                if (BTManagerUtil.getNoProductCameraData() != null) {
                                    deepCameraData = BTManagerUtil.getNoProductCameraData();
                                }

                                if (deepCameraData != null && deepCameraData.isBLESupportCamera() == false) {
                                    PhotoGateUtil.writeLog("MainActivity", "WiFiカメラを選択している状態でAP起動を検知.");

                                    // WiFiカメラを選択状態で画像受信を実行させない.
                                    PhotoGateUtil.writeLog("MainActivity", "<-- BLEMessageHandler#handleMessage");
                                    return;
                                }
                            }

                            m_CameraSerialNumber = serialNumber;
                            PhotoGateUtil.writeLog("MainActivity", String.format("NOTIFY_APSTATE : %d", camera.getApStateValue()));

                            // AP state 1 for the selected camera with no firmware dialog open: the
                            // handover starts when the phone is off the camera's SSID; otherwise
                            // the menu is enabled and the pending function runs.
                            if (camera.getApStateValue() == 1 && bShowFWUpdate == false) {
                                // 選択中のカメラのみ処理を行う.
                                BTCameraData tmpCameraData = getTargetBTCameraData(getCurrentSerial());
                                if (tmpCameraData != null && serialNumber != null && tmpCameraData.mSerialNumber.compareTo(serialNumber) == 0) {
                                    String ssid = getCameraSSID();

                                    // Save SSID into shared preference. (Camera Status Layout)
                                    PhotoGateUtil.setCameraSSID(ssid);

                                    if (ssid != null && !RemoteShooterUtil.isCameraApConnected(ssid)) {
                                        PhotoGateUtil.writeLog("MainActivity", "APState通知 (APState = 1)：WiFiハンドオーバー開始:" + ssid);
                                        if (getViewMode() == ViewMode.TOPMENU) {
                                            enableFunctionMenu(0, false);
                                        }
                                        wifiHandOver(ssid, tmpCameraData.mSerialNumber);
                                        BTManagerRepository.INSTANCE.setWlanCamera(serialNumber, false);
                                    }
                                    else {
                                        enableFunctionMenu(getFunctionType(), true);
                                        execWLANFunction(m_wlanFunctionType);
                                    }

                                }
                            }

                            // AP state 0: if the stored SSID belongs to a paired camera, the SDK's
                            // reserved receive is reset; a function launch is cancelled and
                            // ControlFFIR.m_bNeedRebootAP is cleared.
                            if (camera.getApStateValue() == 0) {
                                // 接続中のSSIDがペアリング済みカメラのものなら受信を一度リセットする
                                if (null != getCameraSSID()) {
                                    List<BTCameraData> cameraList = getPairingCameraObj();
                                    Iterator<BTCameraData> it = cameraList.iterator();
                                    while (it.hasNext()) {
                                        BTCameraData tmpData = it.next();
                                        if (getCameraSSID().equals("") == false && getCameraSSID().equals(tmpData.mSSID)) {
                                            m_FFIRSDK.SetActivity(MainActivity.this);
                                            m_FFIRSDK.resetReservedPhotoReciver();
                                            break;
                                        }
                                    }
                                }

                                if (m_BLEStatus == BLEStatus.WLAN_LAUNCHING) {
                                    cancelTransfer();
                                }
                                ControlFFIR.m_bNeedRebootAP = false;
                            }
                        }
                    }
                    break;

                }

                // 転送状態通知
                case 17:
                {
                    // Transfer state. It is ignored while paused or under the RED notice; with
                    // auto receive from every camera, another camera becomes the selected one.
                    if(!mPaused && updateSupportedREDDialog == null) {
                        PhotoGateUtil.writeLog("MainActivity", "予約画像転送許可通知");

                        final String serialNumber = ((Bundle) msg.obj).getString("SerialNumber");
                        final String cameraSsid = ((Bundle) msg.obj).getString("CameraSSID");
                        m_CameraSerialNumber = ((Bundle) msg.obj).getString("SerialNumber");
                        final BTCamera camera = BTManagerRepository.INSTANCE.getBTCamera(serialNumber);
                        String tmpLocalCamName = "";
                        if(null != camera) {
                            // Check to replace selected camera if receiving auto transfer.
                            final BTCameraData data = getTargetBTCameraData(serialNumber);

                            if (data != null) {
                                tmpLocalCamName = data.mCameraLocalName;
                                final String curSerial = getCurrentSerial();
                                final String curSerialNumber = (BTManagerUtil.getNoProductCameraData() == null) ? curSerial : "";

                                if(data.mSerialNumber.compareTo(curSerialNumber) != 0 && PhotoGateUtil.isAutoRecieve() && PhotoGateUtil.isReceveReservedPhotoReceiveFromAllCamera()) {
                                    PhotoGateUtil.writeLog("MainActivity", String.format("Update Select Camera(%s -> %s)", getCurrentSerial(), data.mSerialNumber));
                                    //Update Selected Camera.
                                    setUpSelectCamera(data);
                                    if (BTManagerUtil.getNoProductCameraData() != null) {
                                        // カメラリストに存在しないが選択されたカメラ
                                        BTManagerUtil.clearNoProductCamera();
                                        BTManagerRepository.INSTANCE.setCurrentTarget(BTManagerRepository.INSTANCE.getBTCamera(data.mSerialNumber));
                                        updateStatusLayout(data, true);
                                    } else {
                                        updateStatusLayout(data, false);
                                    }
                                    PhotoGateUtil.setCurrentBLETarget(getApplicationContext(), data.mSerialNumber);
                                    MainActivityRepository.INSTANCE.setCameraSSID(cameraSsid);
                                }
                            }

                            // With auto receive on, the notice is hidden and the state moves to
                            // RESERVED. A transfer state other than 1 cleans up the last attempt
                            // and returns to STANDBY, and the break leaves the switch.
                            if (PhotoGateUtil.isAutoRecieve()) {
                                showAutoTransferStateMention(m_CameraSerialNumber, tmpLocalCamName, false);

                                if (m_ReservedPhotoReceiver == null) {
                                    m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
                                }

                                setBLEStatus(BLEStatus.RESERVED);

                                PhotoGateUtil.writeLog("MainActivity", String.format("NOTIFY_TRANSFERSTATE : %d", camera.getTransferStateValue()));
                                m_NotifyTransferSerial = ((Bundle) msg.obj).getString("SerialNumber");
                                PhotoGateUtil.writeLog("MainActivity", String.format("TransferState = %d", camera.getTransferStateValue()));
                                // 前回動作のクリーン.
                                if(camera.getTransferStateValue() != 1) {
                                    if (m_FFIRSDK.isStatus(ControlFFIR.Status.SEARCHING)) {
                                        cancel();
                                    }
                                    m_FFIRSDK.stopChangeNetwork();
                                    m_FFIRSDK.Close();
                                    // Open.
                                    {
                                        m_FFIRSDK.SetActivity(MainActivity.this);
                                        m_FFIRSDK.SetHandler(mHandler);
                                        m_IsCancel = false;
                                    }

                                    setBLEStatus(BLEStatus.STANDBY);

                                    break;
                                }
                            }
                            else
                            {
                                // With auto receive off, only the notice changes: it is shown for
                                // transfer 1 or AP 3 and hidden for transfer 0.
                                if (camera.getTransferStateValue() == 1 || camera.getApStateValue() == 3) {
                                    showAutoTransferStateMention(m_CameraSerialNumber, tmpLocalCamName, true);
                                }
                                else {
                                    // カメラの転送状態に応じたステータス表示の切替
                                    if (camera.getTransferStateValue() == 0) {
                                        showAutoTransferStateMention(m_CameraSerialNumber, tmpLocalCamName, false);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                // 予約画像受信完了
                case 102:
                {
                    // Receive finished, with msg.obj holding the frame count. The states are reset
                    // and the SDK is bound again. A stop dialog built earlier means the user
                    // stopped the receive, so only the menu is restored; otherwise the menu
                    // returns and a dialog offers OK or the album.
                    PhotoGateUtil.writeLog("MainActivity", "予約画像受信完了");

                    // 受信した画像数をセット
                    m_ReservedAllNum = (Integer) msg.obj;

                    setBLEStatus(BLEStatus.STANDBY);

                    m_isReservedReceiveOpenApp = false;

                    m_FFIRSDK.SetActivity(MainActivity.this);
                    m_FFIRSDK.SetHandler(mHandler);

                    // すでにキャンセルボタンから起動されている場合＝Dialogが構築されている
                    if (null != m_DialogReservedCancel) {
                        PhotoGateUtil.writeLogBuildTypeDebug("Dialog Reserved Cancel.");

                        // コントロールメニューリセット
                        PhotoGateUtil.writeLog("MainActivity", String.format("BTManagerService.NOTIFY_RESERVED_PHOTORECEIVER_FINISH (Cancel) : showFunctionMenu(funcType = %s, false)", String.valueOf(getFunctionType())));
                        showFunctionMenu(getFunctionType(), false);
                        enableFunctionMenu(getFunctionType(), true);
                        showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);
                    } else {
                        PhotoGateUtil.writeLogBuildTypeDebug("Reservation image reception complete.");

                        // コントロールメニューリセット
                        PhotoGateUtil.writeLog("MainActivity", String.format("BTManagerService.NOTIFY_RESERVED_PHOTORECEIVER_FINISH (complete) : showFunctionMenu(funcType = %s, false)", String.valueOf(getFunctionType())));
                        enableFunctionMenu(getFunctionType(), true);
                        showFunctionMenu(getFunctionType(), false);

                        updateExistNewImageIcon();
                        showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);

                        // カメラとアプリの画像受信が完了した旨をユーザに伝える
                        m_DialogReservedEnd = new PopupDialog();
                        String formatStr = getResources().getString(R.string.M_TITLE_WINDOW_IMPORT_CAMERA);
                        m_DialogReservedEnd.setMessage(String.format(formatStr, m_ReservedAllNum));
                        m_DialogReservedEnd.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.COMMON_OK, new PopupDialog.PopupDialogCallback() {
                            @Override
                            public void onClick() {
                                findViewById(R.id.alternativeIndicatorLayout).setVisibility(View.GONE);
                                setMainActivityState(MainActivityState.Main);
                            }
                        }));
                        m_DialogReservedEnd.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.M_NAME_WINDOW_ALBUM, new PopupDialog.PopupDialogCallback() {
                            @Override
                            public void onClick() {
                                findViewById(R.id.alternativeIndicatorLayout).setVisibility(View.GONE);
                                mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_HIDE, "", "");

                                // 端末内画像参照へ
                                final Intent intent = new Intent(getApplication(), AlbumActivity.class);
                                setMainActivityState(MainActivityState.OtherActivity);
                                startActivity(intent);
                            }
                        }));

                        m_DialogReservedEnd.show(getSupportFragmentManager(), "RECEIVED_END");

                        setMainActivityState(MainActivityState.AutoTransferEnd);
                    }

                    break;
                }

                // 予約画像受信のオープン失敗
                case 103:
                {
                    // Close.
                    m_FFIRSDK.Close();
                    // Open.
                    {
                        // The receive failed to open: the SDK is closed and bound again, the menu
                        // restored and scanning restarted.
                        m_FFIRSDK = ControlFFIR.GetInstance();
                        m_FFIRSDK.SetActivity(MainActivity.this);
                        m_FFIRSDK.SetHandler(mHandler);
                        m_IsCancel = false;
                    }
                    // コントロールメニューリセット
                    PhotoGateUtil.writeLog("MainActivity", String.format("BTManagerService.NOTIFY_RESERVED_PHOTORECEIVER_OPEN_FAILED : showFunctionMenu(funcType = %s, false)", String.valueOf(getFunctionType())));
                    showFunctionMenu(getFunctionType(), false);
                    enableFunctionMenu(getFunctionType(), true);

                    setNavigateViewVisibility(View.GONE, "");
                    setBLEStatus(BLEStatus.STANDBY);
                    startLocalService("startScan", "ScanMode", 1);
                    break;
                }

                // 予約画像受信画面を表示
                case 100:
                {
                    // Shows the receive panel unless it is already showing, and clears the stop
                    // dialog reference.
                    if (getViewMode() != ViewMode.RESERVED_PHOTO_RECEIVE) {
                        m_FFIRSDK.setReservedPhotoReciver();
                        showReservedPhotoReceiveView();
                    }
                    m_DialogReservedCancel = null;
                    break;
                }

                // 予約画像受信の中止ダイアログ表示
                case 101:
                    // Asks the user to confirm the stop.
                    showStopReservedReceiveDialog();
                    break;

                case 105: {
                    // Posted to mHandler, which this activity handles in handleMessage rather than
                    // here. In handleMessage, 105 becomes connect success (101) and 106 becomes
                    // connect failed (102).
                    Message stopMsg = Message.obtain();
                    stopMsg.what = 101;
                    mHandler.sendMessage(stopMsg);

                    break;
                }

                case 106: {
                    Message finishMsg = Message.obtain();
                    finishMsg.what = 102;
                    mHandler.sendMessage(finishMsg);

                    break;
                }

                // 受信済み画像数の更新
                case 104: {
                    // Progress: msg.obj is the remaining count and arg1 the total, so the current
                    // frame is all - num + 1. With all 10 and num 10, it shows 1 of 10 and 10%;
                    // with num 1, it shows 10 of 10 and 100%. arg1 must be above zero.
                    if (getViewMode() != ViewMode.RESERVED_PHOTO_RECEIVE) {
                        showReservedPhotoReceiveView();
                    }

                    int num = (Integer) msg.obj;
                    int all = msg.arg1;

                    // Update received image count.
                    String riFormatStr = getResources().getString(R.string.M_MSG_CONNECT_INPORTING);
                    int count = all - num + 1;
                    m_TextViewNumberOfFrames.setText(String.format(riFormatStr, count, all));

                    // Update progress bar.
                    m_ProgressBarReservedPhotoCount.setProgress(100 * count / all);

                    break;
                }

                // WLAN接続可否通知
                case 16: {

                    // WLAN connectable: stores the function, SSID and serial. A false result shows
                    // the camera-busy dialog, and its OK re-enables all four functions.
                    final boolean result = ((Bundle) msg.obj).getBoolean("WLANConnectable");
                    m_wlanFunctionType = ((Bundle) msg.obj).getInt("Function");
                    MainActivityRepository.INSTANCE.setCameraSSID(((Bundle) msg.obj).getString("SSID"));
                    final String serialNumber = ((Bundle) msg.obj).getString("key_SerialNumber");

                    PhotoGateUtil.setCameraSSID(getCameraSSID());
                    PhotoGateUtil.writeLogBuildTypeDebug("[" + this.getClass().getName() + "] Receive NOTIFY_WLAN_CONNECTABLE (Function : " + m_wlanFunctionType + ", m_CameraSSID : " + getCameraSSID() + ", isApReboot = " + String.valueOf(isApReboot) + ")");

                    if (result == false) {
                        final PopupDialog pd = new PopupDialog();
                        pd.setTitleId(R.string.M_MSG_WINDOW_PROCESS_CAMERA);
                        pd.setMessageId(R.string.M_MSG_WINDOW_CAMERA_PLAY_REC);

                        pd.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.M_NAME_WINDOW_OK,
                                new PopupDialog.PopupDialogCallback() {
                                    public void onClick() {
                                        enableFunctionMenu(15, true);
                                        setBLEStatus(MainActivity.BLEStatus.STANDBY);
                                        setMainActivityState(MainActivityState.Main);
                                    }
                                })
                        );

                        setMainActivityState(MainActivityState.Dialog);
                        pd.show(getSupportFragmentManager(), "CAMERA_BUSY");
                        break;
                    }

                    // After an access point reboot, the state only moves to WLAN_LAUNCHING and the
                    // function runs from the connect-success message. Otherwise the function runs
                    // at once on the camera network, or a handover starts.
                    if (isApReboot == true) {
                        setBLEStatus(BLEStatus.WLAN_LAUNCHING);
                    } else {
                        if (RemoteShooterUtil.isCameraApConnected(getCameraSSID())) {
                            execWLANFunction(m_wlanFunctionType);
                            m_wlanFunctionType = 0;
                        } else {
                            setBLEStatus(BLEStatus.WLAN_LAUNCHING);

                            PhotoGateUtil.writeLogBuildTypeDebug("Wifi HandOver");
                            enableFunctionMenu(getFunctionType(), false);
                            wifiHandOver(getCameraSSID(), serialNumber);
                        }
                    }
                    break;
                }

                // サービスの状態通知
                case 20: {
                    // Service status: logs the states, sets the receive notice and moves to
                    // WIFIHANDOVER or RESERVED to match what the service reports, disabling the
                    // menu on the top menu. With AP state 1, a finished connection is replayed as
                    // 101.
                    final String cameraLocalName = ((Bundle) msg.obj).getString("CameraLocalName");
                    final String cameraSerialNumber = ((Bundle) msg.obj).getString("CameraSerialNumber");
                    PhotoGateUtil.writeLog("MainActivity", "---> ServiceStatus:");
                    PhotoGateUtil.writeLog("MainActivity", "[ServiceStatus]    APState:" + getAPState());
                    PhotoGateUtil.writeLog("MainActivity", "[ServiceStatus]    transferState:" + getTransferState());
                    PhotoGateUtil.writeLog("MainActivity", "[ServiceStatus]    cameraLocalName:" + cameraLocalName);
                    PhotoGateUtil.writeLog("MainActivity", "[ServiceStatus]    cameraSerialNumber:" + cameraSerialNumber);
                    PhotoGateUtil.writeLog("MainActivity", "[ServiceStatus]    FFIRSDK Status:" + m_FFIRSDK.getStatus().toString());
                    PhotoGateUtil.writeLog("MainActivity", "<--- ServiceStatus:");

                    if (PhotoGateUtil.isAutoRecieve()) {
                        showAutoTransferStateMention(cameraSerialNumber, cameraLocalName, false);
                    } else if (getTransferState() == 0) {
                        showAutoTransferStateMention(cameraSerialNumber, cameraLocalName, false);
                    } else if (getAPState() == 3 || getTransferState() == 1) {
                        showAutoTransferStateMention(cameraSerialNumber, cameraLocalName, true);
                    }

                    if (m_ReservedPhotoReceiver == null) {
                        m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
                    }

                    // A transfer or AP state 3 while the SDK is not idle is treated as a running
                    // handover. The SSID comes from the camera or from preferences.
                    if ((getAPState() == 3 || getTransferState() == 1) && m_FFIRSDK.isStatus(ControlFFIR.Status.STANDBY) == false) {
                        setBLEStatus(BLEStatus.WIFIHANDOVER);
                        BTCameraData data = getTargetBTCameraData(cameraSerialNumber);
                        if (data != null) {
                            MainActivityRepository.INSTANCE.setCameraSSID(data.mSSID);
                        } else {
                            MainActivityRepository.INSTANCE.setCameraSSID(PhotoGateUtil.getCameraSSID());
                        }
                        if (getViewMode() == ViewMode.TOPMENU) {
                            enableFunctionMenu(0, false);
                        }
                    }

                    if (m_ReservedPhotoReceiver.isRunning() && !m_ReservedPhotoReceiver.isSuccessOpen()) {
                        setBLEStatus(BLEStatus.RESERVED);
                        if (getViewMode() == ViewMode.TOPMENU) {
                            enableFunctionMenu(0, false);
                        }
                    }

                    if (getAPState() == 1) {
                        if (m_FFIRSDK.isWiFiHandOverProcessing()) {
                            updateWiFiSearchStatusMessage(m_FFIRSDK.getStatus());
                            if (m_BLEStatus != BLEStatus.WLAN_LAUNCHING) {
                                setBLEStatus(BLEStatus.WIFIHANDOVER);
                            }
                            if (getViewMode() == ViewMode.TOPMENU) {
                                enableFunctionMenu(getFunctionType(), false);
                            }
                        } else if (m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE)) {
                            Message stopMsg = Message.obtain();
                            stopMsg.what = 101;
                            mHandler.sendMessage(stopMsg);
                        }
                    }

                    ((RemoteshooterApplication) getApplicationContext()).resetMainActivityBecomeForeGround();
                    break;
                }

                // メンション非表示
                case 25: {
                    // Notice cleared: the target's layout and the remote release button are
                    // redrawn.
                    mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_NONE, "", "");
                    BTCameraData data = getTargetBTCameraData(PhotoGateUtil.getCurrentBLETargetSerial(getApplicationContext()));
                    if (data != null) {
                        updateStatusLayout(data, true);
                    }
                    setRemoteReleaseButtonState(true);
                    break;
                }

                // Bluetooth OFF
                case 26: {
                    // Bluetooth off: the target's layout is redrawn and the Bluetooth-off notice
                    // shown.
                    BTCameraData data = getTargetBTCameraData(PhotoGateUtil.getCurrentBLETargetSerial(getApplicationContext()));
                    if (data != null) {
                        updateStatusLayout(data, true);
                    }
                    setRemoteReleaseButtonState(true);
                    mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_BLUETOOTH_OFF, "", "");
                    break;
                }

                // 自動転送状態のメンション表示
                case 27:
                case 28: {
                    // 27 shows and 28 hides the auto transfer notice for the camera in the bundle.
                    final String cameraLocalName = ((Bundle) msg.obj).getString("CameraLocalName");
                    final String cameraSerialNumber = ((Bundle) msg.obj).getString("CameraSerialNumber");
                    showAutoTransferStateMention(cameraSerialNumber, cameraLocalName, msg.what == 27);
                    break;
                }

                default:
                    break;
            }

            PhotoGateUtil.writeLog("MainActivity", "<-- BLEMessageHandler#handleMessage");
        }
    }// class BLEMessageHandler extends Handler


    /**
     * Dialog fragment with a fixed stop notice and one OK button that only closes it.
     */
    public static class StopReservedReceiveDialog extends DialogFragment {
        MainActivity m_Activity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.BLE_DLG_TITLE_RECEIVED_STOP);
            builder.setMessage(String.format("%s\n\n%s", this.getResources().getString(R.string.BLE_DLG_TEXT_RECEIVED_STOP), this.getResources().getString(R.string.STOP_AUTO_TRANSFER)));
            builder.setPositiveButton(R.string.COMMON_OK, null);
            return builder.create();
        }


        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                // Stores the host activity, which must be a MainActivity; any other host makes the
                // cast fail and a ClassCastException is thrown.
                m_Activity = (MainActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement NoticeDialogListener");
            }
        }
    }

}
