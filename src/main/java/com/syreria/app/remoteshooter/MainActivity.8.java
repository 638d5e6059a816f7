package com.syreria.app.remoteshooter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import androidx.core.app.ActivityCompat;

import com.syreria.app.analytics.firebaseanalytics.FirebaseEventHandler;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.camera_registration.CameraInfo;
import com.syreria.app.remoteshooter.camera_registration.CategoryCameraInfoManager;
import com.syreria.app.remoteshooter.common.BaseAutoTransferActivity;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.list.CustomListInfo;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.notification.AWSUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseAutoTransferActivity
        implements Handler.Callback
        , ActivityCompat.OnRequestPermissionsResultCallback {

    //region 接続状態（メインメニュー）
    /**
     * 接続用アプリの管理状態
     */
    private enum BLEStatus {
        /**
         * スタンバイ中。
         */
        STANDBY,
        /**
         * ペアリング中。
         */
        PAIRING,
        /**
         * Wi-Fiハンドオーバー中。
         */
        WIFIHANDOVER,
        /**
         * 予約受信。
         */
        RESERVED,
        /**
         * カメラ連携起動中。
         */
        WLAN_LAUNCHING
    }

    /** UI表示状態 **/
    public enum ViewMode {
        /**
         * 既存機能
         */
        EXISTING,
        /**
         * 予約撮影転送
         */
        RESERVED_PHOTO_RECEIVE,
        /**
         * トップメニュー
         */
        TOPMENU,
    }

    /** 吹き出し表示モード **/
    enum BalloonMode {
        BALLOON_MODE_FW,
        BALLOON_MODE_AUTO_TRANSFER,
        BALLOON_MODE_REMOTE_RELEASE,
        BALLOON_MODE_HIDE,
        BALLOON_MODE_XAPP_SUPPORT,
        BALLOON_MODE_REPAIRING_SUPPORT
    }
    //endregion

    //region メンバー変数
    /**
     * ハンドラのオブジェクト。
     */
    private Handler mHandler;

    /**
     * Null means no update check is scheduled.
     */
    Timer updateInfoTimer;

    private ControlFFIR m_FFIRSDK;
    // 初回起動された場合True
    private boolean isInitStart;
    /**
     * 接続用アプリの管理状態
     */
    private BLEStatus m_BLEStatus;

    /**
     * Wi-Fi設定画面からの復帰待ちフラグ。
     */
    private boolean m_IsWaitWifiSetting;

    /**
     * Wi-Fi設定画面を表示する要求が発行されたか否かを示すフラグ。<br>
     */
    boolean m_notifyWifiSetting;
    /**
     * 接続エラーダイアログ。<br>
     */
    private PopupDialog mDialogConnectError;

    /**
     * 現在実施しているWi-Fiハンドオーバーの接続先SSID。
     */
    private String m_handOverSSID;
    /**
     * 一時バックグラウンド表示状態。
     */
    private boolean mPaused;
    /**
     * Wi-Fi設定誘導がサービスから要求されたか否かを示すフラグ。
     */
    private boolean m_IsWifiSettingFromService;
    /**
     * 前回のメイン画面のUIモード.
     */
    private ViewMode mPrevVideMode;
    /**
     * カメラ連携の機能種別.
     */
    private int m_wlanFunctionType;

    /**
     * Filled from the firmware update download callback, which then notifies and refreshes the
     * new-info icon.
     */
    private List<FWUpInfo> mFwUpInfoList;
    //endregion

    /**
     * Wi-Fiハンドオーバー処理を実行する。
     *
     * @param handOverSSID ハンドオーバー対象のカメラのSSID。
     * @param bleModeName  モード名
     */
    private void wifiHandOver(String handOverSSID, String bleModeName) {
        PhotoGateUtil.writeLog("MainActivity", TextUtils.isEmpty(handOverSSID) ? "ハンドオーバー処理：検索対象SSIDを指定せずにハンドオーバー" : "ハンドオーバー処理：対象SSID[" + handOverSSID + "]を検索して接続");

        try {
            // Nothing is done, not even showing the navigate view, while the failed-handover
            // dialog is open.
            if (MainActivityRepository.INSTANCE.isShowFailedHandOverDialog()) {
                return;
            }

            setNavigateViewVisibility(View.VISIBLE, handOverSSID);

            // A new search starts only from STANDBY and when no handover is already in progress.
            // Any other state only logs, so repeated calls do not restart the search.
            if (m_FFIRSDK.isStatus(ControlFFIR.Status.STANDBY) && WiFiHandOverRepository.INSTANCE.getHandOverState().getValue() != HandOverState.DuringHandOver) {
                m_FFIRSDK.resetWifiSetting();
                m_FFIRSDK.clearCancel();
                m_FFIRSDK.clearsStopChangeNetwork();

                setStatus(ControlFFIR.Status.SEARCHING);

                // WLAN_LAUNCHING is kept as it is, so that a later failure still takes the
                // WLAN_LAUNCHING branch in showAlertWlanConnectImpossible.
                if (m_BLEStatus != BLEStatus.WLAN_LAUNCHING) {
                    setBLEStatus(BLEStatus.WIFIHANDOVER);
                }

                //Wi-Fiオンへの遷移許可チェック
                if (RemoteShooterUtil.isPossibleToChangeWifiSettings()) {
                    if (!RemoteShooterUtil.isWifiEnabled()) {
                        m_notifyWifiSetting = true;
                    }
                }

                // Below Android 10 the SDK searches and connects directly. From Android 10 the
                // SSID is kept in m_handOverSSID and the work is handed to the service.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    //接続対象カメラのパスフレーズを設定
                    WiFiHandOverRepository.INSTANCE.setTargetPassPhrase("");
                    BTCameraData btCamera = getTargetBTCameraData(getCurrentSerial());
                    if (btCamera != null
                            && btCamera.mPassPhrase != null
                            && !btCamera.mPassPhrase.isEmpty()) {
                        WiFiHandOverRepository.INSTANCE.setTargetPassPhrase(btCamera.mPassPhrase);
                    }

                    long ret = m_FFIRSDK.Detect(handOverSSID, 180000L);
                    // A nonzero result means the search did not start. The Wi-Fi status screen is
                    // then not shown.
                    if (0 != ret) {
                        PhotoGateUtil.writeLog("MainActivity", "[wifiHandOver()] 【障害】カメラ検索開始失敗");
                    } else {
                        showCameraStatus(PhotoGateUtil.CONNECT_TYPE_WIFI);
                    }
                } else {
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
            setBLEStatus(BLEStatus.STANDBY);
            // The failure is reported to the local service before the dialog is shown, and BLE
            // status is back to STANDBY.
            startLocalService("shooting_S1_S0", new String[0], new String[0]);
            //ダイアログ表示
            showFailedHandOverDialog();
        }
        //endregion
        else {
            // region Wi-Fi設定誘導ダイアログ表示時
            BTCamera lcCamData = BTManagerRepository.INSTANCE.getWlanBTCamera();
            // A null camera counts as state 0, so in that case only m_IsWifiSettingFromService can
            // open the Wi-Fi settings dialog. Both paths also require permission to change Wi-Fi
            // settings.
            if (((lcCamData != null ? lcCamData.getApStateValue() : 0) == 3 || m_IsWifiSettingFromService) && RemoteShooterUtil.isPossibleToChangeWifiSettings()) {
                setNavigateViewVisibility(View.GONE, "", false);
                // Clears the linking function type before asking the user to open Wi-Fi settings.
                m_wlanFunctionType = 0;
                if (mPaused) {
                    PhotoGateUtil.writeLogBuildTypeDebug("showAlertWlanConnectImpossible");
                    // This return also skips clearWlanCamera at the end. The registered Wi-Fi
                    // camera is kept while the activity is paused.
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
                                // Set before startActivity, so the wait for the return from the
                                // Wi-Fi settings screen is already marked when this activity
                                // resumes.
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
                setBLEStatus(BLEStatus.STANDBY);

                // Outside the top menu only the state is reset; no dialog is shown.
                if (getViewMode() == ViewMode.TOPMENU) {
                    showFailedHandOverDialog();
                }
                //endregion
            }
        }
        // Reached on every path except the paused return above.
        BTManagerRepository.INSTANCE.clearWlanCamera();

        PhotoGateUtil.writeLogBuildTypeDebug("<--- showAlertWlanConnectImpossible");
    }

    /**
     * 接続エラーダイアログ表示。
     */
    private void showFailedHandOverDialog() {
        // This flag stays true until one of the three buttons below clears it. While it is set,
        // wifiHandOver returns at once, so no new handover can start behind the open error dialog.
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
                // Clears the linking function type before leaving for troubleshooting.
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
        // Only exactly Android 10 gets the extra Setting button and its own message. Every other
        // version shows only Troubleshooting and OK.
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
        showBaloonView(BalloonMode.BALLOON_MODE_FW);
    }

    /**
     * Hiding the tutorial also turns on reserved receive and starts the auto-transfer service, in
     * that order.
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
        // True only on the top menu while camera linking is launching.
        return getViewMode() == ViewMode.TOPMENU && m_BLEStatus == BLEStatus.WLAN_LAUNCHING;
    }

    private boolean isReservedReceiveForTopMenu() {
        // The top menu was reached from the reserved photo receive screen.
        return getViewMode() == ViewMode.TOPMENU && mPrevVideMode == ViewMode.RESERVED_PHOTO_RECEIVE;
    }

    private boolean isExistingFunctionMenu() {
        return getViewMode() == ViewMode.TOPMENU && mPrevVideMode == ViewMode.EXISTING;
    }

    /**
     * 接続中カメラのファームウェア・レンズ情報を設定する。
     */
    private void setWlanCameraInfo() {
        // The prefix is removed to get the serial to match. For example, SSID "FUJIFILM-ABC123"
        // becomes "ABC123" and is compared with mCameraLocalName.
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


    private void checkAWSDownloadData() {
        // 接続処理中の場合、AWSダウンロードを中断
        if (isProcessingConnection()) {
            return;
        }

        // The check runs off the calling thread. A second thread waits for it and then posts the
        // XApp screen check through mHandler.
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
                    // If the wait is interrupted, nothing is posted.
                    checkAWSDownloadThread.join();
                } catch (Exception e) {
                    return;
                }
                // Runs after checkAWSDataExist has returned, so it sees whatever XApp list state
                // exists at that moment.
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

    private void checkAWSDataExist() {

        // While the phone is joined to a camera access point, all downloads are skipped.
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

    private void checkUpdateInfoFromAWS() {
        // Nothing is checked and isInitStart is left unchanged when no camera is paired.
        if (hasPairingCamera()) {
            isInitStart = false;

            AWSUtil instance = AWSUtil.GetInstance();
            final String urlString = instance.getUpdateURL();
            // A URL already held is shown at once, before any new download.
            if (urlString != null && !urlString.isEmpty()) {
                displayUpdateDialog(urlString);
            }

            // When no refetch is due, the timer starts now. Otherwise it starts only after the
            // refetch completes, inside the callback.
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

    public void createUpdateInfoTimer() {
        // At most one timer exists. stopUpdateInfoTimer sets the field to null so a later call can
        // create a new one.
        if (updateInfoTimer != null) {
            return;
        }
        // java.util.Timer counts in milliseconds, so the first check runs 10000 ms after
        // scheduling and then every 10000 ms.
        final long _10000_SEC = 10000;
        // Daemon timer, so it does not keep the process alive. The task and its callbacks run on
        // the timer thread, not on the thread that created it.
        updateInfoTimer = new Timer(true);
        TimerTask monitorTask = new TimerTask() {
            @Override
            public void run() {
                AWSUtil instance = AWSUtil.GetInstance();
                // Ticks do nothing until AWSUtil reports that the update info is due to be fetched
                // again.
                if (AWSUtil.isReacquisitionUpdateInfo() == false) {
                    return;
                }
                instance.startDownLoadUpdateInfo(new AWSUtil.AWSUtilCallback() {
                    @Override
                    public void complete(Exception error) {
                        String value = instance.getUpdateURL();
                        // A non-empty URL shows the update dialog. Null or empty closes any dialog
                        // already open.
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

    private void stopUpdateInfoTimer() {
        if (updateInfoTimer != null) {
            updateInfoTimer.cancel();
            updateInfoTimer = null;
        }
    }
}
