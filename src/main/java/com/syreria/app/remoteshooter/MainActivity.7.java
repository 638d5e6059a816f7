package com.syreria.app.remoteshooter;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.core.app.ActivityCompat;
import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.common.BaseAutoTransferActivity;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.component.BottomConnectView;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;

/**
 * Top screen. Shows the function menu from the funcType bits, starts the camera scan and hands
 * each function off to CameraConnectActivity. It also hosts the reserved photo receive view. As
 * Handler.Callback it receives the messages of the Handler given to ControlFFIR.
 */
public class MainActivity extends BaseAutoTransferActivity implements Handler.Callback, ActivityCompat.OnRequestPermissionsResultCallback {

    private Handler mHandler;
    private PopupDialog m_DialogReservedEnd;
    private ControlFFIR m_FFIRSDK;
    private LinearLayout m_LinearLayoutReservedPhotoReceive;
    private LinearLayout m_ReserveStatusLayout;
    private ReservedPhotoReceiver m_ReservedPhotoReceiver;
    private CustomButton m_StopReceivingButton;
    private boolean m_isReservedReceiveOpenApp;
    private boolean m_IsCancel;
    private boolean isSearchFailed;
    private boolean isWlanFunction;
    private boolean isApReboot;
    private ViewMode mPrevVideMode;
    private String m_CameraLocalName;
    private int m_ConnectType;

    /**
     * The screen the activity is showing; the current value is kept in MainActivityRepository.
     */
    public enum ViewMode {
        EXISTING,
        RESERVED_PHOTO_RECEIVE,
        TOPMENU
    }

    /**
     * BLE processing state. It is set to STANDBY on the connection view and after each hand-off,
     * and to RESERVED while reserved receiving is shown.
     */
    private enum BLEStatus {
        STANDBY,    //待機中
        PAIRING,    //ペアリング処理中
        WIFIHANDOVER,    //WiFiハンドオーバー中
        RESERVED,    //予約写受中
        WLAN_LAUNCHING
        ;
    }

    // 配置機能の有効状態を決める。funcTypeは機能配置bit情報。
    private void enableFunctionMenu(int funcType, boolean isBLEOK) {
        PhotoGateUtil.writeLogBuildTypeDebug("enableFunctionMenu(type = " + funcType + " , enable = " + isBLEOK + ")");

        //位置情報サービスが無効化されてたら、強制的にボタンを無効にする。
        if (!PermissionUtil.isLocationServiceEnable()) {
            // A disabled location service overrides both the bits and the caller's flag, so every
            // button here, remote release included, ends up disabled.
            isBLEOK = false;
        }

        //LiveView engage可否
        Button btn = (Button) findViewById(R.id.liveViewButton);
        // Bits of funcType, lowest first: bit 0 Photo Receiver, bit 1 GPS assist, bit 2 Photo
        // Viewer, bit 3 LiveView. Shift binds tighter than &, so this reads (funcType >> 3) & 1.
        // For funcType 13 (0b1101), LiveView, Photo Viewer and Photo Receiver are enabled and GPS
        // assist is not.
        if ((funcType >> 3 & 1) != 0 && isBLEOK) {
            btn.setEnabled(true);
            setLiveviewLayoutEnable(true);
        } else {
            btn.setEnabled(false);
            setLiveviewLayoutEnable(false);
        }

        //PhotoViewr engage可否
        final Button btnPhotoViewr = (Button) findViewById(R.id.photoViewerButton);
        if ((funcType >> 2 & 1) != 0 && isBLEOK) {
            btnPhotoViewr.setEnabled(true);
            // Enabling is applied to both variants of the Photo Viewer layout (second argument
            // true and false), together with its round button.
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
        PhotoGateUtil.writeLogBuildTypeDebug("showFunctionMenu(type = "+funcType+" , bExisting = "+bExisting+")");

        // Only the exact value 1 selects the Photo Receiver-only panel. Any other value, 0
        // included, shows the WLAN/BLE panel.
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
            findViewById(R.id.centerSpacer).setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) findViewById(R.id.photoReceiverLayout).getLayoutParams();
            // With the GPS info block shown, the Photo Receiver block gets weight 45 in the shared
            // row. Without it, the block takes weight 94.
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
        findViewById(R.id.photoReceiverLayout).setVisibility(visibleState);
        setRemoteReleaseButtonState(true);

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
        stopUpdateDisplayTimer();

        checkAWSDownloadData();

        //MainActivity m_ViewMode初期化
        MainActivityRepository.INSTANCE.setViewMode(MainActivity.ViewMode.TOPMENU);
        // Reset together with the repository mode, so a later return does not restore an older
        // view.
        mPrevVideMode = MainActivity.ViewMode.TOPMENU;
        // Closes the current instance before fetching it again from GetInstance. m_FFIRSDK must
        // already be set when this runs, or the call throws.
        m_FFIRSDK.Close();
        mHandler = new Handler(this);
        m_FFIRSDK = ControlFFIR.GetInstance();
        m_FFIRSDK.SetActivity(this);
        // While the app is open for reserved receiving, the new handler is not handed to
        // ControlFFIR.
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
            // The failed search is reported once. Clearing the flag keeps a later return to this
            // view from sending it again.
            isSearchFailed = false;
        }
        //<<

