package com.syreria.app.remoteshooter;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.syreria.app.analytics.firebaseanalytics.FirebaseEventHandler;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.notification.NotificationUtils;

/**
 * 連携カメラとの接続を受け持つService
 */
public class BTManagerService extends Service implements BTCamera.BTCameraCallbacks, Handler.Callback {

  private static final String LOG_TAG;

  /**
   * 定数: スキャンモード
   */
  enum ScanMode {
    Pairing,
    Reconnect
  }

  private BTCamera mTransferCamera;
  /**
   * ロケーション情報取得
   */
  private LocationAndSpeed mLocationAndSpeed;

  /**
   * Handler
   */
  private Handler mHandler;

  /**
   * 下記パラメータはBTManagerServiceが管理する
   */
  private boolean isSearchFailed;
  private String m_CameraSSID;
  private ControlFFIR m_FFIRSDK;

  private ReservedPhotoReceiver m_ReservedPhotoReceiver;
  /**
   * Set from message 47 arg1.
   */
  private int m_ReservedObjectCount;
  /**
   * Set from message 47 arg2.
   */
  private int m_ReceivedAllNum;

  private boolean m_IsCancel;
  private boolean m_ReservedReceiving;

  /**
   * Released and nulled when opening the reserved receiver fails.
   */
  PowerManager.WakeLock mWakeLock;
  WifiManager.WifiLock mWifiLock;

  /**
   * 通知用フラグ
   */
  boolean m_notifyWifiSetting = false;

  /**
   * 連携起動Flg
   */
  private boolean m_ConnectWiFi = false;
  // Wlan機能起動
  private boolean m_WlanFunctionLaunch = false;

