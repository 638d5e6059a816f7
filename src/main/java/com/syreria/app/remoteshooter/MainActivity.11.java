package com.syreria.app.remoteshooter;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;

import com.syreria.app.analytics.firebaseanalytics.FirebaseEventHandler;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.camera_registration.SelectPairingActivity;
import com.syreria.app.remoteshooter.common.BaseAutoTransferActivity;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.mention.MentionLayout;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

import java.util.ArrayList;
import java.util.Set;

public class MainActivity extends BaseAutoTransferActivity implements Handler.Callback, ActivityCompat.OnRequestPermissionsResultCallback{
    public enum ViewMode {
        EXISTING,
        RESERVED_PHOTO_RECEIVE,
        TOPMENU
    }

    private ControlFFIR m_FFIRSDK = null;
    private int m_wlanFunctionType;
    private ReservedPhotoReceiver m_ReservedPhotoReceiver;
    private AlertDialog xappDialog;
    private RemoteReleaseFragment mRemoteReleaseFragment;
    private boolean isApReboot;
    /**
     * Set to DISPLAY_DIALOG while the xapp dialog is open, BALLOON_HIDE after it is cancelled or
     * the balloon is tapped, and INIT when leaving for settings, the album or camera selection.
     */
    private DialogStatus dialogStatus; //ダイアログ状態保持
    private String m_CameraSerialNumber;

    private enum BLEStatus {
        STANDBY,
        PAIRING,
        WIFIHANDOVER,
        RESERVED,
        WLAN_LAUNCHING
    }

    private enum DialogStatus {
        INIT,
        DISPLAY_BALLOON,
        BALLOON_HIDE,
        DISPLAY_DIALOG
    }

    /**
     * Compared with TOPMENU in the connection receiver to decide whether losing the camera AP
     * shows the connection view.
     */
    private ViewMode mPrevVideMode;

    /**
     * Starts auto transfer to the given camera, joining its AP first if needed; every path that
     * gets past the permission checks clears the trigger so the same check does not fire again.
     */
    private void checkedAutoTransfer(BTCamera targetCamera, AutoTransferCheckInfo autoTransferCheckInfo) {
        if (!autoTransferCheckInfo.bCanAutoTransfer) {
            ArrayList<String> permissionList = PermissionUtil.getNotGrantedStrorageAccessPermissionList(RemoteshooterApplication.getRemoteshooterApplicationContext());

            // When a permission request is actually shown, the camera is stored so the transfer
            // can resume once the user answers.
            if (autoTransferCheckInfo.bNeedSystemPermissionCheck && PermissionUtil.requestPermission(this, permissionList)) {
                PermissionRepository.INSTANCE.setAutoTransfer(targetCamera);
                return;
            }

            // The trigger is cleared only when storage access is denied; if it is granted but
            // transfer is still not allowed, the trigger is left as it is.
            if (!PermissionUtil.isGrantedStoragePermission(this, permissionList)) {
                autoTransferViewModel.setCheckAutoTransferTrigger(false);
            }

            return;
        }

        if (null != updateSupportedREDDialog) {
            // バージョンアップ促しダイアログが表示されている場合はAT処理は利用しない.
            return;
        }

        if (getViewMode() == ViewMode.TOPMENU) {
            enableFunctionMenu(0, false);
        }

        if (!RemoteShooterUtil.isCameraApConnected(targetCamera.ssid)) {
            // カメラAPに未接続の場合はWi-Fiハンドオーバーを行う
            showAutoTransferStateMention(targetCamera.cameraID, targetCamera.localName, true);

            wifiHandOver(targetCamera.ssid, targetCamera.getChCameraSerialNumber());

            // The camera is marked as the WLAN target so the handover started above can be matched
            // to it.
            BTManagerRepository.INSTANCE.setWlanCamera(targetCamera.cameraID, true);

            autoTransferViewModel.setCheckAutoTransferTrigger(false);
            return;
        }

        // ATが禁止されていないときはATの処理状態を更新する.
        showAutoTransferStateMention(targetCamera.cameraID, targetCamera.localName, false);

        // The display timer is stopped and the SDK reset to STANDBY and bound to this activity
        // before the receiver starts, so the receive runs against a fresh state.
        stopUpdateDisplayTimer();
        setReservedStatus();
        m_FFIRSDK.setStatus(ControlFFIR.Status.STANDBY);
        m_FFIRSDK.SetActivity(this);

        BTManagerRepository.INSTANCE.setAutoTransferCameraID(targetCamera.cameraID);
        // This flag is static, so it is reset before every start rather than relying on the state
        // a previous run left.
        ReservedPhotoReceiver.m_doInBackground = false;
        m_ReservedPhotoReceiver.StartReservedPhotoReceive(PhotoGateUtil.m_ServiceHandler, this.getApplicationContext(), targetCamera.ssid);
        autoTransferViewModel.setCheckAutoTransferTrigger(false);
    }

