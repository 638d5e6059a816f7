package com.syreria.app.remoteshooter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.component.dialog.DeleteConfirmDialogManager;
import com.syreria.app.remoteshooter.notification.NotificationUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * コアクラスです。
 * Wi-fi受信及びBluetoothの初期化を司ります。
 */
public class BTManagerService extends Service implements BTCamera.BTCameraCallbacks, Handler.Callback {

    private static final String LOG_TAG = BTManagerService.class.getSimpleName();
    private List<BTCameraInfo> mCameraInfos;
    public ArrayList<BTCamera> mDetectedCamera;
    private Handler mHandler;
    private LocationAndSpeed mLocationAndSpeed;
    private Notification mNotification;
    private NotificationManager mNotificationManager;
    private ScanMode mScanMode;
    private ControlFFIR m_FFIRSDK;
    private ReservedPhotoReceiver m_ReservedPhotoReceiver;
    private boolean m_ReservedReceiving;
    private boolean m_WlanFunctionLaunch;
    private boolean m_ConnectWiFi;
    private BTCamera mTransferCamera;
    PowerManager.WakeLock mWakeLock;
    WifiManager.WifiLock mWifiLock;
    private boolean m_bIsPairingRegist;
    boolean m_notifyWifiSetting;
    private String m_CameraSSID;
    private boolean isBindService;
    private ServiceConnection mServiceConnection;

    enum ScanMode {
        Pairing,
        Reconnect
    }

    /**
     * Synchronized on this service instance, the same lock that updateAPState and
     * updateTransferState hold. A callback that blocks inside those methods also delays this one.
     */
    public synchronized void updateCameraInfos(String productName, String cameraID) {
        for (BTCameraInfo camera : mCameraInfos) {
            if (camera.productName.equals(productName)) {
                // Compares only the part of the stored serial from index 13 onward with cameraID,
                // so a 20-character serial contributes its last 7 characters. A serial shorter
                // than 13 characters throws here. Only the first matching camera is flagged,
                // because of the break.
                if (camera.serialNumber.substring(13).equals(cameraID)) {
                    outputDebugLog("updateCameraInfos", "CheckTarget: " + productName + ": " + cameraID + " [UPDATE]");
                    camera.isNeedRePairing = true;
                    break;
                }
            }
        }

        // The list is saved even when no camera matched, so every call rewrites the stored pairing
        // information.
        PhotoGateUtil.setPairedCameraInformations(mCameraInfos);
    }

    /**
     * FWアップデート対象チェック.
     */
    private void fwUpdateCheck(BTCamera cameraInfo) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> fwUpdateCheck() Start");

        try {
            List<FWUpInfo> saveUpdateList = PhotoGateUtil.getFirmwareUpdateInfo();
            FWUpInfo updateInfo = PhotoGateUtil.getFWUpInfo(
                cameraInfo.localName, cameraInfo.cameraID);

            if (saveUpdateList == null || updateInfo == null) {
                PhotoGateUtil.writeLog(LOG_TAG, "<--- fwUpdateCheck() End");
                return;
            }

            // A missing or non-numeric version throws here. The catch below leaves the saved list
            // and directories untouched.
            float fCameraFwVersion = Float.valueOf(cameraInfo.getChCameraFirmwareVersionString());
            float fFwUpVersion = Float.valueOf(updateInfo.strFwVersion);

            // A saved entry is dropped only when the camera is at or above the update version;
            // camera 2.00 against update 2.00 removes it.
            if (fCameraFwVersion >= fFwUpVersion) {
                int saveUpdateIndex = -1;
                for (int i = 0; i < saveUpdateList.size(); i++) {
                    FWUpInfo saveInfo = saveUpdateList.get(i);
                    if (saveInfo.strCameraName.equals(updateInfo.strCameraName)
                        && saveInfo.strShortSerialNumber.equals(updateInfo.strShortSerialNumber)) {
                        saveUpdateIndex = i;
                        break;
                    }
                }

                if (saveUpdateIndex >= 0) {
                    // The entry is removed from the list, then its saved directory is deleted,
                    // then the shortened list is persisted.
                    saveUpdateList.remove(saveUpdateIndex);
                    PhotoGateUtil.removeFWUpSavedDir(updateInfo);
                    PhotoGateUtil.setFirmwareUpdateInfo(saveUpdateList);
                    if(saveUpdateList.size() == 0){
                        //アップデート対象カメラが存在しない場合はアップデートが必要ない状態に推移する.
                        PhotoGateUtil.setIsNewFwExist(false);
                    }
                }
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog(LOG_TAG, "Error fwUpdateCheck().");
            e.printStackTrace();
        }

        PhotoGateUtil.writeLog(LOG_TAG, "<--- fwUpdateCheck() End");
    }

