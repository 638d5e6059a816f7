package com.syreria.app.remoteshooter;

import android.app.Service;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.Timer;

public class BTManagerService extends Service implements BTCamera.BTCameraCallbacks, Handler.Callback {
    static final private String LOG_TAG = BTManagerService.class.getSimpleName();
    public ArrayList<BTCamera> mDetectedCamera;
    private BTManagerService.ScanMode mScanMode;
    private String mSmartPhoneName;
    public BTCamera reconnectREDCamera;
    private final String URI_FILE;
    private boolean m_isScanStarted = false;
    private int m_requestFunction = 0;
    private boolean m_ReservedReceiving = false;
    private int m_ReservedObjectCount = 0;
    private int m_ReceivedAllNum = 0;
    private boolean m_WlanFunctionLaunch = false;
    private boolean m_ConnectWiFi = false;
    private BTCamera mTransferCamera = null;
    PowerManager.WakeLock mWakeLock = null;
    WifiManager.WifiLock mWifiLock = null;
    private boolean m_bIsPairingRegist = false;
    private boolean isREDCameraPairing = false;
    boolean m_notifyWifiSetting = false;
    private String m_CameraSSID = "";
    private boolean isSearchFailed = false;
    private boolean m_IsCancel = false;
    private int m_iBTSettingState = 10;

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.d(LOG_TAG, "Scan failed. errorCode\uff1a" + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            outputDebugLog("onScanResult", "--> Start");
            // Drops results that arrive after scanning was flagged as stopped, so a late callback
            // cannot add or connect a camera.
            if (!m_isScanStarted) {
                return;
            }
            try {
                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord == null) {
                    Log.d(LOG_TAG, "onScanResult: No Device Camera.");
                    return;
                }
                List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
                if (serviceUuids == null || serviceUuids.isEmpty()) {
                    PhotoGateUtil.writeLog(LOG_TAG, "Not contains FF Camera Information UUID.");
                    return;
                }
                outputDebugLog("onScanResult", scanRecord.getDeviceName());
                // 広告されたサービスUUIDで通常カメラ・REDペアリング・RED再接続を振り分ける
                if (serviceUuids.contains(ParcelUuid.fromString("117C4142-EDD4-4C77-8696-DD18EEBB770A"))
                        && !isREDCameraPairing) {
                    analyzeScanResult(result, scanRecord);
                } else if (serviceUuids.contains(ParcelUuid.fromString("A9D2B304-E8D6-4902-8336-352B772D7597"))
                        && isREDCameraPairing) {
                    analyzeREDPairingScanResult(result, scanRecord);
                } else if (serviceUuids.contains(ParcelUuid.fromString("123D8F06-62A1-4935-9322-833C531EE225"))) {
                    analyzeREDReConnectScanResult(result, scanRecord);
                } else {
                    outputDebugLog("onScanResult", "Not Target Camera.");
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "onScanResult: Error. [" + e.getLocalizedMessage() + "]");
            }
            outputDebugLog("onScanResult", "<-- End");
        }
    };

    private ShootingMode mShootingMode = ShootingMode.Ready;
    private Queue<ShootingMode> mShootingTask = new ArrayDeque<>();
    private Timer mScanTimer = null;
    private final IBinder mBinder = new LocalBinder();
    private boolean isBindService = false;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            PhotoGateUtil.writeLogBuildTypeDebug(String.format("onServiceConnected. name[%s]", name));
            isBindService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            PhotoGateUtil.writeLogBuildTypeDebug(String.format("onServiceDisconnected. name[%s]", name));
            isBindService = false;
        }
    };

    public BTManagerService() {
        URI_FILE = "file://";
    }

    public void setScanMode(ScanMode mScanMode) {
        this.mScanMode = mScanMode;
    }

	static enum ScanMode {
		Pairing,
		Reconnect;

		private ScanMode() {
		}
	}

	/**
	 * Hands bound clients in the same process the service instance itself.
	 */
	public class LocalBinder extends Binder {
		BTManagerService getService() {
			return BTManagerService.this;
		}
	}

	static enum ShootingMode {
		Ready,
		S1_S2,
		S2,
		S1_S0,
		S0;

		private ShootingMode() {
		}
	}

	private Bundle createBundleCameraData() {
		Bundle bundle = new Bundle();
		ArrayList<BTCameraData> btCameraDatas = new ArrayList<>();

		List<BTCamera> pairingCameras = BTManagerRepository.INSTANCE.getPairingCamera();
		// A null list yields an empty bundle with no "BLEPairingCameraObj" key, so receivers must
		// handle that key being absent.
		if (pairingCameras == null) return bundle;

		for (BTCamera camera : pairingCameras) {
			BTCameraData btCameraData = new BTCameraData();
			btCameraData.mCameraLocalName = camera.localName;
			btCameraData.mSerialNumber = camera.cameraID;
			btCameraData.mServiceState = BTCamera.ServiceState.NOT_CONNECTED;
			btCameraData.mCameraProductName = camera.productName;
			btCameraData.mBleProtocolVersion = camera.bleProtocolVersion;
			btCameraData.mCameraFirmwareVersion = camera.FWVersion;
			btCameraData.isNeedRePairing = camera.isNeedRePairing;
			btCameraData.identificationNumber = camera.getIdentificationNumber();
			btCameraData.address = camera.getAddress();

			// Entries start as NOT_CONNECTED with repository values. They are upgraded to
			// CONNECTED and overwritten from the characteristics only once the camera info has
			// been read.
			if(camera.isFinReadCameraInfoCharacteristic()) {
				btCameraData.mServiceState = BTCamera.ServiceState.CONNECTED;
				btCameraData.mCameraFirmwareVersion = camera.getChCameraFirmwareVersionString();
				btCameraData.mLensProductName = camera.getChLensProductName();
				btCameraData.mLensFirmwareVersion = camera.getChLensFirmwareVersionString();
				btCameraData.mConnectedDeviceDisconnectedReason = camera.getChConnectedDeviceDisconnectedReason();
				btCameraData.mSSID = camera.getChCameraSSIDString();
				btCameraData.mBleProtocolVersion = camera.getChBleProtocolVersion();
				btCameraData.mAPState = camera.getApStateValue();
				btCameraData.mTransferState = camera.getTransferStateValue();
				btCameraData.mPassPhrase = camera.getChCameraWifiPassPhraseString();
				btCameraData.mMacAddress = camera.getChCameraMacAddressString();
			} else {
				btCameraData.mLensProductName = "";
				btCameraData.mLensFirmwareVersion = "";
				btCameraData.mSSID = camera.ssid;
				btCameraData.mConnectedDeviceDisconnectedReason = 0;
				btCameraData.mAPState = 0;
				btCameraData.mTransferState = 0;
			}
			btCameraDatas.add(btCameraData);
		}

		bundle.putSerializable("BLEPairingCameraObj", btCameraDatas);
		return bundle;
	}

	private void sendBroadCastIntent(String action) {
		Intent broadCastIntent = new Intent();

		broadCastIntent.setAction(action);
		// Restricts delivery to receivers in this app's own package.
		broadCastIntent.setPackage( getApplicationContext().getPackageName());

		BTCamera targetCamera = BTManagerRepository.INSTANCE.getCurrentTarget();

		switch (action) {
			case "getServiceStatus":
				// Without a target, zero and empty-string values are sent so the same keys are
				// always present.
				if (targetCamera != null) {
					broadCastIntent.putExtra("APState", targetCamera.getApStateValue());
					broadCastIntent.putExtra("TransferState", targetCamera.getTransferStateValue());
					broadCastIntent.putExtra("CameraLocalName", targetCamera.localName);
					broadCastIntent.putExtra("CameraSerialNumber", targetCamera.cameraID);
				} else {
					// targetCameraが無いとき
					broadCastIntent.putExtra("APState", 0);
					broadCastIntent.putExtra("TransferState", 0);
					broadCastIntent.putExtra("CameraLocalName", "");
					broadCastIntent.putExtra("CameraSerialNumber", "");
				}
				Intent pairingContainedDraftIntent = new Intent(BTManagerService.this, MainActivity.class);
				pairingContainedDraftIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			case "getPairingCamera":
				broadCastIntent.putExtras(createBundleCameraData());
				if (targetCamera != null) {
					broadCastIntent.putExtra("BLECurrentCamera", targetCamera.localName);
					broadCastIntent.putExtra("TargetSerial", targetCamera.cameraID);
				}

				Intent pairingCameraIntent = new Intent(BTManagerService.this, MainActivity.class);
				pairingCameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			case "getDetectedCamera":
				// Both lists follow mDetectedCamera's order, so names and serial numbers pair up
				// by index. A null list sends two empty lists.
				ArrayList<String> detectedLocalName = new ArrayList<>();
				ArrayList<String> detectedSerialNumber = new ArrayList<>();
				if (mDetectedCamera != null) {
					for (BTCamera camera : mDetectedCamera) {
						detectedLocalName.add(camera.localName);
						detectedSerialNumber.add(camera.cameraID);
					}
				}
				broadCastIntent.putExtra("BLEDetectedCamera", detectedLocalName);
				broadCastIntent.putExtra("BLEDetectedCameraSerialNumber", detectedSerialNumber);

				Intent cameraIntent = new Intent(BTManagerService.this, MainActivity.class);
				cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			case "getConnectedCamera":
				broadCastIntent.putExtra("BLEConnectedCamera", getConnectedCamera());

				Intent connectedCameraIntent = new Intent(BTManagerService.this, MainActivity.class);
				connectedCameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				break;
			case "RECIEVE_SDP_FIND":
				ArrayList<String> sdp_localName = new ArrayList<>();
				ArrayList<String> sdp_SerialNumberId = new ArrayList<>();
				if (mDetectedCamera != null) {
					for (BTCamera camera : mDetectedCamera) {
						sdp_localName.add(camera.localName);
						sdp_SerialNumberId.add(camera.cameraID);
					}
				}
				broadCastIntent.putExtra("BLEDetectedCamera", sdp_localName);
				broadCastIntent.putExtra("BLEDetectedCameraSerialNumber", sdp_SerialNumberId);

				Intent sdpIntent = new Intent(BTManagerService.this, MainActivity.class);
				sdpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			case "receivePairingCompleted":
				// addPairing runs before the bundle is built, so any change it makes to the
				// pairing list shows up in the broadcast data.
				if (targetCamera != null) {
					addPairing(targetCamera);
				}

				broadCastIntent.putExtras(createBundleCameraData());
				if (targetCamera != null) {
					broadCastIntent.putExtra("BLECurrentCamera", targetCamera.localName);
					broadCastIntent.putExtra("TargetSerial", targetCamera.cameraID);
				}

				Intent completeIntent = new Intent(BTManagerService.this, MainActivity.class);
				completeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			case "receiveReconnectCompleted":
				broadCastIntent.putExtras(createBundleCameraData());
				if (targetCamera != null) {
					broadCastIntent.putExtra("BLECurrentCamera", targetCamera.localName);
					broadCastIntent.putExtra("TargetSerial", targetCamera.cameraID);
				}

				Intent reconnectIntent = new Intent(BTManagerService.this, MainActivity.class);
				reconnectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			case "pairingRegistToInvalidCamera":
				ArrayList<String> invalidDetectedLocalName = new ArrayList<>();
				ArrayList<String> invalidDetectedSerialNumber = new ArrayList<>();
				if (mDetectedCamera != null) {
					for (BTCamera camera : mDetectedCamera) {
						invalidDetectedLocalName.add(camera.localName);
						invalidDetectedSerialNumber.add(camera.cameraID);
					}
				}
				broadCastIntent.putExtra("BLEDetectedCamera", invalidDetectedLocalName);
				broadCastIntent.putExtra("BLEDetectedCameraSerialNumber", invalidDetectedSerialNumber);
				broadCastIntent.putExtra("BLEDetectedSelectInvalidCamera", true);

				Intent detectedIntent = new Intent(BTManagerService.this, MainActivity.class);
				detectedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			case "receiveWLANConnectableState":
				broadCastIntent.putExtras(createBundleCameraData());
				broadCastIntent.putExtra("Function", m_requestFunction);
				if (targetCamera != null) {
					broadCastIntent.putExtra("WLANConnectable", targetCamera.m_bWLANConnectable);
					broadCastIntent.putExtra("SSID", targetCamera.getChCameraSSIDString());
					broadCastIntent.putExtra("key_SerialNumber", targetCamera.getChCameraSerialNumber());

					if(targetCamera.m_bWLANConnectable) {
						// Set only when the camera reports WLAN as connectable. A non-connectable
						// reply leaves any earlier value as it was.
						m_WlanFunctionLaunch = true;
					}
				}
				Intent newConnectIntent = new Intent(BTManagerService.this, MainActivity.class);
				newConnectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Reset after being sent, so each requested function is reported in only one
				// broadcast.
				m_requestFunction = 0;
				break;
			case "reservedPhotoReceiverStart":
				Intent recieverIntent = new Intent(BTManagerService.this, MainActivity.class);
				recieverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				break;
			case "reservedPhotoReceiverOpenFailed":
				Intent openFailed = new Intent(BTManagerService.this, MainActivity.class);
				openFailed.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				break;
			case "RECEIVE_SUPPORTED_RED_PAIRING_FIND":
				if (mDetectedCamera != null) {
					// Index 0 is the one entry scanCallbackREDPairing leaves after clearing the
					// list, so the broadcast reads that entry.
					BTCamera camera = mDetectedCamera.get(0);
					// Splits cameraID as built in scanCallbackREDPairing: the first five
					// characters go out as the serial extra, and everything from index 6 on as the
					// product name, skipping index 5. This only lines up with manufacturerName +
					// "_" + productName when manufacturerName is exactly five characters, e.g.
					// "ABCDE_Cam" gives "ABCDE" and "Cam".
					String serial = camera.cameraID.substring(0, 5);
					String name = camera.cameraID.substring(6);
					broadCastIntent.putExtra("BLEDetectedCameraProductName", name);
					broadCastIntent.putExtra("BLEDetectedCameraSerialNumber", serial);
					broadCastIntent.putExtra("BLEDetectedCameraSupportedRED", true);
				}
				break;
			case "RECEIVE_SUPPORTED_RED_RECONNECT_FIND":
				if (reconnectREDCamera != null) {
					broadCastIntent.putExtra("BLEDetectedCameraSupportedRED", true);
				}
				break;
			case "reservedPhotoReceiverObjectCount":
				broadCastIntent.putExtra("ReservedCount", m_ReservedObjectCount);
				broadCastIntent.putExtra("ReservedAllNum", m_ReceivedAllNum);		//全枚数

				Intent objectCountIntent = new Intent(BTManagerService.this, MainActivity.class);
				objectCountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				break;
			case "reservedPhotoReceiverFinish":
		        broadCastIntent.putExtra("ReservedCount", BTManagerRepository.INSTANCE.getReceivedCount());

		        Intent photoFinishIntent = new Intent(BTManagerService.this, MainActivity.class);
				photoFinishIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        break;
			case "reservedPhotoReceiverClose":
				broadCastIntent.putExtra("ReservedCount", BTManagerRepository.INSTANCE.getReceivedCount());

				Intent photoCloseIntent = new Intent(BTManagerService.this, MainActivity.class);
				photoCloseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
		}

		getApplicationContext().sendBroadcast(broadCastIntent);
	}

	/**
	 * targetObject must be non-null for every handled action. Any other action is broadcast with
	 * no extras.
	 */
	private void sendBroadCastIntent(String action, BTCamera targetObject) {
		Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(action);
        broadCastIntent.setPackage( getApplicationContext().getPackageName());

		switch (action) {
			case "updateTransferState":
				broadCastIntent.putExtra("TransferState", targetObject.getTransferStateValue());
				broadCastIntent.putExtra("APState", targetObject.getApStateValue());
				broadCastIntent.putExtra("SerialNumber", targetObject.cameraID);
				break;
			case "updateAPState":
				broadCastIntent.putExtra("CameraSSID", targetObject.getChCameraSSIDString());
				broadCastIntent.putExtra("APState", targetObject.getApStateValue());
				broadCastIntent.putExtra("SerialNumber", targetObject.cameraID);
				broadCastIntent.putExtra("key_SerialNumber", targetObject.getChCameraSerialNumber());
				break;
			case "receiveDisconnect":
				broadCastIntent.putExtras(createBundleCameraData());
				broadCastIntent.putExtra("SerialNumber", targetObject.cameraID);

				Intent discoverIntent = new Intent(BTManagerService.this, MainActivity.class);
				discoverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			case "receiveDisconnect_RED":
				broadCastIntent.putExtras(createBundleCameraData());
				broadCastIntent.putExtra("SerialNumber", targetObject.cameraID);
				Intent discoverIntent_RED = new Intent(BTManagerService.this, MainActivity.class);
				discoverIntent_RED.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
			case "receiveReservedPhotoReceiveStateOnFromOtherCamera":
			case "receiveReservedPhotoReceiveStateOffFromOtherCamera":
				broadCastIntent.putExtra("CameraLocalName", targetObject.localName);
				broadCastIntent.putExtra("CameraSerialNumber", targetObject.cameraID);

				break;
			case "receiveReservedPhotoReceiver":
				broadCastIntent.putExtras(createBundleCameraData());
				broadCastIntent.putExtra("Camera", targetObject.localName);
				broadCastIntent.putExtra("CameraSSID",  targetObject.getChCameraSSIDString());
				broadCastIntent.putExtra("SerialNumber", targetObject.cameraID);
				broadCastIntent.putExtra("CameraPassPhrase", targetObject.getChCameraWifiPassPhraseString());

				Intent testTest = new Intent(BTManagerService.this, MainActivity.class);
				testTest.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;
		}

		getApplicationContext().sendBroadcast(broadCastIntent);
	}
	
	/**
	 * Each pair of hex digits becomes one byte, e.g. "0A1F" gives {0x0A, 0x1F}. An odd trailing
	 * digit is ignored ("ABC" gives {0xAB}), values above 7F wrap to negative bytes ("FF" gives
	 * -1), and non-hex text throws NumberFormatException.
	 */
	public static byte[] hex2bin(String hex) {
        int stringLength = hex.length();
        byte[] b = new byte[stringLength / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte)Integer.parseInt(hex.substring(i * 2, (i + 1) * 2), 16);
        }
        return b;
    }
	
	private final int EVENTTYPE_CONNECT_SUCCESS = 101;
	private final int EVENTTYPE_CONNECT_FAILED = 102;
	private final int EVENTTYPE_START_RECEIVING = 200;
	
    private void scanCallbackPairingMode(ScanResult result, String manufacturerName, String descriptor, ByteBuffer byKey) {
        Log.d(LOG_TAG, String.format("  scanCallbackPairingMode Start. [%s]", descriptor));
	    if(findNewDetectedCamera(result, manufacturerName, descriptor, byKey)) {
            // The timer and scan are stopped before the entry is built, so no second result is
            // handled mid-registration. Scanning is restarted once the detection broadcast has
            // gone out.
            clearScanTimer();
            scanStop();

	    	BTCamera entry = new BTCamera();
            entry.managerServiceContext = getApplicationContext();
            entry.setPairingMode();
            entry.setmBluetoothDevice(result.getDevice());
            entry.setCallbacks(this);
            entry.deviceName = mSmartPhoneName;
            entry.setTimeStamp(new Date().getTime());
            entry.localName = descriptor;
            entry.byPairingKey = byKey;
            
            // Uses the same "manufacturer_descriptor" form that scanCallbackReconnectMode builds
            // to match paired cameras, so the two must stay in step.
            entry.cameraID = manufacturerName + "_" +descriptor;
            entry.wakeupMode = 0x00;
            
            // mDetectedCamera must already be non-null here. This method never creates it.
            mDetectedCamera.add(entry);

	    	sendBroadCastIntent("RECIEVE_SDP_FIND");

            scanStart(mScanMode);
	    }
    }



    private void scanCallbackReconnectMode(ScanResult result, String manufacturerName, String descriptor) {
        String reconnectCameraID = manufacturerName + "_" +descriptor;
        // Unpaired cameras are ignored and scanning resumes. Only cameras already in the pairing
        // list get a connection attempt.
        if(!isPairing(reconnectCameraID)) {
            // ペアリング済みの場合のみ繋ぐ
            scanStart(mScanMode);
            return;
        }
        BTCamera connectCamera = null;

        List<BTCamera> pairingCameras = BTManagerRepository.INSTANCE.getPairingCamera();
        // Takes the first paired entry with this ID that is not already connected. The scan is
        // stopped only in Pairing mode, so Reconnect mode keeps scanning while the connection
        // starts.
        for(BTCamera camera : pairingCameras) {
            if(!camera.cameraID.equals(reconnectCameraID)) continue;
            // すでに接続済みの場合接続しない。
            if(camera.isConnected()) continue;

            if (mScanMode == ScanMode.Pairing) {
                clearScanTimer();
                scanStop();
            }

            camera.setmBluetoothDevice(result.getDevice());
            camera.deviceName = mSmartPhoneName;
            camera.localName = descriptor;
            camera.cameraID = reconnectCameraID;

            connectCamera = camera;
            break;
        }
        
        if ( connectCamera != null ) {
        	connectCamera.connect();
        } else {
            scanStart(mScanMode);
        }
    }

    private void scanCallbackREDPairing(ScanResult result, String cameraProductName, String manufacturerName) {
        outputDebugLog("  scanCallbackREDPairing", String.format("Start. [%s]", cameraProductName));

        clearScanTimer();
        scanStop();

        BTCamera entry = new BTCamera();
        entry.setPairingMode();
        entry.managerServiceContext = getApplicationContext();
        entry.setmBluetoothDevice(result.getDevice());
        entry.setCallbacks(this);
        entry.productName = cameraProductName;
        entry.cameraID = manufacturerName + "_" + cameraProductName;
        entry.deviceName = mSmartPhoneName;
        entry.setTimeStamp(new Date().getTime());
        entry.setAddress(result.getDevice().getAddress());

        // The list is reset to hold only this camera, which the RED pairing broadcast reads at
        // index 0. Scanning is not restarted here.
        if(mDetectedCamera == null) {
            mDetectedCamera = new ArrayList<>();
        } else {
            mDetectedCamera.clear();
        }
        mDetectedCamera.add(entry);

        sendBroadCastIntent("RECEIVE_SUPPORTED_RED_PAIRING_FIND");

        outputDebugLog("  scanCallbackREDPairing", "End.");
    }

    private void scanCallbackNeedRePairing(ScanResult result, String manufacturerName, String descriptor) {
        outputDebugLog("  scanCallbackNeedRePairing", String.format("Start. [%s: %s]", manufacturerName, descriptor));

        BTCamera entry = new BTCamera();
        // Joins descriptor then manufacturer with no separator, in the reverse of cameraID's
        // order, e.g. "AB" and "X" give "ABX".
        entry.deviceName = String.format("%s%s", descriptor, manufacturerName);

    	// Assigned before the broadcast, because the broadcast adds the supported-RED flag only
    	// when this field is non-null.
    	reconnectREDCamera = entry;

    	sendBroadCastIntent("RECEIVE_SUPPORTED_RED_RECONNECT_FIND");

        outputDebugLog("  scanCallbackNeedRePairing", "End.");
    }

}
