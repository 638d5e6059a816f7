package com.syreria.app.remoteshooter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.common.BaseAutoTransferActivity;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.album.AlbumActivity;
import com.syreria.app.remoteshooter.component.mention.MentionLayout;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Top screen activity. BLE service notifications arrive as numbered messages in BLEMessageHandler,
 * and each case updates the selected camera, the status layout, the function menu and the reserved
 * photo receive flow.
 */
public class MainActivity extends BaseAutoTransferActivity implements Handler.Callback, ActivityCompat.OnRequestPermissionsResultCallback {

	// 画面表示モード
	public enum ViewMode {
		EXISTING,
		RESERVED_PHOTO_RECEIVE,
		TOPMENU,
	}

	// Dialog status.
	private enum DialogStatus {
		INIT,
		DISPLAY_BALLOON,
		BALLOON_HIDE,
		DISPLAY_DIALOG
	}


	/**
	 * Firmware targets with their numeric codes 0 to 4, read through getValue.
	 */
	private enum BTFirmwareType {
		fwType_CameraBody(0x00),
		fwType_Lens(0x01),
		fwType_Flash(0x02),
		fwType_MountAdapter(0x03),
		fwType_TeleConverter(0x04);

		private int value;
		BTFirmwareType(final int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}


	/**
	 * When true, some notifications are dropped (case 14) or ignored (cases 17 and 19).
	 */
	private boolean mPaused;
	private MentionLayout mMentionView;
	private Handler mHandler;

	private enum BLEStatus {
		STANDBY,            // スタンバイ（デフォルト）
		PAIRING,            // ペアリング
		WIFIHANDOVER,       // WiFiハンドオーバー
		RESERVED,           // 予約画像受信
		WLAN_LAUNCHING,     // WLAN機能起動中
	};

	// BLE独自ステータス（アプリの挙動変更のためのステータス）
	private BLEStatus m_BLEStatus;

	// 直前のVIEWの表示モード
	private ViewMode mPrevVideMode;

	private int m_ReservedAllNum;
	private ControlFFIR m_FFIRSDK;
	private boolean m_IsCancel;
	private PopupDialog m_DialogReservedCancel;
	private PopupDialog m_DialogReservedEnd;
	private boolean m_isReservedReceiveOpenApp;
	private TextView m_TextViewNumberOfFrames;
	private ProgressBar m_ProgressBarReservedPhotoCount;
	private boolean isLaunchedFromInitializedActivity;
	private ReservedPhotoReceiver m_ReservedPhotoReceiver;
	/**
	 * Static, so it is shared across instances. While it is non-null, AP state and transfer
	 * notifications are ignored.
	 */
	private static AlertDialog updateSupportedREDDialog;


	private boolean isApReboot = false;
	private boolean isDisconnected = false;

	// AWSファームウェアアップデート関連
	private boolean isFWUpdateCheck;
	private boolean bShowFWUpdate;

	private DialogStatus dialogStatus;
	private boolean currentXappCameraConnect;

	private String m_CameraLocalName;
	private String m_CameraSerialNumber;
	private String m_NotifyTransferSerial;
	/**
	 * A value of 0 means no WLAN function is pending.
	 */
	private int m_wlanFunctionType;