  /**
   * ControlFFIR等からのメッセージ処理
   */
  @Override
  public boolean handleMessage(Message msg) {

    switch (msg.what) {
      case -1:  // エラー発生
        Log.d(LOG_TAG, "SDK_EVENTTYPE_ERROR");
        break;
      case 8194:
        break;
      case 9:  // サーチ完了
        Log.d(LOG_TAG, "サーチ完了");
        if (m_FFIRSDK.isStatus(ControlFFIR.Status.SEARCHING)) {
          setStatus(ControlFFIR.Status.SEARCH_COMPLETE);
        }
        // カメラのSSIDの設定
        if (m_CameraSSID == null || m_CameraSSID.equals("") || m_CameraSSID.equals("FUJIFILM-")) {
          m_CameraSSID = msg.obj.toString();
        }

        // 既にカメラのAPに接続済みか
        if (RemoteShooterUtil.isCameraApConnected(m_CameraSSID) == true) {
          Message cameraConnectMsg = Message.obtain();
          cameraConnectMsg.what = 101;
          cameraConnectMsg.obj = m_CameraSSID;
          mHandler.sendMessage(cameraConnectMsg);
        } else {
          // A cancel from cancel() is used up here, once, and only when the camera's access point
          // is not already connected.
          if (m_IsCancel) {
            m_IsCancel = false;
            setStatus(ControlFFIR.Status.STANDBY);
          } else if (msg.arg1 == 0) {
            PhotoGateUtil.writeLog(LOG_TAG, "【障害】カメラが見つからない");
            setStatus(ControlFFIR.Status.STANDBY);
            showWifiHandoverImpossible();
          } else {
            final String foundCamera = msg.obj.toString();
            // 見つかったカメラが対象SSIDと異なる場合
            if (!m_CameraSSID.equals(foundCamera)) {
              PhotoGateUtil.writeLog(LOG_TAG, "【障害】対象SSIDと異なる:" + foundCamera);
              // The break leaves the whole switch, so no network switch is tried for a different
              // camera.
              isSearchFailed = true;
              setStatus(ControlFFIR.Status.STANDBY);
              showWifiHandoverImpossible();
              break;
            }

            // msg.obj is copied into a local before the thread starts, because the Message can be
            // recycled once handleMessage returns.
            final Object objCameraSSID = msg.obj;
            // The network switch runs off the handler thread. Its outcome comes back as a 101 or
            // 102 message, so the status changes and broadcasts still run on the handler.
            Thread th = new Thread(new Runnable() {
              @Override
              public void run() {
                if (BTManagerUtil.getNoProductCameraData() == null) {
                  BTCameraInfo info = PhotoGateUtil.getSelectedBTCameraInfo();
                  if (info != null) {
                    // BLE接続の有無によって、イベントを送り分けます。
                    if (!info.isBLESupportCamera()) {
                      FirebaseEventHandler.sendFindWLANCameraApp(
                              FirebaseEventHandler.createFirebaseKeyInfo(
                                      info.productName, info.firmwareVersion,
                                      info.lenseProductName, info.lenseFirmwareVersion,
                                      info.bleProtocolVersion));
                    } else {
                      FirebaseEventHandler.sendFindBleCameraApp(
                              FirebaseEventHandler.createFirebaseKeyInfo(
                                      info.productName, info.firmwareVersion,
                                      info.lenseProductName, info.lenseFirmwareVersion,
                                      info.bleProtocolVersion));
                    }
                  }
                }

                Message resMsg = Message.obtain();
                // m_FFIRSDK is also used on the handler thread, so here it can be assigned from a
                // second thread.
                if (m_FFIRSDK == null) {
                  m_FFIRSDK = ControlFFIR.GetInstance();
                }
                PhotoGateUtil.writeLog(LOG_TAG, "Wifiの切り替えを実施 - chgEnableNetwork()");
                if (m_FFIRSDK.chgEnableNetwork() == true) {
                  resMsg.what = 101;
                  resMsg.obj = objCameraSSID;
                  mHandler.sendMessage(resMsg);
                } else {
                  resMsg.what = 102;
                  mHandler.sendMessage(resMsg);
                }
                PhotoGateUtil.writeLog(LOG_TAG, "Wifiの切り替えを実施 - End");
              }
            });
            th.start();
          }
        }
        break;
      case 101:  // カメラとの接続完了時のメッセージ
        PhotoGateUtil.writeLog(LOG_TAG, "接続完了：" + m_CameraSSID);
        // CONNECT_COMPLETE is set first. In service-only mode it is dropped back to STANDBY, and
        // both paths send the same success broadcast.
        m_FFIRSDK.setStatus(ControlFFIR.Status.CONNECT_COMPLETE);
        PhotoGateUtil.setCameraSSID(RemoteshooterApplication.getRemoteshooterApplicationContext(), m_CameraSSID);
        if (m_FFIRSDK.IsServiceOnly()) {
          setStatus(ControlFFIR.Status.STANDBY);
          sendBroadCastIntent("actionHandOverSuccess");
        } else {
          sendBroadCastIntent("actionHandOverSuccess");
        }
        break;
      case 102:// カメラとの接続失敗時のメッセージ
        m_FFIRSDK.setStatus(ControlFFIR.Status.STANDBY);
        m_FFIRSDK.Close();
        if (m_FFIRSDK.IsServiceOnly()) {
            showWifiHandoverImpossible();
            sendBroadCastIntent("actionHandOverfailed");
            // 未接続時の場合にログ送信
            if (BTManagerUtil.getNoProductCameraData() != null) {
                BTCameraInfo noProductCameraInfo = PhotoGateUtil.getSelectedBTCameraInfo();
                if (noProductCameraInfo != null) {
                    // BLE接続の有無によって、イベントを送り分けます。
                    if (!noProductCameraInfo.isBLESupportCamera()) {
                        FirebaseEventHandler.sendFailedAssosiatedAPWLANCamera(
                                FirebaseEventHandler.createFirebaseKeyInfo(
                                        noProductCameraInfo.productName, noProductCameraInfo.firmwareVersion,
                                        noProductCameraInfo.lenseProductName, noProductCameraInfo.lenseFirmwareVersion,
                                        noProductCameraInfo.bleProtocolVersion));
                    } else {
                        FirebaseEventHandler.sendFailedAssosiatedAPBLECamera(
                                FirebaseEventHandler.createFirebaseKeyInfo(
                                        noProductCameraInfo.productName, noProductCameraInfo.firmwareVersion,
                                        noProductCameraInfo.lenseProductName, noProductCameraInfo.lenseFirmwareVersion,
                                        noProductCameraInfo.bleProtocolVersion));
                    }
                }
            }
        } else {
          sendBroadCastIntent("actionHandOverfailed");
        }
        break;
      case 7:// カメラとの接続切断時のメッセージ
        m_FFIRSDK.Close();
        Log.d(LOG_TAG, "SDK_EVENTTYPE_CAMERA_DISCONNECT");
        break;
      case 47:// 予約画像の情報取得時のメッセージ
        // arg1 is the reserved object count and arg2 the total already received.
        m_ReservedObjectCount = msg.arg1;
        m_ReceivedAllNum = msg.arg2;
        Log.d(LOG_TAG, "SDK_EVENTTYPE_RESERVED_OBJECT_COUNT:" + m_ReservedObjectCount);
        if (((RemoteshooterApplication) getApplicationContext()).isForeground()) {
          sendBroadCastIntent("reservedPhotoReceiverObjectCount");
        }
        break;
      case 200:// 自動転送の開始
        startReservedReceiving();
        break;
      case 204:// 予約画像受信のクローズ
        // msg.obj must hold an Integer, or the cast throws.
        BTManagerRepository.INSTANCE.setReceivedCount((Integer)msg.obj);

        Log.d(LOG_TAG, "EVENTTYPE_CLOSE:" + BTManagerRepository.INSTANCE.getReceivedCount());
        if (((RemoteshooterApplication) getApplicationContext()).isForeground()) {
          sendBroadCastIntent("reservedPhotoReceiverClose");
        }
        break;
      case 111:// 予約画像の取得完了時のメッセージ
        BTManagerRepository.INSTANCE.setReceivedCount((Integer)msg.obj);

        m_ReservedReceiving = false;
        m_FFIRSDK.Close();
        sendBroadCastIntent("reservedPhotoReceiverFinish");
        // The foreground path only notifies when the app is in the background. The background path
        // also cancels the download notification, hands mHandler back to the SDK and returns to
        // STANDBY.
        if (ReservedPhotoReceiver.m_doInBackground == false) {
          if (!((RemoteshooterApplication) getApplicationContext()).isForeground()) {
            // AppがBGになってるので、通知を飛ばしとく
            notifyMessage();
          }
        } else {
          NotificationUtils.cancelReservedRecieveDownload(getApplicationContext());
          Log.d(LOG_TAG, "予約画像受信終了");
          m_FFIRSDK.SetServeiceHandler(mHandler);
          setStatus(ControlFFIR.Status.STANDBY);
          // 予約画像の取得が完了したことを知らせる
          notifyReservedReceiveCompleted();
        }

        // Both paths end by scanning again in Reconnect mode.
        scanStart(ScanMode.Reconnect);
        break;
      case 112:// 予約画像転送でカメラとの接続成功
        PhotoGateUtil.writeLog(LOG_TAG, "予約画像転送:カメラとの接続成功");
        // The flag is set before disconnectAll, so isNeedReconnect returns false while the BLE
        // links drop.
        m_ReservedReceiving = true;
        PhotoGateUtil.writeLog(LOG_TAG, "予約画像転送:BLE切断");
        disconnectAll(true);
        break;
      case 107:// 予約画像の転送
        if(((RemoteshooterApplication) getApplicationContext()).isForeground()){
          // The transfer is forced into background handling even in the foreground, so the finish
          // handling in 111 and 106 takes the background path.
          ReservedPhotoReceiver.m_doInBackground = true;//フォアグランドになってる可能性があるので、バックグランド扱い
          sendBroadCastIntent("reservedPhotoReceiverStart");
        } else{
          showReservedReceverStart();  // 予約画像転送を開始する旨のダイアログを表示
        }
        // The receiver is set in both branches, after the start notice.
        m_FFIRSDK.setReservedPhotoReciver();
        break;
      case 106:// 予約画像受信のオープン失敗
        if (ReservedPhotoReceiver.m_doInBackground == false) {
          PhotoGateUtil.writeLog(LOG_TAG, "RESERVED_PHOTORECEIVER_OPEN_FAILEDを通知");
          sendBroadCastIntent("reservedPhotoReceiverOpenFailed");
        } else {
          Log.d(LOG_TAG, "予約画像受信エラー終了");
          // The background failure clears the receiving flag, tells listeners that receiving
          // ended, closes the SDK and rescans.
          m_ReservedReceiving = false;

          Intent broadCastIntent = new Intent();
          broadCastIntent.setAction("receiveCompleted");
          broadCastIntent.setPackage(getApplicationContext().getPackageName());
          getApplicationContext().sendBroadcast(broadCastIntent);

          m_FFIRSDK.Close();
          setStatus(ControlFFIR.Status.STANDBY);
          scanStart(ScanMode.Reconnect);
        }

        // 転送対象カメラの状態リセット
        if (mTransferCamera != null) {
          mTransferCamera.resetState();
          mTransferCamera = null;
        }
        // Wakelock開放
        if (mWakeLock != null) {
          // Each lock is nulled after release, so a repeated 106 cannot release it a second time.
          mWakeLock.release();
          mWakeLock = null;
        }

        if (mWifiLock != null){
          mWifiLock.release();
          mWifiLock = null;
        }
        break;
      case 8:
        if (BTManagerUtil.getNoProductCameraData() == null) {
          BTCameraInfo selectedCameraInfo = PhotoGateUtil.getSelectedBTCameraInfo();
          if (selectedCameraInfo != null) {
            // BLE接続の有無によって、イベントを送り分けます。
            if (!selectedCameraInfo.isBLESupportCamera()) {
              FirebaseEventHandler.sendFailedAssosiatedAPWLANCamera(
                      FirebaseEventHandler.createFirebaseKeyInfo(
                              selectedCameraInfo.productName, selectedCameraInfo.firmwareVersion,
                              selectedCameraInfo.lenseProductName, selectedCameraInfo.lenseFirmwareVersion,
                              selectedCameraInfo.bleProtocolVersion));
            } else {
              FirebaseEventHandler.sendFailedAssosiatedAPBLECamera(
                      FirebaseEventHandler.createFirebaseKeyInfo(
                              selectedCameraInfo.productName, selectedCameraInfo.firmwareVersion,
                              selectedCameraInfo.lenseProductName, selectedCameraInfo.lenseFirmwareVersion,
                              selectedCameraInfo.bleProtocolVersion));
            }
          }
        }
        // This is a one-shot flag, cleared before the notification is shown.
        if (m_notifyWifiSetting) {
          m_notifyWifiSetting = false;
          NotificationUtils.notifyWiFiSettingChangeNotifyMessage(getApplicationContext());
        }
        break;
      default:
        Log.d(LOG_TAG,"Unknown Event");
    }
    // Returning false lets the Handler's own handleMessage run after this callback.
    return false;
  }