    /**
     * BTCamera目線のコールバックです。
     * カメラがディスコネクトしたことを受け取ります。
     */
    @Override
    public void didDisconnect(BTCamera cameraInfo) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> didDisconnect:" + cameraInfo.localName);

        // 初期化
        if (mDetectedCamera != null) {
            for (BTCamera camera : mDetectedCamera) {
            }
            mDetectedCamera.clear();
            System.gc();
        }

        // The wake lock is released only when no paired camera still reports connected. mWifiLock
        // is left as it is here.
        boolean bNoAllConnect = true;
        for (BTCamera camera : BTManagerRepository.INSTANCE.getPairingCamera()) {
            if (camera.isConnected()) {
                bNoAllConnect = false;
            }
        }

        if (bNoAllConnect && mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }

        // ペアリング指示待ち状態か判断する。

        if (mScanMode == ScanMode.Pairing && !m_bIsPairingRegist) {
            Log.d(LOG_TAG, "ペアリングモードでスキャン中");
            return;
        }
        // Cleared so that a later disconnect during a pairing scan returns early.
        m_bIsPairingRegist = false;

        // The broadcast is skipped only when both service-only mode and reserved receiving are
        // active.
        if (!m_FFIRSDK.IsServiceOnly() || !m_ReservedReceiving) {
            sendBroadCastIntent("receiveDisconnect", cameraInfo);
        }

        if (mScanMode != ScanMode.Pairing) {
            clearScanTimer();
            scanStop();
            Log.d(LOG_TAG, "m_ReservedReceiving:" + m_ReservedReceiving);
            Log.d(LOG_TAG, "m_WlanFunctionLaunch:" + m_WlanFunctionLaunch);
            Log.d(LOG_TAG, "m_ConnectWiFi:" + m_ConnectWiFi);
            // A reconnect scan restarts only when none of the three flags is set. Otherwise
            // scanning stays stopped.
            if (!(m_ReservedReceiving) && !(m_WlanFunctionLaunch) && !(m_ConnectWiFi)) {
                // 予約 画像受信中でない場合
                scanStart(ScanMode.Reconnect);
            }

        } else {
            Log.d(LOG_TAG, "ペアリング中");
        }