    private static AlertDialog updateSupportedREDDialog;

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
            // A camera without product data takes precedence; paired-camera handling is skipped
            // entirely.
            if (BTManagerUtil.getNoProductCameraData() != null) {
                updateWiFiSSIDForNoProductCamera();
                return;
            }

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
                    if (RemoteShooterUtil.isCameraApConnected(btCamera.mSSID)) {
                        PhotoGateUtil.writeLog("MainActivity", "ConnectReceiver(Camera AP is associated.)");
                        PhotoGateUtil.writeLog("MainActivity", String.format("ConnectReceiver(Current SSID = %s)", getCurrentSSID()));
                        // Image level 1 shows the camera AP as joined, 0 as not joined.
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
                if ("".equals(btCamera.mSSID) == false) {
                    if (RemoteShooterUtil.isCameraApConnected(btCamera.mSSID)) {
                        chgWiFiIconImage(btCamera.mSSID);
                        return;
                    }
                }
                MainActivityRepository.INSTANCE.setCameraSSID(null);
            }

            if (!RemoteShooterUtil.isCameraApConnected(getCameraSSID())) {
                // The reboot flag is cleared before the handover so one AP reboot triggers at most
                // one handover.
                if (isApReboot) {
                    PhotoGateUtil.writeLogBuildTypeDebug("ConnectReceiver(Start WiFi HandOver)");
                    isApReboot = false;
                    wifiHandOver(getCameraSSID(), null);
                }
            }

            // Only an empty string takes the else branch; a null SSID passes this check and is
            // logged and compared as a value.
            if ("".equals(getCameraSSID()) == false) {
                PhotoGateUtil.writeLog("MainActivity", "ConnectReceiver(CameraSSID = " + getCameraSSID() + ")");
                if(m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE)) {
                    try {
                        ConnectivityManager cm = (ConnectivityManager) context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo info = cm.getActiveNetworkInfo();
                        // A pending WLAN function runs only when the phone is off this camera's AP
                        // but the current SSID starts with "FUJIFILM-", meaning it has joined
                        // another camera AP.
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

                        // The connection view is shown here only when there is no active network,
                        // no WLAN launch, reserved receive or receiver run is in progress, and the
                        // top menu was entered from the existing view; clearing the stored SSID
                        // afterwards makes the next broadcast take the empty-SSID branch.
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
                            // This is the negation of the idle conditions above apart from the
                            // network check, so with an active network that is not the camera AP,
                            // an idle top menu reached from the existing view still falls to the
                            // connection view below.
                            if (RemoteShooterUtil.isCameraApConnected(getCameraSSID())
                                    || isWlanLaunching()
                                    || isReservedReceiveForTopMenu()
                                    || m_ReservedPhotoReceiver.isRunning()
                                    || getViewMode() != ViewMode.TOPMENU
                                    || mPrevVideMode != ViewMode.EXISTING) {
                                PhotoGateUtil.writeLog("MainActivity", "set connect status STANDBY");
                                // Status is reset to STANDBY only in the existing view or while
                                // the main activity is not in the foreground, so a foreground top
                                // menu keeps its current status.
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
                    if(getViewMode() == ViewMode.TOPMENU && mPrevVideMode == ViewMode.EXISTING &&
                            !RemoteShooterUtil.isCameraApConnected(getCameraSSID())){
                        showConnectionView();
                    }
                }
            } else {
                PhotoGateUtil.writeLog("MainActivity", "CameraSSID is null");
                showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);
            }

