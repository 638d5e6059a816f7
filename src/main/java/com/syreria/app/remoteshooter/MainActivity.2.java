package com.syreria.app.remoteshooter;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import com.syreria.app.analytics.firebaseanalytics.FirebaseEventHandler;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.common.BaseAutoTransferActivity;

/**
 * メイン画面.
 */
public class MainActivity extends BaseAutoTransferActivity
        implements Handler.Callback, ActivityCompat.OnRequestPermissionsResultCallback {
  /**
   * DialogStatus.
   */
  private enum DialogStatus {
    /** 初期化状態. */
    INIT,
    /** 吹き出し表示状態. */
    DISPLAY_BALLOON,
    /** 吹き出し非表示状態. */
    BALLOON_HIDE,
    /** ダイアログ表示状態. */
    DISPLAY_DIALOG
  }

  /**
   * BLEStatus.
   */
  private enum BLEStatus {
    /** スタンバイ状態. */
    STANDBY,
    /** 初回接続状態. */
    PAIRING,
    /** WIFI-AP接続替え状態. */
    WIFIHANDOVER,
    /** 予約撮影状態. */
    RESERVED,
    /** 機能起動処理中状態. */
    WLAN_LAUNCHING
  }

  private boolean m_IsCancel;
  /**
   * BLEStatus.
   */
  private BLEStatus m_BLEStatus;
  private boolean isBLENotSupportCamera;

  private MainActivity.DialogStatus dialogStatus;

  private ControlFFIR m_FFIRSDK;
  /** Handler. */
  private Handler mHandler;

  private LinearLayout m_ReserveStatusLayout;
  private ReservedPhotoReceiver m_ReservedPhotoReceiver;

  /** WLAN系機能起動指示機能種別. */
  private int m_wlanFunctionType;

  private boolean isWlanFunction;

  private boolean isApReboot;
  private AlertDialog xappDialog;

  /** WLAN系起動(Launch)処理. */
  private void execLaunchFunction(int pairingFunction, boolean isDirectActFunction, String connectedCameraSerialNumber) {
    //WLANに切り替えた場合は、時間監視を一時中断
    stopUpdateDisplayTimer();

    BTCameraData targetBTCameraData = null;
    // A no-product camera entry takes precedence over the serial lookup. Otherwise a serial with
    // no matching camera data ends the launch here, and the display timer stays stopped.
    if (BTManagerUtil.getNoProductCameraData() != null) {
      targetBTCameraData = BTManagerUtil.getNoProductCameraData();
    } else {
      targetBTCameraData = getTargetBTCameraData(connectedCameraSerialNumber);
      if (targetBTCameraData == null) {
        return;
      }
    }

    // Stored before branching so that execWLANFunction and the launch request can read it.
    // execFunction resets it to 0 once a screen is chosen.
    m_wlanFunctionType = pairingFunction;
    //製品としてのカメラ登録がない場合は、無条件でWiFiのみ
    if (BTManagerUtil.getNoProductCameraData() != null) {

      MainActivityRepository.INSTANCE.setCameraSSID(null);

      wifiHandOver("FUJIFILM-", null);

      // 画面遷移
      setNavigateViewVisibility(0, "");
      return;
    }

    //直接起動でなく、BLEサポートカメラかつBluetoothがONの場合はBLEを試行する
    if (!isDirectActFunction && targetBTCameraData.isBLESupportCamera() && RemoteShooterUtil.isBluetoothOn()) {
      PhotoGateUtil.writeLog("MainActivity", "Selected BLE Support camera.");
      // If the camera is not yet connected over BLE, only the waiting view is shown and the
      // requested function stays in m_wlanFunctionType.
      if (!targetBTCameraData.isConnected()) {
        PhotoGateUtil.writeLog("MainActivity", "Wait BLE Connect.");
        setBLEConnectWaitingViewVisibility(0, targetBTCameraData.mSSID);
      } else {
        PhotoGateUtil.writeLog("MainActivity", "Send Launch Request For Camera.");
        setBLEStatus(BLEStatus.WLAN_LAUNCHING);
        // WLAN占有フラグを立てる
        isWlanFunction = true;
        // If the phone is already on the camera's AP, the reserved-photo receiver is reset and
        // isApReboot is set before the launch request is sent.
        if (RemoteShooterUtil.isCameraApConnected(targetBTCameraData.mSSID)) {
          m_FFIRSDK.resetReservedPhotoReciver();
          isApReboot = true;
        }
        //WLAN化に備え無効化する。
        enableFunctionMenu(getFunctionType(), false);
        startLocalService("notifyFunctionLaunchRequest", "Function", m_wlanFunctionType);
      }
      return;
    }

    // BLE未サポートカメラ or BLEサポートなしカメラ(WLAN接続要)

    PhotoGateUtil.writeLog("MainActivity", "Selected WLAN camera.");

    //SSID登録の有無を確認(登録なし)
    if (targetBTCameraData.mSSID == null) {
      PhotoGateUtil.writeLog("MainActivity", "SSID is not Registered [%s]");
      PhotoGateUtil.writeLog("MainActivity", "Start WiFi Handover.");

      MainActivityRepository.INSTANCE.setCameraSSID(null);

      wifiHandOver("FUJIFILM-", null);

      // 画面遷移
      setNavigateViewVisibility(0, "");
      return;
    } else {

      //SSID登録の有無を確認(登録あり)
      PhotoGateUtil.writeLog("MainActivity", String.format("SSID is already Registered [%s]", targetBTCameraData.mSSID));

      // 接続確認
      if (RemoteShooterUtil.isCameraApConnected(targetBTCameraData.mSSID)) {
        PhotoGateUtil.writeLog("MainActivity", String.format("Already Associated To SSID(%s)", targetBTCameraData.mSSID));

        setNavigateViewVisibility(0, targetBTCameraData.mSSID);
        execWLANFunction(m_wlanFunctionType);
        return;
      }

      // 接続なし
      PhotoGateUtil.writeLog("MainActivity", "Start WiFi Handover.");
      // A no-product camera gets the generic handover with no serial, even when an SSID is stored.
      if (targetBTCameraData.isNoProductCamera()) {
        wifiHandOver("FUJIFILM-", null);
      } else {
        wifiHandOver(targetBTCameraData.mSSID, targetBTCameraData.mSerialNumber);
      }
    }
  }

  /**
   * サービスを開始.
   *
   */
  private void startService(final String serialNumber, final String ssid) {
    Log.d("MainActivity", String.format("startService() [%s]", serialNumber));

    try {
      // Any exception while starting the handover is only logged, and the caller gets no signal.
      m_FFIRSDK.setDetectingFlag();
      viewModel.setConnectREDCameraInfo(serialNumber, ssid);
      viewModel.startWiFiHandOverService(!isBLENotSupportCamera, serialNumber, true);
    } catch (Exception e) {
      Log.d("MainActivity", "startService() Err: " + e.getLocalizedMessage());
    }
  }

  /** WLAN系機能処理を実行. */
  private void execWLANFunction(int functionType) {
    PhotoGateUtil.writeLog("MainActivity", "Exec Function : " + m_wlanFunctionType);
    if (BTManagerUtil.getNoProductCameraData() != null) {
      BTCameraData btCameraData = getTargetBTCameraData(getCurrentSerial());
      if (btCameraData != null) {
        // The registration start event is sent only in no-product mode, and only when the serial
        // ends with "__WiFi" or the SSID is null or empty.
        if (btCameraData.mSerialNumber.endsWith("__WiFi") || btCameraData.mSSID == null || btCameraData.mSSID.length() == 0) {
          FirebaseEventHandler.sendMyCameraRegisterStart(
                  FirebaseEventHandler.createFirebaseKeyInfo(
                          btCameraData.mCameraProductName,
                          btCameraData.mCameraFirmwareVersion,
                          btCameraData.mLensProductName,
                          btCameraData.mLensFirmwareVersion,
                          btCameraData.mBleProtocolVersion));
        }
      }
    }
    execFunction(functionType, false);
  }

  private void execFunction(int functionType, boolean isNoProductCamera) {
    // 選択された機能動作処理設定
    switch (functionType) {
      case 1:
        // 転送ビューへ遷移
        transitionPhotoReceiver(isNoProductCamera);
        break;
      case 2:
        // GPS情報テーラービューへ遷移
        transitionGPSInfoAssist(isNoProductCamera);
        break;
      case 3:
        // カメラ情報ビューへ遷移
        transitionCameraViewer(isNoProductCamera);
        break;
      case 4:
        // ライブビューへ遷移
        transitionRemoteView(isNoProductCamera);
        break;
      default:
    }
    // This runs for every function type, including unknown ones: the status returns to STANDBY,
    // the function type is cleared and the blind view is hidden.
    setStatus(ControlFFIR.Status.STANDBY);
    m_wlanFunctionType = 0;
    setBlindViewVisibility(View.INVISIBLE);
  }

  /** 転送待受をキャンセル. */
  private void cancelTransfer() {

    // 予約画像なしに設定
    m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
    m_ReservedPhotoReceiver.setTransferState(0);

    // A running search is cancelled first. The status test below then reads the state left by
    // cancel and stopChangeNetwork.
    if (m_FFIRSDK.isStatus(ControlFFIR.Status.SEARCHING)) {
      cancel();
    }
    m_FFIRSDK.stopChangeNetwork();

    //WiFiサーチ終了後にフラグをFalseに
    if ((m_FFIRSDK.isStatus(ControlFFIR.Status.STANDBY))
            || (m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE))) {
      if (RemoteShooterUtil.isCameraApConnected(getCameraSSID())) {
        // While still on the camera AP, the SDK is closed and this activity and handler are
        // attached to it again.
        m_FFIRSDK.Close();
        m_FFIRSDK.SetActivity(this);
        m_FFIRSDK.SetHandler(mHandler);

        m_IsCancel = false;

        showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);
        setReservedStatus();
      }
    }
    setReservedStatus();

    //機能メニューの解除
    enableFunctionMenu(getFunctionTypeFromBTCameraData(),true);
    //ナビゲート表示を非表示に
    setNavigateViewVisibility(8, "");

    //スタンバイ状態へ遷移
    setBLEStatus(BLEStatus.STANDBY);
  }

  /** 予約ステータス表示処理. */
  private void setReservedStatus() {
    // Fetched here as well, because this method can run before cancelTransfer has set the field.
    if (m_ReservedPhotoReceiver == null) {
      m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
    }
    BTCameraData noProductCamera = BTManagerUtil.getNoProductCameraData();
    if (noProductCamera != null) {
      m_ReserveStatusLayout.setVisibility(View.INVISIBLE);
      return;
    } else {
      BTCameraData targetBTCameraData = getTargetBTCameraData(getCurrentSerial());
      if (targetBTCameraData != null) {
        // The layout is shown only when the disconnect reason is 1. With no camera data, its
        // visibility is left unchanged.
        m_ReserveStatusLayout.setVisibility(targetBTCameraData.mConnectedDeviceDisconnectedReason == 1 ? View.VISIBLE : View.INVISIBLE);
      }
    }
  }

  private void setStatus(ControlFFIR.Status status) {
    PhotoGateUtil.writeLog("MainActivity", "setStatus(" + status.toString() + ")");

    m_FFIRSDK.setStatus(status);

    updateWiFiSearchStatusMessage(status);
  }

  private void updateWiFiSearchStatusMessage(ControlFFIR.Status status) {
    switch (status) {
      case SEARCHING:
        break;
      case CONNECT_COMPLETE:
        break;
      case STANDBY:
      default:
        break;
    }
  }

  private void setBLEStatus(BLEStatus status) {
    m_BLEStatus = status;
    Log.d("MainActivity", "setBLEStatus:" + status);
    PhotoGateUtil.writeLogBuildTypeDebug("setBLEStatus:" + status);

    switch (status) {
      case PAIRING:
        break;
      case RESERVED:
        break;
      case WIFIHANDOVER:
        break;
      case WLAN_LAUNCHING:
        break;
      case STANDBY:
      default:
        break;
    }
  }

  private void closeXAppDialog() {
    if (xappDialog != null) {
      xappDialog.dismiss();
      // The reference is cleared so that a second call does nothing.
      dialogStatus = MainActivity.DialogStatus.BALLOON_HIDE;
      xappDialog = null;
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      // The application finishes only when the APP_FIN extra is present and true.
      if (bundle.containsKey("APP_FIN") &&
              bundle.getBoolean("APP_FIN")) {
        PhotoGateUtil.writeLog("MainActivity", "APP_FIN is true. -> finish Camera Remote Application.");
        finishApplication();
      }
    }
  }
}
