package com.syreria.app.remoteshooter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.camera_registration.CameraInfo;
import com.syreria.app.remoteshooter.camera_registration.CategoryCameraInfoManager;
import com.syreria.app.remoteshooter.common.BaseAutoTransferActivity;
import com.syreria.app.remoteshooter.component.connectWait.BLEConnectWaitingView;
import com.syreria.app.remoteshooter.component.connectWait.NavigateView;
import com.syreria.app.remoteshooter.component.mention.MentionLayout;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;

/**
 * Home screen that shows the selected camera's Bluetooth and Wi-Fi state, mentions, balloons and
 * connection waiting views.
 */
public class MainActivity extends BaseAutoTransferActivity implements Handler.Callback, ActivityCompat.OnRequestPermissionsResultCallback {
  /** True when the selected camera is not usable over BLE. */
  private boolean isBLENotSupportCamera;
  /** Status of BLE */
  private BLEStatus m_BLEStatus;

  private ControlFFIR m_FFIRSDK = null;
  /** Set status of ShowDialog */
  private DialogStatus dialogStatus;
  /** Mention */
  private MentionLayout mMentionView;

  /**
   * BLE connection status
   */
  private enum BLEStatus {
    /**
     * WLAN_LAUNCHING is the only status that isProcessingConnection treats as a connection in
     * progress.
     */
    STANDBY,
    PAIRING,
    WIFIHANDOVER,
    RESERVED,
    WLAN_LAUNCHING
  }

  /**
   * Balloon display mode
   */
  enum BalloonMode {
    /** Firmware balloon */
    BALLOON_MODE_FW,
    /** Auto Transfer Mode */
    BALLOON_MODE_AUTO_TRANSFER,
    /** Remote release mode */
    BALLOON_MODE_REMOTE_RELEASE,
    /** Hide balloons */
    BALLOON_MODE_HIDE,
    /** Support xApp */
    BALLOON_MODE_XAPP_SUPPORT,
    /** Repairing support */
    BALLOON_MODE_REPAIRING_SUPPORT,
  }

  /**
   * Called when a camera is selected in the list.
   * @param btCameraData Data for various camera information
   */
  private void setUpSelectCamera(BTCameraData btCameraData){
    // Switch to the selected camera if it differs from the current one
    if (TextUtils.isEmpty(getCurrentSerial()) || 0 != getCurrentSerial().compareTo(btCameraData.mSerialNumber)) {
      BTManagerRepository.INSTANCE.setCurrentSerial(btCameraData.mSerialNumber);
      MainActivityRepository.INSTANCE.setCameraSSID(btCameraData.mSSID);
      MainActivityRepository.INSTANCE.setFunctionType(getFunctionTypeFromBTCameraData());
      PhotoGateUtil.writeLogBuildTypeDebug(String.format("setUpSelectCamera m_FunctionType = %d", getFunctionType()));

      showFunctionMenu(getFunctionType(), false);
    }
    // Features are not selectable during WLAN switching
    if (!BTManagerRepository.INSTANCE.isWLANFunctionLaunching()) {
      enableFunctionMenu(getFunctionType(), true);
    }
  }