  /**
   * 予約画像受信処理開始
   */
  private void startReservedReceiving() {
    AutoTransferCheckInfo autoTransferCheckInfo = BTManagerService.checkAutoTransfer(BTManagerRepository.INSTANCE.getAutoTransferTargetCamera());
    // A null result means no camera is due for auto transfer, and nothing starts.
    if (autoTransferCheckInfo == null) {
      return;
    }
    BTCamera transferCamera = BTManagerRepository.INSTANCE.getBTCamera(autoTransferCheckInfo.cameraID);
    setStatus(ControlFFIR.Status.STANDBY);
    BTManagerRepository.INSTANCE.setAutoTransferCameraID(transferCamera.cameraID);

    m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
    ReservedPhotoReceiver.m_doInBackground = true;
    // The count is reset before receiving starts, so 204 and 111 report only this session's
    // images.
    BTManagerRepository.INSTANCE.setReceivedCount(0);
    m_ReservedPhotoReceiver.StartReservedPhotoReceive(mHandler, getApplicationContext(),transferCamera.ssid);

  }

  private void setStatus(ControlFFIR.Status status) {
    m_FFIRSDK.setStatus(status);
  }

  /**
   * 対象SSIDのカメラの検索
   */
  private void search() {

    PhotoGateUtil.writeLog(LOG_TAG, "[search()] カメラ検索開始");

    try {
      // カメラ未検知状態か
      if (m_FFIRSDK.isStatus(ControlFFIR.Status.STANDBY) == false) {
        // Detect処理中は処理させない
        PhotoGateUtil.writeLog(LOG_TAG, "[search()] 既にDetect処理中");
        return;
      }

      // 過去のWIFI情報をクリアしておく
      m_FFIRSDK.resetWifiSetting();

      // 前に立てたキャンセルフラグをクリア
      m_FFIRSDK.clearCancel();

      m_FFIRSDK.clearsStopChangeNetwork();

      // カメラ検知処理実行
      m_FFIRSDK.setStatus(ControlFFIR.Status.SEARCHING);

      // The timeout is in milliseconds: 0x2BF20 is 180000, so 180 seconds, as the trailing comment
      // says.
      long err = m_FFIRSDK.Detect(m_CameraSSID, 0x00002BF20);// 180sec
      if (0 != err) {
        PhotoGateUtil.writeLog(LOG_TAG, "[search()] 【障害】カメラ検索開始失敗");
      }

    } catch (Exception e) {
      // Any exception is logged and swallowed, and the status is left as it was at the throw.
      PhotoGateUtil.writeLog("カメラ検索", e);
    }
  }