	/**
	 * Dispatches on msg.what. For most cases msg.obj is a Bundle, but for 102 it is an Integer,
	 * and for 104 it is an Integer plus arg1. Unknown codes fall to default and change nothing.
	 */
	class BLEMessageHandler extends Handler {
		@Override
		public void handleMessage(final Message msg) {
			PhotoGateUtil.writeLog("MainActivity", "--> BLEMessageHandler#handleMessage");


			PhotoGateUtil.writeLog("MainActivity", String.format("what: %d", msg.what));
			switch (msg.what) {
				// The two lists are read by the same index, so the serial list must be at least as
				// long as the name list.
				case 3:	// ペアリング中に検出したカメラ
					if (m_BLEStatus == BLEStatus.PAIRING) {
						final Bundle data = (Bundle) msg.obj;
						final ArrayList<String> bleDetectedCameraList = data.getStringArrayList("BLEDetectedCamera");
						final ArrayList<String> bleDetectedCameraSerial = data.getStringArrayList("BLEDetectedCameraSerialNumber");

						final List<ParingCameraListItem> lstBLE = new ArrayList<>();
						for (int i = 0; i < bleDetectedCameraList.size(); i++)
						{
							lstBLE.add(new ParingCameraListItem(bleDetectedCameraList.get(i), bleDetectedCameraSerial.get(i)));
						}
					}
					break;

				// ペアリングカメラ情報受信時
				case 14: {
					// While paused, the notification is dropped rather than queued. Nothing
					// replays it on resume, so the pairing state stays as it was.
					if (mPaused) {	// バックグラウンド中は通知を破棄
						PhotoGateUtil.writeLog("MainActivity", "Receive RECIEVE_SDP_PAIRING_CAMERA In BackGround.");
						return;
					}

					final Bundle data = (Bundle) msg.obj;
					// 取得したカメラペアリングデータを保持
					MainActivityRepository.INSTANCE.setPairingCameraObj((ArrayList<BTCameraData>) data.getSerializable("BLEPairingCameraObj"));

					String setCamSerialData = data.getString("TargetSerial");
					String setCamSerialPrefference = null;
					String setCamLocalNamePrefference = null;

					// 対象のシリアル番号が無ければ保存済みの接続先を使う
					if (setCamSerialData == null) {
						setCamSerialPrefference = PhotoGateUtil.getCurrentBLETargetSerial(getApplicationContext());
						final BTCameraData selectCameraData = getTargetBTCameraData(setCamSerialPrefference);
						if (selectCameraData != null) {
							setCamSerialData = setCamSerialPrefference;

							clearRcvCameraState();
						}
					}

					// 何もなければリストから一番最後を選択保持
					if (setCamSerialData == null) {
						if (getPairingCameraObj() != null && getPairingCameraObj().size() != 0) {
							setCamSerialData = getPairingCameraObj().get(getPairingCameraObj().size() - 1).mSerialNumber;
						}
					}

					if (setCamSerialData != null) {
						final BTCameraData camData = getTargetBTCameraData(setCamSerialData);
						if (camData != null) {
							setUpSelectCamera(camData);
							updateStatusLayout(camData, true);
							if (camData.mSSID != null && camData.mSSID.length() > 0) {
								// For example, "FUJIFILM-ABC" becomes "ABC". replace removes every
								// occurrence, not only a leading one.
								setCamLocalNamePrefference = camData.mSSID.replace("FUJIFILM-", "");
							}
						}
						// This stores null when the camera is not in the list or has no SSID.
						PhotoGateUtil.setCameraLocalName(setCamLocalNamePrefference);
						PhotoGateUtil.setCurrentBLETarget(getApplicationContext(), setCamSerialData);

						m_CameraLocalName = setCamLocalNamePrefference;
						setReservedStatus();
					}
								
					// A selected camera outside the product list takes precedence over the pairing
					// list outcome.
					if (BTManagerUtil.getNoProductCameraData() != null) {
						// カメラリストに存在しないが選択されたカメラ
						final BTCameraData noProductCameraData = BTManagerUtil.getNoProductCameraData();
						setUpSelectCamera(noProductCameraData);
						updateStatusLayout(noProductCameraData, true);
						enableFunctionMenu(getFunctionType(), true);
						setBlindViewVisibility(View.INVISIBLE);
						setReservedStatus();
					}
					else if ((getPairingCameraObj() == null || getPairingCameraObj().size() == 0)
							&& (BTManagerUtil.getNoProductCameraData() == null)) {
						// ペアリングが一つもない場合はカメラ登録画面へ誘導
						setBlindViewVisibility(View.VISIBLE);
						closeUpdateDialog(true);
						stopUpdateInfoTimer();
						UIUtils.showCameraRegistration(getApplication(), MainActivity.this, UIUtils.MoveScreenMode.MoveScreenMode_HOME);
					} else {
						setBlindViewVisibility(View.INVISIBLE);
						showXappSupportCameraSelectedScreen(setCamSerialData, true);
					}

					// まだ許可が出されていない権限があるかチェック
					ArrayList<String> permissionList = PermissionUtil.getNotGrantedPermissionList(getApplicationContext(), false);
					// Permissions are requested only on the first launch path and only when a
					// camera is known. If a request is started, this returns before auto launch
					// and the firmware check.
					if (isLaunchedFromInitializedActivity && (setCamSerialData != null || (getPairingCameraObj() != null && getPairingCameraObj().size() != 0))) {
						if (permissionList.size() >= 1) {
							// どの機能も自動起動しない場合はフラグを下ろす
							if (checkFunctionAutoLaunch(PhotoGateUtil.AUTO_COUNT.PHOTORECEIVER_AUTO_LAUNCH_COUNT, PhotoGateUtil.FUNCTION.FUNCTION_PHOTO_RECEIVER) == false
									&& checkFunctionAutoLaunch(PhotoGateUtil.AUTO_COUNT.PHOTOVIEWER_AUTO_LAUNCH_COUNT, PhotoGateUtil.FUNCTION.FUNCTION_PHOTO_VIEWER) == false) {
								isLaunchedFromInitializedActivity = false;
							}
							if (PermissionUtil.requestPermission(MainActivity.this, permissionList) == true) {
								PhotoGateUtil.writeLog("MainActivity", "Receive RECIEVE_SDP_PAIRING_CAMERA Not Permission.");
								return;
							}
						}
					}

					// 自動起動しなかった場合はファームウェア更新データを確認
					isFWUpdateCheck = !startFunctionAutoLaunch();

					if (isFWUpdateCheck) {
						checkAWSDownloadData();
						isFWUpdateCheck = false;
					}
					break;
				}

				// 検出したカメラのRED対応状況
				case 30: {
					final Bundle redData = (Bundle) msg.obj;
					final String productName = redData.getString("BLEDetectedCameraProductName", "");
					// The update dialog needs both the RED flag and a recognized product name. A
					// missing name defaults to "" and is then tested as is.
					if (redData.getBoolean("BLEDetectedCameraSupportedRED", false) && Utils.INSTANCE.isREDCamera(productName)) {
						showUpdateSupportedREDDialog();
					} else if (Utils.INSTANCE.isDisplayNeedRePairingCamera()) {
						showRePairingREDCameraView();
					}
					break;
				}

				// 再接続完了
				case 12: {
					updateExistNewMenueInfoIcon(false);

					TraceUtility.sendTraceCategoryWithEvent(MainActivity.this, TraceDefinition.GACategory.CONNECT, TraceDefinition.GAAction.CONNECT_BLE_RECONNECT, null);

					PhotoGateUtil.writeLogBuildTypeDebug(String.format("BLEMessageHandler Receive Event = %s", "BTManagerService.NOTIFY_RECONNECT_COMPLETED"));

					final Bundle reconectData = (Bundle) msg.obj;

					// 再接続後に待機中の機能を起動するか
					boolean doLaunchFunction = false;

					// 取得したカメラペアリングデータを保持
					MainActivityRepository.INSTANCE.setPairingCameraObj((ArrayList<BTCameraData>) reconectData.getSerializable("BLEPairingCameraObj"));

					String targetSerial = reconectData.getString("TargetSerial");
					String SetLocalCamName = reconectData.getString("BLECurrentCamera");

					if (targetSerial != null) {
						final BTCameraData btData = getTargetBTCameraData(targetSerial);
						if (btData != null) {
							if (btData.mSerialNumber.compareTo(getCurrentSerial()) == 0) {
								//Update Selected Camera.
								setUpSelectCamera(btData);
								updateStatusLayout(btData, true);

								// This is decided before line 276 hides the waiting view, because
								// that visibility is what shows a function is pending. A stored
								// type of 0 means nothing is waiting.
								if (m_wlanFunctionType == 0 || findViewById(R.id.bleConnectWaitingView).getVisibility() != View.VISIBLE) {
									doLaunchFunction = false;
								} else {
									doLaunchFunction = true;
								}
								setBLEConnectWaitingViewVisibility(View.GONE, "");

								MainActivityRepository.INSTANCE.setCameraSSID(btData.mSSID);
								PhotoGateUtil.setCameraSSID(getCameraSSID());
								setReservedStatus();

								if (targetSerial.equals(getCurrentSerial())) {
									// This is true only when the camera has just become connected
									// after not being connected. Resetting dialogStatus to INIT
									// lets that screen's dialog flow run again.
									final boolean isXappSupport = btData.isConnected() && !currentXappCameraConnect;
									if (isXappSupport) {
										dialogStatus = DialogStatus.INIT;
									}
									showXappSupportCameraSelectedScreen(getCurrentSerial(), isXappSupport);
								}
							} else {
								doLaunchFunction = false;
							}
						} else {
							doLaunchFunction = false;
						}
						PhotoGateUtil.setCameraLocalName(SetLocalCamName);
						m_CameraLocalName = SetLocalCamName;
					} else {
						doLaunchFunction = false;
					}
					if (doLaunchFunction == true) {
						PhotoGateUtil.writeLogBuildTypeDebug(String.format("BLEMessageHandler Launch Function = %s", String.valueOf(m_wlanFunctionType)));
						launchFunction(m_wlanFunctionType, false);
					}
					break;
				}

				case 11:	// 切断
				{
					PhotoGateUtil.writeLog("MainActivity", "[BLE] Receive NOTIFY_DISCONNECT");

					final Bundle disconnectData = (Bundle) msg.obj;

					// 取得したカメラペアリングデータを保持
					MainActivityRepository.INSTANCE.setPairingCameraObj((ArrayList<BTCameraData>) disconnectData.getSerializable("BLEPairingCameraObj"));

					// All disconnected check.
					boolean disconnectedAll = true;
					// An empty pairing list leaves disconnectedAll true.
					Iterator<BTCameraData> it = getPairingCameraObj().iterator();
					while (it.hasNext()) {
						BTCameraData device = it.next();
						if (device.isConnected()) {
							disconnectedAll = false;
							if (device.mSerialNumber != null && device.mSerialNumber.equals(m_CameraSerialNumber)) {
								clearRcvCameraState();
							}
						}
					}
					isDisconnected = disconnectedAll;

					// 選択中のカメラが切断された場合は表示を更新
					String disconectSerial = disconnectData.getString("SerialNumber");
					BTCameraData disconnectCamera = getTargetBTCameraData(disconectSerial);

					if (disconnectCamera != null && disconnectCamera.mSerialNumber.compareTo(getShortSerialNumber()) == 0) {
						setUpSelectCamera(disconnectCamera);
						updateStatusLayout(disconnectCamera, true);
					}

					// The menu is restored only on TOPMENU, not coming from EXISTING, for the
					// current camera, and when a receiver exists but is not running.
					if(getViewMode() == ViewMode.TOPMENU && mPrevVideMode != MainActivity.ViewMode.EXISTING && disconectSerial.equals(getCurrentSerial())) {
						// 予約画像受信中でなければメニューを戻す
						if (null != m_ReservedPhotoReceiver && !m_ReservedPhotoReceiver.isRunning()) {
							PhotoGateUtil.writeLog("MainActivity", "Not Update UI");
							PhotoGateUtil.writeLog("MainActivity", String.format("BTManagerService.NOTIFY_DISCONNECT : showFunctionMenu(funcType = %s, false)", String.valueOf(getFunctionType())));
							showFunctionMenu(getFunctionType(), false);
							setNavigateViewVisibility(View.GONE, "", false);
							showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);
						}
					}

					// During reserved receive or handover, the transfer is cancelled only if the
					// receiver never opened successfully.
					if (m_BLEStatus == BLEStatus.RESERVED || m_BLEStatus == BLEStatus.WIFIHANDOVER) {
						if(disconectSerial.equals(getCurrentSerial())) {
							m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();

							if(m_ReservedPhotoReceiver.isSuccessOpen() == false) {
								cancelTransfer();
							}
						}
					}
					if (m_BLEStatus == BLEStatus.WLAN_LAUNCHING) {
						if (disconectSerial.equals(getCurrentSerial())) {
							cancelTransfer();
						}
					}

					if (disconectSerial.equals(getCurrentSerial())) {
						showXappSupportCameraSelectedScreen(getCurrentSerial(), false);
					}

					break;
				}

				// AP状態通知
				case 19:
				{
					Log.d("MainActivity", "NOTIFY_APSTATE");
					// AP state notifications are ignored while paused or while the RED update
					// dialog is up.
					if (!mPaused && updateSupportedREDDialog == null) {
						final String serialNumber = ((Bundle) msg.obj).getString("SerialNumber");
						final String cameraSsid = ((Bundle) msg.obj).getString("CameraSSID");
						final BTCamera camera = BTManagerRepository.INSTANCE.getBTCamera(serialNumber);

						if (null != camera) {
							// Check to replace selected camera if receiving auto transfer.
							final BTCameraData btData = getTargetBTCameraData(serialNumber);

							// The selected camera is switched to the notifying one only when auto
							// receive from all cameras is enabled and the AP state is 3.
							if(null != btData && btData.mSerialNumber.compareTo(getCurrentSerial()) != 0 && PhotoGateUtil.isAutoRecieve() && PhotoGateUtil.isReceveReservedPhotoReceiveFromAllCamera()) {
								if (camera.getApStateValue() == 3) {
									PhotoGateUtil.writeLog("MainActivity", String.format("Update Select Camera(%s -> %s)", getCurrentSerial(), btData.mSerialNumber));
									//Update Selected Camera.
									setUpSelectCamera(btData);
									// A camera outside the list is dropped in favour of the listed
									// one, and the full status layout is redrawn. Otherwise only a
									// partial update runs.
									if (BTManagerUtil.getNoProductCameraData() != null) {
										// カメラリストに存在しないが選択されたカメラ
										BTManagerUtil.clearNoProductCamera();
										BTManagerRepository.INSTANCE.setCurrentTarget(BTManagerRepository.INSTANCE.getBTCamera(btData.mSerialNumber));
										updateStatusLayout(btData, true);
									}
									else {
										updateStatusLayout(btData, false);
									}
									PhotoGateUtil.setCurrentBLETarget(getApplicationContext(), btData.mSerialNumber);
									MainActivityRepository.INSTANCE.setCameraSSID(cameraSsid);
								}
							}  // if
							// AP state 1 while a camera without BLE support is selected ends
							// handling at once. m_CameraSerialNumber is not updated, and the
							// closing log line is written here because this path skips it.
							if(camera.getApStateValue() == 1) {
								BTCameraData deepCameraData = getTargetBTCameraData(getCurrentSerial());
								if (BTManagerUtil.getNoProductCameraData() != null) {
									deepCameraData = BTManagerUtil.getNoProductCameraData();
								}

								if (deepCameraData != null && deepCameraData.isBLESupportCamera() == false) {
									PhotoGateUtil.writeLog("MainActivity", "WiFiカメラを選択している状態でAP起動を検知.");

									// WiFiカメラを選択状態で画像受信を実行させない.
									PhotoGateUtil.writeLog("MainActivity", "<-- BLEMessageHandler#handleMessage");
									return;
								}
							}

							m_CameraSerialNumber = serialNumber;
							PhotoGateUtil.writeLog("MainActivity", String.format("NOTIFY_APSTATE : %d", camera.getApStateValue()));

							// Handover starts only for the selected camera and only while no
							// firmware update is shown. If the phone is already on that camera's
							// AP, the pending function runs directly.
							if (camera.getApStateValue() == 1 && bShowFWUpdate == false) {
								// 選択中のカメラのみ処理を行う.
								BTCameraData tmpCameraData = getTargetBTCameraData(getCurrentSerial());
								if (tmpCameraData != null && serialNumber != null && tmpCameraData.mSerialNumber.compareTo(serialNumber) == 0) {
									String ssid = getCameraSSID();

									// Save SSID into shared preference. (Camera Status Layout)
									PhotoGateUtil.setCameraSSID(ssid);

									if (ssid != null && !RemoteShooterUtil.isCameraApConnected(ssid)) {
										PhotoGateUtil.writeLog("MainActivity", "APState通知 (APState = 1)：WiFiハンドオーバー開始:" + ssid);
										if (getViewMode() == ViewMode.TOPMENU) {
											enableFunctionMenu(0, false);
										}
										wifiHandOver(ssid, tmpCameraData.mSerialNumber);
										BTManagerRepository.INSTANCE.setWlanCamera(serialNumber, false);
									}
									else {
										enableFunctionMenu(getFunctionType(), true);
										execWLANFunction(m_wlanFunctionType);
									}

								}
							}

							// On AP state 0, the receiver is reset once if the stored SSID matches
							// any paired camera. An empty SSID never matches.
							if (camera.getApStateValue() == 0) {
								// 接続中のSSIDがペアリング済みカメラのものなら受信を一度リセットする
								if (null != getCameraSSID()) {
									List<BTCameraData> cameraList = getPairingCameraObj();
									Iterator<BTCameraData> it = cameraList.iterator();
									while (it.hasNext()) {
										BTCameraData tmpData = it.next();
										if (getCameraSSID().equals("") == false && getCameraSSID().equals(tmpData.mSSID)) {
											m_FFIRSDK.SetActivity(MainActivity.this);
											m_FFIRSDK.resetReservedPhotoReciver();
											break;
										}
									}
								}

								if (m_BLEStatus == BLEStatus.WLAN_LAUNCHING) {
									cancelTransfer();
								}
								ControlFFIR.m_bNeedRebootAP = false;
							}
						}
					}
					break;

				}

				// 転送状態通知
				case 17:
				{
					// Transfer notifications are ignored under the same conditions as AP state
					// notifications.
					if(!mPaused && updateSupportedREDDialog == null) {
						PhotoGateUtil.writeLog("MainActivity", "予約画像転送許可通知");

						final String serialNumber = ((Bundle) msg.obj).getString("SerialNumber");
						final String cameraSsid = ((Bundle) msg.obj).getString("CameraSSID");
						m_CameraSerialNumber = ((Bundle) msg.obj).getString("SerialNumber");
						final BTCamera camera = BTManagerRepository.INSTANCE.getBTCamera(serialNumber);
						String tmpLocalCamName = "";
						if(null != camera) {
							// Check to replace selected camera if receiving auto transfer.
							final BTCameraData data = getTargetBTCameraData(serialNumber);

							if (data != null) {
								tmpLocalCamName = data.mCameraLocalName;
								final String curSerial = getCurrentSerial();
								// While a camera outside the list is selected, the current serial
								// is treated as "". Any listed camera then differs from it, which
								// forces the switch below.
								final String curSerialNumber = (BTManagerUtil.getNoProductCameraData() == null) ? curSerial : "";

								if(data.mSerialNumber.compareTo(curSerialNumber) != 0 && PhotoGateUtil.isAutoRecieve() && PhotoGateUtil.isReceveReservedPhotoReceiveFromAllCamera()) {
									PhotoGateUtil.writeLog("MainActivity", String.format("Update Select Camera(%s -> %s)", getCurrentSerial(), data.mSerialNumber));
									//Update Selected Camera.
									setUpSelectCamera(data);
									if (BTManagerUtil.getNoProductCameraData() != null) {
										// カメラリストに存在しないが選択されたカメラ
										BTManagerUtil.clearNoProductCamera();
										BTManagerRepository.INSTANCE.setCurrentTarget(BTManagerRepository.INSTANCE.getBTCamera(data.mSerialNumber));
										updateStatusLayout(data, true);
									} else {
										updateStatusLayout(data, false);
									}
									PhotoGateUtil.setCurrentBLETarget(getApplicationContext(), data.mSerialNumber);
									MainActivityRepository.INSTANCE.setCameraSSID(cameraSsid);
								}
							}

							if (PhotoGateUtil.isAutoRecieve()) {
								showAutoTransferStateMention(m_CameraSerialNumber, tmpLocalCamName, false);

								if (m_ReservedPhotoReceiver == null) {
									m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
								}

								setBLEStatus(BLEStatus.RESERVED);

								PhotoGateUtil.writeLog("MainActivity", String.format("NOTIFY_TRANSFERSTATE : %d", camera.getTransferStateValue()));
								m_NotifyTransferSerial = ((Bundle) msg.obj).getString("SerialNumber");
								PhotoGateUtil.writeLog("MainActivity", String.format("TransferState = %d", camera.getTransferStateValue()));
								// 前回動作のクリーン.
								if(camera.getTransferStateValue() != 1) {
									if (m_FFIRSDK.isStatus(ControlFFIR.Status.SEARCHING)) {
										cancel();
									}
									m_FFIRSDK.stopChangeNetwork();
									m_FFIRSDK.Close();
									// Open.
									{
										m_FFIRSDK.SetActivity(MainActivity.this);
										m_FFIRSDK.SetHandler(mHandler);
										m_IsCancel = false;
									}

									setBLEStatus(BLEStatus.STANDBY);

									break;
								}
							}
							else
							{
								// With auto receive off, the true mention shows for transfer state
								// 1 or AP state 3, and the false mention for transfer state 0. Any
								// other state leaves the mention unchanged.
								if (camera.getTransferStateValue() == 1 || camera.getApStateValue() == 3) {
									showAutoTransferStateMention(m_CameraSerialNumber, tmpLocalCamName, true);
								}
								else {
									// カメラの転送状態に応じたステータス表示の切替
									if (camera.getTransferStateValue() == 0) {
										showAutoTransferStateMention(m_CameraSerialNumber, tmpLocalCamName, false);
									}
								}
							}
						}
					}
					break;
				}

				// 予約画像受信完了
				case 102:
				{
					PhotoGateUtil.writeLog("MainActivity", "予約画像受信完了");

					// 受信した画像数をセット
					m_ReservedAllNum = (Integer) msg.obj;

					setBLEStatus(BLEStatus.STANDBY);

					m_isReservedReceiveOpenApp = false;

					m_FFIRSDK.SetActivity(MainActivity.this);
					m_FFIRSDK.SetHandler(mHandler);

					// すでにキャンセルボタンから起動されている場合＝Dialogが構築されている
					if (null != m_DialogReservedCancel) {
						PhotoGateUtil.writeLogBuildTypeDebug("Dialog Reserved Cancel.");

						// コントロールメニューリセット
						PhotoGateUtil.writeLog("MainActivity", String.format("BTManagerService.NOTIFY_RESERVED_PHOTORECEIVER_FINISH (Cancel) : showFunctionMenu(funcType = %s, false)", String.valueOf(getFunctionType())));
						showFunctionMenu(getFunctionType(), false);
						enableFunctionMenu(getFunctionType(), true);
						showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);
					} else {
						PhotoGateUtil.writeLogBuildTypeDebug("Reservation image reception complete.");

						// コントロールメニューリセット
						PhotoGateUtil.writeLog("MainActivity", String.format("BTManagerService.NOTIFY_RESERVED_PHOTORECEIVER_FINISH (complete) : showFunctionMenu(funcType = %s, false)", String.valueOf(getFunctionType())));
						enableFunctionMenu(getFunctionType(), true);
						showFunctionMenu(getFunctionType(), false);

						updateExistNewImageIcon();
						showCameraStatus(PhotoGateUtil.CONNECT_TYPE_BT);

						// カメラとアプリの画像受信が完了した旨をユーザに伝える
						m_DialogReservedEnd = new PopupDialog();
						String formatStr = getResources().getString(R.string.M_TITLE_WINDOW_IMPORT_CAMERA);
						m_DialogReservedEnd.setMessage(String.format(formatStr, m_ReservedAllNum));
						m_DialogReservedEnd.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.COMMON_OK, new PopupDialog.PopupDialogCallback() {
							@Override
							public void onClick() {
								findViewById(R.id.alternativeIndicatorLayout).setVisibility(View.GONE);
								setMainActivityState(MainActivityState.Main);
							}
						}));
						m_DialogReservedEnd.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.M_NAME_WINDOW_ALBUM, new PopupDialog.PopupDialogCallback() {
							@Override
							public void onClick() {
								findViewById(R.id.alternativeIndicatorLayout).setVisibility(View.GONE);
								mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_HIDE, "", "");

								// 端末内画像参照へ
								final Intent intent = new Intent(getApplication(), AlbumActivity.class);
								setMainActivityState(MainActivityState.OtherActivity);
								startActivity(intent);
							}
						}));

						m_DialogReservedEnd.show(getSupportFragmentManager(), "RECEIVED_END");

						// The state is set after show, so it reflects the popup that is now open.
						setMainActivityState(MainActivityState.AutoTransferEnd);
					}

					break;
				}

				// 予約画像受信のオープン失敗
				case 103:
				{
					// Close.
					m_FFIRSDK.Close();
					// Open.
					{
						m_FFIRSDK = ControlFFIR.GetInstance();
						m_FFIRSDK.SetActivity(MainActivity.this);
						m_FFIRSDK.SetHandler(mHandler);
						m_IsCancel = false;
					}
					// コントロールメニューリセット
					PhotoGateUtil.writeLog("MainActivity", String.format("BTManagerService.NOTIFY_RESERVED_PHOTORECEIVER_OPEN_FAILED : showFunctionMenu(funcType = %s, false)", String.valueOf(getFunctionType())));
					showFunctionMenu(getFunctionType(), false);
					enableFunctionMenu(getFunctionType(), true);

					setNavigateViewVisibility(View.GONE, "");
					setBLEStatus(BLEStatus.STANDBY);
					startLocalService("startScan", "ScanMode", 1);
					break;
				}

				// 予約画像受信画面を表示
				case 100:
				{
					// The view is set up only once per entry. The cancel dialog is cleared either
					// way.
					if (getViewMode() != ViewMode.RESERVED_PHOTO_RECEIVE) {
						m_FFIRSDK.setReservedPhotoReciver();
						showReservedPhotoReceiveView();
					}
					m_DialogReservedCancel = null;
					break;
				}

				// 予約画像受信の中止ダイアログ表示
				case 101:
					showStopReservedReceiveDialog();
					break;

				// These codes are forwarded as 101 and 102 through mHandler, so the work runs on a
				// later turn of its queue rather than inline.
				case 105: {
					Message stopMsg = Message.obtain();
					stopMsg.what = 101;
					mHandler.sendMessage(stopMsg);

					break;
				}

				case 106: {
					Message finishMsg = Message.obtain();
					finishMsg.what = 102;
					mHandler.sendMessage(finishMsg);

					break;
				}

				// 受信済み画像数の更新
				case 104: {
					if (getViewMode() != ViewMode.RESERVED_PHOTO_RECEIVE) {
						showReservedPhotoReceiveView();
					}

					int num = (Integer) msg.obj;
					int all = msg.arg1;

					// Update received image count.
					String riFormatStr = getResources().getString(R.string.M_MSG_CONNECT_INPORTING);
					// num counts down toward 1, so count counts up. With all = 10, num = 10 gives
					// "1/10" and num = 1 gives "10/10".
					int count = all - num + 1;
					m_TextViewNumberOfFrames.setText(String.format(riFormatStr, count, all));

					// Update progress bar.
					m_ProgressBarReservedPhotoCount.setProgress(100 * count / all);

					break;
				}

				// WLAN接続可否通知
				case 16: {

					final boolean result = ((Bundle) msg.obj).getBoolean("WLANConnectable");
					m_wlanFunctionType = ((Bundle) msg.obj).getInt("Function");
					MainActivityRepository.INSTANCE.setCameraSSID(((Bundle) msg.obj).getString("SSID"));
					final String serialNumber = ((Bundle) msg.obj).getString("key_SerialNumber");

					PhotoGateUtil.setCameraSSID(getCameraSSID());
					PhotoGateUtil.writeLogBuildTypeDebug("[" + this.getClass().getName() + "] Receive NOTIFY_WLAN_CONNECTABLE (Function : " + m_wlanFunctionType + ", m_CameraSSID : " + getCameraSSID() + ", isApReboot = " + String.valueOf(isApReboot) + ")");

					// If the camera is not connectable, a busy popup is shown. Its OK button
					// re-enables the menu with type 15 and returns to STANDBY.
					if (result == false) {
						final PopupDialog pd = new PopupDialog();
						pd.setTitleId(R.string.M_MSG_WINDOW_PROCESS_CAMERA);
						pd.setMessageId(R.string.M_MSG_WINDOW_CAMERA_PLAY_REC);

						pd.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.M_NAME_WINDOW_OK,
								new PopupDialog.PopupDialogCallback() {
									public void onClick() {
										enableFunctionMenu(15, true);
										setBLEStatus(MainActivity.BLEStatus.STANDBY);
										setMainActivityState(MainActivityState.Main);
									}
								})
						);

						setMainActivityState(MainActivityState.Dialog);
						pd.show(getSupportFragmentManager(), "CAMERA_BUSY");
						break;
					}

					// When an AP reboot is pending, this only marks WLAN_LAUNCHING, and the
					// function runs later from an AP state notification.
					if (isApReboot == true) {
						setBLEStatus(BLEStatus.WLAN_LAUNCHING);
					} else {
						if (RemoteShooterUtil.isCameraApConnected(getCameraSSID())) {
							execWLANFunction(m_wlanFunctionType);
							// Clearing the type to 0 keeps a later reconnect (case 12) from
							// launching the same function a second time.
							m_wlanFunctionType = 0;
						} else {
							setBLEStatus(BLEStatus.WLAN_LAUNCHING);

							PhotoGateUtil.writeLogBuildTypeDebug("Wifi HandOver");
							enableFunctionMenu(getFunctionType(), false);
							wifiHandOver(getCameraSSID(), serialNumber);
						}
					}
					break;
				}

				// サービスの状態通知
				case 20: {
					final String cameraLocalName = ((Bundle) msg.obj).getString("CameraLocalName");
					final String cameraSerialNumber = ((Bundle) msg.obj).getString("CameraSerialNumber");
					PhotoGateUtil.writeLog("MainActivity", "---> ServiceStatus:");
					PhotoGateUtil.writeLog("MainActivity", "[ServiceStatus]    APState:" + getAPState());
					PhotoGateUtil.writeLog("MainActivity", "[ServiceStatus]    transferState:" + getTransferState());
					PhotoGateUtil.writeLog("MainActivity", "[ServiceStatus]    cameraLocalName:" + cameraLocalName);
					PhotoGateUtil.writeLog("MainActivity", "[ServiceStatus]    cameraSerialNumber:" + cameraSerialNumber);
					PhotoGateUtil.writeLog("MainActivity", "[ServiceStatus]    FFIRSDK Status:" + m_FFIRSDK.getStatus().toString());
					PhotoGateUtil.writeLog("MainActivity", "<--- ServiceStatus:");

					// Auto receive wins first, then transfer state 0, then AP state 3 or transfer
					// state 1. Any other combination leaves the mention unchanged.
					if (PhotoGateUtil.isAutoRecieve()) {
						showAutoTransferStateMention(cameraSerialNumber, cameraLocalName, false);
					} else if (getTransferState() == 0) {
						showAutoTransferStateMention(cameraSerialNumber, cameraLocalName, false);
					} else if (getAPState() == 3 || getTransferState() == 1) {
						showAutoTransferStateMention(cameraSerialNumber, cameraLocalName, true);
					}

					if (m_ReservedPhotoReceiver == null) {
						m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
					}

					// Handover status is set only when the camera is offering a transfer and FFIR
					// is not idle.
					if ((getAPState() == 3 || getTransferState() == 1) && m_FFIRSDK.isStatus(ControlFFIR.Status.STANDBY) == false) {
						setBLEStatus(BLEStatus.WIFIHANDOVER);
						BTCameraData data = getTargetBTCameraData(cameraSerialNumber);
						if (data != null) {
							MainActivityRepository.INSTANCE.setCameraSSID(data.mSSID);
						} else {
							MainActivityRepository.INSTANCE.setCameraSSID(PhotoGateUtil.getCameraSSID());
						}
						if (getViewMode() == ViewMode.TOPMENU) {
							enableFunctionMenu(0, false);
						}
					}

					// A receiver that is running but has not opened overrides the status to
					// RESERVED.
					if (m_ReservedPhotoReceiver.isRunning() && !m_ReservedPhotoReceiver.isSuccessOpen()) {
						setBLEStatus(BLEStatus.RESERVED);
						if (getViewMode() == ViewMode.TOPMENU) {
							enableFunctionMenu(0, false);
						}
					}

					if (getAPState() == 1) {
						if (m_FFIRSDK.isWiFiHandOverProcessing()) {
							updateWiFiSearchStatusMessage(m_FFIRSDK.getStatus());
							// An in-progress WLAN launch is not downgraded to WIFIHANDOVER.
							if (m_BLEStatus != BLEStatus.WLAN_LAUNCHING) {
								setBLEStatus(BLEStatus.WIFIHANDOVER);
							}
							if (getViewMode() == ViewMode.TOPMENU) {
								enableFunctionMenu(getFunctionType(), false);
							}
						} else if (m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE)) {
							// Once the connection is complete, the stop dialog is requested by
							// posting 101 instead of calling it directly.
							Message stopMsg = Message.obtain();
							stopMsg.what = 101;
							mHandler.sendMessage(stopMsg);
						}
					}

					((RemoteshooterApplication) getApplicationContext()).resetMainActivityBecomeForeGround();
					break;
				}

				// メンション非表示
				case 25: {
					mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_NONE, "", "");
					updateStatusLayout(getTargetBTCameraData(PhotoGateUtil.getCurrentBLETargetSerial(getApplicationContext())), true);
					setRemoteReleaseButtonState(true);
					break;
				}

				// Bluetooth OFF
				case 26: {
					BTCameraData data = getTargetBTCameraData(PhotoGateUtil.getCurrentBLETargetSerial(getApplicationContext()));
					updateStatusLayout(data, true);
					setRemoteReleaseButtonState(true);
					mMentionView.setMentionViewMode(MentionLayout.MentionMode.MODE_MENTION_BLUETOOTH_OFF, "", "");
					break;
				}

				// 自動転送状態のメンション表示
				case 27:
				case 28: {
					final String cameraLocalName = ((Bundle) msg.obj).getString("CameraLocalName");
					final String cameraSerialNumber = ((Bundle) msg.obj).getString("CameraSerialNumber");
					// 27 selects the true mention variant and 28 the false one.
					showAutoTransferStateMention(cameraSerialNumber, cameraLocalName, msg.what == 27);
					break;
				}

				default:
					break;
			}

			PhotoGateUtil.writeLog("MainActivity", "<-- BLEMessageHandler#handleMessage");
		}
	}// class BLEMessageHandler extends Handler


	/**
	 * Notice with a single OK button. The button has no listener, so it only dismisses the dialog.
	 */
	public static class StopReservedReceiveDialog extends DialogFragment {
		MainActivity m_Activity;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.BLE_DLG_TITLE_RECEIVED_STOP);
			builder.setMessage(String.format("%s\n\n%s", this.getResources().getString(R.string.BLE_DLG_TEXT_RECEIVED_STOP), this.getResources().getString(R.string.STOP_AUTO_TRANSFER)));
			builder.setPositiveButton(R.string.COMMON_OK, null);
			return builder.create();
		}


		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The host must be MainActivity. Otherwise the ClassCastException is rethrown with a
			// message that names the activity.
			try {
				m_Activity = (MainActivity) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement NoticeDialogListener");
			}
		}
	}
}
