package com.syreria.app.remoteshooter;
import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.remoteshooter.notification.NotificationUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Foreground side of the camera Bluetooth link: runs BLE scans, records paired cameras and keeps
 * mCameraInfos in step with the repository's pairing-camera list, which is addressed by the same
 * index.
 */
public class BTManagerService extends Service implements BTCamera.BTCameraCallbacks,
		Handler.Callback {

	private static final String LOG_TAG = BTManagerService.class.getSimpleName();

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeScanner mBluetoothLeScanner;
	PowerManager.WakeLock mWakeLock;

	private ScanCallback mScanCallback;
	private ScanMode mScanMode;
	private List<BTCameraInfo> mCameraInfos;
	public ArrayList<BTCamera> mDetectedCamera;
	private boolean m_isScanStarted;
	private int m_iBTSettingState;

	private boolean m_bIsPairingRegist;

	/**
	 * Reconnect scans match one more service UUID than Pairing scans.
	 */
	enum ScanMode {
		Pairing,
		Reconnect
	}

	@Override
	public void scanStart(ScanMode scanMode) {
		// A scan already counts as started, so a second start does nothing until scanStop clears
		// the flag.
		if (m_isScanStarted) {
			return;
		}

		if (mBluetoothAdapter.isEnabled() && null != mBluetoothLeScanner) {
			// From API 31 a BLE scan needs the BLUETOOTH_SCAN runtime permission; without it the
			// method returns and the started flag stays false.
			if (Build.VERSION.SDK_INT > 30) {
				if (!PermissionUtil.isPermissionGranted(getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN)) {
					return;
				}
			}
			// The scanner reports a result that matches any one filter in this list, so each added
			// UUID widens the scan.
			List<ScanFilter> filters = new ArrayList<ScanFilter>();
			filters.add(new ScanFilter.Builder()
					.setServiceUuid(ParcelUuid.fromString("117C4142-EDD4-4C77-8696-DD18EEBB770A"))
					.build());
			filters.add(new ScanFilter.Builder()
					.setServiceUuid(ParcelUuid.fromString("A9D2B304-E8D6-4902-8336-352B772D7597"))
					.build());

			if (scanMode == ScanMode.Reconnect) {
				Log.d(LOG_TAG, "scanStart(Reconnect)");
				filters.add(new ScanFilter.Builder()
						.setServiceUuid(ParcelUuid.fromString("123D8F06-62A1-4935-9322-833C531EE225"))
						.build());
			} else {
				Log.d(LOG_TAG, "scanStart(Pairing)");
			}
			ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
			mScanMode = scanMode;

			// The radio scan starts only in STATE_ON, but the started flag and timer are still
			// set, so scanStop must run before a later scanStart can take effect.
			if (m_iBTSettingState == BluetoothAdapter.STATE_ON) {
				mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
			}

			m_isScanStarted = true;

			setScanTimer();

		} else {
			Log.d(LOG_TAG, "Bluetooth が無効になっています。");
		}
	}

	@Override
	public void scanStop() {
		outputDebugLog("scanStop", "Start");
		if (!m_isScanStarted) {
			return;
		}
		// The timer is cleared first so it cannot fire after the scan has been stopped.
		clearScanTimer();
		if (mBluetoothAdapter.isEnabled()) {
			// Same STATE_ON condition as in scanStart, so stopScan is only called for a scan that
			// was actually started.
			if (m_iBTSettingState == BluetoothAdapter.STATE_ON) {
				mBluetoothLeScanner.stopScan(mScanCallback);
				outputDebugLog("scanStop", "Stopped.");
			}
		}
		m_isScanStarted = false;
	}

	@Override
	public ScanMode getCurrentScanMode() {
		return mScanMode;
	}

	/**
	 * Updates the matching entry in place or registers a new one; any exception is logged and
	 * leaves m_bRegistPairing unset.
	 */
	private void addPairing(BTCamera camera) {
		PhotoGateUtil.writeLog(LOG_TAG, String.format("---> addPairing[%s]", camera.productName));
		try {
			if (camera.localName == null || camera.localName.isEmpty()) {
				// An ssid shorter than 9 characters throws here, and the catch below ends the
				// whole registration.
				camera.localName = camera.ssid.substring(9);
			}

			boolean hasAddress = (null != camera.getAddress()) && !camera.getAddress().isEmpty();

			// On a match, valueIndex is the position in the pairing list and is also used as the
			// index into mCameraInfos.
			int valueIndex = 0;
			boolean addNewCamera = true;

			for (BTCamera value : BTManagerRepository.INSTANCE.getPairingCamera()) {
				// With an address, only cameras that already report a serial number are compared.
				if (hasAddress && ((null == value.getChCameraSerialNumber()) || value.getChCameraSerialNumber().isEmpty())) {
					valueIndex++;
					continue;
				}
				// A camera matches on the same cameraID, or on the same productName with the same
				// non-empty serial number.
				if ((value.cameraID.equals(camera.cameraID))
						|| ((value.productName.equals(camera.productName)) &&
						((null != value.getChCameraSerialNumber()) && !value.getChCameraSerialNumber().isEmpty()) &&
						((null != camera.getChCameraSerialNumber()) && !camera.getChCameraSerialNumber().isEmpty()) &&
						(value.getChCameraSerialNumber().equals(camera.getChCameraSerialNumber())))) {
					addNewCamera = false;
					break;
				}
				valueIndex++;
			}

			if (!addNewCamera) {
				PhotoGateUtil.writeLogBuildTypeDebug("---> CameraInfo (before update)");
				PhotoGateUtil.writeLogBuildTypeDebug(mCameraInfos.get(valueIndex).toString());
				PhotoGateUtil.writeLogBuildTypeDebug("<--- CameraInfo (before update)");
				BTManagerRepository.INSTANCE.getPairingCamera().set(valueIndex, camera);
				mCameraInfos.get(valueIndex).localName = camera.localName;
				if (camera.byPairingKey != null) {
					mCameraInfos.get(valueIndex).byPairingKey = camera.byPairingKey.array();
				}
				mCameraInfos.get(valueIndex).wakeupMode = camera.wakeupMode;
				// A "__WiFi" local name takes serial, protocol version and ssid from the camera's
				// own fields, not from its characteristic values.
				if (camera.localName.endsWith("__WiFi")) {
					mCameraInfos.get(valueIndex).serialNumber = camera.cameraID;
					mCameraInfos.get(valueIndex).firmwareVersion = null;
					mCameraInfos.get(valueIndex).bleProtocolVersion = camera.bleProtocolVersion;
					mCameraInfos.get(valueIndex).ssid = camera.ssid;
				} else {
					mCameraInfos.get(valueIndex).serialNumber = camera.getChCameraSerialNumber();
					mCameraInfos.get(valueIndex).firmwareVersion = camera.getChCameraFirmwareVersionString();
					mCameraInfos.get(valueIndex).bleProtocolVersion = camera.getChBleProtocolVersion();
					mCameraInfos.get(valueIndex).ssid = camera.getChCameraSSIDString();
				}

				mCameraInfos.get(valueIndex).lenseProductName = camera.getChLensProductName();
				mCameraInfos.get(valueIndex).lenseFirmwareVersion = camera.getChLensFirmwareVersionString();

				mCameraInfos.get(valueIndex).identificationNumber = camera.getIdentificationNumber();
				mCameraInfos.get(valueIndex).address = camera.getAddress();
				mCameraInfos.get(valueIndex).passPhrase = camera.passPhrase;
				mCameraInfos.get(valueIndex).macAddress = camera.getChCameraMacAddressString();
				PhotoGateUtil.writeLogBuildTypeDebug("---> CameraInfo (after updated)");
				PhotoGateUtil.writeLogBuildTypeDebug(mCameraInfos.get(valueIndex).toString());
				PhotoGateUtil.writeLogBuildTypeDebug("<--- CameraInfo (after updated)");
			}

			if (addNewCamera && !TextUtils.isEmpty(camera.productName)) {
				BTManagerRepository.INSTANCE.addAutoImportImageInfo(camera);
				setCheckAutoTransfer();
				BTCameraInfo info = new BTCameraInfo();
				if (camera.byPairingKey != null) {
					info.byPairingKey = camera.byPairingKey.array();
				}
				info.localName = camera.localName;
				info.serialNo = camera.cameraID;
				info.productName = camera.productName;
				info.wakeupMode = camera.wakeupMode;
				if (camera.localName.endsWith("__WiFi")) {
					info.bleProtocolVersion = camera.bleProtocolVersion;
				} else {
					if (camera.isConnected()) {
						info.bleProtocolVersion = camera.bleProtocolVersion;
					} else {
						info.bleProtocolVersion = camera.getChBleProtocolVersion();
					}
				}
				info.firmwareVersion = camera.getChCameraFirmwareVersionString();
				if(camera.isConnected()) {
					info.ssid = camera.getChCameraSSIDString();
					info.passPhrase = camera.passPhrase;
					info.address = camera.getAddress();
					info.identificationNumber = camera.getIdentificationNumber();
					info.macAddress = camera.getChCameraMacAddressString();
				} else {
					info.ssid = camera.ssid;
				}
				mCameraInfos.add(info);

				PhotoGateUtil.writeLogBuildTypeDebug("---> CameraInfo (new Registered)");
				PhotoGateUtil.writeLogBuildTypeDebug(mCameraInfos.get(valueIndex).toString());
				PhotoGateUtil.writeLogBuildTypeDebug("<--- CameraInfo (new Registered)");
			}

			PhotoGateUtil.setPairedCameraInformations(mCameraInfos);
			// A pairing key or address means the camera can reconnect, so the startup service is
			// turned on.
			if ((null != camera.byPairingKey) || (!camera.getAddress().isEmpty())) {
				PhotoGateUtil.setStartUpService(true);
				setupLocalService(false, false);
			}

			// Set last, so a failure above leaves the camera marked as unregistered.
			camera.m_bRegistPairing = true;
			PhotoGateUtil.writeLog(LOG_TAG, "<--- addPairing");
		} catch (Exception e) {
			outputDebugLog("addPairing", String.format("Err: %s", e.getLocalizedMessage()));
		} finally {
			outputDebugLog("addPairing", "End");

		}
	}

	/**
	 * Existing registry information of camera Removed.
	 *
	 */
	private void removePairingAll() {
		BTManagerRepository.INSTANCE.setCurrentSerial("");
		updateCameraInfos(null, true, false, null);


		for (BTCamera value : BTManagerRepository.INSTANCE.getPairingCamera()) {
			// Set removal setting
			value.m_deleteFlg = true;
			value.setPairingMode();
			// Disconnect
			value.disconnect(true);
			value.setmBluetoothDevice(null);
		}
		BTManagerRepository.INSTANCE.removeAllCameraInfo();
		sendBroadCastIntent("getPairingCamera");
	}

	private void removePairing(BTCameraInfo cameraInfo) {
		if (cameraInfo.serialNo.equals(BTManagerRepository.INSTANCE.getCurrentSerial())) {
			BTManagerRepository.INSTANCE.setCurrentSerial("");
		}

		int valueIndex = 0;
		// Drops the mCameraInfos entry; -1 means no entry had this serial.
		valueIndex = updateCameraInfos(cameraInfo.serialNo, false, true, null);

		if (valueIndex == -1) {
			PhotoGateUtil.writeLog(LOG_TAG, "#removePairing/mCameraInfos -> Unknown target:" + cameraInfo.serialNo + " " + cameraInfo.localName);
		}

		if (BTManagerRepository.INSTANCE.getPairingCamera().size() > 0) {
			for (BTCamera value : BTManagerRepository.INSTANCE.getPairingCamera()) {
				if (value.cameraID.equals(cameraInfo.serialNo)) {
					// The repository index found here replaces the one from updateCameraInfos for
					// the removal below.
					valueIndex = BTManagerRepository.INSTANCE.getPairingCamera().indexOf(value);
					// Set removal setting
					value.m_deleteFlg = true;
					value.m_bRegistPairing = false;
					value.setPairingMode();
					// Disconnect
					value.disconnect(true);
					value.setmBluetoothDevice(null);
				}
			}
		}
		BTManagerRepository.INSTANCE.removeCameraInfo(valueIndex);
		setCheckAutoTransfer();
		System.gc();
		sendBroadCastIntent("getPairingCamera");
	}

	private void disconnectAll() {
		boolean isDisconnectForAutoTransfer = false;
		disconnectAll(isDisconnectForAutoTransfer);
	}

	private void disconnectAll(boolean isDisconnectForAutoTransfer) {
		for (BTCamera value : BTManagerRepository.INSTANCE.getPairingCamera()) {
			if (isDisconnectForAutoTransfer) {
				// Marks each camera as disconnected for auto transfer before the disconnect call.
				value.m_bDisconnectForAutoTransfer = true;
			}
			value.disconnect(true);
		}
	}

	private ArrayList<BTCamera> getConnectedCamera() {
		ArrayList<BTCamera> connectedCamera = new ArrayList<BTCamera>();

		for (BTCamera value : BTManagerRepository.INSTANCE.getPairingCamera()) {
			if (value.isConnected()) {
				connectedCamera.add(value);

			}
		}

		return connectedCamera;
	}

	private boolean findNewDetectedCamera(ScanResult scanResult, String strBleProtocolVersion, String cameraID, ByteBuffer byPairingKey) {
		if (null == mDetectedCamera)
			mDetectedCamera = new ArrayList<BTCamera>();

		boolean bRetNew = true;
		// Detected cameras are keyed by protocol version plus ID, for example "3" and "X100" give
		// "3_X100".
		String newCameraID = strBleProtocolVersion + "_" + cameraID;
		Date currentTime = new Date();
		long nowTime = currentTime.getTime();
		scanResult.getDevice();
		// A camera that was already detected only gets its timestamp, timer and key refreshed.
		for (BTCamera value : mDetectedCamera) {
			if (value.cameraID.equals(newCameraID)) {
				value.setTimeStamp(nowTime);
				value.setTimer();
				value.byPairingKey = byPairingKey;
				bRetNew = false;
				PhotoGateUtil.writeLog(LOG_TAG, "Detected.");
				break;
			}
		}

		return bRetNew;
	}

	private boolean enableBluetooth() {
		if (mBluetoothAdapter == null) {
			PhotoGateUtil.writeLog(LOG_TAG, "BluetoothAdapter is null.");

			return false;
		} else if (mBluetoothAdapter.isEnabled()) {
			PhotoGateUtil.writeLog(LOG_TAG, "Bluetooth is already ON.");
			return true;
		} else {
			// Cleared so the loop below waits for the scanner of the newly enabled adapter.
			mBluetoothLeScanner = null;
		}

		if (!mBluetoothAdapter.enable()) {
			PhotoGateUtil.writeLog(LOG_TAG, "can't turn on Bluetooth.");

			return false;
		}

		Date startDate = new Date();
		long start = startDate.getTime();
		//Timer of bluetooth On is up to 3 sec.
		while (mBluetoothLeScanner == null && (new Date().getTime() - start) < 3000) {
			try {
				mBluetoothLeScanner = mBluetoothAdapter
						.getBluetoothLeScanner();
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}

		if (null == mBluetoothLeScanner) {
			PhotoGateUtil.writeLog(LOG_TAG, "BluetoothAdapter is null.");
			return false;
		} else {
			NotificationUtils.notifyBTSettingChangeNotifyMessage(getApplicationContext());
		}

		// A second wait of up to 3 s for isEnabled; true is returned even when that wait times
		// out, so this call can block the caller for about 6 s.
		start = new Date().getTime();
		while (!mBluetoothAdapter
				.isEnabled()
				&& (new Date().getTime() - start) < 3000) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}

		return true;
	}

	@Override
	public void didConnect(final BTCamera connectedCamera) {
		PhotoGateUtil.writeLog(LOG_TAG, "---> didConnect:" + connectedCamera.localName);

		// Created once and acquired only when not held, so the reference-counted lock has at most
		// one count and a single release frees it.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"CameraRemote");
		}
		if (mWakeLock != null && !mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}

		TraceUtility.sendTraceCategoryWithEvent(getApplicationContext(), TraceDefinition.GACategory.CAMERASETTING,
				TraceDefinition.GAAction.CAMERASETTING_RESERVATION_AFTER_SHOOTING, connectedCamera.getChSettingReservationAfterShooting() + "");
		TraceUtility.sendTraceCategoryWithEvent(getApplicationContext(), TraceDefinition.GACategory.PAIRING,
				TraceDefinition.GAAction.PAIRING_SMARTDEVICE_NUM, connectedCamera.getChPairingSmartDeviceNum() + "");
		PhotoGateUtil.writeLog(LOG_TAG, "接続カメラプロダクト名：" + connectedCamera.getChProductname());
		PhotoGateUtil.writeLog(LOG_TAG, "接続カメラファームウェアバージョン：" + connectedCamera.getChCameraFirmwareVersionString());

		// A camera that is not yet registered goes through pairing; a registered one goes through
		// reconnect handling.
		if (!connectedCamera.m_bRegistPairing) {
			m_bIsPairingRegist = false;
			PhotoGateUtil.writeLog(LOG_TAG, String.format("addPairing[%s]", connectedCamera.localName));
			addPairing(connectedCamera);
			BTManagerRepository.INSTANCE.setCurrentTarget(connectedCamera);
			sendBroadCastIntent("receivePairingCompleted");

			if ((null != mDetectedCamera) && (!mDetectedCamera.isEmpty())) {
				for (BTCamera targetCamera : mDetectedCamera) {
				}
				mDetectedCamera.clear();
			}

			System.gc();
			TraceUtility.sendTraceCategoryWithEvent(getApplicationContext(), TraceDefinition.GACategory.PAIRING,
					TraceDefinition.GAAction.PAIRING_CAMERA_NUM, mCameraInfos.size() + "");

		} else {
			BTManagerRepository.INSTANCE.checkDisconnectedReason(connectedCamera);
			updateCameraInfos(connectedCamera.cameraID, false, false, connectedCamera);
			fwUpdateCheck(connectedCamera);
			sendBroadCastIntent("receiveReconnectCompleted");

			// After a reconnect the reconnect scan is started again if it had stopped, so other
			// paired cameras are still looked for.
			if (!m_isScanStarted) {
				scanStart(ScanMode.Reconnect);
			}
		}
		PhotoGateUtil.writeLog(LOG_TAG, "<--- didConnect");
	}

	/**
	 * Synchronized because several callbacks change mCameraInfos. isAllDeleted clears everything
	 * and ignores serialNum; otherwise an empty or null serial returns -1 with no change.
	 */
	public synchronized int updateCameraInfos(String serialNum,
	                                          boolean isAllDeleted, boolean isDelete, BTCamera connectedCamera) {
		PhotoGateUtil.writeLog(LOG_TAG, "---> updateCameraInfos");
		int valueIndex = 0;
		if (!isAllDeleted) {
			if (null == serialNum || serialNum.isEmpty()) {
				return -1;
			}

			if (isDelete) {
				valueIndex = -1;
				for (BTCameraInfo value : mCameraInfos) {
					if (value.serialNo.equals(serialNum)) {
						valueIndex = mCameraInfos.indexOf(value);
						break;
					}
				}

				if (valueIndex != -1) {
					mCameraInfos.remove(valueIndex);
				}
			} else {
				valueIndex = -1;
				for (BTCameraInfo value : mCameraInfos) {
					// Incremented before the compare, so at a break valueIndex is the index of the
					// updated entry.
					valueIndex++;
					if (value.serialNo.equals(connectedCamera.cameraID)) {
						copyUpdateCameraInfo(value, connectedCamera);
						break;
					} else {
						if (value.productName.equals(connectedCamera.productName) &&
								((null != value.serialNumber) && !value.serialNumber.isEmpty()) &&
								((null != connectedCamera.getChCameraSerialNumber()) && !connectedCamera.getChCameraSerialNumber().isEmpty()) &&
								(value.serialNumber.equals(connectedCamera.getChCameraSerialNumber()))) {
							copyUpdateCameraInfo(value, connectedCamera);
							break;
						}
					}
				}

				if (mCameraInfos.size() <= valueIndex) {
					valueIndex = -1;
				}
			}
		} else {
			valueIndex = -1;
			mCameraInfos.clear();
		}

		// Saved after every change; when the list becomes empty the startup service is turned off.
		PhotoGateUtil.setPairedCameraInformations(mCameraInfos);
		if (mCameraInfos.size() == 0) {
			PhotoGateUtil.setStartUpService(false);
			setupLocalService(false, false);
		}

		PhotoGateUtil.writeLog(LOG_TAG, "<--- updateCameraInfos");

		return valueIndex;
	}

	/**
	 * Update camera information always stored with new version information.
	 */
	private void copyUpdateCameraInfo(BTCameraInfo cameraInfo, BTCamera connectedCamera) {
		// To update
		cameraInfo.serialNo = connectedCamera.cameraID;
		cameraInfo.localName = connectedCamera.localName;
		// The pairing key is copied only when the stored entry already has one; entries without a
		// key keep none.
		if (cameraInfo.byPairingKey != null) {
			cameraInfo.byPairingKey = connectedCamera.byPairingKey.array();
		}
		cameraInfo.wakeupMode = connectedCamera.wakeupMode;
		cameraInfo.serialNumber = connectedCamera.getChCameraSerialNumber();
		cameraInfo.firmwareVersion = connectedCamera.getChCameraFirmwareVersionString();
		cameraInfo.bleProtocolVersion = connectedCamera.getChBleProtocolVersion();
		cameraInfo.ssid = connectedCamera.getChCameraSSIDString();
		cameraInfo.lenseProductName = connectedCamera.getChLensProductName();
		cameraInfo.lenseFirmwareVersion = connectedCamera.getChLensFirmwareVersionString();
		cameraInfo.address = connectedCamera.getAddress();
		cameraInfo.passPhrase = connectedCamera.passPhrase;
		cameraInfo.passPhrase = connectedCamera.getChCameraWifiPassPhraseString();
		cameraInfo.macAddress = connectedCamera.getChCameraMacAddressString();
		// A successful connection clears any pending need to pair again.
		cameraInfo.isNeedRePairing = false;
		return;
	}
}
