/*
 * Manages one camera's Bluetooth LE link. It connects over GATT, runs a pairing or identification
 * handshake, reads the camera's info characteristics and registers notifications, then offers
 * setters that write commands such as shooting, Wi-Fi launch, date and location. The GATT
 * callbacks drive the setup: each finished read, write or descriptor write takes the next entry
 * from mReadCharacteristic, mWriteCharacteristic or mRegistNotify, and the last successful
 * registration marks the camera READY and reports didConnect. Every read, write and registration
 * goes through bleLock plus a request lock that the matching callback releases, so these calls
 * block and refuse the main thread. mState is shared by callback, timer and worker threads; it
 * gates the periodic link check and the Wi-Fi launch sequence, and results reach the host through
 * BTCameraCallbacks.
 */
package com.syreria.app.remoteshooter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BTCamera {
	private static final String LOG_TAG = "BTCamera";

	private static final int BYTE_SIZE_BITS = 8; // The size (no. of bits) in one byte
	private static final int BYTE_TO_INT_MASK = 0xff; // (0xff == 255) 00000000 00000000 00000000 11111111 or 0xFF; 1 byte

	/**
	 * Identification-number value meaning nothing has been read yet; the bonding loop in
	 * requestPairingDeviceIdentificationNumberSync re-reads while deviceIdentificationNumber
	 * equals it.
	 */
	private static final int BONDING_READ_NO_DATA = 0;
	private static final int BYTE_TO_INT_MASK2 = 255;
	/**
	 * ORed into a freshly read identification number by readCompleteBondingResultSetting when none
	 * is held yet, so a read value of 1 becomes 0x10000001.
	 */
	private static final int CR_IDENTIFIER = 0x10000000;

	/* Shooting request values. */
	public static final int SHOOTING_REQUEST_S0 = 0;
	/**
	 * Values passed to setChShootingRequest, which writes them as a 2-byte little-endian integer,
	 * so S2 is sent as {0x02, 0x00}.
	 */
	public static final int SHOOTING_REQUEST_S1 = 1;
	public static final int SHOOTING_REQUEST_S2 = 2;

	/* BLE protocol version */
	public static final int BLE_PROTOCOL_VERSION_V2 = 2;

	/* Auto Transfer transferState value. */
	public static final int TRANSFER_STATE_DISABLE = 0;
	/**
	 * Compared against the value the camera reports through CH_TRANSFER_STATE; any value other
	 * than DISABLE counts as an active transfer when an AP-state notification arrives.
	 */
	public static final int TRANSFER_STATE_ENABLE = 1;

	/* AP activation AP state value. */
	public static final int AP_STATE_NOT_LAUNCHING = 0;
	/**
	 * AP states reported through CH_AP_STATE. During a Wi-Fi launch, LAUNCHED makes the camera
	 * connectable, LAUNCHING keeps waiting, and NOT_LAUNCHING or FORRESERVED ends the sequence
	 * without a connectable camera.
	 */
	public static final int AP_STATE_LAUNCHED = 1;
	public static final int AP_STATE_LAUNCHING = 2;
	public static final int AP_STATE_FORRESERVED = 3;

	/* Movie record request value. */
	public static final int MOVIE_REQUEST_START = 1;

	public static final double BLE_PROTOCOL_VERSION_FW_UPDATE_SUPPORT = 2.0;

	public static final double BLE_PROTOCOL_VERSION_BLE_SUPPORT_SUPPORT = 2.0;

	/**
	 * How long the hold-off from setReconnectTimer lasts after a pairing-key write failure; while
	 * that timer exists, connect() returns at once.
	 */
	private static final long lReconnectTimerDelay = 3000L;

	/**
	 * Manufacturers matched exactly against Build.MANUFACTURER; for these,
	 * requestDeviceNameStringSync skips writing the phone name when localName is empty.
	 */
	private static final String[] excludedManufacturers = new String[] {
			"OPPO", "OnePlus", "realme", "vivo"
	};

	/**
	 * Receiver of every event this class reports. setCallbacks must run before connecting, because
	 * the callback paths call it without a null check.
	 */
	private BTCameraCallbacks _btCameraCallbacks;
	/**
	 * Poll interval of waitRequestUnlock; a 20 s wait becomes at most 200 polls of 100 ms.
	 */
	private static final long WAIT_MILLIS = 100L;

	/**
	 * Link states. CONNECTING lasts from connectGatt to service discovery, CONNECTED marks
	 * discovery done, READY means all notifications are registered, and CHARACTERISTIC_ACCESSING
	 * marks a request in flight, which makes the periodic link check skip its tick.
	 */
	enum ServiceState {
		NOT_CONNECTED, CONNECTING, CONNECTED, WAIT_DISCONNECTED, READY, RESERVED, WLAN_LAUNCHING_SEQUENCE, CHARACTERISTIC_ACCESSING
	}

	public ServiceState getmState() {
		return mState;
	}

	public void setmState(ServiceState serviceState) {
		this.mState = serviceState;
	}

	/**
	 * Characteristics still to read during connection setup. readCharacteristicByConnecting takes
	 * one per read callback, and notification registration starts once the list is empty.
	 */
	LinkedList<String> mReadCharacteristic;

	/**
	 * Setup writes still to send after the pairing key. onCharacteristicWrite takes one per write
	 * callback, and the setup reads start only after this list is empty.
	 */
	LinkedList<String> mWriteCharacteristic;

	LinkedList<BluetoothGattCharacteristic> mWriteCharacteristicList;

	/**
	 * Pending event-driven requests (date sync, location sync, function launch).
	 * dokWriteCharacteristic acts on the head, and checkNextWriteCharacteristic removes it once
	 * the matching write has finished.
	 */
	LinkedList<String> mWriteExecuteCharacteristicRequestList;

	/**
	 * Characteristics whose notifications still need enabling. registNotify takes one per call,
	 * and the last successful registration completes the connection.
	 */
	LinkedList<String> mRegistNotify;

	/**
	 * One-shot timer from setTimer; it invalidates the camera if setTimeStamp has not been called
	 * again within 10 s.
	 */
	private Timer mPairingTimer;
	/**
	 * Periodic link check, started once the camera is READY and stopped around stocked requests,
	 * remote release, disconnect and close.
	 */
	private Timer mConnectCheckTimer;
	/**
	 * Set by setPairingMode. While it is set, a failed connect is not retried and no reconnect
	 * hold-off starts. It is cleared by clearPairingMode or when notification registration
	 * completes.
	 */
	private boolean m_bPairingMode = false;
	public boolean m_bRegistPairing = false;
	public boolean m_bWLANConnectable = false;
	/**
	 * Non-null while the 3 s hold-off runs; connect() refuses to start while it exists, and only
	 * the timer task or a cancel clears it.
	 */
	private Timer m_ReconnectTimer;
	/**
	 * Zero until bonded; otherwise the value read from, and written back to,
	 * CH_CONNECTED_DEVICE_IDENTIFICATION_NUMBER.
	 */
	private long deviceIdentificationNumber = 0L;
	/**
	 * Empty until set. A non-empty address selects the alternate service layout through
	 * isREDCamera, and it replaces cameraID as the key for every request lock.
	 */
	private String address = "";
	public boolean isNeedRePairing = false;
	public boolean m_deleteFlg = false;
	/**
	 * When true, a disconnect keeps transferStateValue, and the next AP-state read may push the AP
	 * change to the repository; that read always clears the flag.
	 */
	public boolean m_bDisconnectForAutoTransfer = false;

	private final long LOCK_WAIT_INTERVAL_MS = 5L;
	/**
	 * Global request lock, held for the whole of each read, write or notification registration, so
	 * only one GATT operation runs at a time; new requests first wait for it in waitRequestUnlock.
	 */
	private final BTDelayLock bleLock = new BTDelayLock(LOCK_WAIT_INTERVAL_MS);
	/**
	 * Request and response lock: the requester takes it and issues the GATT call, then tryLockSync
	 * waits until the matching callback releases it or the timeout passes.
	 */
	private final BTCameraDelayLock readRequestingLock = new BTCameraDelayLock(LOCK_WAIT_INTERVAL_MS, "readRequesting");
	private final BTCameraDelayLock writeRequestingLock = new BTCameraDelayLock(LOCK_WAIT_INTERVAL_MS, "writeRequesting");
	private final BTCameraDelayLock registerNotificationLock = new BTCameraDelayLock(LOCK_WAIT_INTERVAL_MS, "registerNotification");

	private final long REQUEST_TIMEOUT_SEC = 5L;
	/**
	 * Passed with TimeUnit.SECONDS to tryLockSync, so each attempt waits up to 5 s for its
	 * callback.
	 */
	private final long REQUEST_TIMEOUT_MS = REQUEST_TIMEOUT_SEC;
	/**
	 * Attempts per read or write; the do-while loops run at most this many times.
	 */
	private final int REQUEST_RETRY_COUNT = 3;
	/**
	 * Longest wait for bleLock before a new request gives up and returns false.
	 */
	private final long WAIT_PREV_REQUEST_TIMEOUT_SEC = 20L;
	/**
	 * Set by cancelRequest when the link drops, so requests that are waiting or retrying return
	 * false instead of issuing another GATT call; the request that sees it clears it again.
	 */
	private boolean isRequestCancel = false;
	/**
	 * True between issuing a request and its callback; the unlock helpers release the request lock
	 * only while it is set.
	 */
	private boolean isReadRequesting = false;
	private boolean isWriteRequesting = false;
	/**
	 * Set from the callback status, so the waiting requester can tell an error response from a
	 * successful one after tryLockSync returns.
	 */
	private boolean bReadError = false;
	private boolean bWriteError = false;
	/**
	 * Pause between attempts in readRequestingUnlock and writeRequestingUnlock when the callback
	 * arrives before the requester holds the lock.
	 */
	private final long REQUEST_WAIT_MS = 300L;
	private final int REQUEST_WAIT_MAX_COUNT = 5; // 1500ms


	/**
	 * Volatile because GATT callbacks, timer threads and worker threads read and write it without
	 * synchronization.
	 */
	private volatile ServiceState mState = ServiceState.NOT_CONNECTED;
	/**
	 * Set on a worker thread by connect() and cleared on disconnect or close; several setters
	 * dereference it without a null check.
	 */
	private BluetoothGatt mBluetoothGatt;
	private BluetoothDevice mBluetoothDevice;
	public Context managerServiceContext;
	public int wakeupMode;
	/**
	 * Filled from a read of the Wi-Fi passphrase characteristic; the read path logs it only
	 * masked.
	 */
	public String passPhrase;
	public int bleProtocolVersion;
	public String cameraID;
	public String localName;
	public String deviceName;
	private String chConnectedDeviceName;
	private boolean chConnectedDeviceReceiveState;
	private int chConnectedDeviceDisconnectedReason;
	private int chConnectedErrorState;
	private long chParingKey;
	private int chShootingRequest;
	private int chFunctionLaunchRequest;
	private DateTime chDateTime;
	private BTManagerService.LocationAndSpeed chCurrentLocation;
	private int chWakeupMode;
	private String chCameraSerialNumberString;
	private int chSettingReservationAfterShooting;
	private int chPairingSmartDeviceNum;
	private String chCameraProductName;
	private String chCameraFirmwareVersionString;
	private String chLensProductName;
	private String chLensFirmwareVersionString;
	private String chCameraMacAddressString;
	private String chCameraSSIDString;
	private int chDateSyncState;
	private int chLocatonSyncState;
	private int chStartupValue;
	/**
	 * Last AP state from CH_AP_STATE, reset to NOT_LAUNCHING on every disconnect.
	 */
	private int apStateValue = 0;
	/**
	 * Last auto-transfer state; a disconnect keeps it only when m_bDisconnectForAutoTransfer is
	 * set.
	 */
	private int transferStateValue = 0;
	private int chFWUpdateState = 0;
	private int chMovieButton = 0;
	private int chCardState = 0;
	private long timeStamp;
	private int chBleProtocolVersion;
	private int chDeviceBleProtocolVersion;
	/**
	 * Feature flags that analyzeServices sets when the camera exposes the matching characteristic;
	 * they decide which optional reads, writes and notifications get queued.
	 */
	private boolean isMovieButton = false;
	private boolean isCardState = false;
	private boolean isBleProtocolVersion = false;
	private boolean isDeviceBleProtocolVersion = false;
	private boolean isFFMacAddress = false;
	public String ssid;
	public String productName;
	public String FWVersion;
	/**
	 * Pairing key bytes sent as the first setup write on the non-RED path; they must be set before
	 * services are discovered.
	 */
	public ByteBuffer byPairingKey;

	/**
	 * Set when the final notification registration succeeds; reset on every connect, disconnect
	 * and close.
	 */
	boolean isFinReadCameraInfoCharacteristic = false;


	/* Static characteristic identifier constant. */
	public static final String CH_CONNECTED_DEVICEDISCONNECTEDREASON = "7EDE1988-B27E-43FC-80F4-6FEC994F0552";
	/**
	 * Characteristic UUIDs, kept upper case because the callbacks compare them with
	 * getUuid().toString().toUpperCase(); getServiceUUIDForCharacteristic maps each one to its
	 * service.
	 */
	public static final String CH_CONNECTED_ERROR_STATE = "763514E8-C627-4B9E-B7E8-89074AD3CCC7";
	public static final String CH_FUNCTION_LAUNCH_REQUEST = "600655E6-3637-42F1-8FB2-44EFC5C63B13";
	public static final String CH_DATE_TIME = "B9BFD37F-CCAD-4D36-A1EE-018E792B3EDF";
	public static final String CH_LOCATIONANDSPEED = "0F36EC14-29E5-411A-A1B6-64EE8383F090";
	public static final String CH_WAKEUPMODE = "9C72C205-5740-4F17-9949-0D3FADF2F67A";
	public static final String CH_PRODUCTNAME = "F398C909-9C5F-4865-B83A-7D0A35EACCBC";
	public static final String CH_SERIALNUMBER = "D3F67AF3-161B-45EE-BD20-2AEA80DA92DE";
	public static final String CH_CAMERA_SERIAL_NUMBER = "E8E40D50-A625-4F1D-96ED-8CEC034F5690";
	public static final String CH_SETTING_RESERVATION_AFTER_SHOOTING = "BD45F887-A6BE-4CB7-8565-390DF38BF5BF";
	public static final String CH_PAIRING_SMARTDEVICE_NUM = "8814441B-1D7B-4046-891D-D8F80864CC8E";
	public static final String CH_LENSPRODUCTNAME = "68887A7A-10A7-4A4A-AADD-6F9DB1ABAA0E";
	public static final String CH_LENSFIRMWAREVERSION = "621A98D8-6314-4C3E-A683-EEA1D6166606";
	public static final String CH_FF_CAMERA_MAC_ADDRESS = "49A12959-DFAA-4EB2-89CE-62548AD948F3";
	public static final String CH_FF_CAMERA_WIFI_PASSPHRASE_STRING = "E809256A-915C-4967-92E8-53B7D4CAD213";
	public static final String CH_SSID = "BF6DC9CF-3606-4EC9-A4C8-D77576E93EA4";
	public static final String CH_DATE_SYNC_STATE = "F9150137-5D40-4801-A8DC-F7FC5B01DA50";
	public static final String CH_LOCATION_SYNC_STATE = "AD06C7B7-F41A-46F4-A29A-712055319122";
	public static final String CH_CARD_STATE = "34D8C8DE-E2A9-43FF-822C-7D945DD8D8E1";
	public static final String CH_CONNECTED_DIVICE_BLE_PROTOCOL_VERSION = "EB4166B0-9CCA-445E-A4E4-75B3817FD57A";
	public static final String CH_BLE_PROTOCOL_VERSION = "389363E4-712E-4CF2-A72E-BFCF7FB6ADC1";
	public static final String CH_MOVIE_BUTTON = "CAE8C738-4BB6-4605-98C1-58331C87F3B6";
	public static final String CH_FWUPDATE_REQUEST = "B1307521-7AC5-4199-AAEE-9D094781CE69";
	public static final String CH_MOVIE_REC_REQUEST = "861442AB-B94E-4935-90D9-41E291D91374";
	public static final String CH_SHOOTING_REQUEST = "7FCF49C6-4FF0-4777-A03D-1A79166AF7A8";
	public static final String CH_TRANSFER_STATE = "BD17BA04-B76B-4892-A545-B73BA1F74DAE";
	public static final String CH_FIRMWAREVERSION = "417CF7FF-54E3-442F-B77F-76E228252211";
	public static final String CH_CONNECTED_DEVICE_IDENTIFICATION_NUMBER = "F557D96B-8284-4667-8793-B971C1DECA2A";
	public static final String CH_AP_STATE = "A68E3F66-0FCC-4395-8D4C-AA980B5877FA";
	public static final String CH_POWER_OFF_REQUEST = "43070F6C-51E0-4887-86A7-5F762BDA5791";
	public static final String CH_FWUPDATE_STATE = "049EC406-EF75-4205-A390-08FE209C51F0";
	public static final String CH_CONNECTED_DEVICERECEIVESTATE = "A80BE3F8-8BCB-4ADD-A725-170B7A53ADC9";
	public static final String CH_CONNECTED_DEVICENAME = "85B9163E-62D1-49FF-A6F5-054B4630D4A1";
	public static final String CH_PARINGKEY = "ABA356EB-9633-4E60-B73F-F52516DBD671";
	public static final String CH_STARTUP_VALUE = "4BF16F6D-7264-4E76-B0D2-52CDE16D2C7D";
	public static final String CH_AP_LAUNCH_REQUEST = "FB15C357-364F-49D3-B5C5-1E32C0DED038";
	/**
	 * Standard Client Characteristic Configuration descriptor; writing it turns notifications or
	 * indications on or off.
	 */
	public static final String CLIENT_CH_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	public static final String CH_ORG_BT_DEVICE_NAME = "00002A00-0000-1000-8000-00805F9B34FB"; // Generic	Access
	/**
	 * Standard device-information characteristics; the serial number is also what the periodic
	 * link check reads.
	 */
	public static final String CH_ORG_BT_SERIALNUMBER = "00002A25-0000-1000-8000-00805F9B34FB";
	public static final String CH_ORG_BT_FIRMWARE = "00002A26-0000-1000-8000-00805F9B34FB";
	public static final String CH_ORG_BT_MANUFACTURE_NAME = "00002A29-0000-1000-8000-00805F9B34FB";


	/**
	 * Camera timer cancel.
	 */
	public void cancelTimer() {

		// Stops only the pairing timer; the link-check and reconnect timers keep running.
		if (mPairingTimer != null) {
			mPairingTimer.cancel();
			mPairingTimer = null;
		}
	}

	/**
	 * Camera timestamp setting.
	 * @param timeStamp
	 */
	public void setTimeStamp(long timeStamp) {

		this.timeStamp = timeStamp;

		// Cancelling first restarts the 10 s window from now, so repeated calls keep postponing
		// invalidation.
		if (mPairingTimer != null) {
			mPairingTimer.cancel();
			mPairingTimer = null;
		}

		Log.d(LOG_TAG, "[" + localName + "] set Timer.");

		setTimer();
	}

	/**
	 * Camera timer setting.
	 */
	public void setTimer() {

		// Does nothing while a timer is already pending.
		if (mPairingTimer == null) {

			mPairingTimer = new Timer(true);

			// Built on the calling thread, so that thread needs a Looper; the timeout check then
			// runs on it instead of on the timer thread.
			final Handler handler = new Handler();

			TimerTask timerTask = new TimerTask() {

				@Override
				public void run() {
					// TimerTask（run）内はworkerThreadにて実行される
					handler.post(new Runnable() {
						@Override
						public void run() {
							// runnable内はmainThreadで実行される
							if (new Date().getTime() - timeStamp >= 10000) {
								_btCameraCallbacks.invalidateCamera(BTCamera.this);
							}
							if (mPairingTimer != null) {
								Log.d(LOG_TAG, "[" + localName + "] Timer cancel.");
								mPairingTimer.cancel();
								mPairingTimer = null;
							}
						}
					});
				}
			};
			// The first run comes after 10 s and cancels the timer, so the 100 ms period is never
			// reached.
			mPairingTimer.schedule(timerTask, 10000, 100);
		}
	}

	private void startConnectCheckTimer() {

		// Stopping first keeps a single check timer even when this is called again from write
		// callbacks.
		stopConnectCheckTimer();

		if (mConnectCheckTimer == null) {

			mConnectCheckTimer = new Timer(true);

			TimerTask timerTask;

			timerTask = new TimerTask() {

				@Override
				public void run() {
					// Skips the tick unless READY, so checks pause during setup, during a Wi-Fi
					// launch and while any read or write is in flight.
					if (mBluetoothGatt == null ||
							mState != ServiceState.READY) {
						return;
					}

					PhotoGateUtil.writeLog(LOG_TAG,"[" + localName + "]接続チェック");

					String serviceUUID = getServiceUUIDForCharacteristic(CH_ORG_BT_SERIALNUMBER);
					BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString(serviceUUID));

					// Marks a request in flight so the next tick skips; onCharacteristicRead sets
					// READY again.
					mState = ServiceState.CHARACTERISTIC_ACCESSING;
					// readCharacteristic returns false on a refused, failed or timed-out read, and
					// that counts here as a lost link.
					if (!readCharacteristic(mBluetoothGatt, gattService, CH_ORG_BT_SERIALNUMBER)) {
						Log.d(LOG_TAG, "readCharacteristic Failed.");
						disconnect (true);
					}
				}
			};
			// First check after 5 s, then one every 5 s.
			mConnectCheckTimer.schedule(timerTask, 5000, 5000);
		}
	}

	private void stopConnectCheckTimer() {

		if (mConnectCheckTimer != null) {
			mConnectCheckTimer.cancel();
			mConnectCheckTimer = null;
		}
	}

	/**
	 * Stops the connection check timer.
	 */
	public void stratRemoteRelease() {
		stopConnectCheckTimer();
	}

	/**
	 * Restarts the connection check timer.
	 */
	public void stopRemoteRelease() {
		startConnectCheckTimer();
	}

	/**
	 * Set up pairing mode and disconnect the camera.
	 * Disconnect BLE
	 */
	public void setPairingMode() {

		// Repeated calls are ignored until clearPairingMode or a completed connection resets the
		// flag.
		if (m_bPairingMode) {
			return;
		}

		// Android 12(S)以上の場合は、BLUETOOTH_CONNECT権限が必要
		if (!PermissionUtil.checkPermission(managerServiceContext,
				Manifest.permission.BLUETOOTH_CONNECT)) {
			return;
		}
		// Link checks and a pending reconnect hold-off are stopped before the disconnect.
		stopConnectCheckTimer();
		m_bPairingMode = true;
		Log.d(LOG_TAG, "m_ReconnectTimer:" + m_ReconnectTimer);
		if (m_ReconnectTimer != null) {
			m_ReconnectTimer.cancel();
			m_ReconnectTimer = null;
		}

		// Only a live link is disconnected; cleanup then happens in onConnectionStateChange.
		if (mBluetoothGatt != null && mState != ServiceState.NOT_CONNECTED) {
			PhotoGateUtil.writeLog(LOG_TAG, "call mBluetoothGatt.disconnect()");
			mBluetoothGatt.disconnect();
		}

		Log.d(LOG_TAG, "mState:" + mState);
	}

	/**
	 * Release paring state.
	 */
	public void clearPairingMode() {
		if (!m_bPairingMode) {
			return;
		}

		m_bPairingMode = false;
		Log.d(LOG_TAG, "mState:" + mState);

	}

	private void setReconnectTimer() {

		// Not started in pairing mode, or while a hold-off is already pending.
		if (m_ReconnectTimer == null && m_bPairingMode == false) {

			Timer timer = new Timer(true);

			m_ReconnectTimer = timer;

			TimerTask timerTask;

			timerTask = new TimerTask() {

				@Override
				public void run() {

					// Clearing the field is what re-enables connect(); the task does nothing else.
					m_ReconnectTimer.cancel();
					m_ReconnectTimer = null;
					PhotoGateUtil.writeLog(LOG_TAG, "再接続タイマー：タイマー解除");
				}
			};
			timer.schedule(timerTask, lReconnectTimerDelay);
		}
	}

	/**
	 * Get device identificationNumber.
	 * @return
	 */
	public long getIdentificationNumber() {
		return deviceIdentificationNumber;
	}

	/**
	 * Set Device identificationNumber.
	 * @param identificationNumber
	 */
	public void setIdentificationNumber(long identificationNumber) {
		deviceIdentificationNumber = identificationNumber;
	}

	/**
	 * Get camera mac address.
	 * @return
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Set camera mac address.
	 * @param address
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Connect check.
	 * @return
	 */
	public boolean isConnected() {
		// CHARACTERISTIC_ACCESSING is not counted, so this returns false while a read or write is
		// in flight on a live link.
		return mState == ServiceState.CONNECTED || mState == ServiceState.READY
				|| mState == ServiceState.RESERVED || mState == ServiceState.WLAN_LAUNCHING_SEQUENCE;
	}

	public boolean isFinReadCameraInfoCharacteristic() { return isFinReadCameraInfoCharacteristic; }

	/**
	 * Check WLAN launching.
	 * @return True : launching; false : not launching.
	 */
	public boolean isWlanLaunching() {
		return mState == ServiceState.WLAN_LAUNCHING_SEQUENCE;
	}

	/**
	 * Check RESERVE state.
	 * @return
	 */
	public boolean isReserved() {
		return mState == ServiceState.RESERVED;
	}

	/**
	 * Check Ready.
	 * @return
	 */
	public boolean isReady() {
		return mState == ServiceState.READY;
	}

	public String getChCameraSSIDString() {
		return chCameraSSIDString;
	}

	public String getChProductname() {
		return chCameraProductName;
	}

	public int getChWakeupMode() {
		return chWakeupMode;
	}

	public String getChCameraSerialNumber() {
		return chCameraSerialNumberString;
	}

	public void setChCameraSerialNumber(String chCameraSerialNumberString) {

		this.chCameraSerialNumberString = chCameraSerialNumberString;
	}

	public int getChSettingReservationAfterShooting() {
		return chSettingReservationAfterShooting;
	}

	public int getChPairingSmartDeviceNum() {
		return chPairingSmartDeviceNum;
	}

	public String getChCameraFirmwareVersionString() {
		return chCameraFirmwareVersionString;
	}

	public String getChLensProductName() {
		return chLensProductName;
	}

	public String getChLensFirmwareVersionString() {
		return chLensFirmwareVersionString;
	}

	public String getChCameraMacAddressString() {
		return chCameraMacAddressString;
	}

	public int getChConnectedDeviceDisconnectedReason() {
		return chConnectedDeviceDisconnectedReason;
	}

	public int getApStateValue() {
		return apStateValue;
	}

	public int getTransferStateValue() {
		return transferStateValue;
	}

	public String getChCameraWifiPassPhraseString() {
		return passPhrase;
	}

	public int getChDateSyncState() {
		return chDateSyncState;
	}

	public int getChLocatonSyncState() {
		return chLocatonSyncState;
	}

	public int getChStartupValue() {
		return chStartupValue;
	}

	public int getChMovieButton() {
		return chMovieButton;
	}

	public int getChCardState() {
		return chCardState;
	}

	public int getChBleProtocolVersion() {
		return chBleProtocolVersion;
	}

	public void setmBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.mBluetoothDevice = bluetoothDevice;
	}

	public BluetoothDevice getmBluetoothDevice() {
		return mBluetoothDevice;
	}


	public boolean isSupportedFFMacAddress() {
		return isFFMacAddress;
	}

	public boolean setChConnectedDeviceName(String chConnectedDeviceName) {

		BluetoothGattService gattService;
		BluetoothGattCharacteristic gattCharacteristic;

		this.chConnectedDeviceName = chConnectedDeviceName;

		// Uses one fixed service UUID whatever isREDCamera says; mBluetoothGatt must be set and
		// the service present.
		gattService = mBluetoothGatt.getService(UUID.fromString("91F1DE68-DFF6-466E-8B65-FF13B0F16FB8"));
		gattCharacteristic = gattService.getCharacteristic(UUID.fromString(CH_CONNECTED_DEVICENAME));

		// Sends the default-charset bytes with no trailing zero, unlike the name writes in the
		// callback class.
		return writeCharacteristic(gattCharacteristic, chConnectedDeviceName.getBytes());
	}

	public boolean setChConnectedDeviceReceiveState(boolean chConnectedDeviceReceiveState) {

		this.chConnectedDeviceReceiveState = chConnectedDeviceReceiveState;

		// true is written as the single byte 1 and false as 0.
		return writeCharacteristic(CH_CONNECTED_DEVICERECEIVESTATE,
				(chConnectedDeviceReceiveState ? 1 : 0), BluetoothGattCharacteristic.FORMAT_UINT8);
	}

	public boolean setChConnectedDeviceDisconnectedReason(int chConnectedDeviceDisconnectedReason) {

		this.chConnectedDeviceDisconnectedReason = chConnectedDeviceDisconnectedReason;

		// The write result is not checked, so the method reports true whatever the outcome.
		writeCharacteristic(CH_CONNECTED_DEVICEDISCONNECTEDREASON,
				chConnectedDeviceDisconnectedReason, BluetoothGattCharacteristic.FORMAT_UINT16);

		// Started only after the reason write has returned, so the receive-state write follows it.
		new Thread(()->setChConnectedDeviceReceiveState(false)).start();

		return true;
	}

	/**
	 *
	 * @param chConnectedErrorState
	 * @return write result.
	 */
	public boolean setChConnectedErrorState(int chConnectedErrorState) {

		this.chConnectedErrorState = chConnectedErrorState;

		// Written as two little-endian bytes; for example, 1 becomes {0x01, 0x00}.
		return writeCharacteristic(CH_CONNECTED_ERROR_STATE,
				chConnectedErrorState, BluetoothGattCharacteristic.FORMAT_UINT16);
	}

	public boolean setChParingKey(int chParingKey) {

		this.chParingKey = chParingKey;

		return writeCharacteristic(CH_PARINGKEY,
				chParingKey, BluetoothGattCharacteristic.FORMAT_UINT16);
	}

	public boolean setChFunctionLaunchRequest(int chFunctionLaunchRequest) {
		this.chFunctionLaunchRequest = chFunctionLaunchRequest;
		// The write blocks for its callback, so it runs on a new thread and the method returns
		// true at once; the outcome shows up in mState and the host callbacks.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (writeCharacteristic(CH_FUNCTION_LAUNCH_REQUEST,
						chFunctionLaunchRequest, BluetoothGattCharacteristic.FORMAT_UINT16)) {
					// Success enters the launch sequence, and the AP-state notification ends it.
					mState = ServiceState.WLAN_LAUNCHING_SEQUENCE;
				} else {
					mState = ServiceState.READY;
					m_bWLANConnectable = false;
					_btCameraCallbacks.setFunctionLaunchingEnd(BTCamera.this);
					_btCameraCallbacks.didReceiveConnectable(false);
				}
			}
		}).start();
		return true;
	}

	public void setChDateTime(DateTime chDateTime) {

		this.chDateTime = chDateTime;
		BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString("E872B11F-D526-4AE1-9BB4-89A99D48FA59"));
		BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(CH_DATE_TIME));
		if (gattCharacteristic == null) {
			return;
		}
		// Overwrites the caller's fields with the device clock just before encoding.
		chDateTime.setCurrentTime();
		if (!writeCharacteristic(gattCharacteristic, chDateTime.getByteArrayDateTime())) {
			PhotoGateUtil.writeLog(LOG_TAG, "setChDateTime failed.");
		}
	}

	public void setChCurrentLocation(BTManagerService.LocationAndSpeed chCurrentLocation) {

		this.chCurrentLocation = chCurrentLocation;
		BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString("3B46EC2B-48BA-41FD-B1B8-ED860B60D22B"));
		BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(CH_LOCATIONANDSPEED));
		if (gattCharacteristic == null) {
			PhotoGateUtil.writeLog(LOG_TAG, "ChCurrentLocation is null.");
			return;
		}
		// Nothing is written when no location is available.
		if(!chCurrentLocation.setCurrentLocation()) {
			PhotoGateUtil.writeLog(LOG_TAG, "位置情報が取得できませんでした");
			return;
		}

		if (!writeCharacteristic(gattCharacteristic, chCurrentLocation.getByteArrayLocationAndSpeed())) {
			PhotoGateUtil.writeLog(LOG_TAG, "setChCurrentLocation failed.");
		}
	}

	/**
	 *
	 * @param updateType
	 * @param fileName
	 * @param versionInfo
	 * @param fileSize
	 * @param checkSum
	 */
	public void setFWUpdateRequest(int updateType, String fileName, String versionInfo, int fileSize, String checkSum) {
		BluetoothGattService gattService;
		BluetoothGattCharacteristic gattCharacteristic;
		String serviceUUID;

		if (mBluetoothGatt == null) {
			return;
		}
		serviceUUID = getServiceUUIDForCharacteristic(CH_FWUPDATE_REQUEST);
		if (serviceUUID == null) {
			return;
		}
		gattService = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
		if (gattService == null){
			return;
		}
		gattCharacteristic = gattService.getCharacteristic(UUID.fromString(CH_FWUPDATE_REQUEST));
		if (gattCharacteristic == null) {
			return;
		}
		// 58 bytes in this order: 2-byte type, 30-byte file name, 15-byte version, 4-byte size and
		// 7-byte checksum; numbers are little-endian and strings are zero-padded.
		ByteBuffer bb = ByteBuffer.allocate(58);
		bb.put(convertShortToBytes((short) updateType));
		bb.put(convertStringToBytes(fileName, 30));
		bb.put(convertStringToBytes(versionInfo, 15));
		bb.put(convertIntToBytes(fileSize));
		bb.put(convertStringToBytes(checkSum, 7));

		if (!writeCharacteristic(gattCharacteristic, bb.array())) {
			Log.d(LOG_TAG, String.format("writeCharacteristic[%s] Faild.", CH_FWUPDATE_REQUEST));
		}
	}

	/**
	 * Little-endian: 0x1234 gives {0x34, 0x12}.
	 */
	private byte[] convertShortToBytes(short data) {
		return new byte[] {
				(byte) (data & BYTE_TO_INT_MASK ),
				(byte) ((data >> 8) & BYTE_TO_INT_MASK)
		};
	}

	/**
	 * Little-endian: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
	 */
	private byte[] convertIntToBytes(int data) {
		return new byte[] {
				(byte) (data & BYTE_TO_INT_MASK ),
				(byte) ((data >> 8) & BYTE_TO_INT_MASK),
				(byte) ((data >> 16) & BYTE_TO_INT_MASK),
				(byte) ((data >> 24) & BYTE_TO_INT_MASK)
		};
	}

	private byte[] convertStringToBytes(String data, final int size) {

		// Zero-padded to size: abc with size 7 gives 61 62 63 00 00 00 00. A string whose bytes
		// exceed size makes System.arraycopy throw.
		byte[] rawBuffer = data.getBytes();
		byte[] ret = new byte[size];
		System.arraycopy(rawBuffer, 0, ret, 0, rawBuffer.length);

		return ret;
	}

	public boolean setChMovieRecRequest() {

		// Always writes 1 as two bytes, {0x01, 0x00}.
		return writeCharacteristic(CH_MOVIE_REC_REQUEST, 1, BluetoothGattCharacteristic.FORMAT_UINT16);
	}

	/**
	 *
	 * @param shootingRequest
	 * @return write result.
	 */
	public boolean setChShootingRequest(int shootingRequest) {

		chShootingRequest = shootingRequest;

		// S1 is written as {0x01, 0x00}; onCharacteristicWrite later reports the result through
		// didWrittedShootingRequest.
		return writeCharacteristic(CH_SHOOTING_REQUEST, chShootingRequest, BluetoothGattCharacteristic.FORMAT_UINT16);
	}

	public int getChShootingRequest() {
		return chShootingRequest;
	}

	public boolean setChDeviceBleProtocolVersion(int chDeviceBleProtocolVersion) {

		this.chDeviceBleProtocolVersion = chDeviceBleProtocolVersion;

		// The phone's protocol version is sent as a 2-byte little-endian value;
		// writeBleProtocolVersion calls this with 2 during setup.
		return writeCharacteristic(CH_CONNECTED_DIVICE_BLE_PROTOCOL_VERSION,
				chDeviceBleProtocolVersion, BluetoothGattCharacteristic.FORMAT_UINT16);
	}

	/**
	 * Initialize Auto Transfer State.
	 */
	public void resetTransferState() {
		if (transferStateValue != TRANSFER_STATE_DISABLE) {
			transferStateValue = TRANSFER_STATE_DISABLE;
		}
	}

	public void resetState() {
		if (transferStateValue !=TRANSFER_STATE_DISABLE) {
			transferStateValue = TRANSFER_STATE_DISABLE;
		}
		// Writes error state 1 and then resumes link checks; on the main thread the write is
		// refused and returns false.
		this.setChConnectedErrorState(1);
		startConnectCheckTimer();
	}

	//////////////////////////////////
	// Bluetooth Gatt Methods
	//////////////////////////////////
	public void connect() {
		outputDebugLog("connect", "--> Start");
		PhotoGateUtil.writeLog(LOG_TAG, String.format("スマホから接続指示(%s)", localName));

		// A pending reconnect hold-off blocks new attempts for its 3 s.
		if (m_ReconnectTimer != null) {
			PhotoGateUtil.writeLog(LOG_TAG, "再接続タイマー設定中");
			return;
		}


		// Android 12(S)以上の場合は、BLUETOOTH_CONNECT権限が必要
		if (!PermissionUtil.checkPermission(managerServiceContext,
				Manifest.permission.BLUETOOTH_CONNECT)) {
			return;
		}
		// Starts only from NOT_CONNECTED; any other state is treated as a connection already in
		// progress.
		if (this.mBluetoothDevice != null && (mState == null || mState == ServiceState.NOT_CONNECTED)) {
			mState = ServiceState.CONNECTING;
			isFinReadCameraInfoCharacteristic = false;
			// connectGatt runs on a worker thread, so mBluetoothGatt can still be null briefly
			// after this returns.
			new Thread(()->{
				PhotoGateUtil.writeLog(LOG_TAG, "call BluetoothDevice.connectGatt.");
				mBluetoothGatt = mBluetoothDevice.connectGatt(managerServiceContext, false, mGattCallback);
			}).start();
		} else if (mBluetoothDevice != null) {
			PhotoGateUtil.writeLog(LOG_TAG, "既に接続処理中：" + mState);
		} else {
			PhotoGateUtil.writeLog(LOG_TAG, "BluetoothDevice is null");
		}
	}

	public void disconnect(boolean isDeletePairingMode) {

		PhotoGateUtil.writeLog(LOG_TAG, "スマホから切断指示");

		// Android 12(S)以上の場合は、BLUETOOTH_CONNECT権限が必要
		if (!PermissionUtil.checkPermission(managerServiceContext,
				Manifest.permission.BLUETOOTH_CONNECT)) {
			return;
		}

		stopConnectCheckTimer();

		// Only asks the stack to disconnect; closing the gatt and the remaining cleanup happen in
		// onConnectionStateChange when the disconnected state arrives.
		if (this.mBluetoothDevice != null && mBluetoothGatt != null) {
			PhotoGateUtil.writeLog(LOG_TAG, "call BluetoothDevice.disconnect.");
			mBluetoothGatt.disconnect();

		} else {
			PhotoGateUtil.writeLog(LOG_TAG, "BluetoothDevice is null");
		}

		// The hold-off survives unless isDeletePairingMode is true, so the disconnect after a
		// pairing-key failure keeps connect() blocked.
		if (m_ReconnectTimer != null && isDeletePairingMode) {
			m_ReconnectTimer.cancel();
			m_ReconnectTimer = null;
		}

		isFinReadCameraInfoCharacteristic = false;

		// Set at once, so connect() can be called again before the disconnect callback arrives.
		mState = ServiceState.NOT_CONNECTED;

		// Drops queued date, location and launch requests.
		if (mWriteExecuteCharacteristicRequestList != null) {
			mWriteExecuteCharacteristicRequestList.clear();
		}

		PhotoGateUtil.writeLog(LOG_TAG, "disconnect() SerialNo : " + cameraID + ", localName : " + localName);
	}

	/**
     * BluetoothGatt resources close.
     */
	public void close() {
		// Android 12(S)以上の場合は、BLUETOOTH_CONNECT権限が必要
		if (!PermissionUtil.checkPermission(managerServiceContext,
				Manifest.permission.BLUETOOTH_CONNECT)) {
			return;
		}

		stopConnectCheckTimer();

		// Unlike disconnect, this closes and drops the gatt here without waiting for a callback.
		if (this.mBluetoothDevice != null && mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}

		if (m_ReconnectTimer != null) {
			m_ReconnectTimer.cancel();
			m_ReconnectTimer = null;
		}

		isFinReadCameraInfoCharacteristic = false;
		mState = ServiceState.NOT_CONNECTED;
		// With the device dropped, connect() only logs until setmBluetoothDevice is called again.
		mBluetoothDevice = null;
	}

	private boolean refreshDeviceCache(BluetoothGatt gatt) {
		try {
			BluetoothGatt localBluetoothGatt = gatt;
			// Calls BluetoothGatt's non-public refresh method by reflection to clear the cached
			// service table; any failure, including a missing method, is logged and yields false.
			Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
			if (localMethod != null) {
				boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0]));
				return bool;
			}
		}
		catch (Exception localException) {
			PhotoGateUtil.writeLog(LOG_TAG, "An exception occured while refreshing device", localException, true);
		}
		return false;
	}

	private long readCompleteBondingResultSetting(byte[] paramByteArray) {
		Integer readdata = byteArrayToUInt(paramByteArray);
		// A null value, or one that is not exactly 4 bytes, gives 0, which the bonding loop treats
		// as no data and reads again.
		if (readdata == null) {
			return 0L;
		}
		// A number already held wins over the read value, so only the first successful read sets
		// it.
		if (deviceIdentificationNumber == 0) {
			return (CR_IDENTIFIER | readdata);
		}
		return deviceIdentificationNumber;
	}

	private static Integer byteArrayToUInt(byte[] value) {
		Integer i;
		if ((value == null) || (value.length != 4)) {
			i = null;
		}
		else {
			int j = 255;
			// Little-endian: {0x01, 0x02, 0x00, 0x00} gives 513, and a top byte of 0x80 or more
			// gives a negative Integer.
			i = Integer.valueOf((value[0] & j | (value[1] & j) << 8 | (value[2] & j) << 16 | (value[3] & j) << 24));
		}
		return i;
	}

	/*############
	 * Callbacks
	 *###########*/
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		// Identification-number reads tried before bonding fails, 1 s apart, so about 10 s at most
		// plus request time.
		int BONDING_READ_RETRY_LIMIT = 10;

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			Log.d(LOG_TAG, "onMtuChanged：MTU size(" + mtu + ")");

			PhotoGateUtil.writeLog(LOG_TAG, "BluetoothGattCallback Start DiscoverService.");

			// Android 12(S)以上の場合は、BLUETOOTH_CONNECT権限が必要
			if (!PermissionUtil.checkPermission(managerServiceContext,
					Manifest.permission.BLUETOOTH_CONNECT)) {
				return;
			}
			// Service discovery starts only after the MTU exchange, whatever MTU was granted and
			// whatever the status.
			gatt.discoverServices();
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int Status, int newState) {

			PhotoGateUtil.writeLog(LOG_TAG, "---> onConnectionStateChange:Status[" + Status + "]");
			PhotoGateUtil.writeLog(LOG_TAG, "                            :newState[" + newState + "]");
			try {
				// Holds the callback thread for 600 ms before acting on every state change.
				Thread.sleep(600);
			} catch (Exception e) {
			}

			// Android 12(S)以上の場合は、BLUETOOTH_CONNECT権限が必要
			if (!PermissionUtil.checkPermission(managerServiceContext,
					Manifest.permission.BLUETOOTH_CONNECT)) {
				return;
			}

			// A failed connect while still CONNECTING, outside pairing mode, is first retried on
			// the same gatt.
			if(mState == ServiceState.CONNECTING  &&
					Status != BluetoothGatt.GATT_SUCCESS &&
					newState == BluetoothGatt.STATE_DISCONNECTED &&
					m_bPairingMode == false) {
				mBluetoothGatt.disconnect();
				PhotoGateUtil.writeLog(LOG_TAG, "接続に失敗：再度接続処理");
				PhotoGateUtil.writeLog(LOG_TAG, "Failed State :Status[" + Status + "]");
				PhotoGateUtil.writeLog(LOG_TAG, "             :newState[" + newState + "]");

				// If reconnecting on the same gatt cannot even start, the gatt is closed and
				// connect() starts over with a new one.
				if (!mBluetoothGatt.connect()) {
					PhotoGateUtil.writeLog(LOG_TAG, "それでも失敗した：また再接続する");
					mBluetoothGatt.close();
					mBluetoothGatt = null;
					mState = ServiceState.NOT_CONNECTED;
					connect();
				}
				PhotoGateUtil.writeLog(LOG_TAG, String.format("Update mState(%s)", mState.toString()));
				// The state is left CONNECTING in both branches, so another failure takes this
				// retry path again.
				mState = ServiceState.CONNECTING;
				isFinReadCameraInfoCharacteristic = false;
				return;

			} else if (newState == BluetoothGatt.STATE_CONNECTED && !isConnected()) {

				// A pairing session that already registered pairing drops the new link at once.
				if (m_bPairingMode == true && m_bRegistPairing) {
					disconnect(true);
					return;
				}

				isRequestCancel = false;

				// Location updates start as soon as the link is up, and stop again on disconnect
				// or a failed MTU request.
				_btCameraCallbacks.startLocationAndSpeed();

				// A 515-byte MTU request; service discovery continues in onMtuChanged.
				if (!gatt.requestMtu(515)) {
					PhotoGateUtil.writeLog(LOG_TAG, "requestMTU error!");
					//万が一失敗したら、座標用タイマー停止
					_btCameraCallbacks.stopLocationAndSpeed();
				}

			} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {

				PhotoGateUtil.writeLog(LOG_TAG, "切断通知を受信");
				_btCameraCallbacks.stopLocationAndSpeed();

				// Cleanup runs once, because mBluetoothGatt is nulled at the end; a repeated
				// disconnected event only restarts scanning.
				if (mBluetoothGatt != null) {

					// Releases request locks and sets isRequestCancel, so any thread waiting on a
					// read or write returns false.
					cancelRequest(cameraID);

					// #１ refreshDeviceCache
					PhotoGateUtil.writeLog(LOG_TAG, "refreshDeviceCache - START");
					refreshDeviceCache(mBluetoothGatt);
					PhotoGateUtil.writeLog(LOG_TAG, "refreshDeviceCache - END");

					// #2 disconnectBluetoothGatt()を呼ぶ
					mBluetoothGatt.disconnect();

					// #3 closeBluetoothGatt()を呼ぶ
					mBluetoothGatt.close();

					isFinReadCameraInfoCharacteristic = false;

					mState = ServiceState.NOT_CONNECTED;

					// A disconnect made for auto transfer keeps the transfer state across the
					// reconnection.
					if (!m_bDisconnectForAutoTransfer) {
						transferStateValue = TRANSFER_STATE_DISABLE;
					}
					apStateValue = AP_STATE_NOT_LAUNCHING;
					// Clears the repository entry, then notifies the host in order: auto-transfer
					// check, end of launch, didDisconnect.
					BTManagerRepository.INSTANCE.disconnectCameraInfo(cameraID);
					_btCameraCallbacks.setCheckAutoTransfer();
					_btCameraCallbacks.setFunctionLaunchingEnd(BTCamera.this);
					_btCameraCallbacks.didDisconnect(BTCamera.this);
					PhotoGateUtil.writeLog(LOG_TAG, "BluetoothGattCallback disconnected.");

					// Lens info is cleared on disconnect, while other read values keep their last
					// contents.
					chLensProductName = "";
					chLensFirmwareVersionString = "";
					mBluetoothGatt = null;
				}

				// スキャン中であればスキャンを再開する
				if (_btCameraCallbacks.scanStarted() == true) {
					PhotoGateUtil.writeLog(LOG_TAG, "切断通知受信：スキャン再処理");
					BTManagerService.ScanMode sMode = _btCameraCallbacks.getCurrentScanMode();
					_btCameraCallbacks.scanStop();
					_btCameraCallbacks.scanStart(sMode);
				}
			}
			PhotoGateUtil.writeLog(LOG_TAG, "<--- onConnectionStateChange");
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			Log.d(LOG_TAG,String.format("onServicesDiscovered status:[%d]", status));
			BluetoothGattService gattService = null;

			PhotoGateUtil.writeLog(LOG_TAG, "---> onServicesDiscovered:Status[" + status + "]");

			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.d(LOG_TAG, "onServicesDiscovered Service not found.");
				PhotoGateUtil.writeLog(LOG_TAG, "onServicesDiscovered Service not found.");
				// Failed discovery tears down the link with the reconnect hold-off cancelled.
				disconnect (true);
				return;
			}
			Log.d(LOG_TAG, "onServicesDiscovered Service found.");
			// Must run before the queues are built, because the feature flags decide which
			// optional characteristics get queued.
			analyzeServices(gatt.getServices());
			try {
				// A set address selects the alternate path, which bonds synchronously on a worker
				// thread; otherwise the pairing-key write below drives setup.
				if (isREDCamera()) {
					new Thread(()->requestDeviceNameStringSync(gatt)).start();
				} else {
					if (mReadCharacteristic == null) {
						mReadCharacteristic = new LinkedList<String>();
					} else {
						mReadCharacteristic.clear();
					}
					//Read
					mReadCharacteristic.offer(CH_ORG_BT_DEVICE_NAME);// DeviceName
					mReadCharacteristic.offer(CH_ORG_BT_SERIALNUMBER); // SeriarlNumber
					mReadCharacteristic.offer(CH_SSID); // SSID
					mReadCharacteristic.offer(CH_SETTING_RESERVATION_AFTER_SHOOTING);
					mReadCharacteristic.offer(CH_PAIRING_SMARTDEVICE_NUM);
					mReadCharacteristic.offer(CH_ORG_BT_FIRMWARE);
					mReadCharacteristic.offer(CH_LENSPRODUCTNAME);
					mReadCharacteristic.offer(CH_LENSFIRMWAREVERSION);
					mReadCharacteristic.offer(CH_WAKEUPMODE);
					mReadCharacteristic.offer(CH_STARTUP_VALUE);
					mReadCharacteristic.offer(CH_CONNECTED_DEVICEDISCONNECTEDREASON);
					if (isCardState) {
						mReadCharacteristic.offer(CH_CARD_STATE);
					}
					if (isMovieButton) {
						mReadCharacteristic.offer(CH_MOVIE_BUTTON);
					}
					if (isBleProtocolVersion) {
						mReadCharacteristic.offer(CH_BLE_PROTOCOL_VERSION);
					}

					if (mWriteCharacteristic == null) {
						mWriteCharacteristic = new LinkedList<String>();
					} else {
						mWriteCharacteristic.clear();
					}
					//Write
					mWriteCharacteristic.offer(CH_PARINGKEY);
					mWriteCharacteristic.offer(CH_CONNECTED_DEVICENAME);
					if (isDeviceBleProtocolVersion) {
						mWriteCharacteristic.offer(CH_CONNECTED_DIVICE_BLE_PROTOCOL_VERSION);
					}
					if (mRegistNotify == null) {
						mRegistNotify = new LinkedList<String>();
					} else {
						mRegistNotify.clear();
					}
					//Register orderer
					mRegistNotify.offer(CH_SSID);        // SSID.
					mRegistNotify.offer(CH_AP_STATE);    // AP Status.
					mRegistNotify.offer(CH_TRANSFER_STATE); // Transfer state.
					mRegistNotify.offer(CH_DATE_SYNC_STATE); // Date shift status.
					mRegistNotify.offer(CH_LOCATION_SYNC_STATE); // Location shift status.
					if (isBleProtocolVersion) {
						mRegistNotify.offer(CH_FWUPDATE_STATE);
					}
					// The first write entry is sent here directly; later entries are sent from
					// onCharacteristicWrite.
					String writeCh = mWriteCharacteristic.poll();

					gattService = gatt.getService(getServiceConnectedDeviceInformation());
					// CONNECTED, not READY, so the link check stays idle until registration
					// finishes.
					mState = ServiceState.CONNECTED;

					if (writeCh.equals(CH_PARINGKEY)) {
						BluetoothGattCharacteristic writeGattChara = gattService.getCharacteristic(UUID.fromString(CH_PARINGKEY));
						if (writeGattChara != null) {
							// If byPairingKey is unset this throws, and the catch below turns that
							// into a disconnect.
							byte[] writeByte = byPairingKey.array();
							PhotoGateUtil.writeLog(LOG_TAG, "PairingKeyの登録");
							// The write waits for its callback, so it runs on a new thread.
							new Thread(()->{
								if (!writeCharacteristic(writeGattChara, writeByte)) {
									PhotoGateUtil.writeLog(LOG_TAG, "writeCharacteristic[PairingKey] Failed.");
									// Passing false keeps any reconnect hold-off in place.
									disconnect(false);
								}
							}).start();
						} else {
							PhotoGateUtil.writeLog(LOG_TAG, "BluetoothGattCharacteristic(PairingKey) is null");
							disconnect(false);
						}
					}
				}
			} catch (Exception e) {
				PhotoGateUtil.writeLog(LOG_TAG, "Service is null", e, true);
				disconnect(false);
			}

			PhotoGateUtil.writeLog(LOG_TAG,"<--- onServicesDiscovered");
		}

		private void analyzeServices(List<BluetoothGattService> announceCharacteristics) {

			// Flags are only ever set to true here, so they carry over to later connections of
			// this object.
			for (BluetoothGattService gattService : announceCharacteristics) {
				List<BluetoothGattCharacteristic> ch = gattService.getCharacteristics();
				PhotoGateUtil.writeLog(LOG_TAG,"Service UUID:" + gattService.getUuid().toString().toUpperCase());

				for (BluetoothGattCharacteristic gattCharacteristic : ch) {
					PhotoGateUtil.writeLog(LOG_TAG,"    Characteristic UUID:" + gattCharacteristic.getUuid().toString().toUpperCase());
					if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CH_MOVIE_BUTTON)) {
						isMovieButton = true;
					} else if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CH_CARD_STATE)) {
						isCardState = true;
					} else if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CH_BLE_PROTOCOL_VERSION)) {
						isBleProtocolVersion = true;
					} else if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CH_CONNECTED_DIVICE_BLE_PROTOCOL_VERSION)) {
						isDeviceBleProtocolVersion = true;
					} else if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CH_FF_CAMERA_MAC_ADDRESS)) {
						isFFMacAddress = true;
					}
				}
			}

		}

		private void requestDeviceNameStringSync(BluetoothGatt gatt) {
			outputDebugLog("requestDeviceNameStringSync", "--->");

			try {
				String localName = BTCamera.this.localName;
				String manufacture = getDeviceManufacture();
				// The phone name is written only when localName is empty, and never for the listed
				// manufacturers.
				if(localName == null || localName.isEmpty()) {
					if (Arrays.asList(excludedManufacturers).contains(manufacture)) {
						outputDebugLog("requestDeviceNameStringSync", "writeConnectedDeviceName SKIP");
					} else {
						outputDebugLog("requestDeviceNameStringSync", "writeConnectedDeviceName(ATT Write)");
						writeConnectedDeviceNameSync(gatt, 1);
					}
				}
				// Bonding runs next on the same thread, after any name write has finished.
				requestPairingDeviceIdentificationNumberSync(gatt);
			} finally {
				outputDebugLog("requestDeviceNameStringSync", "<---");
			}
		}

		private void requestPairingDeviceIdentificationNumberSync(BluetoothGatt gatt) {
			boolean isWriteFailure = false;

			try {
				outputDebugLog("requestPairingDeviceIdentificationNumberSync", "--->");
				// The queues are rebuilt first, so the read chain started after bonding covers the
				// full list.
				prepareToRegisterWriteDeviceNameForCamera(gatt);

					for (int readCnt = 0; readCnt< BONDING_READ_RETRY_LIMIT; readCnt++) {
						String serviceuuid = getServiceUUIDForCharacteristic(BTCamera.CH_CONNECTED_DEVICE_IDENTIFICATION_NUMBER);
						BluetoothGattService gattService = gatt.getService(UUID.fromString(serviceuuid));
						// This read's callback fills deviceIdentificationNumber but, unlike other
						// reads, does not advance the read chain.
						readCharacteristic(gatt, gattService, BTCamera.CH_CONNECTED_DEVICE_IDENTIFICATION_NUMBER);
						isWriteFailure = false;

						outputDebugLog("requestPairingDeviceIdentificationNumberSync",
								"readCharacteristic [CH_CONNECTED_DEVICE_IDENTIFICATION_NUMBER] end. [" + isWriteFailure + "]");
						// Zero means the camera has no number yet; three zero reads followed by a
						// value cost about 3 s before the write.
						if (deviceIdentificationNumber == BONDING_READ_NO_DATA) {
							outputDebugLog("requestPairingDeviceIdentificationNumberSync", "Wait 1000Millis");

							Thread.sleep(1000);

							outputDebugLog("requestPairingDeviceIdentificationNumberSync", "ReRead");
						} else {
							// Write Identification Number (4byte)
							if (writeDeviceIdentificationNumber(gatt, deviceIdentificationNumber)) {
								outputDebugLog("requestPairingDeviceIdentificationNumberSync", "writeSuccess");

								// Read the updated data once.
								String seviceUUID = getServiceUUIDForCharacteristic(CH_ORG_BT_SERIALNUMBER);
								BluetoothGattService gattService2 = mBluetoothGatt.getService(UUID.fromString(seviceUUID));

								// Reading the serial number starts the chain: its callback pulls
								// the next queued read, and the registrations follow.
								readCharacteristic(mBluetoothGatt, gattService2, CH_ORG_BT_SERIALNUMBER);
								return;
							} else {
								outputDebugLog("requestPairingDeviceIdentificationNumberSync",
										"writeDeviceIdentificationNumber Failed");
								break;
							}
						}
					}
				// Reached when every read returned zero or when the write failed.
				onBondingFailed();

			} catch (Exception e) {
				outputDebugLog("requestPairingDeviceIdentificationNumberSync",
						"Err: " + e.getLocalizedMessage());
				onBondingFailed();

			} finally {
				outputDebugLog("requestPairingDeviceIdentificationNumberSync", "<---");
			}
		}

		private void prepareToRegisterWriteDeviceNameForCamera(BluetoothGatt gatt) {
			try {
				outputDebugLog("prepareToRegisterWriteDeviceNameForCamera", "--->");
				// Compared with onServicesDiscovered, this list also reads the MAC address, camera
				// serial number and Wi-Fi passphrase, and the write queue leaves out the device
				// name.
				if (mReadCharacteristic == null) {
					mReadCharacteristic = new LinkedList<>();
				} else {
					mReadCharacteristic.clear();
				}

				//Read
				mReadCharacteristic.offer(CH_ORG_BT_DEVICE_NAME);// DeviceName
				mReadCharacteristic.offer(CH_FF_CAMERA_MAC_ADDRESS); // MacAddress
				mReadCharacteristic.offer(CH_ORG_BT_FIRMWARE);// FirmwareVersion
				mReadCharacteristic.offer(CH_SSID);	// SSID
				mReadCharacteristic.offer(CH_CAMERA_SERIAL_NUMBER);
				mReadCharacteristic.offer(CH_FF_CAMERA_WIFI_PASSPHRASE_STRING);
				mReadCharacteristic.offer(CH_ORG_BT_SERIALNUMBER); // SeriarlNumber
				mReadCharacteristic.offer(CH_SETTING_RESERVATION_AFTER_SHOOTING);
				mReadCharacteristic.offer(CH_PAIRING_SMARTDEVICE_NUM);
				mReadCharacteristic.offer(CH_LENSPRODUCTNAME);
				mReadCharacteristic.offer(CH_LENSFIRMWAREVERSION);
				mReadCharacteristic.offer(CH_WAKEUPMODE);
				mReadCharacteristic.offer(CH_STARTUP_VALUE);
				mReadCharacteristic.offer(CH_CONNECTED_DEVICEDISCONNECTEDREASON);
				if (isCardState) {
					mReadCharacteristic.offer(CH_CARD_STATE);
				}
				if (isMovieButton) {
					mReadCharacteristic.offer(CH_MOVIE_BUTTON);
				}
				if (isBleProtocolVersion) {
					mReadCharacteristic.offer(CH_BLE_PROTOCOL_VERSION);
				}

				if (mWriteCharacteristic == null) {
					mWriteCharacteristic = new LinkedList<String>();
				} else {
					mWriteCharacteristic.clear();
				}
				mWriteCharacteristic.offer(CH_PARINGKEY);
				if (isDeviceBleProtocolVersion) {
					mWriteCharacteristic.offer(CH_CONNECTED_DIVICE_BLE_PROTOCOL_VERSION);
				}

				if (mRegistNotify == null) {
					mRegistNotify = new LinkedList<String>();
				} else {
					mRegistNotify.clear();
				}
				mRegistNotify.offer(CH_SSID);        // SSID.
				mRegistNotify.offer(CH_AP_STATE);    // AP Status.
				mRegistNotify.offer(CH_TRANSFER_STATE); // Transfer state.
				mRegistNotify.offer(CH_DATE_SYNC_STATE); // Date shift status.
				mRegistNotify.offer(CH_LOCATION_SYNC_STATE); // Location shift status.
				if (isBleProtocolVersion) {
					mRegistNotify.offer(CH_FWUPDATE_STATE);
				}

			} catch (Exception e) {
				outputDebugLog("prepareToRegisterWriteDeviceNameForCamera",
						"Err: " + e.getLocalizedMessage());

			} finally {
				outputDebugLog("prepareToRegisterWriteDeviceNameForCamera", "<---");
			}
		}

		private void onBondingFailed() {
			// Disconnects with the hold-off cancelled, then reports the failure to the host.
			disconnect(true);
			_btCameraCallbacks.bondingFailed(BTCamera.this);
			outputDebugLog("onBondingFailed", "onBondingFailed error.");
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			int intVal;

			String strCharacteristic = characteristic.getUuid().toString().toUpperCase();

			PhotoGateUtil.writeLog(LOG_TAG, "---> " + String.format("onCharacteristicChanged:[%s]", strCharacteristic));

			if (CH_SSID.equals(strCharacteristic)) {
				byte[] byValue = characteristic.getValue();
				chCameraSSIDString = convertCharacteristicStringValue(byValue);
				ssid = chCameraSSIDString;
				Log.d(LOG_TAG, "onCharacteristicChanged[SSID]: " + chCameraSSIDString);
			} else if(CH_FWUPDATE_STATE.equals(strCharacteristic)) {
				chFWUpdateState = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				Log.d(LOG_TAG, "fwUpdateState = " + chFWUpdateState);
				new Thread(new Runnable() {
					@Override
					public void run() {
						PhotoGateUtil.writeLog(LOG_TAG, "ファームウエアアップデートの通知受信：設定値=" + chFWUpdateState);
						_btCameraCallbacks.updateFwUpdateState(chFWUpdateState, BTCamera.this);
					}
				}).start();
			} else if (CH_TRANSFER_STATE.equals(strCharacteristic)) {
				intVal = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				PhotoGateUtil.writeLog(LOG_TAG, "予約画像転送の通知受信：設定値=" + intVal);
				PhotoGateUtil.writeLogBuildTypeDebug("TransferState = " +  intVal);

				// A changed value is reported on a new thread, a repeated 0 is reported on this
				// callback thread, and a repeated non-zero value is not reported.
				if (transferStateValue != intVal) {
					transferStateValue = intVal;

					new Thread(new Runnable() {
						@Override
						public void run() {
							Log.d(LOG_TAG, "---> updateTransferState:" + transferStateValue);
							_btCameraCallbacks.updateTransferState(transferStateValue, BTCamera.this);
							Log.d(LOG_TAG, "<--- updateTransferState");
						}
					}).start();
				} else if ((intVal == TRANSFER_STATE_DISABLE)) {
					Log.d(LOG_TAG, "---> updateTransferState:" + transferStateValue);
					_btCameraCallbacks.updateTransferState(transferStateValue, BTCamera.this);
					Log.d(LOG_TAG, "<--- updateTransferState");
				}
				// The repository and the auto-transfer check are updated for every transfer
				// notification, changed or not.
				BTManagerRepository.INSTANCE.changeTransferState(BTCamera.this);
				_btCameraCallbacks.setCheckAutoTransfer();
			} else if (CH_DATE_SYNC_STATE.equals(strCharacteristic)) {

				chDateSyncState = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				// A value of 1 asks for the current time, queued through stockWriteCharacteristic;
				// other values are only stored.
				if (chDateSyncState == 1) {
					stockWriteCharacteristic(CH_DATE_SYNC_STATE);
				}

			} else if (CH_LOCATION_SYNC_STATE.equals(strCharacteristic)) {
				chLocatonSyncState = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				if (chLocatonSyncState == 1) {
					stockWriteCharacteristic(CH_LOCATION_SYNC_STATE);
				}

			} else if (CH_AP_STATE.equals(strCharacteristic)) {
				int oldVal = apStateValue;
				apStateValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

				// Any AP state other than 3 cancels camera detection while a transfer is active.
				if (apStateValue != AP_STATE_FORRESERVED) {
					if (transferStateValue != TRANSFER_STATE_DISABLE) {
						_btCameraCallbacks.cancelCameraDetect(BTCamera.this);
					}
				}

				PhotoGateUtil.writeLog(LOG_TAG, "AP起動の通知受信：設定値=" + apStateValue);

				PhotoGateUtil.writeLogBuildTypeDebug("AP起動の通知受信：設定値=" + apStateValue);
				// Launch trace: 2 keeps waiting; 1 reports connectable true and goes READY; 0
				// reports false and goes READY; 3 reports false and goes READY without calling
				// setFunctionLaunchingEnd.
				if (mState == ServiceState.WLAN_LAUNCHING_SEQUENCE) {
					m_bWLANConnectable = false;
					if (apStateValue == AP_STATE_LAUNCHED) {
						m_bWLANConnectable = true;
					} else if (apStateValue == AP_STATE_NOT_LAUNCHING) {
						mState = ServiceState.READY;
					}
					if (apStateValue != AP_STATE_LAUNCHING) { // 2
						if (apStateValue != AP_STATE_FORRESERVED) { // 3
							_btCameraCallbacks.setFunctionLaunchingEnd(BTCamera.this);
						}
						_btCameraCallbacks.didReceiveConnectable(m_bWLANConnectable);
						mState = ServiceState.READY;
					}
				}
				// Only states 1 and 3 are forwarded as AP-state updates.
				if (apStateValue == AP_STATE_LAUNCHED || apStateValue == AP_STATE_FORRESERVED) { // 1,3
					_btCameraCallbacks.updateAPState(apStateValue, BTCamera.this);
				}
				// oldVal lets isAutoTransferForAPState tell a fresh switch to 3 from a repeat.
				BTManagerRepository.INSTANCE.changeAPState(BTCamera.this, isAutoTransferForAPState(oldVal));
				_btCameraCallbacks.setCheckAutoTransfer();
			}
			PhotoGateUtil.writeLog(LOG_TAG, "<--- onCharacteristicChanged");
		}

		private String convertCharacteristicStringValue(byte[] byValue) {
			String strConvertData;
			int nStringLen = 0;
			int i;
			// Stops at the first zero byte: {0x41, 0x42, 0x00, 0x43} gives AB, and a leading zero
			// gives an empty string; decoding uses the default charset.
			int nSize = byValue.length;
			for (i = 0; i < nSize; i++) {
				if (byValue[i] == 0) {
					break;
				}
				nStringLen++;
			}
			ByteBuffer buffer = ByteBuffer.allocate(nStringLen);
			for (byte b : byValue) {
				if (b != 0) {
					buffer.put(b);
				} else {
					break;
				}
			}
			strConvertData = new String(buffer.array());
			return strConvertData;
		}

		private long  byteArrayToInt(byte[] b) {

			long l;
			if (b == null) {
				l = 0L;
			}
			else if (b.length < 4) {
				l = 0L;
			}
			else {
				int j = 255;
				int k = (b[0] & j) | (b[1] & j) << 8 | (b[2] & j) << 16 | (b[3] & j) << 24;
				// Masking to 32 bits keeps the value unsigned, so four 0xFF bytes give 4294967295
				// rather than -1; fewer than 4 bytes give 0.
				l = (0xFFFFFFFFL & k);

			}
			return l;
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.d(LOG_TAG, "onCharacteristicRead: " + status);
			Log.d(LOG_TAG, "characteristic:" + characteristic.getUuid().toString());

			byte[] byValue;

			String strCharacteristic = characteristic.getUuid().toString().toUpperCase();

			PhotoGateUtil.writeLog(LOG_TAG, "---> " + String.format(Locale.US, "onCharacteristicRead:[%s] Status[%d]", strCharacteristic, status));

			// Ends a link-check read, so the next tick can run.
			if (mState == ServiceState.CHARACTERISTIC_ACCESSING) {
				mState = ServiceState.READY;
			}

			if (status == BluetoothGatt.GATT_SUCCESS) {
				switch (characteristic.getUuid().toString().toUpperCase()) {
					case CH_CONNECTED_DEVICEDISCONNECTEDREASON:
						byValue = characteristic.getValue();
						byte chValue = byValue[0];
						// Values outside 0 to 2 keep the previous reason.
						if (chValue >= 0 && chValue <= 2){
							chConnectedDeviceDisconnectedReason = chValue;
						}

						PhotoGateUtil.writeLog(LOG_TAG, "onCharacteristicRead[ConnectedDeviceDisconnectedReason]: " + chConnectedDeviceDisconnectedReason);

						break;
					case CH_FF_CAMERA_MAC_ADDRESS:
						byValue = characteristic.getValue();
						chCameraMacAddressString = convertCharacteristicStringValue(byValue);
						PhotoGateUtil.writeLog(LOG_TAG, "onCharacteristicRead[MacAddress]: " + chCameraMacAddressString);
						break;
					case CH_LENSFIRMWAREVERSION:
						byValue = characteristic.getValue();
						chLensFirmwareVersionString = convertCharacteristicStringValue(byValue);
						PhotoGateUtil.writeLog(LOG_TAG, "onCharacteristicRead[LensFirmware]: " + chLensFirmwareVersionString);
						break;
					case CH_FF_CAMERA_WIFI_PASSPHRASE_STRING:
						byValue = characteristic.getValue();
						passPhrase = convertCharacteristicStringValue(byValue);
						PhotoGateUtil.writeLog(LOG_TAG, "onCharacteristicRead[PassPhrase]: ****");
						break;
					case CH_LENSPRODUCTNAME:
						byValue = characteristic.getValue();
						chLensProductName = convertCharacteristicStringValue(byValue);
						PhotoGateUtil.writeLog(LOG_TAG, "onCharacteristicRead[LensProductName]: " + chLensProductName);
						break;
					case CH_CONNECTED_DEVICE_IDENTIFICATION_NUMBER:
						byValue = characteristic.getValue();
						// An identification number already held is kept; see
						// readCompleteBondingResultSetting.
						deviceIdentificationNumber = readCompleteBondingResultSetting(byValue);
						PhotoGateUtil.writeLog(LOG_TAG, "onCharacteristicRead[DeviceIdentificationNumber]: " + deviceIdentificationNumber);
						break;
					case CH_CARD_STATE:
						chCardState = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
						PhotoGateUtil.writeLog(LOG_TAG, "onCharacteristicRead[CardState]: " + chCardState);
						break;
					case CH_SETTING_RESERVATION_AFTER_SHOOTING:
						chSettingReservationAfterShooting = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
						PhotoGateUtil.writeLog(LOG_TAG, "onCharacteristicRead[SettingReservationAfterShooting]: " + chSettingReservationAfterShooting);
						break;
					case CH_BLE_PROTOCOL_VERSION:
						chBleProtocolVersion = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
						bleProtocolVersion = chBleProtocolVersion;
						PhotoGateUtil.writeLog(LOG_TAG, "onCharacteristicRead[chBleProtocolVersion]: " + chBleProtocolVersion);
						break;
					case CH_ORG_BT_FIRMWARE:
						byValue = characteristic.getValue();
						chCameraFirmwareVersionString = convertCharacteristicStringValue(byValue);
						FWVersion = chCameraFirmwareVersionString;
						PhotoGateUtil.writeLog(LOG_TAG, "onCharacteristicRead[CameraFirmware]: " + chCameraFirmwareVersionString);
						break;
					case CH_SSID:
						byValue = characteristic.getValue();
						chCameraSSIDString = convertCharacteristicStringValue(byValue);
						ssid = chCameraSSIDString;
						PhotoGateUtil.writeLog(LOG_TAG, "onCharacteristicRead[SSID]: " + chCameraSSIDString);
						break;
					case CH_ORG_BT_SERIALNUMBER:
						byValue = characteristic.getValue();
						chCameraSerialNumberString = convertCharacteristicStringValue(byValue);
						PhotoGateUtil.writeLog(LOG_TAG, "onCharacteristicRead[SerialNumber]: " + chCameraSerialNumberString);
						break;
					case CH_PRODUCTNAME:
						byValue = characteristic.getValue();
						chCameraProductName = convertCharacteristicStringValue(byValue);
						productName = chCameraProductName;
						PhotoGateUtil.writeLog(LOG_TAG, "onCharacteristicRead[chCameraProductName]: " + chCameraProductName);
						break;
					case CH_ORG_BT_DEVICE_NAME:
						byValue = characteristic.getValue();
						chCameraProductName = convertCharacteristicStringValue(byValue);
						productName = chCameraProductName;
						PhotoGateUtil.writeLog(LOG_TAG, "onCharacteristicRead[chCameraProductName]: " + chCameraProductName);

						// Reading the device name also starts a phone-name write on its own
						// thread.
						new Thread(() -> {
							writeConnectedDeviceName(gatt, CH_CONNECTED_DEVICENAME);
						}).start();
						break;
					case CH_PAIRING_SMARTDEVICE_NUM:
						byValue = characteristic.getValue();
						// Taken as a signed byte, so 0xFF reads as -1.
						chPairingSmartDeviceNum = byValue[0];
						PhotoGateUtil.writeLog(LOG_TAG, "onCharacteristicRead[PairingSmartDeviceNum]: " + chPairingSmartDeviceNum);
						break;
					case CH_WAKEUPMODE:
						chWakeupMode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
						break;
					case CH_DATE_SYNC_STATE:
						chDateSyncState = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
						break;
					case CH_STARTUP_VALUE:
						chStartupValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
						break;
					case CH_AP_STATE:
						int oldVal = apStateValue;
						apStateValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

						// Pushed to the repository only after a disconnect for auto transfer, and
						// only while RemoteShooterUtil.isCameraApConnected(ssid) is false; the
						// flag is then cleared either way.
						if(!RemoteShooterUtil.isCameraApConnected(ssid) && m_bDisconnectForAutoTransfer){
							BTManagerRepository.INSTANCE.changeAPState(BTCamera.this, isAutoTransferForAPState(oldVal));
							_btCameraCallbacks.setCheckAutoTransfer();
						}
						m_bDisconnectForAutoTransfer = false;

						PhotoGateUtil.writeLog(LOG_TAG, "onCharacteristicRead[APState]: " + apStateValue);
						break;
					case CH_TRANSFER_STATE:
						int oldTransferState = transferStateValue;
						transferStateValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

						// The update is skipped only when the state stays enabled, 1 to 1; 0 to 0
						// is still pushed.
						if(oldTransferState != TRANSFER_STATE_ENABLE || transferStateValue != TRANSFER_STATE_ENABLE){
							BTManagerRepository.INSTANCE.changeTransferState(BTCamera.this);
							_btCameraCallbacks.setCheckAutoTransfer();
						}
						PhotoGateUtil.writeLog(LOG_TAG, "onCharacteristicRead[TransferState]: " + transferStateValue);
						break;
					case CH_MOVIE_BUTTON:
						byValue = characteristic.getValue();
						chMovieButton = byValue[0];
						PhotoGateUtil.writeLog(LOG_TAG, "onCharacteristicRead[CameraMovieButton]: " + chMovieButton);
						break;
					default:
						break;
				}
			}

			// Releases the requester waiting in readCharacteristic, marking any non-success status
			// as an error.
			readRequestingUnlock(0, (status == BluetoothGatt.GATT_SUCCESS) ? false : true);

			// The identification-number read is driven by the bonding loop, so it does not advance
			// the setup read chain.
			if (!characteristic.getUuid().toString().equalsIgnoreCase(CH_CONNECTED_DEVICE_IDENTIFICATION_NUMBER)) {
				readCharacteristicByConnecting(gatt);
			}

			PhotoGateUtil.writeLog(LOG_TAG, "<--- onCharacteristicRead");
		}

		private void handleParingKeyWriteError(BluetoothGattCharacteristic gattCharacteristic) {

			PhotoGateUtil.writeLog(LOG_TAG, "ParingKeyのWrite失敗");

			if (m_ReconnectTimer == null) {
				if (m_bPairingMode == false) {
					PhotoGateUtil.writeLog(LOG_TAG, "再接続タイマー設定");
					setReconnectTimer();
				}
			}
			// Passing false keeps the hold-off that was just started.
			disconnect (false);
		}

		private boolean writeConnectedDeviceName(BluetoothGatt gatt, String strCh) {
			// Three write attempts by default.
			return writeConnectedDeviceName(gatt, strCh, 3);
		}
		private boolean writeConnectedDeviceName(BluetoothGatt gatt, String strCh, int retryCnt) {

			boolean bRet = false;
			// Returns false for any other characteristic, which lets onCharacteristicWrite try the
			// protocol-version write next.
			if (strCh.equals(CH_CONNECTED_DEVICENAME)) {

				BluetoothGattService gattService = gatt.getService(getServiceConnectedDeviceInformation());
				BluetoothGattCharacteristic writeGattChara = gattService.getCharacteristic(UUID.fromString(CH_CONNECTED_DEVICENAME));
				if (writeGattChara != null) {
					if(deviceName != null) {
						byte[] byDeviceName = deviceName.getBytes();
						// true means the write was started, not that it succeeded.
						bRet = true;
						// The one extra byte stays zero and ends the name, so Cam is sent as 43 61
						// 6D 00.
						ByteBuffer bb = ByteBuffer.allocate(byDeviceName.length + 1);
						bb.put(byDeviceName);
						Log.d(LOG_TAG, "スマートフォン名称の書き込み");
						new Thread(() -> {
							if (!writeCharacteristic(writeGattChara, bb.array(), retryCnt)) {
								Log.d(LOG_TAG, "writeCharacteristic[DeviceName] Failed.");
							}
						}).start();
					}
				}
			}
			return bRet;
		}

		/**
		 * Write device name (sync)
		 * @param gatt
		 * @return
		 */
		private boolean writeConnectedDeviceNameSync(BluetoothGatt gatt, int retryCnt) {

			boolean bRet = false;
			outputDebugLog("writeConnectedDeviceNameSync", "Start. ");
			try  {
				BluetoothGattService gattService = gatt.getService(getServiceConnectedDeviceInformation());
				BluetoothGattCharacteristic writeGattChara = gattService.getCharacteristic(UUID.fromString(CH_CONNECTED_DEVICENAME));
				if (writeGattChara != null && deviceName != null) {
					// The cleaned name is stored back, so later name writes send it too.
					deviceName = checkInputName(deviceName);

					byte[] byDeviceName = deviceName.getBytes();
					ByteBuffer bb = ByteBuffer.allocate(byDeviceName.length + 1);
					bb.put(byDeviceName);
					Log.d(LOG_TAG, "スマートフォン名称の書き込み");
					Thread writeDeviceNameThread = new Thread(() -> {
						if (!writeCharacteristic(writeGattChara, bb.array(), retryCnt)) {
							Log.d(LOG_TAG, "writeCharacteristic[DeviceName] Failed.");
						}
					});
					writeDeviceNameThread.start();
					// join makes the caller wait for the write, so bonding starts only after it;
					// bRet is true even if the write failed.
					writeDeviceNameThread.join();
					bRet = true;
				}

			} catch (Exception e) {
				outputDebugLog("writeConnectedDeviceNameSync", "Err: " + e.getLocalizedMessage());

			}
			return bRet;
		}

		/**
		 * Replace unsupported characters.
		 * @param input
		 * @return String
		 */
		private String checkInputName(String input) {
			outputDebugLog("checkInputName", "Start :" + input);

			// Replace with "-" except for alphanumerics and * , - . / : = _
			String pattern = "[^A-Za-z0-9*,-./:=_]";
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(input);
			if (m.find()) {
				input = m.replaceAll("-");
			}

			outputDebugLog("checkInputName", "End   :" + input);

			return input;
		}

		/**
		 * BondingNumber (deviceNumber)を書き込み
		 * @param gatt
		 * @param deviceNumber
		 * @return
		 */
		private boolean writeDeviceIdentificationNumber(BluetoothGatt gatt, long deviceNumber) {
			boolean bRet = false;

			BluetoothGattService gattService = gatt.getService(getServiceConnectedDeviceInformation());
			BluetoothGattCharacteristic	gattCh = gattService.getCharacteristic(UUID.fromString(CH_CONNECTED_DEVICE_IDENTIFICATION_NUMBER));

			// Write Identification Number (4byte)
			byte[] valueByte = new byte[]{
					(byte) (deviceNumber & BYTE_TO_INT_MASK2),
					(byte) ((deviceNumber >> BYTE_SIZE_BITS) & BYTE_TO_INT_MASK2),
					(byte) ((deviceNumber >> (BYTE_SIZE_BITS * 2)) & BYTE_TO_INT_MASK2),
					(byte) ((deviceNumber >> (BYTE_SIZE_BITS * 3)) & BYTE_TO_INT_MASK2)
			};
			// valueByte is little-endian, so 0x0A0B0C0D is sent as {0x0D, 0x0C, 0x0B, 0x0A}; bits
			// above 32 are dropped.
			if (writeCharacteristic(gattCh, valueByte)) {
				address = gatt.getDevice().getAddress();
				bRet = true;
			}
			return bRet;
		}

		private boolean writeBleProtocolVersion(String strCh) {

			boolean bRet = false;
			// Sends version 2 on a new thread when the camera has that characteristic; true means
			// the write was started.
			if (isDeviceBleProtocolVersion && strCh.equals(CH_CONNECTED_DIVICE_BLE_PROTOCOL_VERSION)) {
				bRet = true;
				new Thread(() -> setChDeviceBleProtocolVersion(BLE_PROTOCOL_VERSION_V2)).start();
			}

			return bRet;
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);

			Log.d(LOG_TAG, String.format("onCharacteristicWrite : status[%d]", status));

			String strCharacteristic = characteristic.getUuid().toString().toUpperCase();

			PhotoGateUtil.writeLog(LOG_TAG, "---> " + String.format(Locale.US, "onCharacteristicWrite:[%s] Status[%d]", strCharacteristic, status));

			// Any non-zero status counts as failure, with the one firmware-update exception below.
			boolean isFailed = status != 0;

			if (CH_PARINGKEY.equalsIgnoreCase(characteristic.getUuid().toString())) {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					writeRequestingUnlock(0, true);
					handleParingKeyWriteError(characteristic);
					return;
				}
			}

			// The first branch covers ordinary writes and the remaining setup writes; the else
			// branch hands over from the last setup write to the first setup read.
			if ((mWriteCharacteristic != null && !mWriteCharacteristic.isEmpty())
					|| mReadCharacteristic.isEmpty()) {

				if (!mWriteCharacteristic.isEmpty()) {

					// Each setup write callback starts the next queued write, then releases the
					// finished write's requester so it can return and free bleLock for the new
					// one.
					String strCh = mWriteCharacteristic.poll();

					if (writeConnectedDeviceName(gatt, strCh)) {
						writeRequestingUnlock(0, isFailed);
						return;
					}else if (writeBleProtocolVersion(strCh)) {
						writeRequestingUnlock(0, isFailed);
						return;
					}
				}

				// Status 13 on the firmware update request is not treated as an error.
				if (CH_FWUPDATE_REQUEST.equalsIgnoreCase(characteristic.getUuid().toString())){
					if(status == 13) {
						isFailed = false;
					}
				}

				writeRequestingUnlock(0, isFailed);

				// Date and location writes finish a stocked request: link checks resume and the
				// next stocked request runs.
				if (CH_DATE_TIME.equalsIgnoreCase(characteristic.getUuid().toString())) {
					Log.d(LOG_TAG, "CH_DATE_TIME state:" + status);
					startConnectCheckTimer();
					checkNextWriteCharacteristic();

				} else if (CH_LOCATIONANDSPEED.equalsIgnoreCase(characteristic.getUuid().toString())) {
					Log.d(LOG_TAG, "CH_LOCATIONANDSPEED state:" + status);
					startConnectCheckTimer();
					checkNextWriteCharacteristic();
				}

				if (mState == ServiceState.CHARACTERISTIC_ACCESSING) {
					mState = ServiceState.READY;
				}

				// A failed launch write ends the launch; after success, the AP-state notification
				// ends it.
				if (CH_FUNCTION_LAUNCH_REQUEST.equalsIgnoreCase(characteristic.getUuid().toString())) {
					if (status != BluetoothGatt.GATT_SUCCESS) {
						m_bWLANConnectable = false;
						_btCameraCallbacks.setFunctionLaunchingEnd(BTCamera.this);
						_btCameraCallbacks.didReceiveConnectable(m_bWLANConnectable);
					}
					checkNextWriteCharacteristic();

				} else if (CH_SHOOTING_REQUEST.equalsIgnoreCase(characteristic.getUuid().toString())) {
					Thread shootingRequestHandingWriteThread = new Thread(() -> {
						_btCameraCallbacks.didWrittedShootingRequest((status == BluetoothGatt.GATT_SUCCESS), BTCamera.this);
					});
					shootingRequestHandingWriteThread.start();
				}

				PhotoGateUtil.writeLog(LOG_TAG, "<--- onCharacteristicWrite");
			} else {
				// The write queue is empty and reads remain, so the first queued read starts on a
				// new thread; later reads chain from onCharacteristicRead.
				writeRequestingUnlock(0, isFailed);
				Log.d(LOG_TAG, "Read Characteristic");
				String readCh = mReadCharacteristic.poll();

				String seviceUUID = getServiceUUIDForCharacteristic(readCh);
				BluetoothGattService gattService2 = gatt.getService(UUID.fromString(seviceUUID));
				Thread readCharacteristicHandingWriteThread = new Thread(() -> {
					readCharacteristic(gatt, gattService2, readCh);
				});
				readCharacteristicHandingWriteThread.start();
				PhotoGateUtil.writeLog(LOG_TAG, "<--- onCharacteristicWrite");
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

			super.onDescriptorWrite(gatt, descriptor, status);

			Log.d(LOG_TAG, String.format("onDescriptorWrite : status[%d]", status));
			PhotoGateUtil.writeLog(LOG_TAG, "---> onDescriptorWrite:["+descriptor.getCharacteristic().getUuid().toString().toUpperCase()+"]" + "Status["+status+"]");
			// Releases the requester waiting in registNotify, whatever the status.
			registerNotificationUnlock();

			// After the last registration, AP and transfer state are read once, so their current
			// values are known.
			if (mRegistNotify.isEmpty()) {
				mReadCharacteristic.offer(CH_AP_STATE);            // Wi-Fi constant state of AP.
				mReadCharacteristic.offer(CH_TRANSFER_STATE);    // Auto Transfer status.
			}

			// With reads queued this reads the next one; with none it calls registNotify for the
			// next registration.
			readCharacteristicByConnecting(gatt);
			Log.d(LOG_TAG, "");
			PhotoGateUtil.writeLog(LOG_TAG, "<--- onDescriptorWrite");
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
									 BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);

			Log.d(LOG_TAG, String.format("onDescriptorRead : status[%d]", status));
		}

		private UUID getServiceConnectedDeviceInformation() {
			// Picks the information service to match the service layout chosen by isREDCamera.
			if (isREDCamera()) {
				return UUID.fromString("123D8F06-62A1-4935-9322-833C531EE225");
			} else {
				return UUID.fromString("91F1DE68-DFF6-466E-8B65-FF13B0F16FB8");
			}
		}
	};

	/**
	 * Camera the current state read.
	 * @param gatt
	 */
	private void readCharacteristicByConnecting(final BluetoothGatt gatt) {
		// Runs on a new thread because readCharacteristic refuses the main thread and blocks until
		// its callback.
		new Thread(()->{
			if(mReadCharacteristic.isEmpty()){
				registNotify(gatt, true);
				return;
			}
			String readCh = mReadCharacteristic.poll();
			String seviceUUID = getServiceUUIDForCharacteristic(readCh);
			BluetoothGattService gattService = gatt.getService(UUID.fromString(seviceUUID));
			// A failed read moves on to registration, and the descriptor callback then resumes the
			// remaining reads.
			if(!readCharacteristic(gatt, gattService, readCh)){
				Log.d(LOG_TAG, "Read characteristic Failed.");
				registNotify(gatt, true);
			}
		}).start();
	}

	/**
	 * Camera's StatusChanged Set the information.
	 *
	 * @param gatt
	 * @param isEnable
	 */
	private void registNotify(BluetoothGatt gatt, boolean isEnable) {

		// On the main thread it re-runs itself on a new thread, because it waits on locks.
		if(Thread.currentThread() == Looper.getMainLooper().getThread()){
			PhotoGateUtil.writeLog(LOG_TAG, "registNotify is function background only");
			new Thread(()->registNotify(gatt, isEnable)).start();
			return;
		}

		// Waits up to 20 s for any other request to release bleLock.
		if(!waitRequestUnlock(WAIT_PREV_REQUEST_TIMEOUT_SEC, TimeUnit.SECONDS)){
			PhotoGateUtil.writeLog(LOG_TAG, String.format("[resistNotify] return. (waitRequestUnLock false. cameraID:%s)", cameraID));
			return;
		}

		bleLock.lockSync();
		registerNotificationLock.lockSync(isNotExistsAddress() ? cameraID:address);

		if (!mRegistNotify.isEmpty()) {

			String strCh = mRegistNotify.poll();
			String seviceUUID = getServiceUUIDForCharacteristic(strCh);
			BluetoothGattService gattService = gatt.getService(UUID.fromString(seviceUUID));

			// A failed registration is skipped: locks are released and the next queued
			// characteristic is tried at once, recursively.
			if (!registerCharacteristicNotification(gatt, gattService, strCh, isEnable)) {
				PhotoGateUtil.writeLog(LOG_TAG, "registerCharacteristicNotification Failed.");
				PhotoGateUtil.writeLogBuildTypeDebug("Register Notify : " + strCh + " Failed.");

				registerNotificationUnlock();
				if(bleLock.isLocked()){
					bleLock.unlock();
				}

				registNotify(gatt, isEnable);
			} else {
				// Waits up to 5 s for onDescriptorWrite to release the lock.
				registerNotificationLock.tryLockSync(REQUEST_TIMEOUT_MS, TimeUnit.SECONDS ,
						(isNotExistsAddress() ? cameraID:address));
				registerNotificationUnlock();

				if(bleLock.isLocked()){
					bleLock.unlock();
				}

				PhotoGateUtil.writeLogBuildTypeDebug("Register Notify : " + strCh + " Success.");

				// Only a successful final registration completes the connection; if the last one
				// fails, the empty-queue branch just releases locks and didConnect is not called.
				if(mRegistNotify.isEmpty()) {
					m_bPairingMode = false;
					isFinReadCameraInfoCharacteristic = true;
					_btCameraCallbacks.didConnect(BTCamera.this);
					mState = ServiceState.READY;
					startConnectCheckTimer();
				}
			}
		} else {
			registerNotificationUnlock();
			if(bleLock.isLocked()){
				bleLock.unlock();
			}
		}
	}
	private String getServiceUUIDForCharacteristic(String strCh) {
		String serviceUUID = null;

		// Returns null when the characteristic is not in the map; callers that pass the result to
		// UUID.fromString need it to be mapped.
		if (isREDCamera()) {
			if (BTManagerService.SERVICE_MAP_RED.containsKey(strCh)) {
				serviceUUID = (String) BTManagerService.SERVICE_MAP_RED.get(strCh);
			}
		} else {
			if (BTManagerService.SERVICE_MAP.containsKey(strCh)) {
				serviceUUID = (String) BTManagerService.SERVICE_MAP.get(strCh);
			}
		}

		return serviceUUID;
	}


	private boolean readCharacteristic(BluetoothGatt gatt, BluetoothGattService gattService, String strCh) {

		PhotoGateUtil.writeLog(LOG_TAG, "---> readCharacteristic:" + strCh);

		//multipleTreadCheck
		if(Thread.currentThread() == Looper.getMainLooper().getThread()){
			PhotoGateUtil.writeLog(LOG_TAG, "readCharacteristic is function background only");
			return false;
		}

		boolean ret = false;

		if (gattService == null) {
			PhotoGateUtil.writeLog(LOG_TAG, "readCharacteristic returned false. BluetoothGattService is null.");
			return ret;
		}
		BluetoothGattCharacteristic	gattCharacteristic = gattService.getCharacteristic(UUID.fromString(strCh));
		if(gattCharacteristic == null) {
			PhotoGateUtil.writeLog(LOG_TAG, String.format("%s is not Exist.", strCh));
			return ret;

		}

		try {
			// Returns false without issuing anything if another request keeps bleLock past 20 s.
			if(!waitRequestUnlock(WAIT_PREV_REQUEST_TIMEOUT_SEC, TimeUnit.SECONDS)){
				PhotoGateUtil.writeLog(LOG_TAG, "[readCharacteristic] return false. (waitRequestUnLock false.)");
				return false;
			}

			bleLock.lockSync();

			int executeCount = REQUEST_RETRY_COUNT;
			boolean isTryLock = false;
			ret = false;

			do {
				// Android 12(S)以上の場合は、BLUETOOTH_CONNECT権限が必要
				if (!PermissionUtil.checkPermission(managerServiceContext,
						Manifest.permission.BLUETOOTH_CONNECT)) {
					return false;
				}

				if(!readRequestingLock.isLocked()) {
					PhotoGateUtil.writeLog(LOG_TAG, String.format("[readCharacteristic] readRequestingLock.lock. cameraID:%s, characteristic:%s"
							, cameraID, strCh.toUpperCase()));

					// Taken before issuing the read, so the callback has something to release.
					readRequestingLock.lockSync(isNotExistsAddress() ? cameraID:address);
				}

				// A cancel from a disconnect consumes the flag and stops here.
				if (isRequestCancel) {
					isRequestCancel = false;
					PhotoGateUtil.writeLog(LOG_TAG, String.format("[readCharacteristic] <----------------. return false."
							+ "(isRequestCancel is true. characteristic:%s", strCh.toUpperCase()));
					return false;
				}

				isReadRequesting = true;
				bReadError = false;
				ret = gatt.readCharacteristic(gattCharacteristic);
				// Blocks until onCharacteristicRead releases the lock through
				// readRequestingUnlock, or 5 s pass.
				isTryLock = readRequestingLock.tryLockSync(REQUEST_TIMEOUT_MS, TimeUnit.SECONDS,
						(isNotExistsAddress() ? cameraID:address));

				// Lock acquisition OK.
				if (isTryLock && ret && !bReadError) {
					isReadRequesting = false;
					if (isRequestCancel) {
						PhotoGateUtil.writeLog(LOG_TAG, String.format("[readCharacteristic] <----------------. return false."
								+ "(isRequestCancel is true. characteristic:%s", strCh.toUpperCase()));
						return false;
					}
					break;
				}

				// When the stack refuses the request, this pauses briefly and retries; a timeout
				// or error response retries without pausing.
				if (!ret) {
					isReadRequesting = false;
					PhotoGateUtil.writeLog(LOG_TAG, "[readCharacteristic] TimeOut read error");
					Thread.sleep(REQUEST_TIMEOUT_MS);
				} else {
					PhotoGateUtil.writeLog(LOG_TAG, "[readCharacteristic] TimeOut readRequestingLock");
				}

			} while(--executeCount > 0);

		} catch (Exception ex) {
			PhotoGateUtil.writeLog(LOG_TAG, String.format("[readCharacteristic] exception:%s"
					, ex.getLocalizedMessage()));
		} finally {
			// Locks are released on every exit path, including early returns, so a timed-out
			// request cannot block later ones.
			if(readRequestingLock.isLocked()){
				readRequestingLock.unlock(isNotExistsAddress() ? cameraID:address);
			}
			if(bleLock.isLocked()){
				bleLock.unlock();
			}
		}
		PhotoGateUtil.writeLog(LOG_TAG, "<--- readCharacteristic");
		return ret;
	}

	private boolean writeCharacteristic(String uuid, int value, int formatType) {

		// Each lookup step returns false rather than throwing when the gatt, mapping, service or
		// characteristic is missing.
		if (mBluetoothGatt == null) {
			return false;
		}
		String serviceUUID = getServiceUUIDForCharacteristic(uuid);
		if (serviceUUID == null) {
			return false;
		}
		BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
		if (gattService == null) {
			return false;
		}
		BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(uuid));
		if (gattCharacteristic == null) {
			return false;
		}
		byte[] byValue = null;
		// Only UINT8 and UINT16 are encoded, both little-endian; any other format returns false.
		switch (formatType) {
			case BluetoothGattCharacteristic.FORMAT_UINT8:
				byValue = uint8ToByteArray(value);
				break;
			case BluetoothGattCharacteristic.FORMAT_UINT16:
				byValue = uint16ToByteArray(value);
				break;
			default:
				PhotoGateUtil.writeLog(LOG_TAG, String.format(Locale.US, "writeCharacteristic[%s] value[%d] unsupported formatType[%d].", uuid, value, formatType));
				return false;
		}
		if (!writeCharacteristic(gattCharacteristic, byValue)) {
			PhotoGateUtil.writeLog(LOG_TAG, String.format(Locale.US, "writeCharacteristic[%s] value[%d] Failed.", uuid, value));
			return false;
		}
		return true;
	}

	private boolean writeCharacteristic(BluetoothGattCharacteristic gattCharacteristic, byte[] byValue) {
		// Three attempts by default.
		return writeCharacteristic(gattCharacteristic, byValue, 3);
	}

	private boolean writeCharacteristic(BluetoothGattCharacteristic gattCharacteristic, byte[] byValue, int executeCount) {

		boolean ret = false;

		String uuid = gattCharacteristic.getUuid().toString().toUpperCase();
		PhotoGateUtil.writeLog(LOG_TAG, String.format("writeCharacteristic ---------------->. cameraID:%s, characteristic:%s"
				, cameraID, uuid));

		// Must run off the main thread, because it waits first for bleLock and then for the write
		// callback.
		if(Thread.currentThread() == Looper.getMainLooper().getThread()){
			PhotoGateUtil.writeLog(LOG_TAG, "writeCharacteristic is function background only");
			return ret;
		}

		try {
			if(!waitRequestUnlock(WAIT_PREV_REQUEST_TIMEOUT_SEC, TimeUnit.SECONDS)){
				PhotoGateUtil.writeLog(LOG_TAG, "writeCharacteristic return false. (waitRequestUnLock false.)");
				return false;
			}

			bleLock.lockSync();
			// The read and write callbacks move the state back to READY, which also pauses
			// connection checks while a write is in flight. A WLAN launch sequence is left as is.
			if (mState != ServiceState.WLAN_LAUNCHING_SEQUENCE) {
				mState = ServiceState.CHARACTERISTIC_ACCESSING;
			}
			ret = false;
			boolean isTryLock = false;

			do {
				// Android 12(S)以上の場合は、BLUETOOTH_CONNECT権限が必要
				if (!PermissionUtil.checkPermission(managerServiceContext,
						Manifest.permission.BLUETOOTH_CONNECT)) {
					return false;
				}

				if(!writeRequestingLock.isLocked()) {
					PhotoGateUtil.writeLog(LOG_TAG, String.format("[writeCharacteristic] writeRequestingLock.lock. cameraID:%s, characteristic:%s"
							, cameraID, uuid));

					writeRequestingLock.lockSync(isNotExistsAddress() ? cameraID:address);
				}

				if (isRequestCancel) {
					isRequestCancel = false;
					PhotoGateUtil.writeLog(LOG_TAG, String.format("[writeCharacteristic] <----------------. return false."
							+ "(isRequestCancel is true. characteristic:%s", uuid));
					return false;
				}
				isWriteRequesting = true;
				bWriteError = false;

				// From API 33 the value goes with the call and success is
				// BluetoothStatusCodes.SUCCESS; earlier versions store it on the characteristic
				// first.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					ret = (mBluetoothGatt.writeCharacteristic(gattCharacteristic, byValue, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT )
							== BluetoothStatusCodes.SUCCESS);
				} else {
					ret = oldWriteCharacteristic(gattCharacteristic, byValue);
				}

				// Lock acquisition OK.
				if (ret) {
					isTryLock = writeRequestingLock.tryLockSync(
							REQUEST_TIMEOUT_MS,
							TimeUnit.SECONDS,
							(isNotExistsAddress() ? cameraID : address));

					if (isTryLock && !bWriteError) {
						PhotoGateUtil.writeLog(LOG_TAG, "[writeCharacteristic] receive writeResponse.");
						isWriteRequesting = false;
						if (isRequestCancel) {
							PhotoGateUtil.writeLog(LOG_TAG, String.format("[writeCharacteristic] <----------------. return false."
									+ "(tryLock end & isRequestCancel is true. characteristic:%s)", uuid));
							return false;
						}
						break;
					}
				}

				// A refused request pauses and retries; an accepted one with no callback or an
				// error retries at once.
				if (!ret) {
					isWriteRequesting = false;
					PhotoGateUtil.writeLog(LOG_TAG, "[writeCharacteristic] TimeOut write error");
					Thread.sleep(REQUEST_TIMEOUT_MS);

				} else {
					PhotoGateUtil.writeLog(LOG_TAG, "[writeCharacteristic] TimeOut writeRequestingLock");
				}
			} while(--executeCount > 0);

		} catch (Exception ex) {
			PhotoGateUtil.writeLog(LOG_TAG, String.format("[writeCharacteristic] exception:%s"
					, ex.getLocalizedMessage()));
		} finally {
			// Locks are released on every exit path, including early returns.
			if(writeRequestingLock.isLocked()){
				writeRequestingLock.unlock(isNotExistsAddress() ? cameraID:address);
			}
			if(bleLock.isLocked()){
				bleLock.unlock();
			}
		}

		PhotoGateUtil.writeLog(LOG_TAG, "<--- writeCharacteristic");
		return ret;
	}
	private boolean oldWriteCharacteristic(BluetoothGattCharacteristic gattCharacteristic, byte[] byValue) {
		// Android 12(S)以上の場合は、BLUETOOTH_CONNECT権限が必要
		if (!PermissionUtil.checkPermission(managerServiceContext,
				Manifest.permission.BLUETOOTH_CONNECT)) {
			return false;
		}
		// Older API path: the value is stored on the characteristic object before the write is
		// issued.
		gattCharacteristic.setValue(byValue);
		return mBluetoothGatt.writeCharacteristic(gattCharacteristic);
	}

	@SuppressLint("MissingPermission")
	private boolean	registerCharacteristicNotification(
			BluetoothGatt gatt, BluetoothGattService gattService, String strCh, boolean  isEnable) {

		boolean ret = false;

		if (gattService == null) {
			return ret;
		}

		BluetoothGattCharacteristic	gattCharacteristic = gattService.getCharacteristic(UUID.fromString(strCh));
		if(gattCharacteristic == null) {
			Log.d(LOG_TAG, strCh + " is not Exist.");
			return ret;
		}

		// Android 12(S)以上の場合は、BLUETOOTH_CONNECT権限が必要
		if (!PermissionUtil.checkPermission(managerServiceContext,
				Manifest.permission.BLUETOOTH_CONNECT)) {
			return ret;
		}

		// Request Notify.
		if (gatt.setCharacteristicNotification(gattCharacteristic, true)) {
			// Set Callback Processing.
			BluetoothGattDescriptor gattDesc = gattCharacteristic.getDescriptor(
					UUID.fromString(CLIENT_CH_CONFIG));
			boolean isWrite = false;
			if (gattDesc != null) {
				// Date and location sync use notifications, and every other characteristic uses
				// indications; disabling writes the same disable value for both.
				if (strCh.equals(CH_DATE_SYNC_STATE) || strCh.equals(CH_LOCATION_SYNC_STATE)) {
					if (isEnable) {
						gattDesc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					} else {
						gattDesc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
					}
				} else {
					if (isEnable) {
						gattDesc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
					} else {
						gattDesc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
					}
				}
				// true only means the descriptor write was sent; its result arrives in
				// onDescriptorWrite.
				isWrite = gatt.writeDescriptor(gattDesc);
			}
			if (isWrite) {
				ret = true;
			} else {
				Log.d(LOG_TAG, "write Description Failed.");
			}
		}
		return ret;
	}

	private boolean isAutoTransferForAPState(int oldVal){
		// True only when the AP state is 3 and it either just changed to 3 or transfer is enabled:
		// 1 to 3 gives true, while 3 to 3 with transfer 0 gives false.
		return (apStateValue == AP_STATE_FORRESERVED && (oldVal != AP_STATE_FORRESERVED || transferStateValue == TRANSFER_STATE_ENABLE));
	}

	//////////////////////////////////
	// Callbacks methods
	//////////////////////////////////

	public static interface BTCameraCallbacks {
		/**
		 * Events the host implements; some are invoked from GATT callback, timer or worker threads
		 * rather than the main thread.
		 */
		void cancelCameraDetect(BTCamera btCamera);

		void didConnect(BTCamera btCamera);

		void didDisconnect(BTCamera btCamera);

		void invalidateCamera(BTCamera btCamera);

		void didReceiveConnectable(boolean m_bWLANConnectable);

		void bondingFailed(BTCamera btCamera);

		boolean isNeedReconnect(BTCamera btCamera);

		boolean scanStarted();

		BTManagerService.ScanMode getCurrentScanMode();

		void scanStop();

		void scanStart(BTManagerService.ScanMode scanMode);

		boolean updateTransferState(int state, BTCamera btCamera);

		boolean updateFwUpdateState(int state, BTCamera btCamera);

		boolean updateLocationSyncState(int state, BTCamera btCamera);

		boolean updateAPState(int state, BTCamera btCamera);

		void didWrittedShootingRequest(boolean bResult, BTCamera btCamera);

		void setCheckAutoTransfer();

		void startLocationAndSpeed();

		void stopLocationAndSpeed();

		void setFunctionLaunchingEnd(BTCamera btCamera);
	}

	@Override
	protected void finalize(){
		Log.d(LOG_TAG, "finalize");
	}

	public void setCallbacks(BTCameraCallbacks btCameraCallbacks) {
		_btCameraCallbacks = btCameraCallbacks;
	}

	/**
	 * updateDateSyncState
	 * @param dateSyncState
	 * @return
	 */
	public boolean updateDateSyncState(int dateSyncState, BTCamera btCamera) {

		PhotoGateUtil.writeLog(LOG_TAG, "---> updateDateSyncState");
		// Only state 1 writes the clock, and the result is true regardless; the write is refused
		// on the main thread, so dokWriteCharacteristic calls this from a new thread.
		if (dateSyncState == 1) {
			setChDateTime(new DateTime());
		}

		PhotoGateUtil.writeLog(LOG_TAG, "<--- updateDateSyncState");
		return true;
	}

	private synchronized void stockWriteCharacteristic(String strCh){

		PhotoGateUtil.writeLog(LOG_TAG, String.format("---> stockWriteCharacteristic(%s)", strCh));

		if (mWriteExecuteCharacteristicRequestList == null) {
			mWriteExecuteCharacteristicRequestList = new LinkedList<String>();
		}
		// Each call acts on the queue head; a newly added request waits until
		// checkNextWriteCharacteristic removes the entries ahead of it.
		mWriteExecuteCharacteristicRequestList.offer(strCh);

		PhotoGateUtil.writeLog(LOG_TAG, String.format("<--- stockWriteCharacteristic(%s)", strCh));

		if(!mWriteExecuteCharacteristicRequestList.isEmpty()){
			dokWriteCharacteristic();
		}
	}

	private synchronized void checkNextWriteCharacteristic(){

		PhotoGateUtil.writeLog(LOG_TAG, "---> checkNextWriteCharacteristic");

		if (mWriteExecuteCharacteristicRequestList != null && !mWriteExecuteCharacteristicRequestList.isEmpty()) {
			// Removes the finished head, then runs the next request if there is one.
			mWriteExecuteCharacteristicRequestList.poll();
			if (mWriteExecuteCharacteristicRequestList.isEmpty()) {
				PhotoGateUtil.writeLog(LOG_TAG, "<--- checkNextWriteCharacteristic finish. No Request(2)");
				return;
			}
			//Exist other Request
			dokWriteCharacteristic();
			PhotoGateUtil.writeLog(LOG_TAG, "<--- checkNextWriteCharacteristic");
		}else{
			PhotoGateUtil.writeLog(LOG_TAG, "<--- checkNextWriteCharacteristic finish. No Request(1)");
		}
	}

	private synchronized void dokWriteCharacteristic() {

		PhotoGateUtil.writeLog(LOG_TAG, "---> dokWriteCharacteristic");

		if (mWriteExecuteCharacteristicRequestList != null && !mWriteExecuteCharacteristicRequestList.isEmpty()) {
			// Pauses link checks; the date or location write callback restarts them.
			stopConnectCheckTimer();

			// Reads the head without removing it; checkNextWriteCharacteristic removes it later.
			String strCh = mWriteExecuteCharacteristicRequestList.getFirst();

			if (strCh.compareTo(CH_DATE_SYNC_STATE) == 0) {

				PhotoGateUtil.writeLog(LOG_TAG, "---> dokWriteCharacteristic(CH_DATE_SYNC_STATE)");
				PhotoGateUtil.writeLog(LOG_TAG, "日時同期の通知受信：設定値=" + chDateSyncState);
				// Runs on a new thread because the date write blocks.
				new Thread(() -> updateDateSyncState(chDateSyncState, BTCamera.this)).start();

			} else if (strCh.compareTo(CH_LOCATION_SYNC_STATE) == 0) {

				PhotoGateUtil.writeLog(LOG_TAG, "---> dokWriteCharacteristic(CH_LOCATION_SYNC_STATE)");
				new Thread(() -> {
					PhotoGateUtil.writeLog(LOG_TAG, "位置情報同期の通知受信：設定値=" + chLocatonSyncState);
					_btCameraCallbacks.updateLocationSyncState(chLocatonSyncState, BTCamera.this);
				}).start();

			} else if (strCh.compareTo(CH_FUNCTION_LAUNCH_REQUEST) == 0) {

				PhotoGateUtil.writeLog(LOG_TAG, "---> dokWriteCharacteristic(CH_FUNCTION_LAUNCH_REQUEST)");
				// Same outcome handling as setChFunctionLaunchRequest, but it runs on the calling
				// thread.
				if (!writeCharacteristic(CH_FUNCTION_LAUNCH_REQUEST,
						chFunctionLaunchRequest, BluetoothGattCharacteristic.FORMAT_UINT16)) {
					mState = ServiceState.READY;
					m_bWLANConnectable = false;
					_btCameraCallbacks.setFunctionLaunchingEnd(BTCamera.this);
					_btCameraCallbacks.didReceiveConnectable(false);
				} else {
					mState = ServiceState.WLAN_LAUNCHING_SEQUENCE;
				}
			}
			PhotoGateUtil.writeLog(LOG_TAG, "<--- dokWriteCharacteristic");
		}else{
			PhotoGateUtil.writeLog(LOG_TAG, "<--- dokWriteCharacteristic finish. No Request");
		}
	}

	private byte[] uint16ToByteArray(int value) {

		int MASK = 0xff;

		final byte[] arr = new byte[2];//2byte

		// Little-endian: 300 gives {0x2C, 0x01}, and bits above 16 are dropped.
		arr[0] = (byte) (value & MASK);
		arr[1] = (byte) ((value >>> Byte.SIZE) & MASK);


		return arr;
	}

	private byte[] uint8ToByteArray(int value) {

		int MASK = 0xff;

		final byte[] arr = new byte[1];//1byte
		// Keeps only the low byte, so 257 gives {0x01}.
		arr[0] = (byte) (value & MASK);

		return arr;
	}


	/**
	 * ロック解除待ち
	 * BLEロックが解除されるまで待ちます。
	 * @param timeout　待ち時間
	 * @param unit Enum Timeの単位　
	 * @return false: タイムアウトまたは割り込み
	 */
	private Boolean waitRequestUnlock(long timeout, TimeUnit unit) {
		// 20 SECONDS becomes 20000 ms; the wait is counted in 100 ms sleeps, not by the clock.
		if(TimeUnit.MILLISECONDS!=unit) {
			timeout = TimeUnit.MILLISECONDS.convert(timeout, unit);
		}
		long current = 0;
		Boolean result = true;

		// Returns true at once when bleLock is free.
		while (isLocked()) {
			if(current>=timeout) {
				result=false;
				break;
			}
			try {
				Thread.sleep(WAIT_MILLIS);
				current += WAIT_MILLIS;
			} catch (InterruptedException e) {
				//待ち処理中に割り込みがもたらされた場合、割り込みステータスをセットして戻る
				Thread.currentThread().interrupt();
				result=false;
				break;
			}
		}
		return result;
	}

	private boolean isLocked() {
		boolean ret = bleLock.isLocked();
		return ret;
	}

	/**
	 * Read排他制御のロック解
	 * @param executeCount
	 * @param isError
	 */
	private void readRequestingUnlock(final int executeCount, boolean isError){

		// Releases only while a read is in flight and its lock is held; bReadError is set first,
		// so the requester sees it once tryLockSync returns.
		if(readRequestingLock.isLocked() && isReadRequesting){
			// Runs in the call back thread and should not block.
			bReadError = isError;
			PhotoGateUtil.writeLog(LOG_TAG, String.format("[readRequestingUnlock] cameraID:%s, unlock"
					, cameraID));
			readRequestingLock.unlock(isNotExistsAddress() ? cameraID:address);

		} else if(isReadRequesting && executeCount <= REQUEST_WAIT_MAX_COUNT) {
			try {
				Thread.sleep(REQUEST_WAIT_MS);

			} catch (InterruptedException ex) {
				PhotoGateUtil.writeLog(LOG_TAG,
						String.format("[readRequestingUnlock] exception:%s", ex.getLocalizedMessage()));
			}
			//Retry
			readRequestingUnlock(executeCount + 1, isError);
		}
	}

	/**
	 * Write排他制御のロック解
	 * @param executeCount
	 * @param isError
	 */
	private void writeRequestingUnlock(final int executeCount, boolean isError){

		// Same scheme as readRequestingUnlock, applied to writes and bWriteError.
		if(writeRequestingLock.isLocked() && isWriteRequesting){
			// Runs in the call back thread and should not block.
			bWriteError = isError;
			PhotoGateUtil.writeLog(LOG_TAG, String.format("[writeRequestingUnlock] cameraID:%s, unlock"
					, cameraID));
			writeRequestingLock.unlock(isNotExistsAddress() ? cameraID:address);

		} else if(isWriteRequesting && executeCount <= REQUEST_WAIT_MAX_COUNT) {
			try {
				Thread.sleep(REQUEST_WAIT_MS);

			} catch (InterruptedException ex) {
				PhotoGateUtil.writeLog(LOG_TAG,
						String.format("[writeRequestingUnlock] exception:%s", ex.getLocalizedMessage()));
			}
			//Retry
			writeRequestingUnlock(executeCount + 1, isError);
		}
	}
	/**
	 * Notify登録排他制御のロック解
	 */
	private void registerNotificationUnlock(){

		// Releases whenever the lock is held, because registrations keep no in-flight flag.
		if(registerNotificationLock.isLocked()){
			PhotoGateUtil.writeLog(LOG_TAG, String.format("[registerNotificationUnlock] cameraID:%s, unlock"
					, cameraID));
			registerNotificationLock.unlock(isNotExistsAddress() ? cameraID:address);
		}
	}

	/**
	 * 処理中のBLE要求をキャンセル
	 */
	private void cancelRequest(String lockID) {

		PhotoGateUtil.writeLog(LOG_TAG, "cancelRequest -----> cameraID:" + lockID);

		// Set before the locks are released, so waiters that wake up see the cancel and return
		// false.
		isRequestCancel = true;
		// Same key rule as everywhere else: the address when set, otherwise the given ID.
		String key = isNotExistsAddress() ? lockID : address;

		if (readRequestingLock.isLocked()) {
			readRequestingLock.unlock(key);
		}
		if (writeRequestingLock.isLocked()) {
			writeRequestingLock.unlock(key);
		}
		if (registerNotificationLock.isLocked()) {
			registerNotificationLock.unlock(key);
		}

		PhotoGateUtil.writeLog(LOG_TAG, "cancelRequest <----- lockID:" + key);
	}

	/**
	 * Discards everything; messages sent here never reach a log.
	 */
	private void outputDebugLog(String methodName, String message) {
	}

	/**
	 * アドレスが設定済みのカメラはRED用のサービス構成を使う
	 * @return true:RED
	 */
	private boolean isREDCamera() {
		return isNotExistsAddress() ? false:true;
	}

	private boolean isNotExistsAddress() {
		return ((address == null) || (address.isEmpty())) ? true:false;
	}

	/**
	 * Get Manufacturer Name from Build Instance
	 *
	 * @return String
	 */
	private String getDeviceManufacture() {
		return Build.MANUFACTURER;
	}

	////////////////////////////////////////////////////////////////////////////////
	// Date
	////////////////////////////////////////////////////////////////////////////////

	public class DateTime {
		/**
		 * Time as separate fields; setCurrentTime fills them and getByteArrayDateTime encodes
		 * them.
		 */
		public int year;
		public int month;
		public int day;
		public int hour;
		public int minute;
		public int second;

		public void setCurrentTime() {

			Calendar calendar = Calendar.getInstance();

			year = calendar.get(Calendar.YEAR);
			// Calendar months start at 0, so 1 is added to give 1 to 12.
			month = calendar.get(Calendar.MONTH) + 1;
			day = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			second = calendar.get(Calendar.SECOND);
		}

		public byte[] getByteArrayDateTime() {
			// 7 bytes: a 2-byte little-endian year, then one byte each for month, day, hour,
			// minute and second; a year of 0x0102 starts {0x02, 0x01}.
			ByteBuffer buffer = ByteBuffer.allocate(7);
			buffer.put((byte) (year & 0xff));
			buffer.put((byte) ((year & 0xff00) >>> 8));
			buffer.put((byte) (month));
			buffer.put((byte) (day));
			buffer.put((byte) (hour));
			buffer.put((byte) (minute));
			buffer.put((byte) (second));

			buffer.order(ByteOrder.LITTLE_ENDIAN);
			return buffer.array();
		}

	}
}