  //カメラの検索をキャンセルする
  private void cancel() {
    m_FFIRSDK.CancelDetect();
    // m_IsCancel is read by the next search-complete event, which then returns to STANDBY without
    // showing the failure dialog.
    m_IsCancel = true;
    setStatus(ControlFFIR.Status.STANDBY);
    WiFiHandOverRepository.INSTANCE.getBCancelWifiHandover().setValue(true);
  }

  // --------- Wifi Handover
  // ---------------------------------------//

  /**
   * Wifi Handover不可
   */
  private void showWifiHandoverImpossible() {

    // 予約画像転送処理の場合のみ表示する
    if (m_ReservedReceiving == false) {
      // The dialog is shown only while a reserved-image transfer is in progress.
      return;
    }

    // Android Q以降はダイアログを表示しない
    if (PhotoGateUtil.isOverQ()) {
      // Q return
    } else {
      Intent intent = new Intent(getApplicationContext(), CallDialogActivity.class);
      // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

      Bundle bundle = new Bundle();
      bundle.putBoolean("Receiving", false);
      intent.putExtras(bundle);

      getApplicationContext().startActivity(intent);
    }
  }

  /**
   * 予約画像転送を開始する旨のダイアログを表示
   */
  private void showReservedReceverStart() {
    Log.d(LOG_TAG, "showReservedReceverStart START");

    if (PhotoGateUtil.isOverQ()) {
      // Q return
    } else {
      Intent intent = new Intent(getApplicationContext(), CallDialogActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

      Bundle bundle = new Bundle();
      bundle.putBoolean("Receiving", true);
      intent.putExtras(bundle);

      getApplicationContext().startActivity(intent);
    }

    Log.d(LOG_TAG, "showReservedReceverStart END");
  }

  /**
   * 通知
   */
  private void notifyMessage() {
    // The notification is shown only when at least one image was received.
    if (BTManagerRepository.INSTANCE.getReceivedCount() > 0) {
      PhotoGateUtil.setNewReceiveImageFromCamera(true);
      NotificationUtils.notifyReservedRecieveCompleted(getApplicationContext(), BTManagerRepository.INSTANCE.getReceivedCount());
    }
  }

  /**
   *予約画像が取得完了したことを知らせる
   */
  private void notifyReservedReceiveCompleted() {
    Intent broadCastIntent = new Intent();
    broadCastIntent.setAction("receiveCompleted");
    broadCastIntent.setPackage(getApplicationContext().getPackageName());
    getApplicationContext().sendBroadcast(broadCastIntent);
    //通知の表示
    this.notifyMessage();
  }

  /********
   * ロケーション情報取得の開始
   ********/
  @Override
  public void startLocationAndSpeed() {

    // The listener is started only once, and later calls only refresh the location.
    if (!mLocationAndSpeed.mStartedLocationListener) {
        mLocationAndSpeed.startLocationListener();
    }

    // setCurrentLocation runs on its own thread, not on the caller's thread.
    new Thread(new Runnable() {
        @Override
        public void run() {
            mLocationAndSpeed.setCurrentLocation();
        }
    }).start();
  }

  /********
   * ロケーション情報取得リスナの停止
   * 他のカメラとの接続があれば停止しない
   ********/
  @Override
  public void stopLocationAndSpeed() {
    // Location updates keep running while any paired camera is still connected.
    for (BTCamera camera : BTManagerRepository.INSTANCE.getPairingCamera()) {
      if (camera.isConnected()) {
        return;
      }
    }
    mLocationAndSpeed.stopLocationListener();
  }

  /*********
   * カメラ(BLE)の再接続が必要
   * 以下のいづれかの場合は再接続しない
   * 　○無線接続、WLAN起動、予約画像転送
   * @param   camera
   * @return  true:再接続 false:再接続せず
   **********/
  @Override
  public boolean isNeedReconnect(BTCamera camera) {
    // The camera argument is ignored, and the answer depends only on service-wide flags.
    return !m_ReservedReceiving && !m_WlanFunctionLaunch && !m_ConnectWiFi;
  }

  /**
   * 自動転送待ちのカメラがあれば自動転送のチェックを行う
   * フォアグラウンド時はトリガーを立て、バックグラウンド時はHandler経由で受信を開始する
   */
  @Override
  public void setCheckAutoTransfer() {

    // The method does nothing unless a camera is waiting for auto transfer.
    if (BTManagerRepository.INSTANCE.isWaitingAutoTransferCamera() == false) {
      return;
    }

    boolean isForeground = ((RemoteshooterApplication)RemoteshooterApplication.getRemoteshooterApplicationContext()).isForeground();
    if (isForeground) {
      BTManagerRepository.INSTANCE.getBCheckAutoTransferTrigger().setValue(true);
    } else {
      // In the background, message 200 starts startReservedReceiving on the handler thread.
      Message msg = Message.obtain();
      msg.what = 200;
      mHandler.sendMessage(msg);
    }

  }
}
