/*
 * Shows the cameras paired so far and lets the user switch the active camera, delete cameras while
 * in edit mode, or open camera registration. Camera data comes from BTManagerService through a
 * BTManagerReceiver that is registered in onStart and unregistered in onStop. The receiver hands
 * messages to MyMessageHandler, which routes each one through updateCameraList to either rebuild
 * the adapter or patch rows already shown. Deleting a RED camera can take several steps; their
 * state is kept in targetCamera and display, and onStart re-enters checkBondingDeleted whenever
 * display is not NO_DIALOG. The add-camera path can wait for an AWSUtil download callback or a
 * 10-second timeout, and whichever fires first opens registration.
 */
package com.syreria.app.remoteshooter.camera_registration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.BTCameraData;
import com.syreria.app.remoteshooter.BTManagerReceiver;
import com.syreria.app.remoteshooter.BTManagerService;
import com.syreria.app.remoteshooter.BTManagerUtil;
import com.syreria.app.remoteshooter.BTStatusListItem;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.RemoteShooterUtil;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.dialog.DeleteConfirmDialogDelegate;
import com.syreria.app.remoteshooter.component.dialog.DeleteConfirmDialogManager;
import com.syreria.app.remoteshooter.component.loading.LoadingView;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;
import com.syreria.app.remoteshooter.notification.AWSUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectPairingActivity extends AppCompatActivity implements DeleteConfirmDialogDelegate {

    /**
     * Replaced by a new adapter on every GENERATE update. It stays null until the first camera
     * list message is handled, which is why setEditMode checks it for null.
     */
    private BTStatusListAdapter mAdapter;
    /**
     * Overwritten by every full-list message (cases 11, 12 and 14); the per-serial messages do not
     * touch it.
     */
    private ArrayList<BTCameraData> mCameraDataList;
    private ListView m_ListViewPairingCamera;
    private CategoryCameraInfoManager mManager;
    /**
     * Set when the registration screen is opened. On the next onResume it triggers one reset,
     * which hides the loading view and restores the title.
     */
    private boolean mIsStartCameraRegistration;
    private BTManagerReceiver mBTManagerReceiver;

    private ScreenTitle mScreenTitle;

    /**
     * Toggled only by setEditMode. While it is true, tapping a camera row asks for deletion
     * instead of switching cameras.
     */
    private boolean mIsEditMode;
    // カメラの削除ポップアップ
    private PopupDialog mPopupDialogDelete;
    private Button mButtonAdd;
    private View mViewButtonBg;
    private LoadingView mLoadingView;

    private String LOG_TAG = "SelectPairingActivity";

    // Menuから各画面へ遷移
    private UIUtils.MoveScreenMode mMoveScreenMode;

    // 二重動作防止フラグ
    private boolean mIsMovedNextScreen = false;

    /**
     * The same object as this. It is passed to Utils.removePairingCameraInfo in doDelete.
     */
    private Activity activity = this;

    /**
     * Read from the launching intent in onCreate. When it is true, the first onResume clears it
     * and opens registration directly, so this happens once per activity instance.
     */
    private boolean isScreenThrough = false;

    /**
     * The row chosen for deletion. It is set by the edit-mode item click and read by
     * checkBondingDeleted, confirmDeleteREDCamera and doExec. clearDeleteTargetREDCamera resets it
     * to null.
     */
    private BTStatusListItem targetCamera = null;
    /**
     * The dialog step of a pending RED-camera deletion; NO_DIALOG means nothing is pending. Any
     * other value at onStart skips list loading and reruns checkBondingDeleted.
     */
    private DeleteConfirmDialogManager.DIALOG_TYPE display = DeleteConfirmDialogManager.DIALOG_TYPE.NO_DIALOG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        PhotoGateUtil.writeLog(LOG_TAG, "--> onCreate");

        // Any exception thrown while wiring views is written to the log instead of propagating, so
        // onCreate still completes.
        try {
            setContentView(R.layout.activity_select_pairing);

            mManager = CategoryCameraInfoManager.getInstance();

            mIsStartCameraRegistration = false;

            // スクリーンタイトル
            mScreenTitle = findViewById(R.id.screenTitle);
            mScreenTitle.setScreenTitleDelegat(new ScreenTitleDelegateAction());
            // The title starts in MODE_EDIT. setEditMode switches it to MODE_EDITING and back.
            mScreenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_EDIT, getString(R.string.M_TITLE_MENU_CAMERALIST));

            // ローディング画面
            String message = getApplication().getResources().getString(R.string.M_MSG_START_SYUTOKU) + "\n" + getApplication().getResources().getString(R.string.M_MSG_START_WAIT);
            mLoadingView = findViewById(R.id.lodingView);
            mLoadingView.setUnderTextMessage(message);
            // Shown only while the add-camera path waits for the download or the timeout.
            mLoadingView.setVisibility(View.GONE);            // 最初は非表示

            // ListView設定
            m_ListViewPairingCamera = findViewById(R.id.listViewPairingCamera);
            m_ListViewPairingCamera.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    // isCellUseNoProductCamera marks, by position, a cell that no registered
                    // camera backs. Outside edit mode, selecting it creates no-product camera
                    // data, asks the service to target an empty serial, and closes the screen.
                    if (mAdapter.isCellUseNoProductCamera(position)) {
                        // カメラ未登録セルが選択された
                        if (mIsEditMode) {
                            // 編集モード時はなにもしない
                            return;
                        }
                        // 通常モードのときは処理する
                        AWSUtil.GetInstance().mCallBackHandler = null;
                        BTManagerUtil.createNoProductCameraData();

                        // The empty string goes in as TargetSerial because this cell has no serial
                        // number.
                        startLocalService("targetConnectCamera", new String[]{"TargetSerial"}, new String[]{""});

                        finish();

                        // Closing uses the same flip animation on every API level:
                        // overrideActivityTransition with OVERRIDE_TRANSITION_CLOSE on API 34 and
                        // above, overridePendingTransition below that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.flip_start_animation, R.anim.flip_end_animation);
                        } else {
                            overridePendingTransition(R.anim.flip_start_animation, R.anim.flip_end_animation);
                        }
                    } else {

                        // This local shadows the field; it is copied into the field only on the
                        // delete path below.
                        BTStatusListItem targetCamera = (BTStatusListItem) mAdapter.getItem(position);
                        if (!mIsEditMode) {
                            // カメラ切替処理
                            AWSUtil.GetInstance().mCallBackHandler = null;
                            // In normal mode any no-product camera data is cleared before
                            // switching to a real camera, and the AWSUtil callback was just set to
                            // null, so a pending add-camera download callback is dropped before
                            // the screen closes.
                            BTManagerUtil.clearNoProductCamera();
                            changeCurrentCamera(targetCamera);
                            return;
                        }

                        // 削除を打診する
                        mAdapter.setEnabled(false);

                        // From here the row stays disabled until cancel, doDelete or
                        // clearDeleteTargetREDCamera re-enables the adapter.
                        SelectPairingActivity.this.targetCamera = targetCamera;
                        // Non-RED cameras are confirmed with a PopupDialog looked up by position.
                        // RED cameras go through DeleteConfirmDialogManager, starting with the
                        // DELETE step recorded in display.
                        if (!targetCamera.getIsREDCamera()) {
                            confirmDeleteCamera(position);
                        } else {
                            SelectPairingActivity.this.display = DeleteConfirmDialogManager.DIALOG_TYPE.DELETE;
                            confirmDeleteREDCamera(display);
                        }
                    }
                }
            });

            mButtonAdd = findViewById(R.id.button_add_camera);
            // The touch listener only recolors the button and returns false, so the click listener
            // still runs.
            mButtonAdd.setOnTouchListener(new ButtonEvent());
            mButtonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2重起動防止
                    UIUtils.preventDoubleClick(v);
                    AWSUtil util = AWSUtil.GetInstance();
                    // Registration opens at once if the CAMERA_INFO table is already downloaded or
                    // the phone is on a camera access point. Otherwise the screen waits for
                    // whichever comes first: the download callback or the timeout.
                    if (util.isDownLoaded(AWSUtil.AWS_TABLE_NAME.CAMERA_INFO)) {
                        // ダウンロード完了してたらカメラ登録画面へ
                        startAddCamera(v);
                    } else {
                        // カメラAPへの接続をチェック

                        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                        if (RemoteShooterUtil.isConnectedFujifilmCameraAP(wifiMan)) {
                            // 現在、カメラAPに接続している場合は、カメラ機種選択画面を表示する
                            startAddCamera(v);
                        } else {

                            // The guard is reset before each wait. The download callback and the
                            // timeout both read and set it inside the same lock, so only the first
                            // of them opens registration. For example, a download message at 3 s
                            // sets the flag, and the timeout at 10 s then does nothing.
                            mIsMovedNextScreen = false;
                            final HandlerThread handlerThreadMonitorTimeout = new HandlerThread("monitor timeout");
                            final Object lock = new Object();
                            util.mCallBackHandler = new AWSUtil.AWSCallBackHandler() {
                                @Override
                                public void handleMessage(@NonNull Message msg) {
                                    super.handleMessage(msg);
                                    // Only message 100 is acted on; any other message only reaches
                                    // the base class.
                                    if (msg.what == 100) {
                                        // ダウンロードできたとき
                                        synchronized (lock) {
                                            if (!mIsMovedNextScreen) {
                                                // 二重動作を避ける
                                                mIsMovedNextScreen = true;
                                                if (handlerThreadMonitorTimeout.isAlive()) {
                                                    // Quitting the timeout thread's looper stops it from
                                                    // running the still-pending delayed runnable.
                                                    handlerThreadMonitorTimeout.quit();
                                                }
                                                // AWSUtilより直接設定
                                                PhotoGateUtil.setCameraInfo(CategoryCameraInfoManager.getInstance().getUpdateCameraInfoArray());
                                                // mButtonAdd is passed so startAddCamera applies its
                                                // check on the background view's enabled state.
                                                startAddCamera(mButtonAdd);
                                            }
                                        }
                                    }
                                }
                            };

                            // ローディング画面表示
                            mLoadingView.setVisibility(View.VISIBLE);
                            // The title stays hidden until registration returns. onResume restores
                            // it because startAddCamera sets mIsStartCameraRegistration.
                            mScreenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_NONE, null);        // 画面遷移までタイトル非表示

                            // The thread must be started before getLooper, which returns null for
                            // a thread that has not started.
                            handlerThreadMonitorTimeout.start();
                            // The runnable runs on the background thread after 10000 ms. Because
                            // startAddCamera touches views, it posts the work to the UI thread.
                            new Handler(handlerThreadMonitorTimeout.getLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // タイムアウト時のアクション
                                    synchronized (lock) {
                                        if (!mIsMovedNextScreen) {
                                            // 二重動作を避ける
                                            mIsMovedNextScreen = true;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // UIスレッドで実行する
                                                    if (handlerThreadMonitorTimeout.isAlive()) {
                                                        // Quitting here ends the timeout thread once its
                                                        // only task is done.
                                                        handlerThreadMonitorTimeout.quit();
                                                    }
                                                    startAddCamera(mButtonAdd);
                                                }
                                            });
                                        }
                                    }
                                }
                            }, 10000);
                        }
                    }
                }
            });
            mViewButtonBg = findViewById(R.id.view_button);
            mViewButtonBg.setOnTouchListener(new ButtonEvent());
            mViewButtonBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2重起動防止
                    UIUtils.preventDoubleClick(v);
                    // Unlike the add button, the background view opens registration directly,
                    // without the download or access-point checks.
                    startAddCamera(v);
                }
            });

            isScreenThrough = getIntent().getBooleanExtra("isScreenThrough", false);
        }
        catch (Exception e) {
            PhotoGateUtil.writeLog(LOG_TAG, e);
        }

        PhotoGateUtil.writeLog(LOG_TAG, "<-- onCreate");
    }

    /**
     * GENERATE rebuilds the adapter, CONNECT updates connected flags row by row, and CURRENT
     * updates the current flag of rows whose serial matches.
     */
    enum UPDATE_TYPE {
        GENERATE,
        CONNECT,
        CURRENT,
        ;
    }

    @Override
    protected void onStart() {
        super.onStart();
        outputDebugLog("onStart", "Start");
        
        // A screen view is sent on every onStart, including returns from other screens.
        TraceUtility.sendScreenView(this, TraceDefinition.GAViewID.PAIRING_DELETE);

        // インテント情報からどの画面から遷移してきたのか情報を取得する
        Intent intent = getIntent();
        // setEditMode toggles, so a repeated call would leave edit mode again. Overwriting
        // START_SOURCE with None makes later onStart calls on the same intent skip this branch.
        if ((mMoveScreenMode = UIUtils.getMoveScreenModeFromIntent(intent)) == UIUtils.MoveScreenMode.MoveScreenMode_StartPairing) {
            setEditMode();
            intent.putExtra("START_SOURCE", UIUtils.MoveScreenMode.MoveScreenMode_None);
        }

        ControlFFIR ffir = ControlFFIR.GetInstance();
        ffir.SetServiceOnly(false);
        // Registers this activity with ControlFFIR and clears its service-only flag.
        ffir.SetActivity(this);

        // ペアリング済みカメラ情報を受け取る receiver を登録
        if (mBTManagerReceiver == null) {
            // The receiver object is reused across starts, but a new MyMessageHandler is
            // registered on each onStart.
            mBTManagerReceiver = new BTManagerReceiver();
        }

        MyMessageHandler handler = new MyMessageHandler();
        mBTManagerReceiver.registerHandler(handler);

        IntentFilter filter = new IntentFilter();
        filter.addAction("getPairingCamera");
        filter.addAction("receiveDisconnect");
        filter.addAction("receiveReconnectCompleted");
        filter.addAction("updateAPState");
        filter.addAction("updateTransferState");
        // Service開始時 localbroadcast送信
        filter.addAction("getServiceStatus");
        filter.addAction("receiveReservedPhotoReceiveStateOnFromOtherCamera");
        filter.addAction("receiveReservedPhotoReceiveStateOffFromOtherCamera");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above the receiver is registered with RECEIVER_NOT_EXPORTED; older
            // versions use the two-argument form.
            registerReceiver(mBTManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBTManagerReceiver, filter);
        }

        // A RED-camera deletion is pending, so the list request and scan below are skipped on this
        // start.
        if (display != DeleteConfirmDialogManager.DIALOG_TYPE.NO_DIALOG) {
            // REDカメラの削除を実施する
            checkBondingDeleted();
            return;
        }

        // serviceからペアリングカメラ情報をとってくる
        startLocalService("getPairingCamera", new String[]{}, new String[]{});

        // デバイススキャンも同時スタート
        startLocalService("startScan", new String[]{}, new String[]{});
        
        // outputDebugLog has an empty body, so these calls produce no output.
        outputDebugLog("onStart", "End");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mIsStartCameraRegistration) {

            // カメラ登録画面から戻ってきたら表示を元に戻す

            mIsStartCameraRegistration = false;

            // ローディング画面非表示
            mLoadingView.setVisibility(View.GONE);

            // スクリーンタイトル
            mScreenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_EDIT, getString(R.string.M_TITLE_MENU_CAMERALIST));
        }

        // Cleared before opening registration, so later resumes do not reopen it.
        if (isScreenThrough) {
            isScreenThrough = false;

            AWSUtil.GetInstance().mCallBackHandler = null;
            UIUtils.showCameraRegistration(getApplication(), this, UIUtils.MoveScreenMode.MoveScreenMode_None);
            mIsStartCameraRegistration = true;
        }
    }

    @Override
    protected void onPause () {
        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Balances the registerReceiver call in onStart. The receiver is registered again on the
        // next start.
        unregisterReceiver(mBTManagerReceiver);
    }

    /**
     * keys and strings are parallel arrays: keys[i] gets strings[i] as a string extra, so strings
     * must be at least as long as keys. For example, {"TargetSerial"} with {""} adds one extra,
     * and two empty arrays send the action alone.
     */
    private void startLocalService(String action, String[] keys, String[] strings) {
        Intent intent = new Intent(this, BTManagerService.class);
        intent.setAction(action);

        int cnt = 0;
        for (String key : keys) {
            intent.putExtra(key, strings[cnt]);
            cnt++;
        }
        startService(intent);
    }

    /**
     * Built with the no-argument Handler constructor inside onStart, so it uses the main thread's
     * looper and its updates run on the UI thread.
     */
    class MyMessageHandler extends Handler {

        @Override
        public void handleMessage(@NonNull Message msg) {

            switch (msg.what) {

                case 11:

                    // Receiveレシーバからの単発通知　(getPairingCamera)
                    mCameraDataList = (ArrayList<BTCameraData>)((Bundle)msg.obj).getSerializable("BLEPairingCameraObj");
                    // A full list from this message only updates connected flags through CONNECT;
                    // it never rebuilds the adapter.
                    updateCameraList(UPDATE_TYPE.CONNECT, mCameraDataList, -1);
                    break;

                case 12:
                    // Receiveレシーバからの単発通知 (getServiceStatus)
                    mCameraDataList = (ArrayList<BTCameraData>)((Bundle)msg.obj).getSerializable("BLEPairingCameraObj");
                    updateCameraList(UPDATE_TYPE.CONNECT, mCameraDataList, -1);
                    break;

                case 14:

                    // ローカルレシーバ通知　（カメラリスト取得レスポンス）
                    mCameraDataList = (ArrayList<BTCameraData>)((Bundle)msg.obj).getSerializable("BLEPairingCameraObj");

                    UPDATE_TYPE upd_type = null;
                    // The adapter is rebuilt when none exists or its size differs. For example, 3
                    // rows shown and 4 cameras received gives GENERATE, while 3 and 3 gives
                    // CONNECT.
                    if (mAdapter == null || mAdapter.getCount() != mCameraDataList.size()) {
                        upd_type = UPDATE_TYPE.GENERATE;
                    } else {
                        upd_type = UPDATE_TYPE.CONNECT;
                    }

                    updateCameraList(upd_type, mCameraDataList, -1);
                    break;

                case 17:

                    // Receiveレシーバからの通知 (updateTransferState)
                    String serial = (String) ((Bundle)msg.obj).getSerializable("SerialNumber");
                    // The state is passed through unchanged. updateCameraState changes the current
                    // flag only for 3 or 0, but still refreshes the matching row for any other
                    // value.
                    int state = (Integer) ((Bundle)msg.obj).getSerializable("TransferState");
                    updateCameraList(UPDATE_TYPE.CURRENT, createChangeCameraData(serial), state);
                    break;

                case 19:

                    // Receiveレシーバからの通知 (updateAPState)
                    serial = (String) ((Bundle)msg.obj).getSerializable("SerialNumber");
                    state = (Integer) ((Bundle)msg.obj).getSerializable("APState");
                    updateCameraList(UPDATE_TYPE.CURRENT, createChangeCameraData(serial), state);
                    break;

                case 27:

                    // Receiveレシーバからの通知　(receiveReservedPhotoReceiveStateOnFromOtherCamera)
                    serial = (String) ((Bundle)msg.obj).getSerializable("CameraSerialNumber");
                    // This message always marks the camera as current (state 3), and case 28
                    // always clears it (state 0).
                    updateCameraList(UPDATE_TYPE.CURRENT, createChangeCameraData(serial), 3);
                    break;

                case 28:

                    // Receiveレシーバからの通知　(receiveReservedPhotoReceiveStateOffFromOtherCamera)
                    serial = (String) ((Bundle)msg.obj).getSerializable("CameraSerialNumber");
                    updateCameraList(UPDATE_TYPE.CURRENT, createChangeCameraData(serial), 0);
                    break;
            }
        }
    }

    /**
     * Flips mIsEditMode and sets the title to match the new mode. initializeCameraList passes
     * mIsEditMode to every new adapter, so the mode survives list rebuilds.
     */
    private void setEditMode() {

        String title = getString(R.string.M_TITLE_MENU_CAMERALIST);
        if (mIsEditMode) {
            // 解除する
            mScreenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_EDIT, title);
        } else {
            // 編集モード
            mScreenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_EDITING, title);
        }

        boolean isModeChange = !mIsEditMode;
        mIsEditMode = isModeChange;
        if (mAdapter != null) {
            mAdapter.setEditMode(isModeChange);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void confirmDeleteCamera(final int position) {

        BTStatusListItem deleteCamera = (BTStatusListItem) mAdapter.getItem(position);

        mPopupDialogDelete = new PopupDialog();
        // The title is formatted with the product name of the row at position when the dialog is
        // built.
        mPopupDialogDelete.setTitle(String.format(getString(R.string.M_TITLE_WINDOW_DELETECAMERA), deleteCamera.getmProductName()));

        // The extra Bluetooth message is added only for rows whose ismHasBluetooth is true.
        if (deleteCamera.ismHasBluetooth()) {
            // Bluetoothカメラの場合はメッセージを表示
            mPopupDialogDelete.setMessageId(R.string.M_MSG_WINDOW_DELETECAMERA);
        }

        // OKボタンのイベント登録
        PopupDialog.PopupDialogCallback callbackOk = new PopupDialog.PopupDialogCallback() {
            @Override
            public void onClick() {
                PhotoGateUtil.writeLog(LOG_TAG, "deleteCamera");
                // The item is looked up again when OK is pressed, so the deleted row is whichever
                // one is at position at that moment.
                BTStatusListItem item = (BTStatusListItem) mAdapter.getItem(position);
                doDelete(item.getmLocalName(), item.getmSerialNumber());

                mPopupDialogDelete.dismiss();
            }
        };

        // cancelフラットボタンのイベント登録
        PopupDialog.PopupDialogCallback callbackCancel = new PopupDialog.PopupDialogCallback() {
            @Override
            public void onClick() {
                // Cancel only re-enables the list; nothing is deleted.
                mAdapter.setEnabled(true);
                mPopupDialogDelete.dismiss();
            }
        };

        mPopupDialogDelete.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.M_NAME_WINDOW_OK, callbackOk));
        mPopupDialogDelete.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.FLAT, R.string.M_NAME_WINDOW_CANCEL, callbackCancel));
        mPopupDialogDelete.show(getSupportFragmentManager(), "DeleteCamera");
    }

    /**
     * 対象の機器をペアリングリストから削除する
     * @param localName 削除する機器のlocal name
     * @param serialNumber 削除する機器のserial number
     */
    private void doDelete(String localName, String serialNumber) {

        // Removal is delegated to Utils. This method re-enables the adapter but does not rebuild
        // the list itself.
        PhotoGateUtil.writeLog(LOG_TAG, "deleteCamera");
        Utils util = Utils.INSTANCE;
        util.removePairingCameraInfo(getApplicationContext(), activity, localName, serialNumber);
        mAdapter.setEnabled(true);
    }

    /**
     * Reads the targetCamera field, so that field must be set before this is called. The name list
     * always holds exactly one entry.
     */
    private void confirmDeleteREDCamera(DeleteConfirmDialogManager.DIALOG_TYPE type) {

        // 削除対象のカメラ名集計
        List<String> nameList = new ArrayList<String>();
        nameList.add(targetCamera.getmProductName());

        // REDカメラの削除であったとき
        DeleteConfirmDialogManager manager = new DeleteConfirmDialogManager(this);
        manager.setDelegate(this);
        manager.createDeleteConfirmDialog(getApplicationContext(), type, nameList);
    }

    /**
     * 権限の状態を見て作動させる
     */
    private void checkBondingDeleted() {
        Utils util = Utils.INSTANCE;
        // There are three outcomes: without the bonding permission the NO_PERMIT_DELETE dialog is
        // shown; if pairing info for the serial still exists, DELETE_CONFIRM is shown; otherwise
        // the camera is deleted at once.
        if (!util.checkBondingObtained(getApplicationContext())) {
            // Bondingがとれていない場合
            display = DeleteConfirmDialogManager.DIALOG_TYPE.NO_PERMIT_DELETE;
            confirmDeleteREDCamera(display);
        } else {
            // ペアリング情報が残っているかチェックする
            if (util.checkDevicePairedInfo(getApplicationContext(), targetCamera.getmSerialNumber())) {
                // 確認ダイアログ表示の必要があるとき
                display = DeleteConfirmDialogManager.DIALOG_TYPE.DELETE_CONFIRM;
                confirmDeleteREDCamera(display);
            } else {
                // Nothing clears targetCamera or display on this direct path, so display keeps its
                // previous value.
                doDelete(targetCamera.getmLocalName(), targetCamera.getmSerialNumber());
            }
        }
    }

    private void changeCurrentCamera(final BTStatusListItem item) {
        // The service is asked to connect to the chosen serial before PhotoGateUtil records it as
        // the current target.
        startLocalService("targetConnectCamera", new String[]{"TargetSerial"}, new String[]{item.getmSerialNumber()});

        // 選択したカメラを接続対象として設定する
        PhotoGateUtil.setCameraLocalName(item.getmLocalName());
        PhotoGateUtil.setCurrentBLETarget(item.getmSerialNumber());

        finish();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.flip_start_animation, R.anim.flip_end_animation);
        } else {
            overridePendingTransition(R.anim.flip_start_animation, R.anim.flip_end_animation);
        }
    }

    /**
     * The add button and the background view each check whether the other is enabled. If the other
     * one is disabled, the call returns without opening registration.
     */
    private void startAddCamera(View v) {

        // 2重起動防止
        if (v.equals(mButtonAdd)) {
            if (!mViewButtonBg.isEnabled()) {
                return;
            }
        } else if (v.equals(mViewButtonBg)) {
            if (!mButtonAdd.isEnabled()) {
                return;
            }
        }

        // カメラ編集中の場合は、カメラ編集モードを戻してから遷移させる
        if (mIsEditMode) {
            // Edit mode is turned off first, so the list is back in normal mode when registration
            // returns.
            setEditMode();
        }

        AWSUtil.GetInstance().mCallBackHandler = null;

        // The AWSUtil callback was set to null just before this, so a late download callback
        // cannot open registration a second time.
        UIUtils.showCameraRegistration(getApplication(), this, UIUtils.MoveScreenMode.MoveScreenMode_None);

        // カメラ登録画面から戻ってきたときに表示を元に戻す
        mIsStartCameraRegistration = true;
    }

    /**
     * Returns a one-item list in which only mSerialNumber is set; updateCameraState matches rows
     * by serial alone.
     */
    private ArrayList<BTCameraData> createChangeCameraData(String serialNumber) {
        ArrayList<BTCameraData> list = new ArrayList<BTCameraData>();
        BTCameraData data = new BTCameraData();
        data.mSerialNumber = serialNumber;
        list.add(data);
        return list;
    }

    /**
     * Synchronized on the activity, so only one update at a time runs through the rebuild or patch
     * paths.
     */
    private synchronized void updateCameraList(UPDATE_TYPE type, ArrayList<BTCameraData> scanList, int state) {

        switch (type) {
            case GENERATE:
                initializeCameraList(scanList);
                break;

            case CONNECT:
                updateCameraConnection(scanList);
                break;

            case CURRENT:
                updateCameraState(scanList, state);
                break;
        }
    }

    /**
     * Builds one list item per camera. The display name is the SSID, or the not-connected text
     * when the SSID is empty; for BLE-support cameras it is replaced by a fixed prefix plus the
     * local name.
     */
    private void initializeCameraList(ArrayList<BTCameraData> scanList) {

        // カメラリスト生成
        ArrayList<BTStatusListItem> btStatusList = new ArrayList<BTStatusListItem>();
        for (BTCameraData camera : scanList) {

            // カメラ情報設定
            int imageId = 0;
            Bitmap bitmap = null;
            boolean supportBLE = false;
            boolean hasBluetooth = false;

            // 表示名。SSIDがなければ未接続表示
            String displayName = camera.mSSID;
            if (TextUtils.isEmpty(camera.mSSID)) {
                displayName = getString(R.string.M_MSG_MENU_NOTCONNECT_1);
            }

            // カメラ名(SSID)からカメラ情報を取得し、カメラ名、カメラ画像を設定
            CameraInfo info = mManager.getCameraInfoWithProductName(camera.mCameraProductName);
            String productName = camera.mCameraProductName;

            if (info != null) {
                productName = info.getProductName();
                supportBLE = info.isSupportBLEFunction();
                // BLE対応でローカル名が"__WiFi"で終わるカメラかどうか
                hasBluetooth = supportBLE && camera.mCameraLocalName != null && !camera.mCameraLocalName.isEmpty()
                        && camera.mCameraLocalName.endsWith("__WiFi");
                bitmap = CategoryCameraInfoManager.getInstance().getCameraImage(info.getImageFileName());
                // The image id stays 0 when the info has no image file name.
                imageId = info.getImageFileName() != null ? UIUtils.convertFileNameToResourceId(this, info.getImageFileName()) : 0;
            } else {
                supportBLE = camera.isBLESupportCamera();
            }

            if (camera.isBLESupportCamera()) {
                // BLE対応カメラ
                displayName = "FUJIFILM-" + camera.mCameraLocalName;
            }
            // リストアイテム生成
            BTStatusListItem listItem = new BTStatusListItem(
                    productName,
                    displayName,
                    camera.mCameraLocalName,
                    camera.mSerialNumber,
                    camera.isConnected(),
                    supportBLE,
                    imageId,
                    bitmap,
                    camera.mAPState == 3 || camera.mTransferState == 1,
                    hasBluetooth,
                    camera.address != null && !camera.address.isEmpty()
            );
            btStatusList.add(listItem);
        }

        // Listアダプター設定
        mAdapter = new BTStatusListAdapter(this, R.layout.ble_status_list_item, btStatusList, mIsEditMode);
        mAdapter.setEnabled(true);
        m_ListViewPairingCamera.setAdapter(mAdapter);
    }

    private void updateCameraConnection(ArrayList<BTCameraData> scanList) {

        // Rows are matched to cameras by index, and the serial check skips any index where the
        // order differs. A row that becomes disconnected also loses its current flag.
        for (int i = 0; i < scanList.size(); i++) {
            if (!mAdapter.isCellUseNoProductCamera(i)) {
                BTCameraData camera = scanList.get(i);
                BTStatusListItem listItem = (BTStatusListItem) m_ListViewPairingCamera.getAdapter().getItem(i);

                if (listItem.getmSerialNumber().equals(camera.mSerialNumber)) {

                    if (listItem.ismIsConnected() != camera.isConnected()) {
                        // リストの表示更新
                        listItem.setmIsConnected(camera.isConnected());
                        if (!camera.isConnected()) {
                            listItem.setmIsCurrent(false);
                        }
                        // Only rows whose connected state actually changed trigger a refresh.
                        updateCameraList(i);
                    }
                }
            }
        }
    }

    private void updateCameraState(ArrayList<BTCameraData> changeList, int state) {

        // Compares every real camera row with every entry of changeList by serial number.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (!mAdapter.isCellUseNoProductCamera(i)) {
                BTStatusListItem listItem = (BTStatusListItem) mAdapter.getItem(i);

                for (int j = 0; j < changeList.size(); j++) {
                    BTCameraData camera = changeList.get(j);
                    if (listItem.getmSerialNumber().equals(camera.mSerialNumber)) {
                        if (state == 3) {
                            // リストの表示更新
                            listItem.setmIsCurrent(true);
                        }
                        if (state == 0) {
                            // リストの表示更新
                            listItem.setmIsCurrent(false);
                        }

                        // The refresh runs for every serial match, even when state was neither 3
                        // nor 0 and no flag changed.
                        updateCameraList(i);
                    }
                }
            }
        }
    }

    /**
     * Notifies the adapter only if the position is on screen. The items were changed in place, so
     * rows off screen show the new values when they are scrolled into view.
     */
    private void updateCameraList(int position) {

        int firstPosi = m_ListViewPairingCamera.getFirstVisiblePosition();
        int lastPosi = m_ListViewPairingCamera.getLastVisiblePosition();
        if (firstPosi <= position && lastPosi >= position) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void onBack(){
        // Back is ignored while the loading view is shown, so the pending download or timeout can
        // still open registration.
        if (mLoadingView.getVisibility() == View.VISIBLE) {
            // ローディング中は無効
            return;
        }

        // In edit mode, back only leaves edit mode. Otherwise it clears the AWSUtil callback and
        // closes the screen.
        if (mIsEditMode) {
            setEditMode();
        } else {
            AWSUtil.GetInstance().mCallBackHandler = null;
            finish();
        }
    }

    /**
     * Skipping super keeps the system default from finishing the activity, so every back press
     * goes through onBack.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        // super.onBackPressedを呼ばない。
        onBack();
    }

    private class ScreenTitleDelegateAction extends ScreenTitleDelegate {
        @Override
        public void didClickBack() {
            onBack();
        }

        @Override
        public void didClickEdit() {
            setEditMode();
        }
    }

    /**
     * Both add controls share one highlight. Pressing either one recolors both, and release,
     * cancel or outside restores the normal color on both.
     */
    private class ButtonEvent implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            Context context = getApplicationContext();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int colorHighLight = context.getResources().getColor(R.color.button_background_add_camera_highlight);
                    mButtonAdd.setBackgroundColor(colorHighLight);
                    mViewButtonBg.setBackgroundColor(colorHighLight);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    int colorNormal = context.getResources().getColor(R.color.button_background_add_camera_normal);
                    mButtonAdd.setBackgroundColor(colorNormal);
                    mViewButtonBg.setBackgroundColor(colorNormal);
                    break;
            }

            // Returning false leaves the event unconsumed, so click handling still happens.
            return false;
        }
    }

    private void outputDebugLog(String controlName, String msg) {
    }

    /**
     * Deletes the recorded RED camera, then resets the pending-deletion state and re-enables the
     * list.
     */
    @Override
    public void doExec(CustomButton btn) {
        // REDカメラに対する 削除を実行する
        doDelete(targetCamera.getmLocalName(), targetCamera.getmSerialNumber());

        // リセット
        clearDeleteTargetREDCamera();
    }

    /**
     * Resets the pending-deletion state without deleting anything.
     */
    @Override
    public void doCancel(CustomButton btn) {
        // 削除の実施を取りやめる
        // 変数のクリア
        clearDeleteTargetREDCamera();
    }

    /**
     * Empty body: display keeps its value, so the next onStart runs checkBondingDeleted again.
     */
    @Override
    public void doOpenSetting(CustomButton btn) {

    }

    /**
     * Clearing display to NO_DIALOG lets the next onStart load the list and scan normally.
     */
    private void clearDeleteTargetREDCamera() {
        targetCamera = null;
        display = DeleteConfirmDialogManager.DIALOG_TYPE.NO_DIALOG;
        mAdapter.setEnabled(true);
    }
}
