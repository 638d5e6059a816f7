/*
 * Runs the camera pairing screen. It asks BTManagerService to scan for, register, pair and unpair
 * cameras by sending start-service intents, and BTManagerReceiver passes the service's broadcast
 * replies to the inner BLEMessageHandler. ViewMode records which panel or dialog is current and
 * BLEStatus records the Bluetooth phase, and most message cases check both before they act. A scan
 * timeout timer started by startScan opens the not-found dialog if no camera has been listed after
 * 10 seconds. The shared ControlFFIR instance gets this activity and its Handler on create and on
 * resume, and its status is changed only through setStatus. While a re-pairing confirmation is
 * pending, tracked in the display field, startScan does nothing until the user picks an action.
 */
package com.syreria.app.remoteshooter.camera_registration;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.syreria.app.analytics.firebaseanalytics.FirebaseEventHandler;
import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.BTCamera;
import com.syreria.app.remoteshooter.BTCameraData;
import com.syreria.app.remoteshooter.BTManagerReceiver;
import com.syreria.app.remoteshooter.BTManagerRepository;
import com.syreria.app.remoteshooter.BTManagerService;
import com.syreria.app.remoteshooter.BTManagerUtil;
import com.syreria.app.remoteshooter.ParingCameraListItem;
import com.syreria.app.remoteshooter.PermissionUtil;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.RemoteShooterUtil;
import com.syreria.app.remoteshooter.RemoteshooterApplication;
import com.syreria.app.remoteshooter.common.REDCameraInfo;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.component.BottomConnectView;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.GifView;
import com.syreria.app.remoteshooter.component.dialog.DeleteConfirmDialogDelegate;
import com.syreria.app.remoteshooter.component.dialog.DeleteConfirmDialogManager;
import com.syreria.app.remoteshooter.component.list.CustomListInfo;
import com.syreria.app.remoteshooter.component.loading.LoadingDialog;
import com.syreria.app.remoteshooter.component.loading.LoadingView;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;
import com.syreria.app.remoteshooter.notification.CameraRemoteNotificationManager;
import com.syreria.app.remoteshooter.notification.NotificationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * カメラペアリング画面
 *
 */
public class PairingCameraActivity extends AppCompatActivity implements Handler.Callback, ActivityCompat.OnRequestPermissionsResultCallback, DeleteConfirmDialogDelegate {
    private final String LOG_TAG = PairingCameraActivity.class.getSimpleName();

    // カメラ接続状態
    private final int EVENTTYPE_CONNECT_SUCCESS = 101; // 接続中カメラ発見
    /**
     * These event codes share the handleMessage switch with the literal codes 106, 7, 9 and 8, so
     * their values must stay distinct from every case label there.
     */
    private final int EVENTTYPE_CONNECT_FAILED = 102; // BLE一度接続したが切れた

    /**
     * This field is static, so it is shared by every instance of this activity. While it is
     * non-null, showUpdateSupportedREDDialog will not show a second dialog and startScan will not
     * scan. closeUpdateSupportedREDDialog and onDestroy set it back to null.
     */
    private static AlertDialog updateSupportedREDDialog;

    /**
     * Main-thread handler whose messages go to this class's handleMessage. It is also handed to
     * ControlFFIR, RemoteShooterUtil.m_TopMenuHandler and PhotoGateUtil.m_MainHandler.
     * showConnectionView replaces it, and any older Handler still delivers to the same callback
     * because each one is built with this activity.
     */
    private Handler mHandler;

    // 画面モード
    enum ViewMode {
        INITIAL,                // 初期画面
        EXISTING,               // 既存カメラ画面
        PAIRING_SEARCH,         // BLEカメラ検索画面
        PAIRING_ERROR_SCAN,     // カメラが見つからない時の表示
        PAIRING_ERROR_PAIR,     // カメラのペアリングに失敗した時の表示
        PAIRING_DETECTED,       // 未ペアリングカメラを受信したらの画面
        PAIRING_COMPLETE,       // ペアリング完了画面
        PAIRING_WAIT,           // ペアリング待機画面(REDカメラ用)
        PAIRING_CANCEL,         // ペアリングキャンセルダイアログ(REDカメラ用)
        PAIRING_ERROR_BLE,      // BLE接続できなかった
        TOPMENU,                // Camera Controller画面
    }
    /**
     * Current panel or dialog. onBack ignores the back key in PAIRING_COMPLETE and PAIRING_WAIT,
     * and showScanError and showFailedPairing return early once pairing is complete.
     */
    private ViewMode mViewMode = ViewMode.INITIAL;
    /**
     * Holds the mode that was active before the top menu. showFunctionMenu copies mViewMode here
     * only when leaving a mode other than TOPMENU, so showing the menu again does not overwrite it
     * with TOPMENU.
     */
    private ViewMode mPrevViewMode = ViewMode.INITIAL;

    private enum BLEStatus {
        STANDBY,        // アイドル
        PAIRING,         // ペアリング中
        WIFI_HAND_OVER, // Wifi切り替え中
        WLAN_LAUNCHING //WLAN Launching
    }
    /**
     * PAIRING is required before list updates (case 3) and RED detection (case 29) take effect.
     * WIFI_HAND_OVER and WLAN_LAUNCHING send search-complete and connect-success messages down
     * their hand-over branches.
     */
    private BLEStatus m_BLEStatus = BLEStatus.STANDBY;

    /**
     * Value in milliseconds, used as both the delay and the period of the scan timer. The timer
     * task cancels the timer on its first run, so it fires once, 10 s after startScan.
     */
    private final int BLE_SCANNING_TIMEOUT = 10*1000;
    /**
     * BLEのscan状態監視用タイマー
     */
    private Timer BLEScanningTimer;

    private ScreenStatusReceiver mScreenStatusReceiver;
    private BTManagerReceiver mBTManagerReceiver;

    // ダイアログ
    // エラーダイアログ（カメラが見つからない時)
    private PopupDialog mDialogScanError;
    // エラーダイアログ（ペアリングに失敗)
    private PopupDialog mDialogPairingError;
    // エラーダイアログ（BLE接続に失敗)
    private PopupDialog mDialogBLEError;
    // エラーダイアログ（REDカメラのペアリングキャンセル)
    private PopupDialog mDialogPairingCancel;
    // ペアリング処理中画面
    private LoadingDialog mPairingIndicator;

    /**
     * Created by the first detected-camera message (case 5) and refilled in place after that. Case
     * 3 calls clear and addAll on it directly, so it relies on case 5 having created it.
     */
    private BleCameraListItemAdapter mDetectedCameraAdapter;

    // 画面
    private ScreenTitle mScreenTitle;
    private ListView m_ListViewDetectedCamera;
    private GifView mGifViewSearch;

    /**
     * Taken from the obj of a search-complete message. It is empty until then, and
     * getFunctionTypeBySsid and isCameraApConnected read it.
     */
    private String m_CameraSSID = "";

    // 通信系
    // contorolFFIR取得
    private ControlFFIR m_FFIRSDK;
    /**
     * While this is true, the next search-complete message puts ControlFFIR back to STANDBY
     * instead of recording a result. Each branch that finds it true resets it, and
     * showConnectionView resets it as well.
     */
    private boolean m_IsCancel = false;
    /**
     * Set when a search ends with arg1 equal to 0. showConnectionView sends one error trace for it
     * and then clears it.
     */
    private boolean isSearchFailed = false;
    private boolean isREDCameraPairing = false; // REDカメラのペアリングかどうか
    private int m_FunctionType = 0;
    /**
     * The type last passed to showCameraStatus. It starts as Wi-Fi and becomes BT when a BLE
     * connect-success message (case 9) arrives.
     */
    private int m_ConnectType = PhotoGateUtil.CONNECT_TYPE_WIFI;

    // 操作中のカメラシリアルNo
    private String m_CameraSerialNumber = "";

    // カメラ情報
    private String mCompleteCameraSerial;
    // BLEで扱う登録されたカメラ
    private BTCameraData mRegisterBtCameraData;
    /**
     * Serial from the TargetSerial extra of the connect-success bundle. It is the camera just
     * registered, and disconnect handling compares against it.
     */
    private String mRegisterCameraSerial = "";
    /**
     * The serial PhotoGateUtil held as the current BLE target just before case 9 replaces it with
     * mRegisterCameraSerial. When started from home, the Next button removes pairing data for this
     * serial.
     */
    private String mSelectedCameraSerial = "";

    // BLEPairing情報
    private ArrayList<BTCameraData> mPairingCameraObj;

