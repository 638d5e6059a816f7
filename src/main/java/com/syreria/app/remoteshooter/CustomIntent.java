/*
 * Intent action names and related keys as public string constants, declared here so that senders
 * and receivers share one spelling. Only the string value is sent and compared, and the comparison
 * is exact and case-sensitive. Renaming a constant therefore changes no behaviour, but editing a
 * value changes what matches. Because these are compile-time constants, Java copies their values
 * into each class that uses them. A changed value only takes effect in classes that have been
 * recompiled.
 */
package com.syreria.app.remoteshooter;

/**
 * Intentのアクション等に用いる定数を定義するクラス
 */
public class CustomIntent {

	/**
	 * These three scan actions are plain lowerCamel words. A new value must not repeat any
	 * existing one, or two different actions would be indistinguishable to a receiver.
	 */
	public static final String ACTION_START_SCAN = "startScan";
	public static final String ACTION_STOP_SCAN = "stopScan";
	public static final String ACTION_START_PAIRING_SCAN ="startPairingScan";

	/**
	 * Process and service control actions. The constant names and their string values do not
	 * always match word for word, for example ACTION_KILL_BLE_NOTIFY_SERVICE is "killService".
	 * Search by value when tracing a receiver.
	 */
	public static final String ACTION_KILL_PROCESS = "killProcess";
	public static final String ACTION_KILL_BLE_NOTIFY_SERVICE = "killService";
	public static final String ACTION_CHECK_AUTOTRANSFER_COMPLETTED = "checkAutoTransferCompleted";
	public static final String ACTION_HANDOVER_SUCCESS = "actionHandOverSuccess";
	public static final String ACTION_HANDOVER_FAILED = "actionHandOverfailed";
	public static final String ACTION_CLEAR_RECEIVED_NOTIFY_INFO = "clearReceivedNotifyInfo";

	/**
	 * These three values are upper case with underscores and equal to their constant names minus
	 * the ACTION_ prefix, unlike most values in this class.
	 */
	public static final String ACTION_RECIEVE_SDP_FIND = "RECIEVE_SDP_FIND";
	public static final String ACTION_RECIEVE_NOTIFY_SDP = "RECIEVE_NOTIFY_SDP";
	public static final String ACTION_RECIEVE_NOTIFY_READIMAGE ="RECIEVE_NOTIFY_READIMAGE";

	/**
	 * Status, reset and remote release actions; the two release values form a start/end pair.
	 */
	public static final String ACTION_GET_SERVICE_STATUS ="getServiceStatus";
	public static final String ACTION_RESET_TRANSFER = "resetTransfer";
	public static final String ACTION_REMOTE_RELEASE_START = "remoteReleaseStart";
	public static final String ACTION_REMOTE_RELEASE_END = "remoteReleaseEnd";
	public static final String ACTION_RELEASE_STARTUP_SERVICE_FORCEMODE = "actionReleaseStartUpServiceForceMode";

	/**
	 * This value pairs with ACTION_RELEASE_STARTUP_SERVICE_FORCEMODE above; the two differ only in
	 * Set versus Release.
	 */
	public static final String ACTION_SET_STARTUP_SERVICE_FORCEMODE = "actionSetStartUpServiceForceMode";

	/**
	 * The two _FIND values here repeat their constant names minus the prefix. The other values in
	 * this group are lowerCamel.
	 */
	public static final String ACTION_RECEIVE_SUPPORTED_RED_PAIRING_FIND="RECEIVE_SUPPORTED_RED_PAIRING_FIND";
	public static final String ACTION_PAIRING_REGIST_RED = "pairingRegisterRED";
	public static final String ACTION_PAIRING_REGIST_TO_INVALID_CAMERA ="pairingRegistToInvalidCamera";
	public static final String ACTION_RECEIVE_SUPPORTED_RED_RECONNECT_FIND="RECEIVE_SUPPORTED_RED_RECONNECT_FIND";
	public static final String ACTION_RECEIVE_DISCONNECT_RED="receiveDisconnect_RED";
	public static final String ACTION_TERMINAL_BT_SETTING_TURN_OFF="terminalBTSettingTurnOff";
	public static final String ACTION_TERMINAL_BT_SETTING_TURN_ON="terminalBTSettingTurnOn";
	public static final String ACTION_TARGET_FIRMWAREUP_CAMERA="targetFirmwareUpCamera";

	/**
	 * ACTION_LAUNCH_FROM_RESERVED_RECEIVE_IN_SERVICE has a value that starts with an upper-case
	 * letter. Exact matching means a lowerCamel spelling would not match it.
	 */
	public static final String ACTION_LAUNCH_FROM_INITIALIZED_ACTIVITY = "launchFromInitializedActivity";
	public static final String ACTION_LAUNCH_FROM_RESERVED_RECEIVE_IN_SERVICE = "ReservedReceiveInService";
	public static final String ACTION_RECEIVE_RESERVED_PHOTO_RECEIVER="receiveReservedPhotoReceiver";
	public static final String ACTION_RECEIVE_RESERVED_PHOTORECEIVE_STATE_ON_FROM_OTHER_CAMERA="receiveReservedPhotoReceiveStateOnFromOtherCamera";
	public static final String ACTION_RECEIVE_RESERVED_PHOTORECEIVE_STATE_OFF_FROM_OTHER_CAMERA="receiveReservedPhotoReceiveStateOffFromOtherCamera";