        setBLEStatus(BLEStatus.STANDBY);//スタンバイを設定する。

        PhotoGateUtil.writeLog("MainActivity", String.format("showConnectionView : showFunctionMenu(funcType = %s, false)", String.valueOf(getFunctionType())));
        // The menu is laid out before its buttons are enabled, and scanning starts only after
        // both.
        showFunctionMenu(getFunctionType(), false);
        enableFunctionMenu(getFunctionType(), true);

        startLocalService("startScan", "ScanMode", 1);
    }

    private void updateWiFiSSIDForNoProductCamera() {
        // Runs on the UI thread because it updates views. Does nothing when no no-product camera
        // data exists.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BTManagerUtil.getNoProductCameraData() != null) {
                    String ssid = RemoteShooterUtil.getWifiCameraSsid((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE));

                    // Only SSIDs beginning with "FUJIFILM-" are shown as the camera name. Other or
                    // empty SSIDs hide the label, while the Wi-Fi icon still receives the raw
                    // SSID.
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

    private void setCameraSSIDName(String cameraSsid) {
        FontFitTextView labelCameraName = (FontFitTextView) findViewById(R.id.textViewCameraName);
        labelCameraName.setText(cameraSsid);
        labelCameraName.setVisibility(TextUtils.isEmpty(cameraSsid) ? View.INVISIBLE : View.VISIBLE);
    }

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

    private void showReservedPhotoReceiveView() {
        // GA送信(画像受信View表示)
        TraceUtility.sendScreenView(MainActivity.this, TraceDefinition.GAViewID.RESERVED_PHOTORECEIVER_RECEIVE);

        setNavigateViewVisibility(View.GONE, "", false);
        // The previous mode is read before switching to RESERVED_PHOTO_RECEIVE; read afterwards,
        // it would always be that mode.
        mPrevVideMode = getViewMode();

        MainActivityRepository.INSTANCE.setViewMode(ViewMode.RESERVED_PHOTO_RECEIVE);

        //MainActivity状態遷移
        setMainActivityState(MainActivityState.AutoTransfer);

        m_LinearLayoutReservedPhotoReceive.setVisibility(View.VISIBLE);

        // A reserved-end dialog still on screen is closed when this view is shown.
        if (this.m_DialogReservedEnd != null && this.m_DialogReservedEnd.getShowsDialog()) {
            this.m_DialogReservedEnd.dismiss();
        }

        BottomConnectView bv = (BottomConnectView) findViewById(R.id.bottomReservedPhotoReceiveView);
        bv.setPhoneName(PhotoGateUtil.getName());
        String ssid = "";
        // Without data for the current BLE target serial, an empty SSID is shown.
        BTCameraData targetBTCameraData = getTargetBTCameraData(PhotoGateUtil.getCurrentBLETargetSerial(getApplicationContext()));
        if (targetBTCameraData != null) {
            ssid = targetBTCameraData.mSSID;
        }
        bv.setCameraSsid(ssid);

        m_StopReceivingButton.setEnabled(true);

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
        isApReboot = false;

        PhotoGateUtil.writeLog("MainActivity", "PhotoReceiverに遷移");
        Intent it = new Intent(getApplication(), CameraConnectActivity.class);
        it.putExtra("function", 1);
        it.putExtra("mac", RemoteShooterUtil.getCameraApMacAddress());
        it.putExtra(PhotoGateUtil.KEY_CONNECTED_CAMERA_AP, nwAutoConnectFlg);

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
        setMainActivityState(MainActivityState.OtherActivity);


        // Each transition uses its own request code: 1005 Photo Receiver, 1006 GPS assist, 1007
        // camera viewer, 1008 remote view. This lets the returning result be told apart.
        startActivityForResult(it, 1005);
        //アプリ離脱トランジションをなしにする
        if (Build.VERSION.SDK_INT >= 34) {
            // overrideActivityTransition exists from API 34; older versions use
            // overridePendingTransition. With 0, 0, both remove the opening animation.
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
        isApReboot = false;

        PhotoGateUtil.writeLog("MainActivity", "RemoteViewに遷移");
        // Any exception while building the intent or switching activity is only printed. The
        // remaining steps, including stopping the scan and resetting the BLE status, are then
        // skipped.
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
            if (Build.VERSION.SDK_INT >= 34) {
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

        // Returning here leaves the function type and the WLAN camera info already updated above.
        // No activity is started and the scan is not stopped.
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
        if (Build.VERSION.SDK_INT >= 34) {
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
        if (Build.VERSION.SDK_INT >= 34) {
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
        // The type is recorded before the early return, so it stays current while the reserved
        // receiver is open.
        m_ConnectType = connectType;

        if (m_ReservedPhotoReceiver.isSuccessOpen()) {
            return;
        }

        if (connectType == PhotoGateUtil.CONNECT_TYPE_BT) {
            // A null and an empty pairing list both clear the camera name, both the stored one and
            // the one on screen.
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
                // Recurses at most once, since the BT branch never calls back here.
                showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);
            }
        }
    }

}