            // The top menu always refreshes the BT status, so with an empty SSID it is refreshed
            // twice.
            if(getViewMode() == ViewMode.TOPMENU) {
                showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);
            }
        }
    }

    private class ScreenTitleDelagetAction extends ScreenTitleDelegate {
        @Override
        public void didClickBack() {
            MainActivity.this.onBackPressed();
        }

        @Override
        public void didClickMenu() {
            if(mRemoteReleaseFragment != null) {
                mRemoteReleaseFragment.end(false);
            }
            // The remote release, timers, mention and reserved receive are all stopped before
            // leaving for settings; the balloon tap re-enables reserved receive.
            dialogStatus = DialogStatus.INIT;
            stopUpdateInfoTimer();
            mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_HIDE, "", "");
            m_FFIRSDK.SetReservedReceive(false);
            clearRcvCameraState();
            stopUpdateDisplayTimer();
            final Intent intent = new Intent(getApplication(), SettingsActivity.class);
            setMainActivityState(MainActivityState.OtherActivity);
            // 1001 identifies this launch when the settings result comes back.
            startActivityForResult(intent, 1001);
        }

        @Override
        public void didClickAlbum() {
            if(mRemoteReleaseFragment != null) {
                mRemoteReleaseFragment.end(false);
            }

            ArrayList<String> permissionList = PermissionUtil.getNotGrantedStrorageAccessPermissionList(getApplicationContext());
            // While the permission is undetermined, a shown request records Album so the album
            // opens after the answer; if no request is shown, the album opens now. Once
            // determined, a denial leaves the user on this screen.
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
                // Not cancelable, so only the install and cancel buttons close the dialog and
                // update the dialog state.
                builder.setCancelable(false);
                xappDialog = builder.create();
                dialogStatus = DialogStatus.DISPLAY_DIALOG;
                BTCameraData btCameraData = getTargetBTCameraData(PhotoGateUtil.getCurrentBLETargetSerial(getApplicationContext()));
                okButton.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton btn) {
                        UIUtils.preventDoubleClick(btn);
                        Intent intentUri = new Intent(Intent.ACTION_VIEW);
                        // Leaving for the store counts as moving to another activity, not back to
                        // the main screen.
                        intentUri.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.fujifilm.xapp&utm_source=cameraremote&utm_medium=productpage&utm_campaign=FUJIFILM_Camera_Remote"));
                        startActivity(intentUri);

                        String firebaseKeyInfo = FirebaseEventHandler.createFirebaseKeyInfo(btCameraData.mCameraProductName,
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

                        String firebaseKeyInfo = FirebaseEventHandler.createFirebaseKeyInfo(btCameraData.mCameraProductName,
                                btCameraData.mCameraFirmwareVersion,
                                btCameraData.mLensProductName,
                                btCameraData.mLensFirmwareVersion,
                                btCameraData.mBleProtocolVersion);
                        FirebaseEventHandler.sendTappedDialogButtonInfo(firebaseKeyInfo, "MainActivity", false);

                        dialogStatus = DialogStatus.BALLOON_HIDE;
                        xappDialog.dismiss();
                        xappDialog = null;
                        // Returns to remote release when its fragment exists, otherwise to the
                        // main screen.
                        setMainActivityState( mRemoteReleaseFragment != null ? MainActivityState.RemoteRelease : MainActivityState.Main);
                    }
                });

                xappDialog.show();

                // The dialog state is set only after show() succeeds; an exception while building
                // the dialog is logged and nothing is shown.
                setMainActivityState(MainActivityState.Dialog);

                String firebaseKeyInfo = FirebaseEventHandler.createFirebaseKeyInfo(btCameraData.mCameraProductName,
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
            if (mRemoteReleaseFragment != null) {
                mRemoteReleaseFragment.end(false);
            }

            mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_HIDE, "", "");
            dialogStatus = DialogStatus.INIT;

            stopUpdateInfoTimer();

            // With no paired cameras, registration is shown instead of the camera selection
            // screen.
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

    private class MentionDelagetAction implements MentionLayout.MentionLayoutDelegate {
        @Override
        public void metionViewPushed() {
            MentionLayout.MentionMode mentionMode = mMentionView.getMentionViewMode();

            switch (mentionMode) {
                // Switches the target to the camera named in the mention; if no data is found for
                // its serial, nothing changes and the mention stays.
                case MODE_RECEIVE_NOTIFY_RESERVED_PHOTO_RECEIVE_OTHER_CAMERA:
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
                        // The priority camera is set before the auto transfer check, which looks
                        // the camera up by the same serial.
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

    enum BalloonMode {
        BALLOON_MODE_FW,
        BALLOON_MODE_AUTO_TRANSFER,
        BALLOON_MODE_REMOTE_RELEASE,
        BALLOON_MODE_HIDE,
        BALLOON_MODE_XAPP_SUPPORT,
        BALLOON_MODE_REPAIRING_SUPPORT,
    }

    private MentionLayout mMentionView;
    /**
     * Tapping the balloon hides it and turns reserved receive back on.
     */
    private class BaloonBaseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showBaloonView(BalloonMode.BALLOON_MODE_HIDE);
            m_FFIRSDK.SetReservedReceive(true);
            dialogStatus = DialogStatus.BALLOON_HIDE;
        }
    }
}