	/**
	 * The value ends in "Date" although the constant name does not.
	 */
	public static final String ACTION_RECEIVE_UPDATE_LOCATIONSYNC="updateLocationSyncDate";
	public static final String ACTION_NOTIFY_FUNCTION_LAUNCH_REQUEST = "notifyFunctionLaunchRequest";

	public static final String ACTION_SETUP_SERVICE = "actionSetupService";

	/**
	 * The two shooting values differ only in their last part, S2 versus S0. A typo there would
	 * silently swap one action for the other.
	 */
	public static final String ACTION_SHOOTING_S1_S2 = "shooting_S1_S2";
	public static final String ACTION_SHOOTING_S1_S0 = "shooting_S1_S0";
	public static final String ACTION_MOVIE_REQUEST = "movieRequest";
	public static final String ACTION_FWUPDATE_REQUEST = "fwUpdateRequest";
	public static final String ACTION_NOTIFY_FWUPDATE_STATE = "notifyFWUpdateState";
	public static final String ACTION_NOTIFY_SMARTPHONE_NAME = "notifySmartPhoneName";

	public static final String ACTION_REGISTER_WIFI_CAMERA = "registerWifiCamera";

	/**
	 * ACTION_RECEIVE_DISCONNECT ("receiveDisconnect") and ACTION_RECEIVE_DISCONNECT_RED
	 * ("receiveDisconnect_RED") are separate values and never match each other.
	 */
	public static final String ACTION_RECEIVE_CONNECT = "receiveConnect";
	public static final String ACTION_RECEIVE_DISCONNECT = "receiveDisconnect";
	public static final String ACTION_RECEIVE_WLAN_CONNECTABLE_STATE = "receiveWLANConnectableState";

	public static final String ACTION_RECEIVE_PAIRING_COMPLETED = "receivePairingCompleted";
	public static final String ACTION_RECEIVE_RECONNECT_COMPLETED = "receiveReconnectCompleted";


	public static final String ACTION_CHANGE_AUTO_TRANSFER = "changeAutoTransfer";
	public static final String ACTION_CHANGE_CONNECT_CAMERA ="changeConnectCamera";

	/**
	 * This constant has no ACTION_ prefix but is otherwise declared like the others.
	 */
	public static final String GET_CAMERADATA = "getCameraData";

	/**
	 * Three query actions, each value starting with "get".
	 */
	public static final String ACTION_GET_CONNECTED_CAMERA = "getConnectedCamera";
	public static final String ACTION_GET_DETECTED_CAMERA = "getDetectedCamera";
	public static final String ACTION_GET_PAIRING_CAMERA = "getPairingCamera";

	public static final String ACTION_DISCONNECT_CAMERA = "disconnectCamera";

	/**
	 * Connection and pairing actions. ACTION_PAIRING_REGIST ("pairingRegister") and
	 * ACTION_PAIRING_REGIST_RED ("pairingRegisterRED") are distinct values.
	 */
	public static final String ACTION_TARGET_CONNECT_CAMERA="targetConnectCamera";
	public static final String ACTION_RECONNECT_CAMERA = "reconnectCamera";
	public static final String ACTION_REMOVE_PAIRING = "removePairing";
	public static final String ACTION_REMOVE_PAIRING_ALL = "removePairingAll";
	public static final String ACTION_STOP_PAIRING = "stopPairing";
	public static final String ACTION_PAIRING_REGIST = "pairingRegister";

	/**
	 * "OpenApp" starts with an upper-case letter, like the ReservedReceiveInService value above.
	 */
	public static final String ACTION_OPEN_APP = "OpenApp";
	public static final String ACTION_RECEIVE_UPDATE_AP = "updateAPState";
	public static final String ACTION_RECEIVE_UPDATE_TRANSFER = "updateTransferState";
	public static final String ACTION_RECEIVE_UPDATE_CONNECTABLE = "updateConnectableState";
	public static final String ACTION_RECEIVE_UPDATE_DATESYNC = "updateDateSyncState";

	/**
	 * These six values have no ACTION_ prefix in their names. Each value starts with
	 * "reservedPhotoReceiver" and differs only in its last word.
	 */
	public static final String RESERVED_PHOTORECEIVER_OPEN_FAILED = "reservedPhotoReceiverOpenFailed";
	public static final String RESERVED_PHOTORECEIVER_OPEN_RETRY = "reservedPhotoReceiverOpenRetry";
	public static final String RESERVED_PHOTORECEIVER_START = "reservedPhotoReceiverStart";
	public static final String RESERVED_PHOTORECEIVER_FINISH = "reservedPhotoReceiverFinish";
	public static final String RESERVED_PHOTORECEIVER_CLOSE = "reservedPhotoReceiverClose";
	public static final String RESERVED_PHOTORECEIVER_OBJECT_COUNT = "reservedPhotoReceiverObjectCount";


}
