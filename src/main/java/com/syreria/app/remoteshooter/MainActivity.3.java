package com.syreria.app.remoteshooter;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;
import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.camera_registration.CameraInfo;
import com.syreria.app.remoteshooter.camera_registration.CategoryCameraInfoManager;
import com.syreria.app.remoteshooter.common.BaseAutoTransferActivity;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.component.AspectFrameLayout;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.connectWait.NavigateView;
import com.syreria.app.remoteshooter.component.loading.LoadingView;
import com.syreria.app.remoteshooter.component.mention.MentionLayout;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;

import java.util.ArrayList;

/**
 * Home screen of the app. It owns the remote release flip between the function panel and
 * RemoteReleaseFragment, the reserved photo receive status panel and the auto transfer switch, and
 * it handles messages through mHandler.
 */
public class MainActivity extends BaseAutoTransferActivity implements Handler.Callback, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Static, so it is shared by every instance. It is reset on each onCreate and set only when
     * the activity is opened with the CloseActivity extra.
     */
    private static boolean mCloseActivity = false;
    private MentionLayout mMentionView;
    private Handler mHandler;
    private boolean mRemoteReleaseStarting;
    private boolean mRemoteReleaseEnding;
    private RemoteReleaseFragment mRemoteReleaseFragment;
    private boolean isLaunchedFromInitializedActivity;

    private ControlFFIR m_FFIRSDK;
    private ReservedPhotoReceiver m_ReservedPhotoReceiver;

    private LinearLayout m_ReserveStatusLayout;
    private LinearLayout m_LinearLayoutReservedPhotoReceive;
    private TextView m_TextViewNumberOfFrames;
    private ProgressBar m_ProgressBarReservedPhotoCount;
    private CustomButton m_StopReceivingButton;

    private boolean m_IsWifiSettingFromService;

    private boolean m_isReservedReceiveOpenApp;
    private BroadcastReceiver screenStatusReceiver;

    private boolean isDisplayUpdateDialog;
    private DialogStatus dialogStatus;
    private boolean bShowForcedUpdateDialog;
    private boolean mPaused;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhotoGateUtil.writeLog("MainActivity", "onCreate");
        initWifiHandoverActivity();
        initAutoTransferActivity();
        BTManagerRepository.INSTANCE.setCurrentSerial("");
        // Register for screen on/off broadcasts.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_SCREEN_OFF);
        iFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenStatusReceiver, iFilter);
        m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
        mCloseActivity = false;
        MainActivityRepository.INSTANCE.setShowFailedHandOverDialog(false);
        if (MainActivityRepository.INSTANCE.getPairingCameraObj() == null) {
            MainActivityRepository.INSTANCE.setPairingCameraObj(new ArrayList<>());
        }

        m_isReservedReceiveOpenApp = false;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            m_IsWifiSettingFromService = bundle.getBoolean("ReservedReceiveInService", false);
            m_isReservedReceiveOpenApp = bundle.getBoolean("OpenApp", false);
            isLaunchedFromInitializedActivity = bundle.getBoolean("launchFromInitializedActivity", false);
            // APP_FIN true ends the app before mHandler is created. Nothing below runs.
            if (bundle.containsKey("APP_FIN")) {
                if (bundle.getBoolean("APP_FIN")) {
                    PhotoGateUtil.writeLog("MainActivity", "APP_FIN is true. -> finish Camera Remote Application.");
                    finishApplication();
                    return;
                }
            }
        }
        mHandler = new Handler(this);

        m_FFIRSDK = ControlFFIR.GetInstance();
        m_FFIRSDK.SetActivity(this);
        // The SDK gets this handler only when the app was not opened for reserved receive and no
        // reserved receive is running.
        if (!m_isReservedReceiveOpenApp && !m_ReservedPhotoReceiver.isRunning()) {
            m_FFIRSDK.SetHandler(mHandler);
        }

        // Any exception in the setup below is only logged. onCreate then completes with the UI set
        // up only as far as it got.
        try {
            // GoogleAnalyticsの更新
            TraceUtility.sendAllTrace(this);

            // Without the required permissions the activity finishes and the process is killed.
            // The return is reached only if the kill has not yet taken effect.
            boolean bRtn = PermissionUtil.permissionCheck(getApplicationContext());
            if (!bRtn) {
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }

            // レイアウトを適用
            setContentView(R.layout.main);

            if (PhotoGateUtil.isTablet(getApplicationContext())) {
                // タブレット用のレイアウト調整
                // ステータスエリアの左右マージンの調整
                LinearLayout.LayoutParams layoutParamsMarginLeft = (LinearLayout.LayoutParams) findViewById(R.id.leftStatusVerticalSpacer).getLayoutParams();
                // The weights are 14 + 72 + 14 = 100, so on tablets the status content reads as 72
                // % of the row and each margin as 14 %.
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

            if (PhotoGateUtil.getDebugMode()) {
                // アプリはデバッグ版
                // タイトルバーのバージョン表示を行う
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // The version is appended to the title only in debug mode.
                setTitle(getText(R.string.app_name) + "                                         " + "Ver:" + packageInfo.versionName);
            }

            ScreenTitle screenTitle = (ScreenTitle) findViewById(R.id.screenTitle);
            screenTitle.setScreenTitleDelegat(new ScreenTitleDelagetAction());
            screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_HOME, "");

            mMentionView = (MentionLayout) findViewById(R.id.mentionView);
            mMentionView.setDelegat(new MentionDelagetAction());

            findViewById(R.id.baloonBaseLayout).setOnClickListener(new BaloonBaseClickListener());
            findViewById(R.id.imageViewNotPaired).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIUtils.preventDoubleClick(view);
                    doShowParingView(false);
                }
            });
            // Returning true consumes every touch, so views behind the reserved receive panel get
            // none.
            findViewById(R.id.linearLayoutReservedPhotoReceive).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });

            // The blind view swallows all touches. It starts visible, which blocks input on the
            // screen beneath it.
            findViewById(R.id.blindView).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            setBlindViewVisibility(View.VISIBLE);

            LoadingView loadingView = (LoadingView) findViewById(R.id.loadingView);
            loadingView.setUpperTextId(R.string.M_TITLE_WINDOW_CONNECT);
            loadingView.setUnderTextid(R.string.M_MSG_WINDOW_WAIT);

            NavigateView navigateView = (NavigateView) findViewById(R.id.wifiNavigateView);
            navigateView.setTitleDelegate(new ScreenTitleDelagetAction());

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

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears the notification posted under the id R.string.app_name.
            notificationManager.cancel(R.string.app_name);
            // Static references to this activity and its handler, reachable from outside the
            // activity.
            RemoteShooterUtil.m_Context = this;
            RemoteShooterUtil.m_TopMenuHandler = mHandler;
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
                    if (targetCamera == null) {
                        // ターゲットがない場合
                        PhotoGateUtil.writeLog("MainActivity", "Target Camera is not selected. launch RemoteRelease Failed.");
                        return;
                    }
                    CameraInfo cameraInfo = CategoryCameraInfoManager.getInstance().getCameraInfoWithProductName(targetCamera.mCameraProductName);
                    // リモートリリース対応カメラか確認
                    int compareResult = 0;
                    if (cameraInfo == null) {
                        // Maps the BLE protocol version to -1, 0 or 1 against version 2. For
                        // example, version 1 gives -1, 2 gives 0 and 3 gives 1. An unknown product
                        // name is always mapped this way.
                        compareResult = targetCamera.mBleProtocolVersion < 2 ? -1 : (targetCamera.mBleProtocolVersion == 2) ? 0 : 1;
                    } else {
                        // For a known product the mapping applies only if it supports remote
                        // release and is a BLE camera. Otherwise compareResult stays 0.
                        if (cameraInfo.isbSupportRemoteReleaseFunc() && targetCamera.isBLESupportCamera()) {
                            compareResult = targetCamera.mBleProtocolVersion < 2 ? -1 : (targetCamera.mBleProtocolVersion == 2) ? 0 : 1;
                        }
                    }

                    // BluetoothがONかチェック
                    if (!RemoteShooterUtil.isBluetoothOn()) { // Bluetoothが無効化されている場合
                        // ポップアップを表示する
                        PopupDialog dialog = new PopupDialog();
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

                    // A target that is not connected greys out the remote release tile and does
                    // not open the screen.
                    if (!targetCamera.isConnected()) {
                        // カメラと接続されていない場合
                        // 画面リリースを無効化
                        setayoutEnable(false, (AspectFrameLayout) findViewById(R.id.remoteReleaseBase),
                                (AppCompatTextView) findViewById(R.id.textRemoteRelease), (ImageView) findViewById(R.id.iconRemoteRelease));
                        return;
                    }
                    enableFunctionMenu(getFunctionType(), false);
                    PhotoGateUtil.writeLog("MainActivity", "リモートリリーズに遷移");
                    setMainActivityState(MainActivityState.RemoteRelease);
                    // Reserved receive stays off for as long as remote release is shown.
                    m_FFIRSDK.SetReservedReceive(false);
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
                            // The camera distance is scaled by display density so the flip looks
                            // the same on every screen. At density 2.0 this is 16000.
                            currentView.setCameraDistance(8000 * scale);

                            Animator animatorOut = AnimatorInflater.loadAnimator(MainActivity.this, R.animator.flip_out_animation);
                            // アニメーションの終了時の動作
                            animatorOut.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // Removal is skipped while paused for the same commit rule.
                                    // mRemoteReleaseEnding then stays true and the fragment stays
                                    // attached, but dialogStatus and the camera screen below are
                                    // still updated.
                                    if (!mPaused) {
                                        // フラグメントの削除
                                        FragmentTransaction bf = getSupportFragmentManager().beginTransaction();
                                        bf.remove(mRemoteReleaseFragment);
                                        bf.commit();
                                        // Cleared only after the remove is committed, so the start
                                        // animation's null check sees the finished state.
                                        mRemoteReleaseFragment = null;
                                        FrameLayout currentView = (FrameLayout) findViewById(R.id.main_function_panel);
                                        // Inを開始
                                        Animator animatorIn = AnimatorInflater.loadAnimator(MainActivity.this, R.animator.flip_in_animation);
                                        animatorIn.setTarget(currentView);
                                        animatorIn.start();
                                        mRemoteReleaseEnding = false;
                                    }
                                    dialogStatus = DialogStatus.INIT;
                                    // Runs whether or not the fragment was removed.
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
                    // Set before the flip-out starts and cleared only in onAnimationEnd once the
                    // fragment is committed. It marks the window in which the panel is
                    // half-flipped.
                    mRemoteReleaseStarting = true;
                    FrameLayout currentView = (FrameLayout) findViewById(R.id.main_function_panel);
                    final float scale = getResources().getDisplayMetrics().density;
                    // Same density-scaled distance as the finish path, so both flips share one
                    // perspective.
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
                            // The fragment is committed only while not paused, because committing
                            // a transaction after the state is saved throws. If paused,
                            // mRemoteReleaseStarting stays true and no flip-in runs.
                            if (mRemoteReleaseFragment != null && !mPaused) {
                                // フラグメントの設定
                                FragmentTransaction bf = getSupportFragmentManager().beginTransaction();
                                bf.replace(R.id.main_function, mRemoteReleaseFragment);
                                // On the back stack, so Back pops the remote release screen as
                                // well as the finish callback.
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
            name.setText(PhotoGateUtil.getName());

            // 宛先表示
            setCameraSSIDName("");

            m_ReserveStatusLayout = (LinearLayout) findViewById(R.id.reserveStatusLayout);
            m_LinearLayoutReservedPhotoReceive = (LinearLayout) findViewById(R.id.linearLayoutReservedPhotoReceive);
            m_TextViewNumberOfFrames = (TextView) findViewById(R.id.textViewNumberOfFrames);
            m_ProgressBarReservedPhotoCount = (ProgressBar) findViewById(R.id.progressImageReceived);
            m_StopReceivingButton = (CustomButton) findViewById(R.id.buttonStopReceiving);
            m_StopReceivingButton.setCallback(new CustomButton.CustomButtonCallback() {
                @Override
                public void onClick(CustomButton button) {
                    UIUtils.preventDoubleClick(button);
                    // The button is disabled before stopping, so repeat taps cannot stop twice.
                    m_StopReceivingButton.setEnabled(false);

                    // GAトラック送信
                    TraceUtility.sendTraceCategoryWithEvent(MainActivity.this,
                            TraceDefinition.GACategory.RESERVEDPHOTORECEIVER,
                            TraceDefinition.GAAction.RESERVEDPHOTORECEIVER_RECEIVE_STOP_BUTTON,
                            null);

                    // The singleton is fetched again if the field is null.
                    if (MainActivity.this.m_ReservedPhotoReceiver == null) {
                        MainActivity.this.m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
                    }
                    // All of this runs only while reserved receive is running. The indicator is
                    // brought to front to cover the screen during the stop.
                    if (MainActivity.this.m_ReservedPhotoReceiver.isRunning()) {
                        findViewById(R.id.alternativeIndicatorLayout).setVisibility(View.VISIBLE);
                        findViewById(R.id.alternativeIndicatorLayout).bringToFront();

                        MainActivity.this.m_ReservedPhotoReceiver.stopReceiving(MainActivity.this);

                        // The force-mode startup service is released only when the normal startup
                        // service is off and force mode is on.
                        if (!PhotoGateUtil.isStartUpService() && PhotoGateUtil.isStartUpServiceForceMode(getApplicationContext())) {
                            // 強制起動のサービス停止
                            startLocalService("actionReleaseStartUpServiceForceMode",
                                    new String[]{},
                                    new String[]{});
                        }
                    }
                }
            });

            // Opened from the service for Wi-Fi setup, the BLE status becomes RESERVED and the
            // WLAN alert is shown.
            if (m_IsWifiSettingFromService) {
                setBLEStatus(BLEStatus.RESERVED);
                showAlertWlanConnectImpossible();
            }
            // The reserved receive view is shown if the app was opened for it or a reserved
            // receive session is already open.
            if (m_isReservedReceiveOpenApp || m_ReservedPhotoReceiver.isSuccessOpen()) {
                // 予約受信の途中
                showReservedPhotoReceiveView();
            }

            // This path moves the task to the back and returns early. PhotoGateUtil.m_MainHandler
            // is then not set, and the indicator and reconnect panels keep their layout
            // visibility.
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
            findViewById(R.id.need_reconnect_panel).setVisibility(View.GONE);
        } catch (Exception e) {
            PhotoGateUtil.writeLog("メイン", e);
        }
    }

    /**
     * Tracks the balloon and dialog flow on the home screen. The remote release finish path resets
     * it to INIT.
     */
    private enum DialogStatus {
        INIT,
        DISPLAY_BALLOON,
        BALLOON_HIDE,
        DISPLAY_DIALOG
    }

    private enum BLEStatus {
        STANDBY,        // 待受状態
        PAIRING,        // ペアリング中
        WIFIHANDOVER,    // WiFiハンドオーバー実行中
        RESERVED,       // 予約受信待受中
        WLAN_LAUNCHING
    }

    enum BalloonMode {
        BALLOON_MODE_FW,
        BALLOON_MODE_AUTO_TRANSFER,
        BALLOON_MODE_REMOTE_RELEASE,
        BALLOON_MODE_HIDE,
        BALLOON_MODE_XAPP_SUPPORT,
        BALLOON_MODE_REPAIRING_SUPPORT,
    }

    /**
     * Tapping the balloon hides it, turns reserved receive back on and records BALLOON_HIDE.
     */
    private class BaloonBaseClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // バルーンを非表示
            showBaloonView(BalloonMode.BALLOON_MODE_HIDE);
            m_FFIRSDK.SetReservedReceive(true);
            dialogStatus = DialogStatus.BALLOON_HIDE;
        }

    }

}