        PhotoGateUtil.writeLog(LOG_TAG, "<--- didDisconnect");
    }

    @Override
    public void bondingFailed(BTCamera cameraInfo) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> bondingFailed:" + cameraInfo.productName);

        // 初期化
        if (mDetectedCamera != null) {
            for (BTCamera camera : mDetectedCamera) {
            }
            mDetectedCamera.clear();
            System.gc();
        }

        // Same early return as in didDisconnect.
        if (mScanMode == ScanMode.Pairing && !m_bIsPairingRegist) {
            Log.d(LOG_TAG, "ペアリングモードでスキャン中");
            return;
        }
        m_bIsPairingRegist = false;

        if (!m_FFIRSDK.IsServiceOnly() || !m_ReservedReceiving) {
            // Records the paired camera with the PAIRING_FAILED dialog type, under the same
            // condition as the disconnect broadcast.
            BTManagerRepository.INSTANCE.updatePairedCameraExists(true,
                cameraInfo.productName,
                cameraInfo.getAddress(),
                DeleteConfirmDialogManager.DIALOG_TYPE.PAIRING_FAILED);
        }

        if (mScanMode != ScanMode.Pairing) {
            clearScanTimer();
            scanStop();
            Log.d(LOG_TAG, "m_ReservedReceiving:" + m_ReservedReceiving);
            Log.d(LOG_TAG, "m_WlanFunctionLaunch:" + m_WlanFunctionLaunch);
            Log.d(LOG_TAG, "m_ConnectWiFi:" + m_ConnectWiFi);

            // Reconnect scanning resumes only when none of the three flags is set.
            if (!(m_ReservedReceiving) && !(m_WlanFunctionLaunch) && !(m_ConnectWiFi)) {
                scanStart(ScanMode.Reconnect);
            }
        }
        PhotoGateUtil.writeLog(LOG_TAG, "<--- bondingFailed");
    }

    @Override
    public synchronized boolean updateAPState(int value, BTCamera cameraInfo) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> updateAPState(apState : " + String.valueOf(value) + " )");

        // Unless reserved receiving is accepted from all cameras, only the current target is
        // processed. The target is the no-product camera's serial when that data exists, otherwise
        // the current BLE target serial. Any other camera only produces an On/Off broadcast, and
        // the method returns false.
        if (!PhotoGateUtil.isReceveReservedPhotoReceiveFromAllCamera()) {

            String currentCameraSerial = PhotoGateUtil.getCurrentBLETargetSerial();
            if (BTManagerUtil.getNoProductCameraData() != null) {
                currentCameraSerial = BTManagerUtil.getNoProductCameraData().mSerialNumber;
            }

            if (cameraInfo.cameraID.compareTo(currentCameraSerial) != 0) {
                String broadCastAction = "receiveReservedPhotoReceiveStateOnFromOtherCamera";
                // Only AP state 3 is broadcast as On; every other value is broadcast as Off.
                if (value != 3) {
                    broadCastAction = "receiveReservedPhotoReceiveStateOffFromOtherCamera";
                }
                sendBroadCastIntent(broadCastAction, cameraInfo);

                PhotoGateUtil.writeLog(LOG_TAG, "<--- updateAPState(Receive APState Other Camera.)");

                return false;
            }
        }

        // Value 1 lazily creates and acquires both locks, and the isHeld checks keep a repeated 1
        // from acquiring twice. Value 0 releases both locks and nulls them. Any other value leaves
        // the locks as they are.
        if (value == 1) {
            if (mWakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(
                    Context.POWER_SERVICE);
                mWakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "CameraRemote");
            }
            if (mWakeLock != null && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }

            if (mWifiLock == null) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
                mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "CameraRemote");
            }
            if (mWifiLock != null && !mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }
        } else if (value == 0) {
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
            if (mWifiLock != null) {
                mWifiLock.release();
                mWifiLock = null;
            }
        }

        if (!m_FFIRSDK.IsServiceOnly()) {
            sendBroadCastIntent("updateAPState", cameraInfo);
        } else {
            if (value == 0) {
                m_FFIRSDK.SetService(this);
                m_FFIRSDK.resetReservedPhotoReciver();
            } else if (value == 1) {
                if (m_FFIRSDK.IsDetectCancel()) {
                    PhotoGateUtil.writeLog(LOG_TAG, "サーチキャンセル処理中");

                    // This blocks the calling thread while still holding the service lock. It
                    // polls every 100 ms with no time limit until the detect cancel finishes.
                    while (m_FFIRSDK.IsDetectCancel()) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Wi-Fi接続
                m_CameraSSID = cameraInfo.getChCameraSSIDString();
                PhotoGateUtil.setCameraSSID(m_CameraSSID);
                // The SDK is initialized only when the phone is not already on the camera's AP.
                if (!RemoteShooterUtil.isCameraApConnected(m_CameraSSID)) {
                    m_FFIRSDK.initSDK();
                    m_FFIRSDK.SetServeiceHandler(mHandler);
                    if(!RemoteShooterUtil.isWifiEnabled()
                        && RemoteShooterUtil.isPossibleToChangeWifiSettings()) {
                        m_notifyWifiSetting = true;
                    }
                    // A leftover CONNECT_COMPLETE status is reset to STANDBY before a new
                    // connection.
                    if (m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE)) {
                        setStatus(ControlFFIR.Status.STANDBY);
                    }
                }
            }
        }

        PhotoGateUtil.writeLog(LOG_TAG, "<--- updateAPState");

        return true;
    }

    @Override
    public synchronized boolean updateTransferState(int value, BTCamera cameraInfo) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> updateTransferState:" + value);

        if (!PhotoGateUtil.isReceveReservedPhotoReceiveFromAllCamera()) {

            String currentCameraSerial = PhotoGateUtil.getCurrentBLETargetSerial();
            if (BTManagerUtil.getNoProductCameraData() != null) {
                currentCameraSerial = BTManagerUtil.getNoProductCameraData().mSerialNumber;
            }

            if (cameraInfo.cameraID.compareTo(currentCameraSerial) != 0) {
                String broadCastAction = "receiveReservedPhotoReceiveStateOffFromOtherCamera";
                // Another camera counts as On when its transfer state is 1 or its AP state is 3.
                if (value == 1 || cameraInfo.getApStateValue() == 3) {
                    broadCastAction = "receiveReservedPhotoReceiveStateOnFromOtherCamera";
                }
                sendBroadCastIntent(broadCastAction, cameraInfo);

                PhotoGateUtil.writeLog(LOG_TAG, "<--- updateAPState(Receive TransferState Other Camera.)");

                return false;
            }
        }

            m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
            // The transfer state is stored on the shared receiver before any branch runs.
            m_ReservedPhotoReceiver.setTransferState(value);
            if (value == 0 && !m_FFIRSDK.IsServiceOnly()) {
                sendBroadCastIntent("updateTransferState", cameraInfo);
            }

            if (value == 0 && m_FFIRSDK.IsServiceOnly()) {
                m_CameraSSID = cameraInfo.getChCameraSSIDString();
                // A pending Wi-Fi detect is cancelled only when the camera's AP state is 3.
                if (cameraInfo.getApStateValue() == 3) {
                    cancelCameraDetect(cameraInfo);
                }
                m_FFIRSDK.stopChangeNetwork();
                if (
                        (m_FFIRSDK.isStatus(ControlFFIR.Status.STANDBY)
                                || m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE))
                                && RemoteShooterUtil.isCameraApConnected(m_CameraSSID)
                ) {
                    PhotoGateUtil.writeLog(LOG_TAG, "Openキャンセル");
                    // Close is called only after the reserved receiver stops running, polling
                    // every 100 ms while the service lock is held. The status is then reset to
                    // STANDBY and the download notification is cancelled.
                    while (m_ReservedPhotoReceiver.isRunning()) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    PhotoGateUtil.writeLog(LOG_TAG, "Openキャンセル：完了");
                    m_FFIRSDK.Close();
                    setStatus(ControlFFIR.Status.STANDBY);

                    NotificationUtils.cancelReservedRecieveDownload(getApplicationContext());
                }
            }

            // Starts only when the receiver is idle and the transfer value is 1.
            // m_ReservedReceiving is set only with auto receive.
            if (m_FFIRSDK.canReservedReceive() && !m_ReservedPhotoReceiver.isRunning() &&
                    value == 1) {
                PhotoGateUtil.writeLog(LOG_TAG, "予約画像転送 処理開始");
                mTransferCamera = cameraInfo;

                if (PhotoGateUtil.isAutoRecieve()) {
                    m_ReservedReceiving = true;
                }

                if (!m_FFIRSDK.IsServiceOnly()) {
                    sendBroadCastIntent("updateTransferState", cameraInfo);
                } else {
                    if (PhotoGateUtil.isAutoRecieve()) {
                        // 自動受信の場合
                        List<String> notGrantedPermissionList =
                            PermissionUtil.getNotGrantedStrorageAccessPermissionList(getApplicationContext());
                        // Returns early when storage permission is missing. By this point
                        // mTransferCamera and m_ReservedReceiving have already been set.
                        if (PermissionUtil.isContainStoragePermissions(notGrantedPermissionList)) {
                            PhotoGateUtil.writeLog(LOG_TAG, "<--- updateTransferState");
                            return true;
                        }
                        m_CameraSSID = cameraInfo.getChCameraSSIDString();
                        // Reported when the SDK says it is connected but the phone is not on the
                        // camera's AP.
                        if (m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE)
                            && !RemoteShooterUtil.isCameraApConnected(m_CameraSSID)) {

                            showWifiHandoverImpossible();
                        }
                    }
                }
            }

        PhotoGateUtil.writeLog(LOG_TAG, "<--- updateTransferState");

        return true;
    }

    @Override
    public void cancelCameraDetect(BTCamera cameraInfo) {
        // Cancels only when the cancel has not already happened and a hand-over is in progress for
        // this camera's SSID.
        if (!WiFiHandOverRepository.INSTANCE.isCanceled()) {
            if (this.isDuringHandOver() && cameraInfo.getChCameraSSIDString()
                .equals(WiFiHandOverRepository.INSTANCE.getTargetSSID())) {

                this.cancel();

                PhotoGateUtil.writeLog(LOG_TAG, "サーチキャンセル");
                // Blocks until isDetectCancel reports true, polling every 100 ms. Below Q that
                // happens as soon as the hand-over state leaves DuringHandOver.
                while (this.isDetectCancel()) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                PhotoGateUtil.writeLog(LOG_TAG, "サーチキャンセル：完了");

            }
        }
    }

    private boolean isDuringHandOver() {
        // Below Q the hand-over state comes from the repository. On Q and later it comes from the
        // SDK's SEARCHING status.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return WiFiHandOverRepository.INSTANCE.getHandOverState().getValue()
                .equals(HandOverState.DuringHandOver);
        }
        return m_FFIRSDK.isStatus(ControlFFIR.Status.SEARCHING);
    }

    private boolean isDetectCancel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return !(WiFiHandOverRepository.INSTANCE.getHandOverState().getValue().equals(HandOverState.DuringHandOver));
        }
        return m_FFIRSDK.IsDetectCancel();
    }

    @Override
    public boolean updateLocationSyncState(int value, BTCamera cameraInfo) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> updateLocationSyncState");

        // The location is pushed to the camera only for value 1.
        if (value == 1) {
            // up Location Sync.
            cameraInfo.setChCurrentLocation(mLocationAndSpeed);
        }

        PhotoGateUtil.writeLog(LOG_TAG, "<--- updateLocationSyncState");

        return true;
    }

    @Override
    public boolean updateFwUpdateState(int value, BTCamera cameraInfo) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> updateFwUpdateState");

        Intent intent = new Intent();
        intent.putExtra("fwUpdateState", value);
        intent.setAction("notifyFWUpdateState");
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getApplicationContext().getPackageName());
        getApplicationContext().sendBroadcast(intent);

        PhotoGateUtil.writeLog(LOG_TAG, "<--- updateFwUpdateState");

        return true;
    }

    @Override
    public void didReceiveConnectable(boolean value) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> didReceiveConnectable");
        sendBroadCastIntent("receiveWLANConnectableState");
        PhotoGateUtil.writeLog(LOG_TAG, "<--- didReceiveConnectable");
    }

    @Override
    public void setFunctionLaunchingEnd(BTCamera memberCamera) {
        BTCamera camera = BTManagerRepository.INSTANCE.getCurrentTarget();
        if (camera != null) {
            // The launching flag is cleared only when both serials are non-null and equal.
            if (camera.getChCameraSerialNumber() != null && memberCamera.getChCameraSerialNumber() != null) {
                if (camera.getChCameraSerialNumber().equals(memberCamera.getChCameraSerialNumber())) {
                    BTManagerRepository.INSTANCE.setWLANFunctionLaunching(false);
                }
            }
        }
    }

    @Override
    public void invalidateCamera(BTCamera cameraInfo) {

        Log.d(LOG_TAG, "Invalidate Camera. :" + cameraInfo.localName);

        if (mDetectedCamera != null && !mDetectedCamera.isEmpty()) {
            // Removal uses equals. The list is broadcast even when nothing was removed.
            mDetectedCamera.remove(cameraInfo);
        }

        // 検出済カメラリストを通知.
        sendBroadCastIntent("getDetectedCamera");
    }

    /**
     * サービス起動処理
     *
     * @param restrict サービスを制限ステータスにするか否か
     */
    private void setupLocalService(boolean restrict, boolean foreStopCheck) {
        PhotoGateUtil.writeLogBuildTypeDebug("---> setupLocalService");
        // Runs in the foreground when the startup service is enabled, or when restricted without
        // foreStopCheck. Otherwise the service binds to itself and leaves the foreground.
        if (PhotoGateUtil.isStartUpService() || (restrict && !foreStopCheck)) {
            // サービス起動
            registerNotification();

            if (isBindService) {
                isBindService = false;
                unbindService(mServiceConnection);
            }
        } else {
            if (!isBindService) {
                Intent serviceIntent = new Intent(getApplicationContext(),
                        BTManagerService.class);
                bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }

            unRegisterNotification();

            // true also removes the foreground notification.
            stopForeground(true);
        }
        PhotoGateUtil.writeLogBuildTypeDebug("<--- setupLocalService");
    }

    /**
     * 通知登録処理
     */
    private void registerNotification() {
        // mNotification doubles as the registered flag, so repeated calls do nothing. If the
        // NotificationManager is null, nothing is started and mNotification stays null.
        if (mNotification != null) {
            return;
        }

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotification = NotificationUtils.createRestrictNotification(getApplicationContext());
            // 通知の登録
            mNotificationManager.notify(
                2,
                mNotification
            );
            // フォアグラウンドサービス起動.
            startForeground(2, mNotification);
        }
    }

    /**
     * 通知登録解除処理
     */
    private void unRegisterNotification() {
        if (mNotification != null) {
            // Cancels the same id 2 that was posted and used for the foreground notification.
            mNotificationManager.cancel(2);
            mNotification = null;
        }
    }
}
