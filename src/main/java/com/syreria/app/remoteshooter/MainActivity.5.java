package com.syreria.app.remoteshooter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;

import com.syreria.app.analytics.firebaseanalytics.FirebaseEventHandler;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.camera_registration.CameraInfo;
import com.syreria.app.remoteshooter.camera_registration.CategoryCameraInfoManager;
import com.syreria.app.remoteshooter.common.BaseAutoTransferActivity;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.notification.NotificationUtils;

/**
 * Home screen that drives camera search, access point switching and reserved photo transfer.
 * Progress arrives as Handler messages.
 */
public class MainActivity extends BaseAutoTransferActivity implements Handler.Callback, ActivityCompat.OnRequestPermissionsResultCallback {
    private ViewMode mPrevVideMode;
    private Handler mHandler;
    private ControlFFIR m_FFIRSDK;
    private boolean m_IsCancel;

    public enum ViewMode {
        EXISTING,
        RESERVED_PHOTO_RECEIVE,
        TOPMENU
    }

    private BLEStatus m_BLEStatus;
    private int m_wlanFunctionType;
    boolean m_notifyWifiSetting;
    private String m_CameraSerialNumber;

    private ReservedPhotoReceiver m_ReservedPhotoReceiver;
    private boolean isSearchFailed;

    private enum BLEStatus {
        STANDBY,
        PAIRING,
        WIFIHANDOVER,
        RESERVED,
        WLAN_LAUNCHING
    }