    // 生成時のモード情報
    private UIUtils.MoveScreenMode mMoveScreenMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "OnCreate");
        initialize();
    }

    /**
     * Connects the shared singletons to this activity, inflates the layout and attaches listeners
     * to the list, help, next, other-camera and cancel controls. It then observes the repository
     * flag that opens the re-pairing dialog. Any exception is written to the log and swallowed, so
     * a failure part-way through leaves the later views without listeners.
     */
    private void initialize() {
        // Starts as an empty list so that removeCameraData, called from the Next button, can
        // iterate before any connect message has filled it.
        mPairingCameraObj = new ArrayList<>();
        // ハンドラ生成
        mHandler = new Handler(this);

        m_FFIRSDK = ControlFFIR.GetInstance();
        m_FFIRSDK.SetActivity(this);
        // ControlFFIR posts its events to this handler. onResume sets the activity and the handler
        // again each time the screen returns.
        m_FFIRSDK.SetHandler(mHandler);
        // The move mode decides where the Next, Other-camera, Cancel and error-dialog actions
        // navigate. MoveScreenMode_StartPairingFromHome sends them to the screen built by
        // createNextScreenIntent.
        mMoveScreenMode = UIUtils.getMoveScreenModeFromIntent(getIntent());

        try {
            PhotoGateUtil.writeLog(LOG_TAG, "initialize");

            //Start analytic logs sending
            TraceUtility.sendAllTrace(this);

            setContentView(R.layout.activity_pairing_camera);
            // The backup is taken before m_TopMenuHandler is replaced with this screen's handler,
            // and onStop calls restoreTopMenuHandler to undo the swap.
            RemoteShooterUtil.backupTopMenuHandler();
            RemoteShooterUtil.m_Context = this;
            RemoteShooterUtil.m_TopMenuHandler = mHandler;

            // カメラ取得
            CameraInfo cameraInfo = CategoryCameraInfoManager.getInstance().getCameraInfo();
            // Falls back to the selected camera when the category manager has none. If both return
            // null, getProductName throws and the catch below stops initialization at that point.
            if (cameraInfo == null) {
                cameraInfo = PhotoGateUtil.getSelectCameraInfo(getApplicationContext());
            }
            String cameraNameForCurrent = cameraInfo.getProductName();

            // REDカメラのペアリングか
            isREDCameraPairing = getIntent().getBooleanExtra("isREDCameraPairing", false);

            {
                // スクリーンタイトル
                mScreenTitle = (ScreenTitle) findViewById(R.id.screenTitle);
                // The title bar's back action goes to onBack, so it follows the same rules as the
                // system back key.
                mScreenTitle.setScreenTitleDelegat(new ScreenTitleDelegateAction());
                mScreenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_CAMERA_CHECK, "");
            }
            {
                TextView textView = (TextView) findViewById(R.id.textTitlePairing);
                // Both texts are format strings filled with the product name of the current
                // camera.
                textView.setText(String.format(getString(R.string.M_TITLE_CONNECT_PAIRLINGSTART_2), cameraNameForCurrent));
                textView = (TextView) findViewById(R.id.textMessage);
                textView.setText(String.format(getString(R.string.M_MSG_CONNECT_SELECT_CAMERA), cameraNameForCurrent));
            }
            {
                // 検索中アニメーションのセット
                mGifViewSearch = (GifView)findViewById(R.id.gifViewSearch);
                // post runs start on the UI thread after the view has been attached, not during
                // layout inflation.
                mGifViewSearch.post(new Runnable() {
                    @Override
                    public void run() {
                        mGifViewSearch.start();
                    }
                });
            }
            {
                // LISTViewのセット
                m_ListViewDetectedCamera = (ListView)findViewById(R.id.listDetectedCamera);
                // For RED pairing the list is hidden and has no click listener. The camera is
                // chosen through the RED-detect message (case 29) instead.
                if (isREDCameraPairing) {
                    // REDカメラのペアリング時はListViewを非表示
                    m_ListViewDetectedCamera.setVisibility(View.INVISIBLE);
                } else {
                    m_ListViewDetectedCamera.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Disabling the list blocks a second tap while registration runs. It
                            // is enabled again by a disconnect message (case 11) or by the
                            // invalid-camera flag in case 5.
                            m_ListViewDetectedCamera.setEnabled(false);
                            ListView list = (ListView) parent;
                            ParingCameraListItem item = (ParingCameraListItem) list.getAdapter().getItem(position);
                            View target = m_ListViewDetectedCamera.getChildAt(position);
                            // The item is marked selected and its row is rebound through the
                            // adapter, so the row redraws without a full list refresh.
                            item.setSelect(true);
                            m_ListViewDetectedCamera.getAdapter().getView(position, target, m_ListViewDetectedCamera);

                            // The result of registration comes back as BLEMessageHandler case 9 on
                            // success or case 11 on disconnect.
                            registerPairing(item.getCameraName(), item.getSerialNumber());
                        }
                    });
                }
            }
            {
                // ヘルプ画面に飛ぶ
                View buttonHelp = findViewById(R.id.buttonHelp);
                // Stops the scan and its timer before leaving, so the timeout cannot open the
                // not-found dialog while help is showing.
                buttonHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UIUtils.preventDoubleClick(view);

                        stopScan();
                        unregisterReceiver();
                        UIUtils.moveHelpActivity(PairingCameraActivity.this);
                    }
                });
            }
            {
                // 次へ
                CustomButton buttonNext = (CustomButton) findViewById(R.id.buttonNext);
                buttonNext.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick() {
                        // レシーバ解除
                        unregisterReceiver();

                        // ペアリングがない状態ならDeleteする
                        BTManagerUtil.clearNoProductCamera();

                        // ホームからのペアリング開始時だけペアリングデータを消す
                        if (mMoveScreenMode == UIUtils.MoveScreenMode.MoveScreenMode_StartPairingFromHome) {
                            // removeCameraData removes pairing data only for an entry whose serial
                            // ends in __WiFi and whose product is in the category master.
                            removeCameraData(mPairingCameraObj, mSelectedCameraSerial);
                        }

                        Application app = getApplication();
                        Intent intent;
                        // The default target is SelectPairingActivity opened with CLEAR_TOP. When
                        // a move mode is set, the intent from createNextScreenIntent replaces it
                        // and reserved receive is turned on in ControlFFIR.
                        intent = new Intent(app, SelectPairingActivity.class);

                        if (mMoveScreenMode != UIUtils.MoveScreenMode.MoveScreenMode_None) {
                            intent = UIUtils.createNextScreenIntent(app, mMoveScreenMode);
                            m_FFIRSDK.SetReservedReceive(true);
                        } else {
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        startActivity(intent);
                    }
                });
            }
            {
                // 他のカメラ
                CustomButton buttonOther = (CustomButton)findViewById(R.id.buttonOtherCamera);
                // Unpairs mCompleteCameraSerial, the serial that showBLEConnectCompletedView
                // stored, so it should be used only from the completion panel.
                buttonOther.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick() {
                        // レシーバ解除
                        unregisterReceiver();

                        // ペアリング完了したカメラのペアリングを解除する
                        startLocalService("removePairing", new String[]{"TargetSerial"}, new String[]{mCompleteCameraSerial});

                        if (mMoveScreenMode == UIUtils.MoveScreenMode.MoveScreenMode_StartPairingFromHome) {
                            Intent intent = UIUtils.createNextScreenIntent(PairingCameraActivity.this, mMoveScreenMode);
                            startActivity(intent);
                        } else {
                            goSelectCategory();
                        }
                    }
                });
            }
            {
                // キャンセル
                CustomButton buttonSetting = (CustomButton)findViewById(R.id.buttonCancel);
                // cancelPairingRED disconnects whatever pairing target the repository holds. It
                // runs for non-RED pairing too and does nothing when there is no target.
                buttonSetting.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick() {
                        // REDカメラのペアリングの場合はキャンセル処理
                        cancelPairingRED();
                        // レシーバ解除
                        unregisterReceiver();

                        if (mMoveScreenMode == UIUtils.MoveScreenMode.MoveScreenMode_StartPairingFromHome) {
                            Intent intent = UIUtils.createNextScreenIntent(PairingCameraActivity.this, mMoveScreenMode);
                            startActivity(intent);
                        } else {
                            goSelectCategory();
                        }
                    }
                });
            }
            {
                LoadingView loadingView = (LoadingView)findViewById(R.id.loadingView);
                loadingView.setUpperTextId(R.string.M_TITLE_CONNECT_SEARCH);
                loadingView.setUnderTextid(R.string.M_MSG_WINDOW_WAIT);
                // The search loading view starts hidden. showBLEConnectCompletedView sets it to
                // INVISIBLE again when the completion panel appears.
                loadingView.setVisibility(View.GONE);
            }

            // Only the pairing panel is visible at first. showBLEConnectCompletedView and
            // showWaitPairingView swap these four layouts.
            findViewById(R.id.layoutPairing).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutComplete).setVisibility(View.INVISIBLE);
            findViewById(R.id.layoutWaitPairing).setVisibility(View.INVISIBLE);
            findViewById(R.id.redPairingIndicatorLayout).setVisibility(View.GONE);

            // メインUIスレッドへMessage送信に使用
            PhotoGateUtil.m_MainHandler = mHandler;

            // ペアリング済みカメラがあれば、削除確認ダイアログ
            BTManagerRepository.INSTANCE.isPairedCameraExists().observe(this, (hasCamera )-> {
                outputDebugLog("Update isPairedCameraExists", "" + hasCamera);
                // The Boolean is boxed, so it is checked for null before unboxing, and only true
                // opens the dialog. A false value, such as the one clearDeleteConfirmDialogInfo
                // posts, just logs.
                if (hasCamera != null && hasCamera) {
                    // エラーダイアログを表示
                    REDCameraInfo redCameraInfo = BTManagerRepository.INSTANCE.getPairingDialogInfo();
                    // With no dialog info in the repository, no dialog is shown and display stays
                    // as it was.
                    if (redCameraInfo == null) {
                        outputDebugLog("Update isPairedCameraExists", "No Info");
                        return;
                    }
                    // The product and address are kept in fields so that showAfterDialogDisplayed
                    // can check the bond again when the screen restarts.
                    rePairingProduct = redCameraInfo.getProductName();
                    rePairingAddress = redCameraInfo.getAddress();
                    List<String> products = new ArrayList<>();
                    products.add(rePairingProduct);

                    // This stops the scan and sets display to the dialog type, which keeps
                    // startScan from running until clearDeleteConfirmDialogInfo resets it.
                    showDeleteConfirmationDialog(products, BTManagerRepository.INSTANCE.getDialogType());
                }
                outputDebugLog("Update isPairedCameraExists", "End");
            });
        } catch(Exception e){
            PhotoGateUtil.writeLog("メイン", e);
        }
    }

    /**
     * ペアリング登録をサービスに要求する
     */
    private void registerPairing(String cameraName, String serialNumber) {
        // カメラペアリング実行中インジケータ表示
        setVisibilityParingProgressView(true);

        // The name and serial go out as the Camera and SerialNumber extras of the pairingRegister
        // action.
        startLocalService("pairingRegister", new String[]{"Camera", "SerialNumber"}, new String[]{cameraName, serialNumber});
    }

    /**
     * Calls disconnect(true) on the repository's current pairing target when there is one.
     */
    private void cancelPairingRED() {
        BTCamera cancelCamera =  BTManagerRepository.INSTANCE.getPairingTarget();
        if (cancelCamera != null) {
            // ペアリング対象のカメラを切断する
            outputDebugLog("cancelPairingRED", cancelCamera.productName + " DisConnected.");
            cancelCamera.disconnect(true);
        }
    }

    /**
     * Passing true creates a new LoadingDialog each time and keeps only the newest in the field.
     * Passing false dismisses the one in the field, so it closes only the most recent indicator.
     */
    private void setVisibilityParingProgressView(boolean value) {
        // カメラペアリング実行中インジケータを表示
        if (value) {
            mPairingIndicator = new LoadingDialog();
            mPairingIndicator.setUpperTextId(R.string.M_TITLE_CONNECT_SEARCH);
            mPairingIndicator.setUnderTextId(R.string.M_MSG_WINDOW_WAIT);
            // showNow commits the fragment at once, so the indicator is showing when the service
            // request is sent.
            mPairingIndicator.showNow(getSupportFragmentManager(), "PAIRING_INDICATOR");
        }
        if (!value && mPairingIndicator != null) {
            // カメラペアリング実行中インジケータを非表示にする
            mPairingIndicator.dismiss();
        }
    }

    /**
     * イベントを送信する
     */
    private void startLocalService(String action, String[] names, String[] values) {
        // Names and values are paired by index, so values must be at least as long as names. Empty
        // arrays send the bare action.
        Intent intent = new Intent(this, BTManagerService.class);
        intent.setAction(action);
        for (int i=0; i<names.length; ++i){
            intent.putExtra(names[i], values[i]);
        }
        startService(intent);
    }

    /**
     * イベントを送信する。パラメータが１つの場合。
     */
    private void startLocalService(String action, String key, int value) {
        // Overload for a single int extra, used for the ConnectWiFi flag of disconnectCamera.
        Intent intent = new Intent(this, BTManagerService.class);
        intent.setAction(action);
        intent.putExtra(key, value);
        startService(intent);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        PhotoGateUtil.writeLog(LOG_TAG, "---> onRestart");
        System.gc();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        PhotoGateUtil.writeLog(LOG_TAG, "onWindowFocusChanged");
        super.onWindowFocusChanged(hasFocus);
        for (int ii = 0; ii < 9; ii++) {
        }
        PhotoGateUtil.writeNativeHeapLog("PairingCameraActivity onWindowFocusChanged");
    }

    @Override
    public void onBackPressed() {
        PhotoGateUtil.writeLog(LOG_TAG, "---> onBackPressed()");
        onBack();
        PhotoGateUtil.writeLog(LOG_TAG, "<--- onBackPressed()");
    }

    /**
     * Back is ignored in PAIRING_COMPLETE and PAIRING_WAIT. Otherwise the receivers are removed
     * first so no broadcast arrives during teardown, then the indicator is dismissed and the scan
     * and its timer are stopped before finish.
     */
    private void onBack() {

        if(mViewMode == ViewMode.PAIRING_COMPLETE || mViewMode == ViewMode.PAIRING_WAIT) {
            // ペアリング完了・待機中は戻るを無効とする

            PhotoGateUtil.writeLog(LOG_TAG, "<--- onBackPressed()");
            return;
        }

        // レシーバ解除
        unregisterReceiver();

        setVisibilityParingProgressView(false);

        // スキャン停止
        stopScan();

        findViewById(R.id.layoutRoot).setVisibility(View.INVISIBLE);

        finish();

        // From API 34 the per-activity overrideActivityTransition call is used, and older versions
        // use overridePendingTransition with the same animations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE,
                    R.anim.fade_in_start_left_anim,
                    R.anim.fade_in_end_right_anim);
        } else {
            overridePendingTransition(R.anim.fade_in_start_left_anim, R.anim.fade_in_end_right_anim);
        }
    }

    /**
     * 呼び出し元（ControlFFIR.java等）からハンドルされたイベント
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the main thread for messages on mHandler, including the connect-success message
        // this method posts to itself. It returns false in every case, which lets Handler go on to
        // its own empty handleMessage.
        switch (msg.what) {
            // Asks the service to run resetTransfer, with no extras.
            case 106:
                startLocalService("resetTransfer", new String[]{}, new String[]{});
                break;
            case 7: {
                // Goes back to the connection view, unless the top menu is showing and was reached
                // from a mode other than EXISTING. In that case BLE status goes to STANDBY and the
                // menu is shown again.
                if (mViewMode != ViewMode.TOPMENU || mPrevViewMode == ViewMode.EXISTING) {
                    showConnectionView();
                } else {
                    setBLEStatus(BLEStatus.STANDBY);
                    showFunctionMenu(0, false);
                }
                break;
            }

            case EVENTTYPE_CONNECT_SUCCESS:
                // 接続中カメラ発見
                if(mViewMode != ViewMode.EXISTING) {
                    // Outside EXISTING, a ControlFFIR status that is already CONNECT_COMPLETE
                    // makes this success count as a hand-over.
                    if(m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE)) {
                        setBLEStatus(BLEStatus.WIFI_HAND_OVER);
                    }
                }

                // During a hand-over only the status and the connection type change. The scan is
                // not stopped and no disconnect is sent.
                if(m_BLEStatus == BLEStatus.WIFI_HAND_OVER || m_BLEStatus == BLEStatus.WLAN_LAUNCHING){
                    // BLE接続からWiFi接続への切り替え中
                    setStatus(ControlFFIR.Status.CONNECT_COMPLETE);
                    showCameraStatus(PhotoGateUtil.CONNECT_TYPE_WIFI);
                    break;
                }

                m_FunctionType = RemoteShooterUtil.getFunctionTypeBySsid(m_CameraSSID);

                showFunctionMenu(m_FunctionType, true);
                // The scan is stopped before the BLE side is told to disconnect with ConnectWiFi
                // set to 1.
                startLocalService("stopScan", new String[] {}, new String[] {});
                startLocalService("disconnectCamera", "ConnectWiFi", 1);

                setStatus(ControlFFIR.Status.CONNECT_COMPLETE);

                showCameraStatus(PhotoGateUtil.CONNECT_TYPE_WIFI);

                break;

            case EVENTTYPE_CONNECT_FAILED:
                // BLE一度接続したが切れた
                setBLEStatus(BLEStatus.STANDBY);
                setStatus(ControlFFIR.Status.STANDBY);
                break;

            case 9: {
                // カメラ検索完了メッセージ
                PhotoGateUtil.writeLog(LOG_TAG, "カメラ検索完了");

                // During a hand-over a finished search does not update the list. If it was not
                // cancelled and the phone is already on the camera's access point, a
                // connect-success message carrying the SSID is queued on the same handler.
                if(m_BLEStatus == BLEStatus.WIFI_HAND_OVER || m_BLEStatus == BLEStatus.WLAN_LAUNCHING){
                    // BLE接続からWiFi接続への切り替え中

                    if(m_IsCancel)
                    {
                        m_IsCancel = false;
                        setStatus(ControlFFIR.Status.STANDBY);
                    }else {

                        setStatus(ControlFFIR.Status.SEARCH_COMPLETE);

                        if (RemoteShooterUtil.isCameraApConnected(m_CameraSSID)) {
                            Message message = Message.obtain();
                            message.what = EVENTTYPE_CONNECT_SUCCESS;
                            message.obj = m_CameraSSID;
                            mHandler.sendMessage(message);
                        }
                    }

                    break;
                }

                // Only a search started while ControlFFIR was SEARCHING is handled. arg1 equal to
                // 0 means no camera was found. Any other value takes the SSID from obj, so obj
                // must be non-null then.
                if(m_FFIRSDK.isStatus(ControlFFIR.Status.SEARCHING)){
                    setStatus(ControlFFIR.Status.SEARCH_COMPLETE);

                    if(m_IsCancel) {
                        m_IsCancel = false;
                        setStatus(ControlFFIR.Status.STANDBY);
                    }else if(!m_IsCancel&& (msg.arg1 == 0)) {
                        PhotoGateUtil.writeLog(LOG_TAG, "【障害】カメラが見つからない");
                        isSearchFailed = true;

                        // 見つからなかったら
                        showConnectionView();
                    } else {
                        m_CameraSSID = msg.obj.toString();
                        PhotoGateUtil.setCameraSSID(m_CameraSSID);
                        setStatus(ControlFFIR.Status.SEARCH_COMPLETE);
                    }
                } else{
                    // A message that arrives outside SEARCHING is only logged, and it clears the
                    // cancel flag.
                    PhotoGateUtil.writeLog(LOG_TAG, "サーチ中以外から通知 Status = " + m_FFIRSDK.getStatus());

                    m_IsCancel = false;
                    break;
                }
            break;

            } case 8:
                // WiFi設定変更の通知
                NotificationUtils.notifyWiFiSettingChangeNotifyMessage(getApplicationContext());
                break;
        }
        return false;
    }

    /**
     * 画面開始時の処理
     */
    @Override
    protected void onStart() {
        // The steps run in this order: reserved receive off, receivers registered, service status
        // requested, then the mode from before the stop is restored. Last comes either a fresh
        // pairing start or a new check of the pending re-pairing dialog.
        super.onStart();

        PhotoGateUtil.writeLog(LOG_TAG, "---> onStart");

        //Start Screen view for google analytics
        TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.MENU_VIEW);

        m_FFIRSDK.SetReservedReceive(false);

        // レシーバー登録
        registerReceiver();

        // 初期処理開始
        startLocalService("getServiceStatus", new String[] {}, new String[] {});

        // After a restart in PAIRING_SEARCH the scan starts again. If startPairingView below also
        // reaches showPairingView, the second startScan does nothing because the timer already
        // exists.
        if (mViewMode == ViewMode.PAIRING_SEARCH) {
            showPairingView();
        } else if (mViewMode == ViewMode.PAIRING_ERROR_SCAN) {
            showScanError();
        }

        CameraRemoteNotificationManager.getInstance().setChannels(getApplicationContext(), PhotoGateUtil.getName());

        //Start analytic logs sending
        TraceUtility.sendAllTrace(this);
        // Send Trace Category with regist button param
        TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.PAIRING,
                TraceDefinition.GAAction.PAIRING_REGIST_BUTTON, null);

        // NO_DIALOG means no re-pairing decision is pending, so pairing starts. Any other value
        // sends the flow through showAfterDialogDisplayed instead.
        if (display == DeleteConfirmDialogManager.DIALOG_TYPE.NO_DIALOG) {
            startPairingView();
        } else {
            showAfterDialogDisplayed();
        }

        PhotoGateUtil.writeLog(LOG_TAG, "<--- onStart");
    }

    /**
     * Clears the dialog info first, because startScan runs only when display is NO_DIALOG. If
     * Bluetooth is off, the not-found dialog appears instead of a scan, and nothing restarts once
     * pairing has completed.
     */
    private void startPairingView() {
        clearDeleteConfirmDialogInfo();
        // Pairing画面開始時、Bluetoothがオンであるかを確認し、オンの時だけペアリング処理を行う.
        if (!RemoteShooterUtil.isBluetoothOn()) {
            // Bluetoothがoffの時エラーとしてスキャンエラー表示させる
            showScanError();
            return;
        }

        if (mViewMode != ViewMode.PAIRING_COMPLETE) {
            // ペアリング開始
            setBLEStatus(BLEStatus.PAIRING);
            showPairingView();
        }
    }

    /**
     * Without bond permission the type is switched to its no-permit variant, PAIRING to
     * NO_PERMIT_PAIRING and PAIRING_FAILED to NO_PERMIT_PAIRING_FAILED, and the dialog is shown
     * again. With permission, the dialog is shown again only if checkDevicePairedInfo returns true
     * for the stored product and address. Otherwise pairing starts.
     */
    private void showAfterDialogDisplayed() {
        List<String> products = new ArrayList<>();
        // After clearDeleteConfirmDialogInfo this holds an empty string, so the list then has one
        // empty entry.
        products.add(rePairingProduct);
        boolean isBondingObtained = Utils.INSTANCE.checkBondingObtained(getApplicationContext());
        if (!isBondingObtained) {
            if (display == DeleteConfirmDialogManager.DIALOG_TYPE.PAIRING) {
                display = DeleteConfirmDialogManager.DIALOG_TYPE.NO_PERMIT_PAIRING;
            } else if (display == DeleteConfirmDialogManager.DIALOG_TYPE.PAIRING_FAILED) {
                display = DeleteConfirmDialogManager.DIALOG_TYPE.NO_PERMIT_PAIRING_FAILED;
            }

            showDeleteConfirmationDialog(products, display);
            return;
        }
        isBondingObtained = Utils.INSTANCE.checkDevicePairedInfo(getApplicationContext(), rePairingProduct, rePairingAddress);
        if (isBondingObtained) {
            showDeleteConfirmationDialog(products, display);
        } else {
            startPairingView();
        }
    }

    /**
     * レシーバーを登録する。
     */
    private void registerReceiver() {

        Log.d(LOG_TAG, "  registerReceiver Start.");

        {
            // The null checks make registration run once per receiver. unregisterReceiver sets the
            // fields back to null, so the onStart and onStop pairs can repeat.
            if(mScreenStatusReceiver == null){
                mScreenStatusReceiver = new ScreenStatusReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                registerReceiver(mScreenStatusReceiver, intentFilter);
            }
        }

        {
            if(mBTManagerReceiver == null){
                mBTManagerReceiver = new BTManagerReceiver();
                // The receiver gets a new BLEMessageHandler each time it is created, so service
                // replies are handled by the switch in that class.
                BLEMessageHandler bleMessageHandler = new BLEMessageHandler();
                mBTManagerReceiver.registerHandler(bleMessageHandler);
                IntentFilter filter = new IntentFilter();
                filter.addAction("getDetectedCamera");
                filter.addAction("pairingRegistToInvalidCamera");
                filter.addAction("RECIEVE_SDP_FIND");
                filter.addAction("receivePairingCompleted");
                filter.addAction("getPairingCamera");
                filter.addAction("receiveReconnectCompleted");
                filter.addAction("receiveDisconnect");
                filter.addAction("receiveDisconnect_RED");
                filter.addAction("updateAPState");
                filter.addAction("updateTransferState");
                filter.addAction("receiveReservedPhotoReceiver");
                filter.addAction("updateConnectableState");
                filter.addAction("receiveWLANConnectableState");
                filter.addAction("getServiceStatus");
                filter.addAction("RECEIVE_SUPPORTED_RED_PAIRING_FIND");
                // From API 26 the overload with flags is used with RECEIVER_NOT_EXPORTED, so these
                // actions are not received from other apps.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    registerReceiver(mBTManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(mBTManagerReceiver, filter);
                }
            }
        }

        Log.d(LOG_TAG, "  registerReceiver End.");
    }

    /**
     * レシーバーを解除する。
     */
    private void unregisterReceiver() {

        Log.d(LOG_TAG, "  unregisterReceiver Start.");

        {
            // Can be called more than once, because the null checks skip receivers that were
            // already removed. onBack, the buttons, the dialog callbacks and onStop all call it.
            if(mScreenStatusReceiver != null) {
                unregisterReceiver(mScreenStatusReceiver);
                mScreenStatusReceiver = null;
            }
        }

        {
            if(mBTManagerReceiver != null) {
                unregisterReceiver(mBTManagerReceiver);
                mBTManagerReceiver = null;
            }
        }

        Log.d(LOG_TAG, "  unregisterReceiver End.");
    }


    /**
     * Created in registerReceiver on the main thread, so the no-argument Handler constructor ties
     * it to the main looper. Each case reads a Bundle from msg.obj.
     */
    class BLEMessageHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    // 周辺のカメラを発見したことを通知を受ける
                {
                    // Names and serials are parallel lists read at the same index, so the serial
                    // list must be at least as long as the name list.
                    Bundle bundle = (Bundle) msg.obj;
                    ArrayList<String> cameraArrayList = bundle.getStringArrayList("BLEDetectedCamera");
                    ArrayList<String> serialArrayList = bundle.getStringArrayList("BLEDetectedCameraSerialNumber");
                    List<ParingCameraListItem> cameraList = new ArrayList<>();
                    for (int i = 0; i < cameraArrayList.size(); i++) {
                        cameraList.add(new ParingCameraListItem(cameraArrayList.get(i), serialArrayList.get(i)));
                    }

                    // Only while the detected list is showing: with Bluetooth off the screen goes
                    // to the connection view, and with an empty list it goes back to the search
                    // view.
                    if (mViewMode == ViewMode.PAIRING_DETECTED){
                        if (!RemoteShooterUtil.isBluetoothOn()) {
                            // BluetoothがOffの場合は接続画面へ遷移
                            showConnectionView();
                        } else if (cameraList.isEmpty()) {
                            // Bluetoothがonかつリストが空になった場合は、検索画面に戻す
                            showPairingView();
                        }

                        // A reply that marks the chosen camera as invalid hides the indicator and
                        // enables the list again, so the user can choose another camera.
                        boolean ble_detected_select_invalid_camera = bundle.getBoolean("BLEDetectedSelectInvalidCamera", false);
                        if ( ble_detected_select_invalid_camera ) {
                            setVisibilityParingProgressView(false);
                            if (m_ListViewDetectedCamera != null) {
                                m_ListViewDetectedCamera.setEnabled(true);
                            }
                        }
                    }
                    if (mDetectedCameraAdapter == null) {
                        mDetectedCameraAdapter = new BleCameraListItemAdapter(getApplicationContext(), R.layout.ble_camera_list_item, cameraList);
                    } else {
                        mDetectedCameraAdapter.clear();
                        mDetectedCameraAdapter.addAll(cameraList);
                    }
                    // Only a non-empty list is attached and switches the mode to PAIRING_DETECTED.
                    // An empty list leaves the mode unchanged.
                    if (!cameraList.isEmpty() && mDetectedCameraAdapter != null) {
                        if (m_ListViewDetectedCamera != null) {
                            m_ListViewDetectedCamera.setAdapter(mDetectedCameraAdapter);
                        }
                        mViewMode = ViewMode.PAIRING_DETECTED;
                    }

                    // For an empty list setTextListLabel calls startScan, and for a non-empty one
                    // it stops the timeout.
                    setTextListLabel();
                }
                break;

                // Updates the list only while pairing a non-RED camera. Unlike case 5, it sets
                // PAIRING_DETECTED even when the new list is empty, and setTextListLabel below
                // runs either way.
                case 3:
                    // 発見したカメラの一覧を受ける
                {
                    // RED以外のペアリング中のみリストを更新する
                    if (m_BLEStatus == BLEStatus.PAIRING && !isREDCameraPairing) {
                        Bundle bundle = (Bundle) msg.obj;
                        ArrayList<String> cameraArrayList = bundle.getStringArrayList("BLEDetectedCamera");
                        ArrayList<String> serialArrayList = bundle.getStringArrayList("BLEDetectedCameraSerialNumber");
                        List<ParingCameraListItem> cameraList = new ArrayList<>();
                        for (int i = 0; i < cameraArrayList.size(); i++) {
                            cameraList.add(new ParingCameraListItem(cameraArrayList.get(i), serialArrayList.get(i)));
                        }
                        mDetectedCameraAdapter.clear();
                        mDetectedCameraAdapter.addAll(cameraList);

                        if (m_ListViewDetectedCamera != null) {
                            m_ListViewDetectedCamera.setAdapter(mDetectedCameraAdapter);
                        }

                        // カメラの発見に成功したので、表示モードを変える
                        mViewMode = ViewMode.PAIRING_DETECTED;
                    }

                    setTextListLabel();
                }
                break;

                case 9:
                    // 接続処理成功通知を受ける
                {
                    // The scan and its timer are stopped first, so the timeout cannot open the
                    // not-found dialog over the completion panel.
                    stopScan();

                    TraceUtility.sendTraceCategoryWithEvent(PairingCameraActivity.this, TraceDefinition.GACategory.CONNECT,
                            TraceDefinition.GAAction.CONNECT_BLE_INITIALCONNECT, null);

                    setVisibilityParingProgressView(false);

                    m_ConnectType = PhotoGateUtil.CONNECT_TYPE_BT;

                    Bundle bundle = (Bundle) msg.obj;
                    // An unchecked cast of the Serializable extra to the list type.
                    mPairingCameraObj = (ArrayList<BTCameraData>) bundle.getSerializable("BLEPairingCameraObj");
                    mRegisterCameraSerial = bundle.getString("TargetSerial");
                    String cameraLocalName = bundle.getString("BLECurrentCamera");
                    // The entry that matches TargetSerial supplies the local name. A non-empty
                    // SSID with its fixed prefix removed takes priority and ends the loop, so an
                    // SSID of that prefix followed by ABC yields ABC. If no entry matches, the
                    // BLECurrentCamera value and the earlier mRegisterBtCameraData remain.
                    for (BTCameraData data : mPairingCameraObj) {
                        if (data.mSerialNumber.equals(mRegisterCameraSerial)) {
                            mRegisterBtCameraData = data;

                            // camera local name.
                            cameraLocalName = data.mCameraLocalName;

                            if ((data.mSSID != null) && !data.mSSID.isEmpty()) {
                                cameraLocalName = data.mSSID.replace("FUJIFILM-", "");
                                break;
                            }
                        }
                    }

                    // Read before setCurrentBLETarget below overwrites it, so it holds the target
                    // that was current before this connection.
                    mSelectedCameraSerial = PhotoGateUtil.getCurrentBLETargetSerial(getApplicationContext());
                    PhotoGateUtil.setCameraLocalName(cameraLocalName);
                    PhotoGateUtil.setCurrentBLETarget(getApplicationContext(), mRegisterCameraSerial);
                    // BLE接続完了画面へ遷移
                    showBLEConnectCompletedView(mRegisterBtCameraData);
                    showCameraStatus(m_ConnectType);
                }
                break;

                case 11:
                    // 切断通知を受ける
                {
                    PhotoGateUtil.writeLog(LOG_TAG, "[BLE] Receive NOTIFY_DISCONNECT");
                    // The list is enabled again so that the user can pick a camera after a failed
                    // registration.
                    if (m_ListViewDetectedCamera != null) {
                        m_ListViewDetectedCamera.setEnabled(true);
                    }

                    Bundle bundle = (Bundle) msg.obj;
                    mPairingCameraObj = (ArrayList<BTCameraData>) bundle.getSerializable("BLEPairingCameraObj");
                    // Clears m_CameraSerialNumber when a connected entry in the new camera list
                    // has that serial.
                    for (BTCameraData data : mPairingCameraObj) {
                        if (data.isConnected() && (data.mSerialNumber != null)) {
                            if (data.mSerialNumber.equals(m_CameraSerialNumber)){

                                /* initialize there if m_CameraSerialNumber is exist in connected camera data list */
                                clearRcvCameraState();

                            }
                        }
                    }

                    String disconnectedSerialNumber = bundle.getString("SerialNumber");
                    // A disconnect during PAIRING counts as a failed pairing. Non-RED pairing
                    // shows the retry dialog, and RED pairing shows the cancel dialog, which
                    // itself acts only in PAIRING_WAIT.
                    if (m_BLEStatus == BLEStatus.PAIRING) {
                        setVisibilityParingProgressView(false);
                        if (!isREDCameraPairing) {
                            // BLE接続エラー表示
                            showFailedPairing();
                        } else {
                            // REDカメラのペアリングかつキャンセルの場合
                            showPairingCancelDialog();
                        }
                    } else{
                        // Outside pairing, only a disconnect of the registered camera while the
                        // top menu is showing, reached from a mode other than EXISTING, shows the
                        // menu again with BT status.
                        if (mViewMode == ViewMode.TOPMENU && mPrevViewMode != ViewMode.EXISTING && mRegisterCameraSerial != null) {
                            if (disconnectedSerialNumber.equals(mRegisterCameraSerial)){
                                showFunctionMenu(0, false);
                                showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);
                            }
                        }
                    }
                }
                break;

                case 29:
                    // REDカメラ発見の通知を受ける
                {
                    // Ignored unless RED pairing is running.
                    if (m_BLEStatus != BLEStatus.PAIRING || !isREDCameraPairing) {
                        break;
                    }

                    Bundle bundle = (Bundle) msg.obj;
                    String detectedProductName = bundle.getString("BLEDetectedCameraProductName");
                    boolean isSupportedVer = bundle.getBoolean("BLEDetectedCameraSupportedRED", false);
                    // With the supported flag and a RED product name the update dialog opens. With
                    // the flag and any other non-empty name the wait panel opens. Without the flag
                    // nothing happens.
                    if ( isSupportedVer && Utils.INSTANCE.isREDCamera(detectedProductName) ) {
                        // アプリ更新ダイアログを表示
                        showUpdateSupportedREDDialog();
                    } else {
                        // REDカメラ：ペアリング待機画面
                        if ( detectedProductName != null && !detectedProductName.isEmpty() && isSupportedVer) {
                            showWaitPairingView();
                        }
                    }

                }
                break;

                case 31:
                    // ペアリング失敗の受信
                {
                    PhotoGateUtil.writeLog(LOG_TAG, "[BLE] Receive BONDING_FAILED");
                    // A bonding failure shows the cancel dialog only while the RED wait panel is
                    // showing.
                    if (m_BLEStatus == BLEStatus.PAIRING && mViewMode == ViewMode.PAIRING_WAIT){
                        showPairingCancelDialog();
                    }
                }
                break;
            }
        }
    }


    /**
     * 画面復帰時の処理
     */
    @Override
    protected void onResume() {
        // Registers this activity and handler with ControlFFIR again and takes it out of
        // service-only mode. onPause turns service-only mode back on.
        PhotoGateUtil.writeLog(LOG_TAG, "---> onResume");

        super.onResume();

        m_FFIRSDK.SetActivity(this);
        // ハンドラセット
        m_FFIRSDK.SetHandler(mHandler);
        m_FFIRSDK.SetServiceOnly(false);

        PhotoGateUtil.writeLog(LOG_TAG, "<--- onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();

        m_FFIRSDK.SetServiceOnly(true);
    }

    @Override
    protected void onStop()
    {
        // Clears the main-thread handler reference, restores the saved top-menu handler and
        // removes the receivers. The timeout timer is also cancelled, so it cannot open a dialog
        // while the screen is stopped.
        super.onStop();

        // メインUIスレッドへMessage送信解除
        PhotoGateUtil.m_MainHandler = null;

        //Stop Screen view for google analytics
        TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.MENU_VIEW);

        CameraRemoteNotificationManager.getInstance().setChannels(getApplicationContext(), PhotoGateUtil.getName());

        RemoteShooterUtil.restoreTopMenuHandler();

        unregisterReceiver();

        stopScanTimer();
    }

    @Override
    protected void onDestroy()
    {
        // The dialog field is static, so clearing it here lets the next instance show the dialog
        // and scan again.
        if (updateSupportedREDDialog != null) {
            updateSupportedREDDialog.dismiss();
            updateSupportedREDDialog = null;
        }
        super.onDestroy();
    }

    private void clearRcvCameraState() {
        m_CameraSerialNumber = "";
    }

    /**
     * Keeps the mode from before the menu in mPrevViewMode, switches to TOPMENU and records BT as
     * the connection type.
     */
    private void showFunctionMenu(int type, boolean bExisting){
        PhotoGateUtil.writeLogBuildTypeDebug("showFunctionMenu(type = " + String.valueOf(type) + " , bExisting = " + String.valueOf(bExisting) + ")");

        if(mViewMode != ViewMode.TOPMENU)
        {
            mPrevViewMode = mViewMode;
        }
        mViewMode = ViewMode.TOPMENU;
        showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);
    }

    /**
     * カメラ接続中画面表示
     */
    private void showConnectionView() {
        // Resets both modes, closes ControlFFIR, and fetches the instance again with a new handler
        // and STANDBY status. Finally it asks the service to target an empty serial.
        mViewMode = ViewMode.INITIAL;
        mPrevViewMode = ViewMode.INITIAL;

        m_FFIRSDK.Close();
        mHandler = new Handler(this);

        m_FFIRSDK = ControlFFIR.GetInstance();
        m_FFIRSDK.SetActivity(this);
        PhotoGateUtil.writeLog(LOG_TAG, "showConnectionView()");

        m_FFIRSDK.SetHandler(mHandler);
        m_IsCancel = false;
        setStatus(ControlFFIR.Status.STANDBY);

        if (isSearchFailed) {
            TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.ERROR,
                    TraceDefinition.GAAction.ERROR_FAILED_CONNECT_RESESON, "1");
            isSearchFailed = false;
        }

        setBLEStatus(BLEStatus.STANDBY);
        startLocalService(
                "targetConnectCamera",
                new String[]{"TargetSerial",},
                new String[]{""});

    }

    /**
     * ペアリング画面を表示する
     */
    private void showPairingView() {
        // startScan may do nothing if a timer is already running, the update dialog is open or a
        // re-pairing dialog is pending. The getDetectedCamera request is sent either way.
        TraceUtility.sendScreenView(this, TraceDefinition.GAViewID.PAIRING_REGIST);

        mViewMode = ViewMode.PAIRING_SEARCH;

        startScan();

        startLocalService("getDetectedCamera", new String[]{}, new String[]{});
    }

    /**
     * 見つからなかったときに表示する画面
     */
    private void showScanError() {
        PhotoGateUtil.writeLog(LOG_TAG, "--> showScanError");

        // Once pairing has completed, a late timeout or a Bluetooth-off check cannot replace the
        // completion panel.
        if (mViewMode == ViewMode.PAIRING_COMPLETE){
            return;
        }

        mViewMode = ViewMode.PAIRING_ERROR_SCAN;

        stopScan();

        // エラーダイアログ（カメラが見つからない時)
        // ダイアログ作成
        List<CustomListInfo> structureList = new ArrayList<>();
        // Each row is given its index, 0 to 2, and one message string. setListInfo receives the
        // list together with the numeric argument.
        structureList.add(new CustomListInfo(Integer.valueOf(0), true, getString(R.string.M_MSG_WINDOW_CAMERAMODEL)));
        structureList.add(new CustomListInfo(Integer.valueOf(1), true, getString(R.string.M_MSG_WINDOW_PEIRRINGWINDOW)));
        structureList.add(new CustomListInfo(Integer.valueOf(2), true, getString(R.string.M_MSG_WINDOW_PHONE_BT_ON)));

        mDialogScanError = new PopupDialog();
        mDialogScanError.setTitleId(R.string.M_TITLE_WINDOW_PAIRRING_NOTFIND);

        mDialogScanError.setListInfo(structureList, 140);
        // Retry calls onBack, which closes this screen, and Cancel goes to category selection or
        // the home next screen.
        mDialogScanError.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.M_NAME_WINDOW_RETRY, callbackGoStartPairing));
        mDialogScanError.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.FLAT, R.string.M_NAME_WINDOW_CANCEL, callBackGoSelectCategory));

        mDialogScanError.show(getSupportFragmentManager(), "ERROR_SCAN");

        PhotoGateUtil.writeLog(LOG_TAG, "<-- showScanError");
    }

    /**
     * Uses the same completion guard as showScanError and offers the same retry and cancel
     * actions.
     */
    private void showFailedPairing(){
        PhotoGateUtil.writeLog(LOG_TAG, "--> showFailedPairing");

        if (mViewMode == ViewMode.PAIRING_COMPLETE){
            return;
        }

        mViewMode = ViewMode.PAIRING_ERROR_PAIR;

        mDialogPairingError = new PopupDialog();
        mDialogPairingError.setTitleId(R.string.M_TITLE_WINDOW_PAIRRING_FAIL);
        mDialogPairingError.setMessageId(R.string.M_MSG_WINDOW_PAIRRING_FAIL);
        mDialogPairingError.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.M_NAME_WINDOW_RETRY, callbackGoStartPairing));
        mDialogPairingError.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.FLAT, R.string.M_NAME_WINDOW_CANCEL, callBackGoSelectCategory));
        mDialogPairingError.show(getSupportFragmentManager(), "ERROR_PAIRING");

        PhotoGateUtil.writeLog(LOG_TAG, "<-- showFailedPairing");
    }

    /**
     * BLE接続完了画面表示
     */
    private void showBLEConnectCompletedView(BTCameraData data) {
        // Entering PAIRING_COMPLETE disables back and keeps showScanError and showFailedPairing
        // from replacing this panel.
        mViewMode = ViewMode.PAIRING_COMPLETE;

        m_FFIRSDK.SetReservedReceive(false);

        mScreenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_NONE, "");

        String productName = data.mCameraProductName;
        CameraInfo cameraInfo =
                CategoryCameraInfoManager.getInstance().getCameraInfoWithBLESendProductName(productName);

        // Without master info only the product name is shown and the image stays as it was. With
        // an image file name, the stored bitmap is used, or a bundled resource with that file name
        // when the bitmap is null.
        if (cameraInfo == null) {
            TextView cameraNameView = (TextView)findViewById(R.id.textCameraPairing);
            cameraNameView.setText(productName);
        } else {
            if (cameraInfo.getImageFileName() != null) {
                Bitmap bitmap =
                        CategoryCameraInfoManager.getInstance().getCameraImage(cameraInfo.getImageFileName());
                if (bitmap != null) {
                    ImageView cameraImageView = findViewById(R.id.imageCamera);
                    cameraImageView.setImageBitmap(bitmap);
                } else {
                    // 見つからなければ、ローカルリソースから
                    int imageId = UIUtils.convertFileNameToResourceId(this, cameraInfo.getImageFileName());
                    ImageView cameraImageView = findViewById(R.id.imageCamera);
                    cameraImageView.setImageResource(imageId);
                }
            }
            TextView cameraNameView = (TextView)findViewById(R.id.textCameraPairing);
            cameraNameView.setText(cameraInfo.getProductName());
        }



        {
            // The completion panel replaces the pairing, wait and loading views.
            findViewById(R.id.layoutPairing).setVisibility(View.INVISIBLE);
            findViewById(R.id.layoutComplete).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutWaitPairing).setVisibility(View.INVISIBLE);
            findViewById(R.id.redPairingIndicatorLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.loadingView).setVisibility(View.INVISIBLE);
        }

        {
            BottomConnectView view = findViewById(R.id.bottomView);
            view.setPhoneName(PhotoGateUtil.getName());
            // The bottom view shows the phone name and the camera SSID from the connected entry.
            view.setCameraSsid(data.mSSID);
        }

        // カテゴリのカメラ選択に戻った時にカテゴリが見つかるようにカウントをクリアする
        CategoryCameraInfoManager.getInstance().resetCategoryIndex();

        // Stored so that the Other-camera button can unpair this camera.
        mCompleteCameraSerial = data.mSerialNumber;

        // Back to STANDBY, so a later disconnect (case 11) is not treated as a failed pairing.
        setBLEStatus(BLEStatus.STANDBY);

        // --- Collect Firebase analytics.
        FirebaseEventHandler.sendCameraParingSuccess(FirebaseEventHandler.createFirebaseKeyInfo(data.mCameraProductName,
                data.mCameraFirmwareVersion,
                data.mLensProductName,
                data.mLensFirmwareVersion,
                data.mBleProtocolVersion));

    }

    /**
     * PAIRING_WAIT disables back and enables the cancel dialog. The scan is stopped before the
     * service is asked to register the RED camera.
     */
    private void showWaitPairingView() {
        mViewMode = ViewMode.PAIRING_WAIT;

        mScreenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_NONE, "");

        findViewById(R.id.layoutPairing).setVisibility(View.INVISIBLE);
        findViewById(R.id.layoutComplete).setVisibility(View.INVISIBLE);
        findViewById(R.id.layoutWaitPairing).setVisibility(View.VISIBLE);
        findViewById(R.id.redPairingIndicatorLayout).setVisibility(View.VISIBLE);

        LoadingView loadingView = (LoadingView)findViewById(R.id.redPairingLoadingView);
        loadingView.setUpperTextId(R.string._10_07A_004_CR);
        loadingView.setUnderTextid(R.string._10_07A_005_CR);
        loadingView.setVisibility(View.VISIBLE);

        stopScan();

        startLocalService("pairingRegisterRED", new String[]{ "Camera", "SerialNumber" }, new String[]{ "cameraName", "serialNumber" });

    }

    /**
     * Every status change is logged before it is forwarded to ControlFFIR.
     */
    private void setStatus(ControlFFIR.Status status){
        PhotoGateUtil.writeLog(LOG_TAG, "setStatus(" + status.toString() + ")");
        m_FFIRSDK.setStatus(status);
    }

    /**
     * Retry hides the content and runs onBack, which leaves this screen.
     */
    final PopupDialog.PopupDialogCallback callbackGoStartPairing = new PopupDialog.PopupDialogCallback() {
        @Override
        public void onClick() {

            findViewById(R.id.layoutRoot).setVisibility(View.INVISIBLE);

            PairingCameraActivity.this.onBack();
        }
    };

    /**
     * Removes the receivers first, then goes either to the screen built for a start from home or
     * to category selection.
     */
    final PopupDialog.PopupDialogCallback callBackGoSelectCategory = new PopupDialog.PopupDialogCallback() {
        @Override
        public void onClick() {
            // レシーバ解除
            unregisterReceiver();

            if (mMoveScreenMode == UIUtils.MoveScreenMode.MoveScreenMode_StartPairingFromHome) {

                Intent intent = UIUtils.createNextScreenIntent(PairingCameraActivity.this, mMoveScreenMode);
                startActivity(intent);
            } else {

            goSelectCategory();
            }
        }
    };

    /**
     * The scan is stopped before display takes the dialog type, and from then on startScan does
     * nothing. Exceptions thrown while the dialog is built are caught.
     */
    private void showDeleteConfirmationDialog(List<String> products, DeleteConfirmDialogManager.DIALOG_TYPE dialogType) {
        outputDebugLog("showDeleteConfirmationDialog", "Start");
        try {
            stopScan();

            display = dialogType;
            DeleteConfirmDialogManager dialog = new DeleteConfirmDialogManager(this);
            dialog.setDelegate(this);
            dialog.createDeleteConfirmDialog(getApplicationContext(), dialogType, products);
        } catch (Exception e) {
            outputDebugLog("showDeleteConfirmationDialog", "Err: " + e.getLocalizedMessage());
        }

        outputDebugLog("showDeleteConfirmationDialog", "End");
    }

    /**
     * Acts only from PAIRING_WAIT and then switches to PAIRING_CANCEL, so a disconnect and a
     * bonding failure arriving together open one dialog. Its single button goes to category
     * selection.
     */
    private void showPairingCancelDialog() {
        PhotoGateUtil.writeLog(LOG_TAG, "--> showPairingCancelDialog");

        // --- If current situation is not in pairing, do nothing.
        if (mViewMode != ViewMode.PAIRING_WAIT){

            outputDebugLog("showPairingCancelDialog", "REDCamera Not Pairing");
            return;
        }

        mViewMode = ViewMode.PAIRING_CANCEL;

        mDialogPairingCancel = new PopupDialog();
        mDialogPairingCancel.setTitleId(R.string._10_07B_001_CR);
        mDialogPairingCancel.setMessageId(R.string._10_07B_002_CR);
        mDialogPairingCancel.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string._10_07B_003_CR, callBackGoSelectCategory));
        mDialogPairingCancel.show(getSupportFragmentManager(), "CANCEL_PAIRING");

        PhotoGateUtil.writeLog(LOG_TAG, "<-- showPairingCancelDialog");
    }



    /**
     * Stores the type. A non-BT type with ControlFFIR not CONNECT_COMPLETE and no access-point
     * link calls itself once with BT, which only stores BT. So a Wi-Fi request in that state
     * leaves m_ConnectType as BT.
     */
    private void showCameraStatus(int type) {
        m_ConnectType = type;

        if(type != PhotoGateUtil.CONNECT_TYPE_BT){
            if(!m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE) && !RemoteShooterUtil.isCameraApConnected(m_CameraSSID)) {
                showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);
                return;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The results are passed on to PermissionUtil with the flag set to false.
        PermissionUtil.checkPermissionResult(this, requestCode, permissions, grantResults, false);
    }

    @Override
    public void doOpenSetting(CustomButton btn) {
        outputDebugLog("DeleteConfirmationDialog", "Tapped: Open Setting");
    }
    /**
     * The info is cleared before showPairingView, because startScan requires display to be
     * NO_DIALOG.
     */
    @Override
    public void doExec(CustomButton btn) {
        outputDebugLog("DeleteConfirmationDialog", "Tapped: Re Pairing Start");
        clearDeleteConfirmDialogInfo();
        showPairingView();
    }
    /**
     * Clears the pending dialog info and the repository flag before leaving for category
     * selection.
     */
    @Override
    public void doCancel(CustomButton btn) {
        outputDebugLog("DeleteConfirmationDialog", "Tapped: Cancel");
        clearDeleteConfirmDialogInfo();
        goSelectCategory();
    }

    /**
     * The static field blocks a second dialog, and it is set inside the UI-thread runnable. The
     * scan is stopped first so no detection arrives behind the dialog.
     */
    private void showUpdateSupportedREDDialog() {
        // ダイアログの二重表示を防止する
        if (updateSupportedREDDialog != null) {
            return;
        }

        stopScan();

        PairingCameraActivity self = this;
        PairingCameraActivity.this.runOnUiThread(
                ()->{
                    try {
                        Context context = getApplicationContext();
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View dialogView =
                                inflater.inflate(
                                        R.layout.dialog_update_supported_red,
                                        findViewById(R.id.layout_supportedRED_update_dialog)
                                );

                        ((TextView) dialogView.findViewById(R.id.redDialogMainText)).setText(context.getString(R.string._A10_09AJ_001_CR));
                        ((TextView) dialogView.findViewById(R.id.redDialogSubText)).setText(context.getString(R.string._A10_09AJ_002_CR));

                        CustomButton mainButton = (CustomButton)dialogView.findViewById(R.id.redDialogMainBtn);
                        mainButton.setTextId(R.string._A10_09AJ_003_CR);

                        CustomButton subButton = (CustomButton)dialogView.findViewById(R.id.redDialogSubBtn);
                        subButton.setTextId(R.string._A10_09AJ_004_CR);

                        AlertDialog.Builder builder = new AlertDialog.Builder(self);
                        builder.setView(dialogView);
                        // The dialog cannot be cancelled, so only its two buttons close it, and
                        // both go through closeUpdateSupportedREDDialog.
                        builder.setCancelable(false);
                        updateSupportedREDDialog = builder.create();

                        // mainボタン：ダイアログを閉じてストアのアプリページへ遷移
                        mainButton.setCallback(new CustomButton.CustomButtonCallback() {
                            @Override
                            public void onClick(CustomButton button) {
                                UIUtils.preventDoubleClick(button);
                                closeUpdateSupportedREDDialog();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.syreria.app.remoteshooter"));
                                // The view intent for the app's store listing is limited to the
                                // store app's package.
                                intent.setPackage("com.android.vending");
                                startActivity(intent);
                            }
                        });

                        subButton.setVisibility(View.VISIBLE);
                        subButton.setCallback(new CustomButton.CustomButtonCallback() {
                            @Override
                            public void onClick(CustomButton button) {
                                UIUtils.preventDoubleClick(button);
                                // ダイアログを閉じる
                                closeUpdateSupportedREDDialog();
                            }
                        });
                        updateSupportedREDDialog.show();

                    } catch (Exception e) {
                        Log.e(LOG_TAG, "showReCommandUpdateDialog Err=" + e.getMessage());
                        PhotoGateUtil.writeLog("ReCommand Ver Update Introduce Dialog Display Err.", e);
                    }
                    Log.d(LOG_TAG, "showReCommandUpdateDialog End.");
                }
        );
    }

    /**
     * Runs only while the dialog is open, so a second tap does nothing. After dismissing it, the
     * same teardown as onBack runs and the screen goes to category selection.
     */
    private void closeUpdateSupportedREDDialog() {
        if (updateSupportedREDDialog!= null) {
            updateSupportedREDDialog.dismiss();
            updateSupportedREDDialog = null;

            // レシーバ解除
            unregisterReceiver();
            // インジケータ非表示
            setVisibilityParingProgressView(false);
            // スキャン停止
            stopScan();

            goSelectCategory();
        }
    }

    private void setBLEStatus(BLEStatus status){
        m_BLEStatus = status;
    }

    /**
     * A non-empty list shows the detected text, hides the search animation and cancels the
     * timeout. An empty list shows the searching text and calls startScan, which does nothing if a
     * timer is already running.
     */
    private void setTextListLabel() {
        TextView textList = (TextView) findViewById(R.id.textList);
        GifView gifViewSearch = (GifView)findViewById(R.id.gifViewSearch);

        if (mDetectedCameraAdapter != null && mDetectedCameraAdapter.getCount() != 0) {
            textList.setText(R.string.M_MSG_CONNECT_DETECT_CAMERA);
            gifViewSearch.setVisibility(View.GONE);
            stopScanTimer();
        } else {
            textList.setText(R.string.M_MSG_CONNECT_SEARCH);
            gifViewSearch.setVisibility(View.VISIBLE);
            startScan();
        }
    }

    /**
     * Passes screen-off and screen-on to ControlFFIR. The application status is only logged.
     */
    private class ScreenStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d(LOG_TAG, "Screen Off");
                // Assumes the application context is a RemoteshooterApplication.
                RemoteshooterApplication app = (RemoteshooterApplication) context.getApplicationContext();
                RemoteshooterApplication.AppStatus appStatus = app.getAppStatus();
                Log.d(LOG_TAG, "AppStatus:" + appStatus);

                m_FFIRSDK.SetScreenOff(true);

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d(LOG_TAG, "Screen On");
                RemoteshooterApplication app = (RemoteshooterApplication) context.getApplicationContext();
                RemoteshooterApplication.AppStatus appStatus = app.getAppStatus();
                Log.d(LOG_TAG, "AppStatus:" + appStatus);

                m_FFIRSDK.SetScreenOff(false);

            }
        }
    }

    /**
     * Takes the first entry with the given serial and asks the service to unpair it only when the
     * serial ends in __WiFi and the product is in the category master. For example, ABC__WiFi with
     * a known product is removed, and ABC is kept.
     */
    private void removeCameraData(ArrayList<BTCameraData> dataList, String serialNumber) {
        BTCameraData target = null;
        for (BTCameraData data : dataList) {
            if (data.mSerialNumber.equals(serialNumber)) {
                target = data;
                break;
            }
        }
        if (target == null || !target.mSerialNumber.endsWith("__WiFi")) {
            // Wi-fi接続のデータではないときは、ペアリングデータを消さない
            return;
        }

        CategoryCameraInfoManager manager = CategoryCameraInfoManager.getInstance();
        CameraInfo info = manager.getCameraInfoWithProductName(target.mCameraProductName);
        // マスタにないカメラはペアリングデータを削除しない
        if (info == null) {
            return;
        }

        startLocalService("removePairing", new String[]{"TargetSerial"}, new String[]{serialNumber});
    }

    /**
     * Opens SelectCategoryActivity with CLEAR_TOP, which finishes the activities above it, this
     * one included, if it is already in the task. START_SOURCE carries the move mode name.
     */
    private void goSelectCategory() {
        CategoryCameraInfoManager.getInstance().resetCategoryIndex();
        // カテゴリ画面に戻る時ダイアログ表示状態の表示情報をクリア.
        clearDeleteConfirmDialogInfo();

        Application application = getApplication();
        Intent intent = new Intent(application, SelectCategoryActivity.class);
        intent.putExtra("START_SOURCE", mMoveScreenMode.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        findViewById(R.id.layoutRoot).setVisibility(View.INVISIBLE);
        startActivity(intent);
    }

    /**
     * The title-bar back arrow runs the same onBack as the system back key.
     */
    private class ScreenTitleDelegateAction extends ScreenTitleDelegate {
        /**
         * 戻るを押したときの処理
         */
        public void didClickBack() {
            PairingCameraActivity.this.onBack();
        }
    }

    /**
     * BLEスキャンを開始します
     */
    public void startScan() {
        // The update dialog blocks scanning, and it is static, so this holds across instances.
        if (updateSupportedREDDialog!= null) {
            // ダイアログ表示中はスキャンさせない
            return;
        }
        // A non-null timer marks a scan as running, so repeated calls do nothing until
        // stopScanTimer. The phone name is sent, the previous scan is stopped, and a pairing scan
        // starts with mode 0 and the RED flag.
        if (BLEScanningTimer == null && display == DeleteConfirmDialogManager.DIALOG_TYPE.NO_DIALOG) {
            outputDebugLog("startScan", "Start");
            // デバイス名をセットし、サービスにscanを開始することを通知
            String strTarget = PhotoGateUtil.getName();
            startLocalService("notifySmartPhoneName", new String[]{"Name"}, new String[]{strTarget});
            startLocalService("stopScan", new String[] {}, new String[] {});
            Intent intent = new Intent(this, BTManagerService.class);
            intent.setAction("startPairingScan");
            intent.putExtra("ScanMode", 0);
            intent.putExtra("isREDCameraPairing", isREDCameraPairing);
            startService(intent);
            // タイムアウトするとエラーとする処理を行なうためのタイマースタート
            BLEScanningTimer = new Timer(true);
            final Handler handler = new Handler();
            BLEScanningTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 定期処理
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When no camera has been listed at timeout, the scan stops and the
                            // not-found dialog opens. The timer is cancelled in every case, so it
                            // fires only once.
                            if (mDetectedCameraAdapter == null || mDetectedCameraAdapter.getCount() == 0) {
                                // リストが空の場合、もしくは、初期化されない場合は、以下のエラーとする
                                stopScan();
                                showScanError();
                            }
                            stopScanTimer();

                        }
                    });
                }
            }, BLE_SCANNING_TIMEOUT, BLE_SCANNING_TIMEOUT);
        }
    }

    /**
     * Setting the field to null lets the next startScan create a new timer.
     */
    private void stopScanTimer() {
        if (BLEScanningTimer != null) {
            BLEScanningTimer.cancel();
            BLEScanningTimer = null;
        }
    }

    /**
     * スキャンを停止します
     */
    private void stopScan() {
        // The timer is cancelled before the service is told to stop pairing and then to stop
        // scanning.
        outputDebugLog("stopScan", "Start");
        stopScanTimer();

        startLocalService("stopPairing", new String[] {}, new String[] {});
        startLocalService("stopScan", new String[] {}, new String[] {});
    }

    // 再ペアリング確認ダイアログ用の情報
    private String rePairingProduct = "";
    /**
     * Empty when no re-pairing dialog is pending. The observer fills both fields, and
     * clearDeleteConfirmDialogInfo empties them.
     */
    private String rePairingAddress = "";

    /**
     * NO_DIALOG lets startScan run and lets onStart start pairing. Any other value blocks scanning
     * and makes onStart check the dialog again.
     */
    private DeleteConfirmDialogManager.DIALOG_TYPE display = DeleteConfirmDialogManager.DIALOG_TYPE.NO_DIALOG;

    /**
     * Resets the local fields and the repository. The repository update posts false, which the
     * observer in initialize only logs.
     */
    private void clearDeleteConfirmDialogInfo() {
        rePairingProduct = "";
        rePairingAddress = "";
        BTManagerRepository.INSTANCE.updatePairedCameraExists(false, "", "", DeleteConfirmDialogManager.DIALOG_TYPE.NO_DIALOG);
        display = DeleteConfirmDialogManager.DIALOG_TYPE.NO_DIALOG;
    }

    private void outputDebugLog(String key, String message) {
    }

}
