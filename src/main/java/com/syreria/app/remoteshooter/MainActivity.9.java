package com.syreria.app.remoteshooter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.camera_registration.SelectPairingActivity;
import com.syreria.app.remoteshooter.camera_registration.StartPairingActivity;
import com.syreria.app.remoteshooter.common.BaseAutoTransferActivity;
import com.syreria.app.remoteshooter.common.REDCameraInfo;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.CustomTextView;
import com.syreria.app.remoteshooter.component.album.AlbumActivity;
import com.syreria.app.remoteshooter.component.mention.MentionLayout;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import java.util.Date;
import java.util.List;

/**
 * MainActivity はメイン画面を制御するクラスです。
 */
public class MainActivity extends BaseAutoTransferActivity implements Handler.Callback,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private PopupDialog m_DialogReservedCancel;

    private ControlFFIR m_FFIRSDK = null;
    private MentionLayout mMentionView;

    private boolean isLaunchedFromInitializedActivity;

    private PopupDialog fwDialog;
    /**
     * This field is static, so all MainActivity instances share it. A new dialog is only built
     * while it is null, and it is reset only in closeUpdateSupportedREDDialog.
     */
    private static AlertDialog updateSupportedREDDialog;
    private List<FWUpInfo> mFwUpInfoList;
    private boolean bShowFWUpdate = false;
    private boolean bShowForcedUpdateDialog = false;
    private AlertDialog deleteDialog;

    private RemoteReleaseFragment mRemoteReleaseFragment;
    private boolean isDisplayUpdateDialog = true;

    private boolean mPaused;

    private DialogStatus dialogStatus;

    /** カメラファームウェア種別 */
    private enum BTFirmwareType {
        /**
         * These values are compared with FWUpInfo.iFwType. A type outside this list keeps the
         * camera body label.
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

    private void displayUpdateDialog(String message) {
        // Skipped when update dialogs are disabled or a connection is in progress.
        if (!isDisplayUpdateDialog || isProcessingConnection()) {
            return;
        }
        // The FW and extension app dialogs are closed and reserved receive is stopped before the
        // forced update dialog, so nothing is left behind it.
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

    private void closeUpdateDialog(boolean isForcedUpdateDownloading) {
        UIUtils.closeForcedUpdateDialog();
        bShowForcedUpdateDialog = false;
        // The state goes back to Main only if it is still UpdateDialog, so a state set by another
        // screen meanwhile is kept.
        if (MainActivityRepository.INSTANCE.getMainActivityState() == MainActivityState.UpdateDialog) {
            setMainActivityState(MainActivityState.Main);
        }
        // While the forced update is downloading, reserved receive stays off.
        if (!isForcedUpdateDownloading) {
            m_FFIRSDK.SetReservedReceive(true);
        }
    }

    /** 再ペアリング表示 */
    private void showRePairingREDCameraView() {
        // Nothing is shown while connecting or over the forced update dialog, and only when
        // re-pairing is needed.
        if (isProcessingConnection() || bShowForcedUpdateDialog) {
            return;
        }
        //再ペアリングが必要な場合のみ表示
        if (!Utils.INSTANCE.isDisplayNeedRePairingCamera()) {
            return;
        }
        // Swaps the function panel for the reconnect panel. closeReConnectREDCameraView swaps them
        // back.
        findViewById(R.id.main_function_panel).setVisibility(View.GONE);		//表示非表示切り替え
        findViewById(R.id.need_reconnect_panel).setVisibility(View.VISIBLE);

        showBaloonView(BalloonMode.BALLOON_MODE_REPAIRING_SUPPORT);

        closeFWDialog();
        closeXAppDialog();

        // Each call replaces the earlier click listener, so one tap starts pairing once.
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
        // No delete dialog is shown over the forced update dialog.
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
            // Trims the trailing ", " separator. For example, two cameras build "FUJIFILM-A,
            // FUJIFILM-B, ", which becomes "FUJIFILM-A, FUJIFILM-B". An empty list makes substring
            // throw, and the catch below logs it, so no dialog is shown.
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
                    // The dialog is dismissed only after the next screen has been started.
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
        if (isProcessingConnection() || bShowForcedUpdateDialog) {
            return;
        }

        // The dialog is built only while none exists and the reconnect notice is still due.
        // updateFindReconnectREDCameraInfo records that it was shown.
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
                    // The product name is cut at the first ":". For example, "NAME:1234" gives
                    // "NAME". A name without ":" makes substring throw, which the catch below
                    // logs.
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
        // The null guard makes a repeated close do nothing. Reserved receive is turned back on
        // only when a dialog was actually open.
        if (updateSupportedREDDialog != null) {
            updateSupportedREDDialog.dismiss();
            updateSupportedREDDialog = null;
            m_FFIRSDK.SetReservedReceive(true);
        }
    }

    /** FWアップデートがある場合に通知、表示処理 */
    private void notifyFWUpdateInfo() {
        // checkNotifyFwUpdate shows dialogs, so it always runs on the UI thread whatever thread
        // calls this.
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
        // Returns while a FW dialog is already up, so dialogs do not stack.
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
        // The state stays AutoTransferEnd while this dialog is open, and OK returns it to Main.
        setMainActivityState(MainActivityState.AutoTransferEnd);
    }

    public void onFwUpdatePositiveClick() {
        // Firmware更新選択画面に遷移
        PhotoGateUtil.setFirmwareUpdateInfo(mFwUpInfoList);

        // The timer is stopped before the selection screen is started. Its result returns with
        // request code 1001.
        stopUpdateInfoTimer();
        Intent localIntent = new Intent(getApplication(), FirmwareUpSelectActivity.class);
        startActivityForResult(localIntent, 1001);
        // Clearing the flag and reference lets a later check show a FW dialog again.
        bShowFWUpdate = false;
        fwDialog = null;
    }

    public void onFwUpdateNegativeClick() {
        // アップデート対象の情報を設定
        PhotoGateUtil.setFirmwareUpdateInfo(mFwUpInfoList);

        showFirmwareUpTutorial();
        bShowFWUpdate = false;
        fwDialog = null;
    }

    private void showFwUpdateDialog(FWUpInfo fwUpInfo) {
        // No FW dialog appears while paused, while the remote release fragment exists, while
        // connecting, or over the forced update dialog.
        if(mPaused || mRemoteReleaseFragment != null) {
            return;
        }
        if (isProcessingConnection() || bShowForcedUpdateDialog) {
            return;
        }

        // Set before the dialog is built, so another check cannot open a second one.
        bShowFWUpdate = true;

        // Reserved receive is switched off, and the local service gets the "changeAutoTransfer"
        // command with no extras, while the dialog is up.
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
        if (fwUpInfo.iFwType == BTFirmwareType.fwType_Lens.getValue()) {
            strFWType = getResources().getString(R.string.FIRMWARE_LENS);
        } else if (fwUpInfo.iFwType == BTFirmwareType.fwType_Flash.getValue()) {
            strFWType = getResources().getString(R.string.FIRMWARE_FLASH);
        } else if (fwUpInfo.iFwType == BTFirmwareType.fwType_MountAdapter.getValue()) {
            strFWType = getResources().getString(R.string.FIRMWARE_MOUNT_ADAPTER);
        } else if (fwUpInfo.iFwType == BTFirmwareType.fwType_TeleConverter.getValue()) {
            strFWType = getResources().getString(R.string.FIRMWARE_TELE_CONV);
        }

        // The title is the camera name plus the unit label, e.g. "NAME" plus the lens label.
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

    private void closeFWDialog() {
        if (fwDialog != null) {
            fwDialog.dismiss();
            bShowFWUpdate = false;
            fwDialog = null;
        }
    }

    //Dialog状態管理
    private enum DialogStatus{INIT, DISPLAY_BALLOON, BALLOON_HIDE, DISPLAY_DIALOG }

    /**
     * バルーン表示モード
     */
    enum BalloonMode {
        BALLOON_MODE_FW,
        BALLOON_MODE_AUTO_TRANSFER,
        BALLOON_MODE_REMOTE_RELEASE,
        BALLOON_MODE_HIDE,
        BALLOON_MODE_XAPP_SUPPORT,
        BALLOON_MODE_REPAIRING_SUPPORT
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The function menu is refreshed before any branch runs, whatever the result.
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
            // These are read before the request state is cleared.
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
            BTCamera camera = PermissionRepository.INSTANCE.getBtCamera();
            PermissionRepository.INSTANCE.clearPermissionRequestState();
            PermissionRepository.INSTANCE.setShowSystemDialog(false);
            // Auto transfer is checked whether or not the permission was granted.
            checkAutoTransfer(camera);
            return;
        }

        if (PermissionUtil.checkPermissionResult(this, requestCode, permissions, grantResults, false)) {
            if (isLaunchedFromInitializedActivity) {
                // 初期表示の場合は permission が取れたタイミングで自動起動処理を実行する
                startFunctionAutoLaunch();
            }
        } else {
            // A denial drops the initial-display auto launch, so a later grant will not start it.
            isLaunchedFromInitializedActivity = false;
        }
    }


    /**アルバム・選択画面遷移*/
    private void transitionAlbumActivity() {
        //新着がある場合には未表示にする
        mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_HIDE, "", "");
        // Reserved receive and the new image flag are turned off before the album opens. Its
        // result returns with request code 1004.
        m_FFIRSDK.SetReservedReceive(false);
        PhotoGateUtil.setNewReceiveImageFromCamera(false);

        Intent localIntent = new Intent(this.getApplication(), AlbumActivity.class);
        setMainActivityState(MainActivityState.OtherActivity);
        startActivityForResult(localIntent, 1004);
    }

    private void doShowParingView(boolean isREDCameraPairing) {
        // The dialog status is reset and the info timer stopped before leaving for pairing.
        dialogStatus = DialogStatus.INIT;
        stopUpdateInfoTimer();
        Intent intent = new Intent(this.getApplication(), StartPairingActivity.class);
        intent.putExtra("START_SOURCE", UIUtils.MoveScreenMode.MoveScreenMode_StartPairingFromHome.toString());
        intent.putExtra("isREDCameraPairing",isREDCameraPairing);
        setMainActivityState(MainActivityState.OtherActivity);
        startActivity(intent);
    }
}
