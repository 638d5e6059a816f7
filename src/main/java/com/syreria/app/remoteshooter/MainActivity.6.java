package com.syreria.app.remoteshooter;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.camera_registration.CameraInfo;
import com.syreria.app.remoteshooter.camera_registration.CategoryCameraInfoManager;
import com.syreria.app.remoteshooter.common.BaseAutoTransferActivity;
import com.syreria.app.remoteshooter.common.REDCameraInfo;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.component.AspectFrameLayout;
import com.syreria.app.remoteshooter.component.layout.RoundFrameLayout;
import com.syreria.app.remoteshooter.component.layout.RoundLinearLayout;
import com.syreria.app.remoteshooter.component.layout.RoundRelativeLayout;
import com.syreria.app.remoteshooter.component.mention.MentionLayout;
import com.syreria.app.remoteshooter.notification.AWSUtil;
import com.syreria.app.remoteshooter.notification.CameraRemoteNotificationManager;
import java.util.List;

public class MainActivity extends BaseAutoTransferActivity implements Handler.Callback,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private Handler mHandler = null;
    private ControlFFIR m_FFIRSDK;
    private MentionLayout mMentionView;
    private boolean mRemoteReleaseStarting;

    private boolean mRemoteReleaseEnding;

    // for WiFi 通知(キャンセル用)
    private boolean m_IsCancel;
    private ReservedPhotoReceiver m_ReservedPhotoReceiver;

    private boolean mPaused;
    private BTManagerReceiver mBTManagerReceiver;
    private ConnectReceiver mReceiver;

    private BroadcastReceiver screenStatusReceiver;

    // Wi-Fi設定待ちか？
    private boolean m_IsWaitWifiSetting = false;

    // Xappサポート対象外のBTカメラを選択したか？
    private boolean isShowXappSupportCameraSelected = false;

    // Activityを閉じる場合はカレントカメラを設定しない
    private static boolean mCloseActivity = false;

    public enum ViewMode {
        EXISTING, // 画像取り出しモード
        RESERVED_PHOTO_RECEIVE, //受信予約設定 and 受信モード
        TOPMENU,
    }

    private enum DialogStatus {
        INIT,
        DISPLAY_BALLOON,
        BALLOON_HIDE,
        DISPLAY_DIALOG,
    }

    /**
     * エラーのバルーン表示 種類
     */
    enum BalloonMode {
        BALLOON_MODE_FW, // FW
        BALLOON_MODE_AUTO_TRANSFER, // 自動転送
        BALLOON_MODE_REMOTE_RELEASE, // リモートリリース
        BALLOON_MODE_HIDE, // 非表示
        BALLOON_MODE_XAPP_SUPPORT, // XApp対象外カメラ
        BALLOON_MODE_REPAIRING_SUPPORT,
    }

    private int m_wlanFunctionType;

    private boolean isFWUpdateCheck;
    boolean isInitialCommandExecuted;
    private RemoteReleaseFragment mRemoteReleaseFragment;
    private boolean m_isReservedReceiveOpenApp;
    private boolean m_IsWifiSettingFromService;
    private boolean isXappBalloonHide;

    private boolean isInitStart;

    private DialogStatus dialogStatus;
    private DialogStatus lastStatus;

    @Override
    protected void onStart() {
        super.onStart();

        PhotoGateUtil.writeLog("MainActivity", "---> onStart");

        // Coming back from another activity, the state becomes RemoteRelease when a remote release
        // fragment is held, and Main otherwise.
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
            // Both receivers are created and registered only while their field is null. onStop
            // unregisters them and sets the fields back to null.
            mReceiver = new ConnectReceiver();
            IntentFilter filter2 = new IntentFilter();
            filter2.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            // Receiverの登録と、Intentフィルタの設定
            registerReceiver(mReceiver, filter2);

        }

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
        if (m_ReservedPhotoReceiver.isRunning()) {
            // 受信モード画像受信起動
            m_isReservedReceiveOpenApp = true;
        }

        // 起動時に常に実行
        {
            doInitialCommandWhenShowScreen();

            // && binds tighter than ||. The connection view shows when the receiver is idle in
            // RESERVED_PHOTO_RECEIVE mode, or whenever the Wi-Fi setting came from the service.
            // For example, with m_IsWifiSettingFromService true it shows in any view mode.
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
                // When the app was opened for reserved receive, the blind view covers the screen.
                // The connection view, name notification and scan are skipped.
                setBlindViewVisibility(View.VISIBLE);
            }

            // The wait flag is cleared before the SSID checks, so this block raises the alert at
            // most once per wait. The hand-over failure dialog being shown keeps the flag set.
            if (m_IsWaitWifiSetting
                    && (getTransferState() == 1
                    || getAPState() == 3)
                    && !MainActivityRepository.INSTANCE.isShowFailedHandOverDialog()) {
                // ハンドオーバー失敗ダイアログ確認中は除外
                m_IsWaitWifiSetting = false;

                m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();

                // A null or empty SSID falls back to the one stored by PhotoGateUtil before the
                // connection check.
                if (getCameraSSID() == null || getCameraSSID().equals("")) {
                    MainActivityRepository.INSTANCE.setCameraSSID(PhotoGateUtil.getCameraSSID());
                }

                // The alert is shown only when the device is not already on the camera's access
                // point.
                if (!RemoteShooterUtil.isCameraApConnected(getCameraSSID())) {
                    // カメラのSSIDに接続済みでない場合のみ表示
                    showAlertWlanConnectImpossible();
                }
            }

            // This runs after the block above may have cleared m_IsWaitWifiSetting. A wait that
            // ends during this start therefore still starts the scan here.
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

            if (getViewMode() == ViewMode.EXISTING) {
                if (m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE)) {
                    // With view mode EXISTING and ControlFFIR already at CONNECT_COMPLETE, message
                    // 101 is posted to mHandler. During a Wi-Fi hand-over, the search message is
                    // refreshed from the current status instead.
                    Message message = Message.obtain();
                    message.what = 101;
                    mHandler.sendMessage(message);
                } else if (m_FFIRSDK.isWiFiHandOverProcessing()) {
                    updateWiFiSearchStatusMessage(m_FFIRSDK.getStatus());
                }
            }
            updateTransferStateButtonState();

            // The mention area shows the location-off notice while location services are disabled,
            // and is cleared otherwise.
            if (!PermissionUtil.isLocationServiceEnable()) {
                mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_LOCATION_SERVICE_OFF, "", "");
            } else {
                mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_NONE, "", "");
            }

            // 新着画像アイコンの更新
            updateExistNewImageIcon();

            // メニュー更新情報の更新を確認
            updateExistNewMenueInfoIcon(false);

            // Restores the dialog state saved in onStop. lastStatus goes back to INIT so a later
            // start that saved nothing cannot reuse an old value.
            if (isXappBalloonHide) {
                dialogStatus = lastStatus;
                isXappBalloonHide = false;
                lastStatus = DialogStatus.INIT;
            } else {
                dialogStatus = DialogStatus.INIT;
            }

            if (Utils.INSTANCE.isDisplayFindReconnectREDCamera()) {
                showUpdateSupportedREDDialog();
            }

            if (Utils.INSTANCE.isDisplayNeedRePairingCamera()) {
                showRePairingREDCameraView();
            } else {
                closeReConnectREDCameraView();
            }

            // A null or empty list means no deleted bonding info, and no dialog is shown.
            List<REDCameraInfo> cameraList = Utils.INSTANCE.isExistsDeletedBondingInfo(getApplicationContext());
            if (cameraList != null && !cameraList.isEmpty()) {
                displayDeletePairingCameraDialog(this, cameraList);
            }

            // フォアグラウンド復帰時のアップデートチェック
            if (((RemoteshooterApplication) getApplicationContext()
                    .getApplicationContext())
                    .getAppStatus().equals(RemoteshooterApplication.AppStatus.RETURNED_TO_FOREGROUND)) {
                // isInitStart is cleared so doInitialCommandWhenShowScreen does not create the
                // update timer. On this path the timer is created in the download callback
                // instead.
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

                        // The exception is not inspected. The timer is created and the URL is
                        // rechecked whether or not the download failed.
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
     * True if the pairing list has at least one entry or no-product camera data exists. A null
     * list with no such data gives false.
     */
    private boolean hasPairingCamera() {
        return (getPairingCameraObj() != null && getPairingCameraObj().size() != 0) ||
                !(BTManagerUtil.getNoProductCameraData() == null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
        // Clearing this lets the next onStart or onResume send the status and pairing requests
        // again. In a normal start then resume, the second call finds it set and returns.
        isInitialCommandExecuted = false;
        // 画面のみクローズ
        m_FFIRSDK.SetServiceOnly(true);
    }


    @Override
    protected void onStop() {
        super.onStop();
// Handlerのクリア
        PhotoGateUtil.m_MainHandler = null;

        // Only a hidden balloon or an open dialog is saved across the stop. onStart puts it back
        // through isXappBalloonHide and lastStatus, while any other state starts again from INIT.
        if (dialogStatus == DialogStatus.BALLOON_HIDE
                || dialogStatus == DialogStatus.DISPLAY_DIALOG) {
            isXappBalloonHide = true;
            lastStatus = dialogStatus;
        }

        //GA
        TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.MENU_VIEW);

        // 通知設定
        CameraRemoteNotificationManager.getInstance().setChannels(getApplicationContext(), PhotoGateUtil.getName());

        // When m_wlanFunctionType is not 0, both receivers stay registered through the stop.
        // onStart registers them only while the fields are null, so the next start does not
        // register them a second time.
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
            // The service receives shooting_S1_S0 with empty name and value arrays each time the
            // activity is destroyed.
            super.onDestroy();
            String param = "shooting_S1_S0";
            {
                startLocalService(param, new String[0], new String[0]);
            }
        }

        {
            // screenStatusReceiver is unregistered on every destroy, so it must be registered by
            // then.
            unregisterReceiver(screenStatusReceiver);
        }

        PermissionUtil.dismissDlg();

        {
            // カレントカメラを設定
            if (!mCloseActivity) {
                // mCloseActivity is static, so a value set by one instance also decides this step
                // for later instances.
                PhotoGateUtil.setCurrentBLETarget(getCurrentSerial());
            }
        }

        isShowXappSupportCameraSelected = false;

        // Reset so no saved dialog state survives the activity, and the update timer and dialog
        // are torn down with it.
        dialogStatus = DialogStatus.INIT;
        stopUpdateInfoTimer();
        closeUpdateDialog(true);

        // アップデートダイアログ情報の破棄
        Utils.INSTANCE.clearUpdateDialogInfo();

    }

    @Override
    protected void onResume() {

        PhotoGateUtil.writeLog("MainActivity", "---> onResume");

        super.onResume();
        mPaused = false;
        isShowXappSupportCameraSelected = false;
        // 常に実行する処理
        {
            doInitialCommandWhenShowScreen();

            // リモートリリース開始待ちの場合のみ実行する処理。
            if (mRemoteReleaseStarting && mRemoteReleaseFragment != null) {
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

            // The end flag is cleared even when there is no fragment to remove. The removal is not
            // added to the back stack.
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
            m_FFIRSDK.SetReservedReceive(true);
            // In reserved photo receive mode mHandler is not handed to ControlFFIR, so its
            // messages do not reach this screen.
            if (!m_isReservedReceiveOpenApp && !m_ReservedPhotoReceiver.isRunning()) {
                m_FFIRSDK.SetHandler(mHandler);
            }
            // サービスの有効化
            m_FFIRSDK.SetServiceOnly(false);

            if (BTManagerUtil.getNoProductCameraData() != null) {
                updateWiFiSSIDForNoProductCamera();
            }
        }

        PhotoGateUtil.writeLog("MainActivity", "<--- onResume");
    }

    /**
     * Sends getServiceStatus and getPairingCamera at most once until onPause clears
     * isInitialCommandExecuted. It creates the update timer only on the first call while
     * isInitStart is set.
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

    private void cancel() {
        // 検出のキャンセル
        m_FFIRSDK.CancelDetect();
        // The cancel flag is set before the status moves to STANDBY.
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
        // Visible only for a BLE-capable camera whose category entry, or, with no entry, the BLE
        // flag itself, allows remote release. Location services off disables the button. A
        // protocol below 2.0 disables it and shows the balloon. Otherwise it follows isConnected,
        // except that Bluetooth off always enables it.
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
                    // For example, a camera reporting 1.5 stays disabled even when connected.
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

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        findViewById(R.id.remoteReleaseLayout).setVisibility(visibleFlag ? View.VISIBLE : View.INVISIBLE);
        // The button is enabled only when both the caller's flag and the computed state are true.
        setRemoteReleaseButtonEnable((!enable || !enableFlag) ? false : true);
    }

    private void setRemoteReleaseButtonEnable(boolean enabled) {
        findViewById(R.id.remoteReleaseButton).setEnabled(enabled);
        setayoutEnable(enabled,
                (AspectFrameLayout) findViewById(R.id.remoteReleaseBase),
                (AppCompatTextView) findViewById(R.id.textRemoteRelease),
                (ImageView) findViewById(R.id.iconRemoteRelease));
    }

    private void setPhotoReceiverLayoutEnable(boolean receivingFlag, boolean showRemoteReleaseButton) {
        // With the remote release button shown, no background view is passed and the non-round
        // text and icon are styled. Without it, the round variants are styled.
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

    private void setPhotoViewerLayoutEnable(boolean showImageFlag, boolean showRemoteReleaseButton) {
        // The round layout is used without the remote release button, and the base frame is used
        // with it.
        setayoutEnable(showImageFlag,
                !showRemoteReleaseButton?(RoundRelativeLayout) findViewById(R.id.photoViewerRoundLayout):(RoundFrameLayout)findViewById(R.id.photoViewerBase),
                !showRemoteReleaseButton?(AppCompatTextView) findViewById(R.id.textPhotoViewerRound):(AppCompatTextView) findViewById(R.id.textPhotoViewer),
                !showRemoteReleaseButton?(ImageView) findViewById(R.id.iconPhotoViewerRound):(ImageView) findViewById(R.id.iconPhotoViewer));
    }

    /**
     * textView and iconImageView must not be null. backgroundView may be null, and a type outside
     * the four listed is left untouched. Enabled sets text #B2B2B2 and icon alpha 1.0, and
     * disabled sets #333333 and 0.5.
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
                    ((RoundRelativeLayout) backgroundView).setLayoutEnable(true);
                } else if (backgroundView instanceof RoundFrameLayout) {
                    ((RoundFrameLayout) backgroundView).setLayoutEnable(true);
                } else if (backgroundView instanceof RoundLinearLayout) {
                    ((RoundLinearLayout) backgroundView).setLayoutEnable(true);
                }
            }
            textView.setTextColor(Color.parseColor("#333333"));
            iconImageView.setAlpha(0.5f);
        }
    }

}