  /**
   * Refreshes the title, SSID, Bluetooth and Wi-Fi icons and the mention layer from the given
   * camera data.
   */
  private void updateStatusLayout(BTCameraData btCameraData, boolean bUpdateTitleView) {
    PhotoGateUtil.writeLogBuildTypeDebug("---> updateStatusLayout");
    PhotoGateUtil.writeLogBuildTypeDebug(String.format("---- btCameraData = \n%s", btCameraData.toString()));

    boolean bSupportBLEFunction = false;

    // When data for a camera without product information exists, it replaces the passed-in data
    // for the whole method, so the title, SSID and icons below all describe that camera.
    if (null != BTManagerUtil.getNoProductCameraData()) {
      btCameraData = BTManagerUtil.getNoProductCameraData();
    }
    String cameraLocalName = btCameraData.mCameraLocalName;
    String productName = btCameraData.mCameraProductName;
    String serialNumber = btCameraData.mSerialNumber;

    // Get information on layout display from SDK list
    CategoryCameraInfoManager sdkCameraInfo = CategoryCameraInfoManager.getInstance();
    CameraInfo sdkCameraData = sdkCameraInfo.getCameraInfoWithProductName(productName);

    // Update the screen title
    if (bUpdateTitleView) {
      if (null != sdkCameraData) {
        ((ScreenTitle) findViewById(R.id.screenTitle))
          .showHomeScreenTitleWithcProductName(sdkCameraData.getProductName());
      } else {
        // If there is no camera information on the list
        ((ScreenTitle) findViewById(R.id.screenTitle))
          .showHomeScreenTitleWithcProductName(productName);
      }
    }

    String cameraSsidBase = btCameraData.mSSID;

    // The SSID is built only for BLE-capable cameras with no stored SSID. For a local name "X100"
    // this gives "FUJIFILM-X100". Other cameras keep their stored value, even when it is empty.
    if (btCameraData.isBLESupportCamera()) {
      if (TextUtils.isEmpty(cameraSsidBase)) {
        // No SSID stored, so build it from the local name
        cameraSsidBase = "FUJIFILM-" + btCameraData.mCameraLocalName;
      }
    }

    // A camera without product data takes its SSID from the connected device
    if (null != BTManagerUtil.getNoProductCameraData()) {
      updateWiFiSSIDForNoProductCamera();
    } else {
      // The title flag controls only the displayed SSID name. The repository and PhotoGateUtil
      // always receive the SSID.
      if (bUpdateTitleView) {
        setCameraSSIDName(cameraSsidBase);
      }
      MainActivityRepository.INSTANCE.setCameraSSID(cameraSsidBase);
      PhotoGateUtil.setCameraSSID(getApplicationContext(), getCameraSSID());
    }

    // get information about whether to support BLE functionality
    if (null != sdkCameraData && sdkCameraData.isSupportBLEFunction()) {
      bSupportBLEFunction = true;
    }
    if (null == sdkCameraData) {
      if (btCameraData.isBLESupportCamera()) {
        // not on the list, but the camera data reports BLE support
        bSupportBLEFunction = true;
      }
    }

    // Bluetooth-related information display
    if (bSupportBLEFunction) {
      // The model supports BLE, but this camera data does not report BLE support. The "not paired"
      // image is shown only in this case.
      if (!btCameraData.isBLESupportCamera()) {
        // Camera unsupported model or not registered
        isBLENotSupportCamera = true;
        (findViewById(R.id.imageViewNotPaired)).setVisibility(View.VISIBLE);
      } else {
        isBLENotSupportCamera = false;
        (findViewById(R.id.imageViewNotPaired)).setVisibility(View.INVISIBLE);
      }
    } else {
      // Camera unsupported models
      isBLENotSupportCamera = true;
      (findViewById(R.id.imageViewNotPaired)).setVisibility(View.INVISIBLE);
    }

    // Icons are refreshed only for cameras with product data.
    if (null == BTManagerUtil.getNoProductCameraData()) {
      chgBTIconImage(bSupportBLEFunction, btCameraData.isBLESupportCamera(), btCameraData.isConnected());
      chgWiFiIconImage(btCameraData.mSSID);
    }

    // Show/hide mention layers
    if (!(PermissionUtil.isLocationServiceEnable())) {
      mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_LOCATION_SERVICE_OFF, "", "");
    } else {
      // Check if a reserved photo receive mention is being displayed
      boolean bShowResultMention = false;
      // A reserved photo receive mention is kept only while the camera is connected. Otherwise the
      // Bluetooth mentions below may replace it.
      if (btCameraData.isConnected()) {
        if (mMentionView.getMentionViewMode() == MentionLayout.MentionMode.MODE_RECEIVE_NOTIFY_RESERVED_PHOTO_RECEIVE_OTHER_CAMERA ||
          mMentionView.getMentionViewMode() == MentionLayout.MentionMode.MODE_RECEIVE_NOTIFY_RESERVED_PHOTO_RECEIVE) {
          bShowResultMention = true;
        }
      }

      if (bSupportBLEFunction) {
        if (!btCameraData.isBLESupportCamera()) {
          if (!bShowResultMention) {
            // not paired with the camera
            if (!RemoteShooterUtil.isBluetoothOn()) {
              mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_BLUETOOTH_OFF, "", "");
            } else {
              mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_NOT_PAIRED, serialNumber, cameraLocalName);
            }
          }
        } else {
          // paired with the camera
          if (!bShowResultMention) {
            if (!RemoteShooterUtil.isBluetoothOn()) {
              mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_BLUETOOTH_OFF, "", "");
            } else {
              mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_HIDE, "", "");
            }
          }
        }
      } else {
        // For cameras without BLE support, the mention is hidden only when auto receive takes
        // photos from all cameras. In every other case the current mention stays as it is.
        if (PhotoGateUtil.isAutoRecieve() && PhotoGateUtil.isReceveReservedPhotoReceiveFromAllCamera()){
          mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_HIDE, "", "");
        }
      }
    }

    PhotoGateUtil.writeLogBuildTypeDebug("<--- updateStatusLayout");
  }

  /**
   * Sets the Wi-Fi icon from whether the phone is associated with this camera's AP.
   */
  private void chgWiFiIconImage(String ssidName) {
    boolean isWiFiIconOn;
    ConnectivityManager connectivityManager =
      (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

    // The icon turns on only when three things hold: there is a connected active network, it
    // matches this camera's AP, and the current Wi-Fi SSID starts with "FUJIFILM-".
    if ((null != networkInfo) && networkInfo.isConnected() &&
      RemoteShooterUtil.isCameraApConnected(ssidName)) {
      isWiFiIconOn = true;
    } else {
      isWiFiIconOn = false;
    }

    Context context = getApplicationContext();
    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    if (!(RemoteShooterUtil.getWifiCameraSsid(wm).startsWith("FUJIFILM-"))) {
      isWiFiIconOn = false;
    }
    PhotoGateUtil.writeLog("MainActivity", String.format("AP(%s) %s.", ssidName, isWiFiIconOn ? "is associated" : "is not associated"));
    ((ImageView)findViewById(R.id.imageViewWiFi)).setImageLevel((isWiFiIconOn) ? 1 : 0);

    // For a camera without product data, the shown SSID name is cleared whenever the AP is not
    // associated.
    if (!isWiFiIconOn) {
      if (null != BTManagerUtil.getNoProductCameraData()) {
        setCameraSSIDName("");
      }
    }
  }

  /**
   * Change image of Bluetooth icon according to connection status.
   * @param bSupportBLEFunction Set to true if the camera supports BLE functionality
   * @param bParingRegistered Set to true if the camera is BLE paired
   * @param isConnected Set true when Bluetooth connected
   */
  private void chgBTIconImage(boolean bSupportBLEFunction, boolean bParingRegistered, boolean isConnected) {
    PhotoGateUtil.writeLogBuildTypeDebug(String.format("---> chgBTIconImage bSupportBLEFunction = %s, bParingRegistered = %s, isConnected = %s",
      String.valueOf(bSupportBLEFunction), String.valueOf(bParingRegistered), String.valueOf(isConnected)));

    if (bSupportBLEFunction) {
      // The icon blinks only while the camera is paired but not connected. Once it connects, the
      // blinking stops.
      setBTAnimation(bParingRegistered && !isConnected);
    } else {
      setBTAnimation(false);
    }

    ImageView imageViewBT = (ImageView)findViewById(R.id.imageViewBluetooth);
    imageViewBT.setVisibility((bSupportBLEFunction) ? View.VISIBLE : View.INVISIBLE);
    // Level 1 selects the connected image and level 0 the disconnected one.
    imageViewBT.setImageLevel(isConnected ? 1 : 0);

    PhotoGateUtil.writeLogBuildTypeDebug("<--- chgBTIconImage");
  }

  private void setBTAnimation(boolean start) {
    ImageView imageViewBT = findViewById(R.id.imageViewBluetooth);
    if (start) {
      Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.alpha_animation);
      imageViewBT.startAnimation(anim);
    } else {
      // Both cancel and clear are only called when an animation is attached. Nothing is done when
      // the icon is not animating.
      if (null != imageViewBT.getAnimation()) {
        imageViewBT.getAnimation().cancel();

        // animation cancellation
        imageViewBT.clearAnimation();
      }
    }
  }

  /**
   * Update the button state on the home screens.
   */
  void updateTransferStateButtonState() {
    AppCompatTextView aiTextView = findViewById(R.id.btnAutoTransferText);
    aiTextView.setText(getString(PhotoGateUtil.isAutoRecieve() ? R.string.M_MSG_TOP_AUTOSEND_ON : R.string.M_MSG_TOP_AUTOSEND_OFF));
    aiTextView.setTextColor(Color.parseColor(PhotoGateUtil.isAutoRecieve() ? "#006E54" : "#666666"));

    findViewById(R.id.btnAutoTransferOnMark).setVisibility(PhotoGateUtil.isAutoRecieve() ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Display Reservation Transfer Mention.
   * @param shortSerialNumber
   * @param cameraName
   * @param bShow
   */
  private void showAutoTransferStateMention(String shortSerialNumber, String cameraName, boolean bShow) {
    PhotoGateUtil.writeLog("MainActivity", String.format("---> showAutoTransferStateMention(shortSerialNumber=[%s], cameraName=[%s], bShow=[%s])", shortSerialNumber, cameraName, String.valueOf(bShow)));

    // Like updateStatusLayout, this leaves the location-service mention in place while location
    // service is off. It returns without changing the mention.
    if (!(PermissionUtil.isLocationServiceEnable())) {
      return;
    }

    if (bShow) {
      MentionLayout.MentionMode mode = MentionLayout.MentionMode.MODE_RECEIVE_NOTIFY_RESERVED_PHOTO_RECEIVE;

      // Check if the reserved transfer is for the current camera
      if (!PhotoGateUtil.isReceveReservedPhotoReceiveFromAllCamera()) {
        String currentSerial = PhotoGateUtil.getCurrentBLETargetSerial(getApplicationContext());
        // A camera without product data takes its serial from that data instead of the BLE target.
        if (null != BTManagerUtil.getNoProductCameraData()) {
          currentSerial = BTManagerUtil.getNoProductCameraData().mSerialNumber;
        }
        // Transfer from a camera other than the current one
        if (0 != currentSerial.compareTo(shortSerialNumber)) {
          mode = MentionLayout.MentionMode.MODE_RECEIVE_NOTIFY_RESERVED_PHOTO_RECEIVE_OTHER_CAMERA;
        }
      }
      mMentionView.setMentionViewMode(mode, shortSerialNumber, cameraName);
    } else {
      mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_HIDE, "", "");
    }
    PhotoGateUtil.writeLog("MainActivity", String.format("<--- showAutoTransferStateMention())"));
  }

  /**
   * This overload always updates the activity state on a visibility change.
   */
  void setNavigateViewVisibility(int visibility, String cameraSsidName) {
    setNavigateViewVisibility(visibility, cameraSsidName, true);
  }

  void setNavigateViewVisibility(int visibility, String cameraSsidName, boolean changeState) {
    NavigateView navigateView = (NavigateView) findViewById(R.id.wifiNavigateView);
    int oldVisibility = navigateView.getVisibility();
    navigateView.setVisibility(visibility);
    navigateView.setBottomViewContent(PhotoGateUtil.getName(), cameraSsidName);
    // The help button is disabled while the navigate view is shown and enabled otherwise.
    navigateView.setHelpButtonEnable((View.VISIBLE == visibility) ? false : true);

    // Loading view follows the navigate view visibility
    findViewById(R.id.loadingView).setVisibility(visibility);

    // State changes only on a real transition between visible and not visible. Repeating the same
    // visibility, or moving between INVISIBLE and GONE, leaves the state alone.
    if (changeState) {
      // change of status when handover screen opens
      if (View.VISIBLE != oldVisibility && View.VISIBLE == visibility) {
        setMainActivityState(MainActivityState.HandOver);
      }

      // Change of status when handover screen is closed
      if (View.VISIBLE == oldVisibility && View.VISIBLE != visibility) {
        setMainActivityState(MainActivityState.Main);
      }
    }
  }

  void setBLEConnectWaitingViewVisibility(int visibility, String cameraSsidName) {
    BLEConnectWaitingView bleConnectWaitingView = (BLEConnectWaitingView) findViewById(R.id.bleConnectWaitingView);
    bleConnectWaitingView.setVisibility(visibility);
    bleConnectWaitingView.setSSIDName(cameraSsidName);
  }

  /**
   * Connection is in progress while either waiting view is visible, or while the WLAN launch is
   * running.
   */
  boolean isProcessingConnection() {
    return (findViewById(R.id.bleConnectWaitingView).getVisibility() == View.VISIBLE) ||
      (findViewById(R.id.wifiNavigateView).getVisibility() == View.VISIBLE) ||
      (m_BLEStatus == BLEStatus.WLAN_LAUNCHING);
  }

  /**
   * Every layout starts as GONE, so the chosen mode shows at most its own balloon. Each call also
   * resets the dialog status to INIT.
   */
  void showBaloonView(BalloonMode mode) {
    int fwBaloonLayoutVisibility = View.GONE;
    int remoteReleaseBaloonLayoutVisibility = View.GONE;
    int autoTransferBaloonLayoutVisibility = View.GONE;
    int autoTransferBaloonTextVisibilityON_OFF = View.GONE;
    int autoTransferBaloonTextVisibilityOFF_ON = View.GONE;
    int baloonBaseLayoutVisibility = View.GONE;
    int xappBaloonLayoutVisibility = View.GONE;
    int repairingVisibility = View.GONE;

    dialogStatus = DialogStatus.INIT;
    switch (mode) {
      case BALLOON_MODE_REMOTE_RELEASE:
        fwBaloonLayoutVisibility = View.GONE;
        remoteReleaseBaloonLayoutVisibility = View.VISIBLE;
        autoTransferBaloonLayoutVisibility = View.GONE;
        autoTransferBaloonTextVisibilityON_OFF = View.GONE;
        autoTransferBaloonTextVisibilityOFF_ON = View.GONE;
        baloonBaseLayoutVisibility = View.VISIBLE;
        break;
      case BALLOON_MODE_HIDE:
        break;
      case BALLOON_MODE_REPAIRING_SUPPORT:
        baloonBaseLayoutVisibility = View.VISIBLE;
        AppCompatTextView repairingBaloonText = findViewById(R.id.repairingBaloonText);
        Resources resource = getResources();
        String text = resource.getString(R.string._10_09AF_001_CR);
        repairingBaloonText.setText(text);
        repairingVisibility = View.VISIBLE;
        break;
      case BALLOON_MODE_AUTO_TRANSFER:
        // When auto receive is on, the OFF_ON text is shown. When it is off, the ON_OFF text is
        // shown.
        if (PhotoGateUtil.isAutoRecieve()) {
          autoTransferBaloonTextVisibilityOFF_ON = View.VISIBLE;
          autoTransferBaloonTextVisibilityON_OFF = View.GONE;
        } else {
          autoTransferBaloonTextVisibilityOFF_ON = View.GONE;
          autoTransferBaloonTextVisibilityON_OFF = View.VISIBLE;
        }
        baloonBaseLayoutVisibility = View.VISIBLE;
        autoTransferBaloonLayoutVisibility = View.VISIBLE;
        break;
      case BALLOON_MODE_FW:
        fwBaloonLayoutVisibility = View.VISIBLE;
        baloonBaseLayoutVisibility = View.VISIBLE;
        break;
      case BALLOON_MODE_XAPP_SUPPORT:
        //Show xappBaloonLayout
        // Register the product name in the xapp_baloon_text
        AppCompatTextView xappBaloonText = findViewById(R.id.xappBaloonText);
        BTCameraData btCame = getTargetBTCameraData(getCurrentSerial());
        Resources res = getResources();
        text = res.getString(R.string.m_msg_window_xapp_ready_01a);
        // Every "%s" in the message is replaced with the product name of the current camera.
        String t = text.replaceAll("%s",btCame.mCameraProductName);
        xappBaloonText.setText(t);
        xappBaloonLayoutVisibility = View.VISIBLE;
        baloonBaseLayoutVisibility = View.VISIBLE;
        break;
      default:
        break;
    }

    findViewById(R.id.fwBaloonLayout).setVisibility(fwBaloonLayoutVisibility);
    findViewById(R.id.remoteReleaseBaloonLayout).setVisibility(remoteReleaseBaloonLayoutVisibility);
    findViewById(R.id.autoTransferBaloonLayout).setVisibility(autoTransferBaloonLayoutVisibility);
    findViewById(R.id.balloonTextAutoTransfer_ON_OFF).setVisibility(autoTransferBaloonTextVisibilityON_OFF);
    findViewById(R.id.balloonTextAutoTransfer_OFF_ON).setVisibility(autoTransferBaloonTextVisibilityOFF_ON);
    // Show if the auto transfer appears at baloon
    findViewById(R.id.autoTransferBaloonLayout).setVisibility(autoTransferBaloonLayoutVisibility);
    findViewById(R.id.xappBaloonLayout).setVisibility(xappBaloonLayoutVisibility);
    findViewById(R.id.repairingBaloonLayout).setVisibility(repairingVisibility);

    // The base layout is set after the individual balloons. For the hide mode and any unhandled
    // mode it stays GONE.
    findViewById(R.id.baloonBaseLayout).setVisibility(baloonBaseLayoutVisibility);
  }

  /**
   * Update the new image badge on the screen title.
   */
  private void updateExistNewImageIcon() {
    ((ScreenTitle)findViewById(R.id.screenTitle)).updateExistNewImageBadgeVisibility();
  }

  /**
   * Update the new info badge on the screen title.
   * @param bCheckThread If true, the update is posted to the UI thread
   */
  private void updateExistNewMenueInfoIcon(boolean bCheckThread) {
    // Called with true from any thread, this posts the same method to the UI thread with false.
    // Only the false branch touches the view.
    if (bCheckThread) {
      // Always process InfoBadge process on main thread
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          updateExistNewMenueInfoIcon(false);
        }
      });
    } else {
      ((ScreenTitle)findViewById(R.id.screenTitle)).updateExistNewInfoBadgeVisibility();
    }
  }

  /**
   * Display a blind to prevent other operations.
   * @param visibility
   */
  private void setBlindViewVisibility(int visibility) {
    // The wait message is always hidden when the blind is set through this method.
    setBlindViewVisibilityWithWaitMessage(visibility, View.INVISIBLE);
  }

  private void setBlindViewVisibilityWithWaitMessage(int visibility, int waitMsgVisibility) {
    findViewById(R.id.blindView).setVisibility(visibility);
    findViewById(R.id.waitMsg).setVisibility(waitMsgVisibility);
  }

  @Override
  public void changeHandoverState(HandOverState handoverState) {
    super.changeHandoverState(handoverState);
    Log.d("MainActivity", "changeHandoverState");
    dialogStatus = DialogStatus.INIT;
    // The search-complete event is sent both when handover is unavailable and when it completes.
    // Other states send nothing.
    switch (handoverState) {
      case HandOverUnavailable:
      case HandOverComplete:
        m_FFIRSDK.SendEventSearchCompleteFromActivity();
        break;
      default:
        break;
    }
  }

  @Override
  public void checkedAutoTransfer(AutoTransferCheckInfo ati) {
    super.checkedAutoTransfer(ati);
    // An unknown camera ID resets the auto-transfer check trigger instead of running the check.
    BTCamera camera  = BTManagerRepository.INSTANCE.getBTCamera(ati.cameraID);
    if (camera != null) {
      checkedAutoTransfer(camera, ati);
    }else {
      autoTransferViewModel.setCheckAutoTransferTrigger(false);
    }
  }

  private void checkAutoTransfer(BTCamera camera) {
    // A null check result resets the trigger in the same way as an unknown camera does.
    AutoTransferCheckInfo ati = BTManagerService.checkAutoTransfer(camera);
    if (ati != null) {
      checkedAutoTransfer(camera, ati);
    }else {
      autoTransferViewModel.setCheckAutoTransferTrigger(false);
    }
  }

  private enum DialogStatus {
    INIT,
    DISPLAY_BALLOON,
    BALLOON_HIDE,
    DISPLAY_DIALOG,
  }

}
