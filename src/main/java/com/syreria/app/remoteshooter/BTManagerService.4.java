package com.syreria.app.remoteshooter;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.syreria.app.analytics.firebaseanalytics.FirebaseEventHandler;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.notification.NotificationUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BTManagerService extends Service
        implements BTCamera.BTCameraCallbacks, Handler.Callback {

	private static final String LOG_TAG;

	// Bluetooth
	private BluetoothAdapter mBluetoothAdapter;
	// カメラ管理用リスト
	private List<BTCameraInfo> mCameraInfos;
	//Binder
	private final IBinder mBinder;
	// SmartPhone名
	private String mSmartPhoneName;
	// 予約受信中
	private boolean m_ReservedReceiving;
	// WLAN接続許可
	private boolean m_ConnectWiFi;
	//ペアリング登録中
	private boolean m_bIsPairingRegist;

	// WLAN操作要求区分
	private int m_requestFunction;
	//(RED)カメラをペアリング中
	private boolean isREDCameraPairing;
	//スキャンモード
	enum ScanMode { Pairing, Reconnect }
	private ScanMode mScanMode;
	//撮影モード
	enum ShootingMode { Ready, S1_S2, S2, S1_S0, S0 }
	private ShootingMode mShootingMode;
	//SDK
	private ControlFFIR m_FFIRSDK;
	//Wi-Fi開始状態
	private boolean m_WlanFunctionLaunch;
	//スキャン中
	private boolean                  m_isScanStarted;
	private Timer                    mScanTimer;

	// 検出カメラリスト
	public ArrayList<BTCamera> mDetectedCamera;

	// 自動転送用BTCamera
	private BTCamera mTransferCamera;

	//通知マネージャ
	private NotificationManager mNotificationManager;

	private ConnectReceiver mReceiver;

	private boolean isBindService;
	private ServiceConnection mServiceConnection;

	/*
	 * カメラ状態を通知
	 */
	private void notifyCameraState() {
		BTCamera instance = BTManagerRepository.INSTANCE.getCurrentTarget();

		// With no current target no broadcast is sent at all.
		if(instance==null){
			return;
		}

		Intent intent = new Intent();
		intent.setAction("getCameraData");
		intent.setPackage(getApplicationContext().getPackageName());
		intent.putExtra("CardState",instance.getChCardState());


		Bundle extras = new Bundle();
		ArrayList<BTCameraData> arrayList = new ArrayList<BTCameraData>();

		BTCameraData data = new BTCameraData();
		data.mCameraLocalName = instance.localName;
		data.mSerialNumber = instance.cameraID;
		// Starts as NOT_CONNECTED and becomes CONNECTED only once the camera info characteristic
		// has been read; otherwise placeholder zeros and empty lens strings are sent.
		data.mServiceState = BTCamera.ServiceState.NOT_CONNECTED;
		data.mCameraProductName = instance.productName;
		data.mBleProtocolVersion = instance.bleProtocolVersion;
		data.mCameraFirmwareVersion = instance.FWVersion;

		if(instance.isFinReadCameraInfoCharacteristic()){
			data.mServiceState = BTCamera.ServiceState.CONNECTED;
			data.mCameraFirmwareVersion = instance.getChCameraFirmwareVersionString();
			data.mLensProductName = instance.getChLensProductName();
			data.mLensFirmwareVersion = instance.getChLensFirmwareVersionString();
			data.mConnectedDeviceDisconnectedReason = instance.getChConnectedDeviceDisconnectedReason();
			data.mSSID = instance.getChCameraSSIDString();
			data.mCardState = instance.getChCardState();
			data.mAPState = instance.getApStateValue();
			data.mTransferState = instance.getTransferStateValue();
			data.mPassPhrase =instance.getChCameraWifiPassPhraseString();
			data.mMacAddress = instance.getChCameraMacAddressString();
		}else{
			data.mLensProductName = "";
			data.mLensFirmwareVersion = "";
			data.mSSID = instance.ssid;
			data.mConnectedDeviceDisconnectedReason = 0;
			data.mCardState = 0;
			data.mAPState = 0;
			data.mTransferState = 0;

		}


		arrayList.add(data);
		// The list always holds exactly one entry, the current target.
		extras.putSerializable("CameraData", arrayList);
		intent.putExtras(extras);
		getApplicationContext().sendBroadcast(intent);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Android passes a null intent when it restarts the service after its process was killed;
		// nothing is done then.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		String action = intent.getAction();

		PhotoGateUtil.writeLog(LOG_TAG, "Action:"+action);

		if(action == null){
			return super.onStartCommand(intent, flags, startId);
		}

		// Read once on entry; cases below that change the current target do not update this local,
		// and the worker threads capture this same reference.
		BTCamera mTargetCamera = BTManagerRepository.INSTANCE.getCurrentTarget();

		Bundle extras = intent.getExtras();

		switch (action) {
			case "actionSetupService": {
				setupLocalService(false, false);
				break;
			}
			case "actionSetStartUpServiceForceMode": {
				if (!PhotoGateUtil.isStartUpServiceForceMode(getApplicationContext())) {
					PhotoGateUtil.setStartUpServiceForceMode(getApplicationContext(), true);
					setupLocalService(true, false);
				}
				break;
			}
			case "actionReleaseStartUpServiceForceMode": {
				if (PhotoGateUtil.isStartUpServiceForceMode(getApplicationContext())) {
					PhotoGateUtil.setStartUpServiceForceMode(getApplicationContext(), false);
					setupLocalService(false, true);
					RemoteshooterApplication application = (RemoteshooterApplication) RemoteshooterApplication.getRemoteshooterApplicationContext();
					// The process is ended only when no UI is left; otherwise only the force mode
					// flag and local service change.
					if (application.isMainActivityDestoroyed() && !application.isDialogActivityAlive()) {
						m_FFIRSDK.resetAPLaunch();
						// Unbinds before stopSelf, and isBindService is cleared first so the
						// unbind runs at most once; killProcess ends everything, so nothing after
						// it executes.
						if (isBindService) {
							isBindService = false;
							unbindService(mServiceConnection);
						}
						stopSelf();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}
				break;
			}
			case "startScan": {
				m_ConnectWiFi = false;
				m_WlanFunctionLaunch = false;
				isREDCameraPairing = false;
				// With Bluetooth off only the flags above are reset; no scan starts.
				if (!mBluetoothAdapter.isEnabled()) {
					break;
				}
				// Cancels the pending rescan and stops the running scan before leaving pairing
				// mode and scanning in reconnect mode.
				clearScanTimer();

				scanStop();
				setupLocalService(false, false);
				for (BTCamera inst : BTManagerRepository.INSTANCE.getPairingCamera()) {
					inst.clearPairingMode();
				}
				m_ReservedReceiving = false;
				NotificationUtils.cancelReservedRecieveDownload(getApplicationContext());

				scanStart(ScanMode.Reconnect);

				break;
			}
			case "startPairingScan": {
				m_ConnectWiFi = false;
				// The mode is set even when Bluetooth cannot be enabled and the scan is skipped.
				setScanMode(ScanMode.Pairing);

				// Without extras the previous RED pairing flag is kept.
				if (extras != null) {
					isREDCameraPairing = extras.getBoolean("isREDCameraPairing", false);
				}

				if (!enableBluetooth()) {
					break;
				}
				clearScanTimer();
				scanStop();
				setupLocalService(false, false);
				for (BTCamera inst : BTManagerRepository.INSTANCE.getPairingCamera()) {
					inst.setPairingMode();
				}

				disconnectAll();

				// Starts the pairing scan 100 ms after disconnectAll without blocking this thread;
				// any exception, including interruption, silently skips the scan.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(100);
							scanStart(ScanMode.Pairing);
						} catch (Exception e) {
						}
					}
				}).start();

				break;
			}
			case "stopScan": {
				clearScanTimer();
				scanStop();
				break;
			}
			case "stopPairing": {
				if (mDetectedCamera != null) {
					for (BTCamera camera : mDetectedCamera) {
						camera.disconnect(true);
					}
				}
				break;
			}
			case "pairingRegisterRED": {
				BTCamera pairingTarget = null;
				if(mDetectedCamera != null && !mDetectedCamera.isEmpty() ) {
					pairingTarget  = mDetectedCamera.get(0);
				}
				if (pairingTarget != null) {
					clearScanTimer();
					scanStop();
					m_bIsPairingRegist = true;

					// Drops any existing link and timer and clears the registration flag before
					// reconnecting in pairing mode, so registration starts from a fresh
					// connection.
					pairingTarget.disconnect(true);
					pairingTarget.cancelTimer();
					pairingTarget.m_bRegistPairing = false;
					pairingTarget.setPairingMode();
					pairingTarget.connect();

					//RED1台限定処理 最初に見つかったカメラをペアリング対象とする。
					BTManagerRepository.INSTANCE.setPairingTarget(pairingTarget);

				} else {
					sendBroadCastIntent("pairingRegistToInvalidCamera");
				}
				break;
			}
			case "clearReceivedNotifyInfo": {
				break;
			}
			case "remoteReleaseStart": {
				if (mTargetCamera == null) {
					break;
				}

				mTargetCamera.stratRemoteRelease();
				break;
			}
			case "remoteReleaseEnd": {
				if (mTargetCamera == null) {
					break;
				}
				mTargetCamera.stopRemoteRelease();
				// Only the end of remote release returns the shooting mode to Ready.
				mShootingMode = ShootingMode.Ready;
				break;
			}
			case "fwUpdateRequest": {
				if(extras == null || mTargetCamera == null ) {
					break;
				}
				final int type = extras.getInt("Type");
				final String productName = extras.getString("ProductName");
				final String fileName = extras.getString("FileName");
				final int fileSize = extras.getInt("FileSize");
				final String version = extras.getString("Version");
				// Runs on a new thread; missing Type or FileSize extras read as 0.
				new Thread(( ) -> {
					mTargetCamera.setFWUpdateRequest(type, productName, fileName,fileSize,version);
				}).start();

				break;
			}
			case "getCameraData": {
				notifyCameraState();
				break;
			}
			case "shooting_S1_S2" :{
				// The target may be null here; it is passed on without a check.
				new Thread(() -> requestShootingS1_S2(mTargetCamera)).start();
				break;
			}

			case "shooting_S1_S0" :{
				new Thread(() -> requestShootingS1_S0(mTargetCamera)).start();
				break;
			}
			case "movieRequest": {
				if (mTargetCamera == null) {
					break;
				}

				mTargetCamera.setChMovieRecRequest();

				break;
			}
			case "getServiceStatus" : {
				sendBroadCastIntent("getServiceStatus");
				break;
			}
			case "removePairingAll": {
				removePairingAll();
				break;
			}
			case "notifySmartPhoneName": {
				if (extras != null) {
					mSmartPhoneName = extras.getString("Name");
				}
				break;
			}
			case "removePairing": {
				BTCameraInfo targetCamera = null;
				if (extras != null) {
					String serialNumber = extras.getString("TargetSerial");
					for (BTCameraInfo camera : mCameraInfos) {
						// A missing serial matches no camera and is logged as unknown.
						if (camera.serialNo.equals(serialNumber)) {
							targetCamera = camera;
							break;
						}
					}
					if (targetCamera != null) {
						removePairing(targetCamera);
					} else {
						PhotoGateUtil.writeLog(LOG_TAG, "ACTION_REMOVE_PAIRING -> Unknown target：" + serialNumber);
					}
				}
				break;
			}
			case "killService": {
				unRegisterNotification();

				break;
			}
			case "changeAutoTransfer": {
				if (mTransferCamera != null) {
					mTransferCamera.resetTransferState();
					mTransferCamera = null;
				}
				break;
			}
			case "resetTransfer": {
				if (mTransferCamera != null) {
					mTransferCamera.resetState();
					mTransferCamera = null;
				}
				break;
			}
			case "checkAutoTransferCompleted": {
				if (!m_ReservedReceiving) {
					sendBroadCastIntent("reservedPhotoReceiverFinish");
				}
				break;
			}
			case "getDetectedCamera": {
				sendBroadCastIntent("getDetectedCamera");
				break;
			}
			case "getPairingCamera": {
				sendBroadCastIntent("getPairingCamera");
				break;
			}
			case "getConnectedCamera": {
				sendBroadCastIntent("getConnectedCamera");
				break;
			}
			case "disconnectCamera": {
					// Only 1 sets the flag; any other value leaves its previous state unchanged.
					int connectWiFi = intent.getIntExtra("ConnectWiFi", 0);
					if(connectWiFi ==1 ){
						m_ConnectWiFi = true;
					}
					Log.d(LOG_TAG,"Disconnect All.");
					disconnectAll();
				break;
			}
			case "killProcess":{
				for (BTCamera inst : BTManagerRepository.INSTANCE.getPairingCamera()) {
					inst.setPairingMode();
					inst.setmBluetoothDevice(null);
				}
				disconnectAll();
				unRegisterNotification();
				break;
			}
			case "changeConnectCamera": {
				if (extras != null) {
					String serialNumber = intent.getExtras().getString("TargetSerial");

					// With Bluetooth off the target is not switched; Bluetooth is enabled and a
					// reconnect scan started instead.
					if(!mBluetoothAdapter.isEnabled()){
						enableBluetooth();
						scanStart(ScanMode.Reconnect);

					}else{
						// The current target is cleared first, so it stays null when the serial
						// matches no paired camera.
						BTManagerRepository.INSTANCE.setCurrentTarget(null);

						// 接続先変更
						BTCamera targetCamera = null;
						// No break: every other camera that is connected or connecting is
						// disconnected, not just the first.
						for (BTCamera camera : BTManagerRepository.INSTANCE.getPairingCamera()) {
							if (camera.cameraID.equals(serialNumber)) {
								targetCamera = camera;
							}else if (camera.isConnected() || camera.getmState() == BTCamera.ServiceState.CONNECTING) {
									camera.disconnect(true);
							}
						}
						if (targetCamera != null) {
							BTManagerRepository.INSTANCE.setCurrentTarget(targetCamera);
							if (!targetCamera.isConnected()) {
								targetCamera.connect();
							}
						} else {
							PhotoGateUtil.writeLog(LOG_TAG, "ACTION_CHANGE_CONNECT_CAMERA -> Unknown target：" + serialNumber);
						}

					}
				}
				break;
			}
			case "targetConnectCamera": {
				BTCamera targetCamera = null;
				if (extras != null) {
					String serialNumber = extras.getString("TargetSerial");
					//空文字が渡されたらカレントターゲットはnull
					if (serialNumber.equals("")) {
						BTManagerRepository.INSTANCE.setCurrentTarget(null);
					} else {
						for (BTCamera camera : BTManagerRepository.INSTANCE.getPairingCamera()) {
							if (camera.cameraID.equals(serialNumber)) {
									PhotoGateUtil.writeLog(LOG_TAG, "ACTION_TARGET_CONNECT_CAMERA -> target：" + camera.cameraID);
									targetCamera = camera;
									break;
								}
						}
						if (targetCamera != null) {
							BTManagerRepository.INSTANCE.setCurrentTarget(targetCamera);
						} else {
							PhotoGateUtil.writeLog(LOG_TAG, "ACTION_TARGET_CONNECT_CAMERA -> Unknown target：" + serialNumber);
						}
					}
				}
				break;
			}
			case "targetFirmwareUpCamera": {
				BTCamera targetCamera = null;
				if (extras != null) {
					String serialNumber = extras.getString("TargetSerial");
					// An empty serial does nothing; only connected cameras other than the target
					// are disconnected.
					if (!serialNumber.equals("")) {
						for (BTCamera camera : BTManagerRepository.INSTANCE.getPairingCamera()) {
							if (camera.cameraID.equals(serialNumber)) {
								targetCamera = camera;
							}else if(camera.isConnected()){
								camera.disconnect(true);
							}
						}
						if (targetCamera != null) {
							BTManagerRepository.INSTANCE.setCurrentTarget(targetCamera);

							Intent intentFWUP = new Intent();
							intentFWUP.setAction("targetFirmwareUpCamera");
							intentFWUP.setPackage(getApplicationContext().getPackageName());

							getApplicationContext().sendBroadcast(intentFWUP);
						} else {
							PhotoGateUtil.writeLog(LOG_TAG, "ACTION_TARGET_FIRMWAREUP_CAMERA -> Unknown target：" + serialNumber);
						}
					}
				}
				break;
			}
			case "pairingRegister": {
				BTCamera pairingTarget = null;
				if (extras != null) {
					String serialNumber = extras.getString("SerialNumber");
					for (BTCamera camera : mDetectedCamera) {
						if (camera.cameraID.equals(serialNumber)) {
							pairingTarget = camera;
							break;
						}
					}
					if (pairingTarget != null) {
						clearScanTimer();
						scanStop();
						m_bIsPairingRegist = true;

						pairingTarget.disconnect(true);
						pairingTarget.cancelTimer();
						pairingTarget.m_bRegistPairing = false;
						pairingTarget.setPairingMode();
						pairingTarget.connect();


						FirebaseEventHandler.sendCameraParingStart(FirebaseEventHandler.createFirebaseKeyInfo(
								pairingTarget.getChProductname(),
								pairingTarget.getChCameraFirmwareVersionString(),
								pairingTarget.getChLensProductName(),
								pairingTarget.getChLensFirmwareVersionString(),
								pairingTarget.getChBleProtocolVersion()
						));

					} else {
						PhotoGateUtil.writeLog(LOG_TAG, "ACTION_PAIRING_REGIST -> Unknown target：" + serialNumber);
						sendBroadCastIntent("pairingRegistToInvalidCamera");
					}
				}
				break;
			}
			case "registerWifiCamera":{
				// Labeled block so a missing extras bundle skips straight to the break.
				targetLoop: {
					PhotoGateUtil.writeLog(LOG_TAG, "----> CustomIntent.ACTION_REGISTER_WIFI_CAMERA");
					if (extras == null) {
						break targetLoop;
					}

					String cameraProductName = extras.getString(PhotoGateUtil.KEY_CAMERA_PRODUCT_NAME);
					String ssid = extras.getString(PhotoGateUtil.KEY_CAMERA_SSID);
					String serialNumber;


					if (extras.get(PhotoGateUtil.KEY_CAMERA_SERIALNUMBER) != null) {

						// Strips a trailing "_<product>__WiFi" so the ID rebuilt below does not
						// carry the suffix twice; e.g. "123_P__WiFi" with product "P" becomes
						// "123", and cameraID becomes "123_P__WiFi" again.
						serialNumber = extras.getString(PhotoGateUtil.KEY_CAMERA_SERIALNUMBER).replace("_" + cameraProductName + "__WiFi", "");
					} else {
						serialNumber = PhotoGateUtil.getNextregDummySerialNumberTargetProduct(cameraProductName);
					}

					//setCurrentTarget用と同じシリアルにする
					BTCamera pairingTarget = new BTCamera();
					pairingTarget.productName = cameraProductName;
					pairingTarget.localName = cameraProductName + "__WiFi";
					pairingTarget.cameraID = serialNumber + "_" + pairingTarget.localName;
					pairingTarget.byPairingKey = null;
					pairingTarget.wakeupMode = 0;
					pairingTarget.bleProtocolVersion = -1;
					// The SSID is set only when non-empty.
					if(!TextUtils.isEmpty(ssid))pairingTarget.ssid = ssid;

					BTManagerRepository.INSTANCE.setCurrentTarget(pairingTarget);

					PhotoGateUtil.setCameraLocalName(pairingTarget.localName);
					PhotoGateUtil.setCurrentBLETarget(getApplicationContext(), pairingTarget.cameraID);

					sendBroadCastIntent("receivePairingCompleted");
					PhotoGateUtil.writeLog(LOG_TAG, "<---- CustomIntent.ACTION_REGISTER_WIFI_CAMERA");
				}
				break;
			}
			case "notifyFunctionLaunchRequest": {
				if (extras != null) {
					m_requestFunction = intent.getIntExtra("Function", 0);
					// Without a selected camera the stored function request is reset to 0.
					if (mTargetCamera == null) {
						PhotoGateUtil.writeLogBuildTypeDebug("選択されているカメラがありません");
						m_requestFunction = 0;
						break;
					}
					boolean requestResult = true;

					// Only values 1 to 5 reach the camera; any other value keeps requestResult
					// true, so no failure broadcast is sent.
					if (0 < m_requestFunction && m_requestFunction < 6) {

						// The launching flag is set before the request and is not cleared here
						// when the request fails.
						BTManagerRepository.INSTANCE.setWLANFunctionLaunching(true);
						requestResult =
								mTargetCamera.setChFunctionLaunchRequest(m_requestFunction);

					}
					if (!requestResult) {
						sendBroadCastIntent("receiveWLANConnectableState");
					}
				}
				break;
			}
		}

		// Every action returns the superclass result.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Service Binderとして振る舞う
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		PhotoGateUtil.writeLog(LOG_TAG, "---> onDestory");

		super.onDestroy();
		// Cleanup runs only in start-up service mode, cancelling notification 2 and the receiver
		// registered in that mode.
		if (PhotoGateUtil.isStartUpService()) {
			mNotificationManager.cancel(2);
			unregisterReceiver(mReceiver);
		}
	}

	private void setScanTimer() {

		// Only one rescan timer exists at a time; a pending one is kept.
		if (mScanTimer != null) {
			return;
		}

		// Daemon timer firing once after 10,000 ms; if a scan is still running it restarts it in
		// the current mode. mScanTimer is not nulled after firing, so later setScanTimer calls do
		// nothing until clearScanTimer runs.
		mScanTimer = new Timer(true);
		mScanTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				if (m_isScanStarted) {
					PhotoGateUtil.writeLog(LOG_TAG, "再スキャン処理");
					scanStop();
					scanStart(mScanMode);
				}
			}
		}, 1000 * 10);

	}
	/**
	 * Cancels and nulls the timer so the next setScanTimer can schedule a new one.
	 */
	private void clearScanTimer() {

		if (mScanTimer != null) {
			mScanTimer.cancel();
			mScanTimer = null;
		}
	}

	@Override
	public boolean scanStarted() {
		return m_isScanStarted;
	}
}