    /**
     * Dispatches on msg.what. 9 may post 101 or 102 back to this handler. 101 then branches on
     * m_BLEStatus.
     */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            // camera disconnected
            case 7:
                PhotoGateUtil.writeLog("MainActivity", "Receive Camera Disconnect at HOME.");
                PhotoGateUtil.writeLog("MainActivity", "Enable Function Button.");
                // Reconnect only from the top menu when the previous mode was not EXISTING.
                // Otherwise fall back to the connection view.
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
                // The flag is cleared first so one request yields one notification.
                if(m_notifyWifiSetting) {
                    m_notifyWifiSetting = false;
                    NotificationUtils.notifyWiFiSettingChangeNotifyMessage(getApplicationContext());
                }
                break;
            // camera search complete
            case 9:
            {
                Log.d("MainActivity", "SDK_EVENTTYPE_SEARCH_COMPLETE");
                Object objCameraSSID = msg.obj;
                // msg.obj must be non-null here; toString would throw on null.
                String detectSSID = objCameraSSID.toString();
                PhotoGateUtil.writeLog("MainActivity", String.format("カメラ検索完了 (detectSSID = %s)", TextUtils.isEmpty(detectSSID) ?  "not exist" : detectSSID));
                if(m_BLEStatus == BLEStatus.WIFIHANDOVER || m_BLEStatus == BLEStatus.RESERVED || m_BLEStatus == BLEStatus.WLAN_LAUNCHING) {
                    // A cancel during a handover is consumed here. The flag is cleared so the next
                    // search is not cancelled too.
                    if(m_IsCancel) {
                        m_IsCancel = false;
                        setStatus(ControlFFIR.Status.STANDBY);
                        return false;
                    }

                    setStatus(ControlFFIR.Status.SEARCH_COMPLETE);

                    if(RemoteShooterUtil.isCameraApConnected(detectSSID)) {
                        // If the phone is already on the detected camera's access point, no switch
                        // is needed. Post 101 directly and skip the worker thread.
                        Message message = Message.obtain();
                        message.what = 101;
                        message.obj = detectSSID;
                        mHandler.sendMessage(message);
                        return false;
                    }else {
                        // An arg1 of 0 is treated as a failed search.
                        if(msg.arg1 == 0) {
                            PhotoGateUtil.writeLog("MainActivity", "【障害】WLANハンドオーバーのエラー：カメラが見つからない");
                            isSearchFailed = true;
                            setStatus(ControlFFIR.Status.STANDBY);
                            showAlertWlanConnectImpossible();
                            Utils.INSTANCE.setNotHandOver();
                            return false;
                        }else {
                            String ssid = objCameraSSID.toString();
                            // With no stored SSID, the detected one is adopted. A stored SSID must
                            // match the detected one exactly, or the handover fails.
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
                    // Search notices that arrive when not SEARCHING are ignored. The stale cancel
                    // flag is also reset.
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

                    if (!m_IsCancel && msg.arg1 == 0)
                    {
                        PhotoGateUtil.writeLog("MainActivity", "【障害】カメラが見つからない");
                        isSearchFailed = true;
                        setNavigateViewVisibility(View.GONE, "");
                        return false;
                    }

                    // The SSID is kept both in the repository and in PhotoGateUtil.
                    MainActivityRepository.INSTANCE.setCameraSSID(detectSSID);
                    PhotoGateUtil.setCameraSSID(detectSSID);
                    setStatus(ControlFFIR.Status.SEARCH_COMPLETE);
                }

                // The network switch runs off the handler's thread. Its outcome is posted back
                // through mHandler as 101 (switched) or 102 (failed), so those cases run on the
                // handler's thread.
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
                        // The SDK instance is fetched lazily if it was not set yet.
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
                            // RESERVED with transferState 0 (also the value when no WLAN camera is
                            // recorded) ends at STANDBY and never reaches 101.
                            if(m_BLEStatus == BLEStatus.RESERVED && transferState == 0) {
                                setStatus(ControlFFIR.Status.STANDBY);
                            }else {
                                message.what = 101;
                                message.obj = objCameraSSID;
                                mHandler.sendMessage(message);
                            }
                        } else {
                            // A failure that was not deliberately stopped shows the error via 102.
                            // A stopped switch just restores the menu. Either way the stop flag is
                            // cleared so the next switch starts fresh.
                            if (!m_FFIRSDK.isStopChangeNetwork()) {
                                message.what = 102;
                                mHandler.sendMessage(message);
                            } else {
                                enableFunctionMenu(getFunctionType(), true);
                                setNavigateViewVisibility(View.GONE, "");
                                setBLEStatus(BLEStatus.STANDBY);
                                setStatus(ControlFFIR.Status.STANDBY);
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
                BTCamera camera = BTManagerRepository.INSTANCE.getWlanBTCamera();
                // With no WLAN camera recorded, apState and transferState both stay 0.
                int apState = 0;
                if(camera != null) {
                    apState = camera.getApStateValue();
                }
                int transferState = 0;
                if (camera != null) {
                    transferState = camera.getTransferStateValue();
                }
                // Outside the three handover states, the function type is derived from the
                // connected SSID and scanning is stopped.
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

                // The pending function runs only while still on the camera's access point. It is
                // reset to 0 so it runs once.
                if(m_BLEStatus == BLEStatus.WLAN_LAUNCHING) {
                    if (RemoteShooterUtil.isCameraApConnected(getCameraSSID())) {
                        execWLANFunction(m_wlanFunctionType);
                        m_wlanFunctionType = 0;
                    }
                }else if(m_BLEStatus == BLEStatus.RESERVED || (apState == 3 && m_BLEStatus == BLEStatus.WIFIHANDOVER)){
                    m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
                    // Reserved receive starts only when transferState is 1 and no receive is
                    // already running, so it never starts twice. transferState can only be 1 when
                    // camera was non-null, which makes camera.cameraID and camera.ssid reachable
                    // here.
                    if (transferState == 1 && !m_ReservedPhotoReceiver.isRunning()) {
                        m_FFIRSDK.SetActivity(this);

                        PhotoGateUtil.writeLog("MainActivity", "接続完了：予約画像転送開始");
                        BTManagerRepository.INSTANCE.setAutoTransferCameraID(camera.cameraID);
                        ReservedPhotoReceiver.m_doInBackground = false;
                        m_ReservedPhotoReceiver.StartReservedPhotoReceive(PhotoGateUtil.m_ServiceHandler, getApplicationContext(), camera.ssid);
                        setStatus(ControlFFIR.Status.STANDBY);
                        setReservedStatus();
                    } else {
                        // If no paired data matches m_CameraSerialNumber, nothing is shown and the
                        // status is left as is.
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
                    // A function type of 0 means no function was requested. Just re-enable the
                    // menu.
                    if(m_wlanFunctionType == 0) {
                        PhotoGateUtil.writeLog("MainActivity", "function not set");
                        enableFunctionMenu(getFunctionType(), true);
                        setNavigateViewVisibility(View.INVISIBLE, "");
                    }else {
                        // Run the pending function when connected to the stored SSID, when none is
                        // stored, or when the stored value is exactly "FUJIFILM-".
                        if((!TextUtils.isEmpty(getCameraSSID()) && RemoteShooterUtil.isCameraApConnected(getCameraSSID()))
                                || TextUtils.isEmpty(getCameraSSID()) || getCameraSSID().equals("FUJIFILM-")){
                            execWLANFunction(m_wlanFunctionType);
                        }
                    }
                }else if(getViewMode() == ViewMode.TOPMENU && getAPState() == 1){
                    if (RemoteShooterUtil.isCameraApConnected(getCameraSSID())) {
                        // The break below leaves only this loop; the outer break then ends the
                        // case.
                        for(BTCameraData cameraData : getPairingCameraObj()) {
                            if(getCameraSSID().equals(cameraData.mSSID)) {
                                CategoryCameraInfoManager cam = CategoryCameraInfoManager.getInstance();
                                CameraInfo info = cam.getCameraInfoWithProductName(cameraData.mCameraProductName);
                                // 15 is used when no camera info matches the product name.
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
                        this.showAlertWlanConnectImpossible();
                    }
                }
            }
                break;
            // access point change failed
            case 102:
                setBLEStatus(BLEStatus.STANDBY);
                setStatus(ControlFFIR.Status.STANDBY);
                showAlertWlanConnectImpossible();
                break;
            // reset the transfer and restart scanning
            case 106:
                startLocalService("resetTransfer", new String[0], new String[0]);
                startLocalService("startScan", "ScanMode", 1);
                break;
            default :
                break;
        }

        // Returning false lets the Handler's own handleMessage run as well; the early returns
        // above do the same.
        return false;
    }

    @Override
    public void onRestart() {
        super.onRestart();

        PhotoGateUtil.writeLog("MainActivity", "---> onRestart");

        System.gc();

        TextView textViewName = (TextView) findViewById(R.id.textViewName);
        textViewName.setText(PhotoGateUtil.getName());
        // Relies on m_ReservedPhotoReceiver having been set, which this class does only in the 101
        // handler.
        if(getViewMode() == ViewMode.RESERVED_PHOTO_RECEIVE && !m_ReservedPhotoReceiver.isRunning()) {
            showConnectionView();
        }

        PhotoGateUtil.writeLog("MainActivity", "<--- onRestart");
    }
}
