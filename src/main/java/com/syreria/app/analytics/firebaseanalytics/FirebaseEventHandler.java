/*
 * Builds analytics events about the connected camera and lens and sends them through
 * FirebaseHelper. createFirebaseKeyInfo makes a FirebaseKeyInfo with five fields: camera product,
 * firmware, lens name, lens firmware and registration type. It also stores those five as user
 * properties. Every send method copies the same five fields into a Bundle, adds one event-specific
 * key and value, and logs it under one of three category names. Image counts, video counts and a
 * compression flag build up through the add and set methods, and the three photo-report methods
 * clear them after each call. Call setRegProductName before building a key info for the "not set"
 * case, because the constructor falls back to that stored name.
 */
package com.syreria.app.analytics.firebaseanalytics;

import android.os.Bundle;

import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.RemoteshooterApplication;

public class FirebaseEventHandler {
    // Category Name
    static String CATEGORY_BLE_PARING_INFO = "BleParingInfo";
    /**
     * Category names become the Firebase event names passed to FirebaseHelper.logEvent; pairing,
     * remote-control and dialog events each use their own.
     */
    static String CATEGORY_CAMERAREMOTE_INFO = "CameraRemoteInfo";
    static String CATEGORY_XAPP_INTORODUCTION_DIALOG_INFO = "XappIntroductionDialogInfo";

    // Key Name
    static final String CAMERA_PRODUCT_NAME = "CAMERA_PRODUCT_NAME";
    static final String CAMERA_FW_VERSION = "CAMERA_FW_VERSION";
    static final String LENSE_PRODUCT_NAME = "LENSE_PRODUCT_NAME";
    static final String LENSE_FW_VERSION = "LENSE_FW_VERSION";
    static final String CAMERA_REG_TYPE = "CAMERA_REG_TYPE";

    static final String FW_DOWNLOAD_COMPLTE = "FW_DOWNLOAD_COMPLTE";
    static final String FW_TRANSFER_COMPLTE = "FW_TRANSFER_COMPLTE";

    static final String CAMER_PAIRING = "CAMER_PAIRING";
    static final String CAMERA_CONNECT = "CAMERA_CONNECT";
    static final String CR_ERROR = "CR_ERROR";
    static final String REGISTER_MY_CAMERA = "REGISTER_MY_CAMERA";
    static final String EVENT_ACTION = "EVENT_ACTION";

    /**
     * Running totals filled by addReceivedImageNum, addReceivedVideoNum and set3MCompressionON,
     * and read and zeroed by the three photo-report methods. Two of those methods zero
     * receivedVideoNum without reporting it.
     */
    static int receivedImageNum;
    static int receivedVideoNum;
    static boolean is3MCompressionON;

    // 登録されたカメラ名
    static String regCameraProductName = "";

    /**
     * Used as Bundle keys whose value is the running tap count for that button and screen.
     */
    private static final String EVENT_TAPPED_INSTALL_PAIRING = "TAPPED_INSTALL_PAIRING";
    private static final String EVENT_TAPPED_NOT_INSTALL_PAIRING = "TAPPED_NOT_INSTALL_PAIRING";
    private static final String EVENT_TAPPED_INSTALL_RECONNECT = "TAPPED_INSTALL_RECONNECT";
    private static final String EVENT_TAPPED_NOT_INSTALL_RECONNECT = "TAPPED_NOT_INSTALL_RECONNECT";

    private static final String EVENT_DISPLAY_SCREEN = "DIALOG_SCREEN_INFO";
    private static final String EVENT_DISPLAY_DIALOG = "DISPLAY_DIALOG_INFO";

    private static final String DISPLAY_PAIRING_SELECT_CAMERA = "DISPLAY_PAIRING_SELECT_CAMERA";
    private static final String DISPLAY_PAIRING_XAPP_DIALOG = "DISPLAY_PAIRING_XAPP_DIALOG";
    private static final String DISPLAY_RECONNECT_BLUETOOTH = "DISPLAY_RECONNECT_BLUETOOTH";
    private static final String DISPLAY_RECONNECT_XAPP_DIALOG = "DISPLAY_RECONNECT_XAPP_DIALOG";

    /**
     * Only PAIRING_SELECT_CAMERA is compared against activityName; any other name, this one
     * included, takes the reconnect branch in the dialog methods.
     */
    private static final String PAIRING_SELECT_CAMERA = "SelectCameraActivity";
    private static final String RECONNECT_BLUETOOTH = "MainActivity";

    /**
     * Tap counters are incremented before sending, so the first tap reports "1". Nothing in this
     * class resets them.
     */
    static int tappedInstallPairing;
    static int tappedNotInstallPairing;
    static int tappedInstallReconnect;
    static int tappedNotInstallReconnect;

    /**
     * The stored name replaces the current product name when the caller passes the "not set"
     * label. A null or empty value here becomes "NotRegistered" in the key info.
     */
    public static void setRegProductName(String productName) {
        regCameraProductName = productName;
    }

    /**
     * Pushes each resolved field as a user property so later events carry the same camera context.
     * The properties are dropped silently if FirebaseHelper has no instance yet.
     */
    public static FirebaseKeyInfo createFirebaseKeyInfo(String productName, String fwVersion, String lenseName, String lenseVersion, int bindId) {
        FirebaseKeyInfo k = new FirebaseKeyInfo(productName, fwVersion, lenseName, lenseVersion, bindId);

        // 登録カメラ設定
        FirebaseHelper.setUserProperty(CAMERA_PRODUCT_NAME, k.cameraProductName);

        // 現在のカメラ設定
        FirebaseHelper.setUserProperty(CAMERA_FW_VERSION, k.cameraFWVersion);
        FirebaseHelper.setUserProperty(LENSE_PRODUCT_NAME, k.lenseProductName);
        FirebaseHelper.setUserProperty(LENSE_FW_VERSION, k.lenseFWVersion);
        FirebaseHelper.setUserProperty(CAMERA_REG_TYPE, k.cameraRegisterType);
        return k;
    }

    /**
     * Snapshot of camera and lens details that every send method reads. Each string field is
     * either real text or "NotRegistered", never null or empty, after construction.
     */
    public static class FirebaseKeyInfo {
        final String notRegisteredInfo = "NotRegistered";
        final String cameraRegisterTypeBLE = "CAMERA_REG_TYPE_BLE";
        final String cameraRegisterTypeWiFi = "CAMERA_REG_TYPE_WLAN";
        // カメラ設定なしの場合
        final String cameraRegisterTypeWiFiNC = "CAMERA_REG_TYPE_WLAN_NC";

        String cameraProductName = "";
        String cameraFWVersion = "";
        String lenseProductName = "";
        String lenseFWVersion = "";
        String cameraRegisterType = "";

        FirebaseKeyInfo(String productName, String fwVersion, String lenseName, String lenseVersion, int bindId) {
            // The localized "not set" label marks that no camera is configured. For example, if
            // productName equals that label and regCameraProductName is empty, cameraProductName
            // becomes "NotRegistered".
            boolean isNoProduct = RemoteshooterApplication.getRemoteshooterApplicationContext().getResources().getString(R.string.M_MSG_TOP_NO_SET).equals(productName);
            if (isNoProduct) {
                this.cameraProductName = getRegisterValue(FirebaseEventHandler.regCameraProductName);
            } else {
                this.cameraProductName = getRegisterValue(productName);
            }
            this.cameraFWVersion = getRegisterValue(fwVersion);
            this.lenseProductName = getRegisterValue(lenseName);
            this.lenseFWVersion = getRegisterValue(lenseVersion);
            // Computed last because it needs isNoProduct, which overrides bindId.
            this.cameraRegisterType = getRegisterCameraType(bindId, isNoProduct);
        }

        /**
         * Maps null or "" to the placeholder. For example, a null fwVersion is stored as
         * "NotRegistered", and "1.10" is kept as is.
         */
        String getRegisterValue(String text) {
            // 値がない場合はNotRegisteredをセット
            return text == null || text.length() == 0 ? notRegisteredInfo : text;
        }

        String getRegisterCameraType(int bindId, boolean isNoProduct) {

            // カメラの設定がない場合
            if (isNoProduct) {
                return cameraRegisterTypeWiFiNC;
            }
            // A non-negative bindId means BLE registration and a negative one means WLAN. For
            // example, 0 gives CAMERA_REG_TYPE_BLE and -1 gives CAMERA_REG_TYPE_WLAN; the "not
            // set" case returns WLAN_NC before this test.
            return (bindId >= 0) ? cameraRegisterTypeBLE : cameraRegisterTypeWiFi;
        }

        /**
         * Compares the product name as stored after the constructor's substitution, not the
         * caller's original argument, against the "not set" label.
         */
        boolean isUseNoProductCamera() {
            return RemoteshooterApplication.getRemoteshooterApplicationContext().getResources().getString(R.string.M_MSG_TOP_NO_SET).equals(cameraProductName);
        }
    }

    /**
     * Reports only the image count, choosing the 3MON or 3MOFF key from the flag. For example,
     * after addReceivedImageNum(3) and set3MCompressionON(true), it sends
     * PHOTORECEIVER_NUM_STILLIMG_3MON = "3". A zero count sends nothing, but all three values are
     * still cleared.
     */
    public static void sendPhotoReceiverInfo(FirebaseKeyInfo k) {
        String photoViewerInfo;
        int num = receivedImageNum;
        if (num != 0) {
            if (is3MCompressionON) {
                photoViewerInfo = "PHOTORECEIVER_NUM_STILLIMG_3MON";
            } else {
                photoViewerInfo = "PHOTORECEIVER_NUM_STILLIMG_3MOFF";
            }
            sendReceivecImageNumInfo(k, photoViewerInfo, num);
        }

        receivedImageNum = 0;
        receivedVideoNum = 0;
        is3MCompressionON = false;
    }

    /**
     * Can log two separate events, one for images and one for videos. Each is skipped when its
     * count is zero, and the totals are cleared afterwards in every case.
     */
    public static void sendPhotoViewerInfo(FirebaseKeyInfo k) {
        String key;
        int num;

        num = receivedImageNum;
        if (num != 0) {
            if (is3MCompressionON) {
                key = "PHOTOVIEWER_NUM_STILLIMG_3MON";
            } else {
                key = "PHOTOVIEWER_NUM_STILLIMG_3MOFF";
            }
            sendReceivecImageNumInfo(k, key, num);
        }

        num = receivedVideoNum;
        if (num != 0) {
            key = "PHOTOVIEWER_NUM_MOVIE";
            sendReceivecImageNumInfo(k, key, num);
        }

        receivedImageNum = 0;
        receivedVideoNum = 0;
        is3MCompressionON = false;
    }

    /**
     * Same flow as sendPhotoReceiverInfo, but with the RESERVED_RECEIVER key prefix.
     */
    public static void sendReservedPhotoReceiverInfo(FirebaseKeyInfo k) {
        String key;
        int num = receivedImageNum;
        if (num != 0) {
            if (is3MCompressionON) {
                key = "RESERVED_RECEIVER_NUM_STILLIMG_3MON";
            } else {
                key = "RESERVED_RECEIVER_NUM_STILLIMG_3MOFF";
            }
            sendReceivecImageNumInfo(k, key, num);
        }

        receivedImageNum = 0;
        receivedVideoNum = 0;
        is3MCompressionON = false;
    }

    /**
     * Shared builder for count events. The number travels as a decimal string under the chosen
     * key, in the CameraRemoteInfo category.
     */
    static void sendReceivecImageNumInfo(FirebaseKeyInfo k, String key, int num) {
        String numStr = String.valueOf(num);
        Bundle bundle = new Bundle();
        bundle.putString(CAMERA_PRODUCT_NAME, k.cameraProductName);
        bundle.putString(CAMERA_FW_VERSION, k.cameraFWVersion);
        bundle.putString(LENSE_PRODUCT_NAME, k.lenseProductName);
        bundle.putString(LENSE_FW_VERSION, k.lenseFWVersion);
        bundle.putString(CAMERA_REG_TYPE, k.cameraRegisterType);
        bundle.putString(key, numStr);
        FirebaseHelper.logEvent(CATEGORY_CAMERAREMOTE_INFO, bundle);
    }

    /**
     * The caller's result string is sent unchanged as the value of FW_DOWNLOAD_COMPLTE.
     */
    public static void sendFWDownloadComplete(FirebaseKeyInfo k, String result) {
        sendFWInfo(k, FW_DOWNLOAD_COMPLTE, result);
    }

    public static void sendFWTransferComplete(FirebaseKeyInfo k, String result) {
        sendFWInfo(k, FW_TRANSFER_COMPLTE, result);
    }

    // カメラファームウェアアップデートの結果配信
    static void sendFWInfo(FirebaseKeyInfo k, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(CAMERA_PRODUCT_NAME, k.cameraProductName);
        bundle.putString(CAMERA_FW_VERSION, k.cameraFWVersion);
        bundle.putString(LENSE_PRODUCT_NAME, k.lenseProductName);
        bundle.putString(LENSE_FW_VERSION, k.lenseFWVersion);
        bundle.putString(CAMERA_REG_TYPE, k.cameraRegisterType);
        bundle.putString(key, value);
        FirebaseHelper.logEvent(CATEGORY_CAMERAREMOTE_INFO, bundle);
    }

    /**
     * Start and success share the CAMER_PAIRING key and differ only in value, so both appear under
     * one parameter in analytics.
     */
    public static void sendCameraParingStart(FirebaseKeyInfo k) {
        String key = CAMER_PAIRING;
        String value = "START_CAMER_PAIRING";
        sendParingInfo(k, key, value);
    }

    public static void sendCameraParingSuccess(FirebaseKeyInfo k) {
        String key = CAMER_PAIRING;
        String value = "SUCCESS_CAMER_PAIRING";
        sendParingInfo(k, key, value);
    }

    // ペアリング結果
    static void sendParingInfo(FirebaseKeyInfo k, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(CAMERA_PRODUCT_NAME, k.cameraProductName);
        bundle.putString(CAMERA_FW_VERSION, k.cameraFWVersion);
        bundle.putString(LENSE_PRODUCT_NAME, k.lenseProductName);
        bundle.putString(LENSE_FW_VERSION, k.lenseFWVersion);
        bundle.putString(CAMERA_REG_TYPE, k.cameraRegisterType);
        bundle.putString(key, value);
        // Pairing events are the only ones logged under the BleParingInfo category.
        FirebaseHelper.logEvent(CATEGORY_BLE_PARING_INFO, bundle);
    }


    /**
     * The connection events all use the CAMERA_CONNECT key. The value encodes the transport (BLE
     * or WLAN) and the stage: the app was found, association failed, or the session failed to
     * open.
     */
    public static void sendFindBleCameraApp(FirebaseKeyInfo k) {
        String key = CAMERA_CONNECT;
        String value = "FIND_BLE_CAMERA_APP";
        sendConnectionInfo(k, key, value);

    }

    public static void sendFailedAssosiatedAPBLECamera(FirebaseKeyInfo k) {
        String key = CAMERA_CONNECT;
        String value = "FAILED_ASSOCIATED_BLE_CAMERA";
        sendConnectionInfo(k, key, value);
    }

    public static void sendFailedOpenSessionBLECamera(FirebaseKeyInfo k) {
        String key = CAMERA_CONNECT;
        String value = "FAILED_OPEN_SESSION_BLE_CAMERA";
        sendConnectionInfo(k, key, value);

    }

    public static void sendFindWLANCameraApp(FirebaseKeyInfo k) {
        String key = CAMERA_CONNECT;
        String value = "FIND_WLAN_CAMERA_APP";
        sendConnectionInfo(k, key, value);
    }

    public static void sendFailedAssosiatedAPWLANCamera(FirebaseKeyInfo k) {
        String key = CAMERA_CONNECT;
        String value = "FAILED_ASSOCIATED_WLAN_CAMERA";
        sendConnectionInfo(k, key, value);
    }

    public static void sendFailedOpenSessionWLANCamera(FirebaseKeyInfo k) {
        String key = CAMERA_CONNECT;
        String value = "FAILED_OPEN_SESSION_WLAN_CAMERA";
        sendConnectionInfo(k, key, value);
    }

    /**
     * Timeout errors reuse the connection builder under the CR_ERROR key instead of
     * CAMERA_CONNECT.
     */
    public static void sendPhotoReceiverTimeoutError(FirebaseKeyInfo k) {
        String key = CR_ERROR;
        String value = "CAMERA_TIMEOUT_PHOTORECEIVER";
        sendConnectionInfo(k, key, value);
    }

    public static void sendLiveViewTimeoutError(FirebaseKeyInfo k) {
        String key = CR_ERROR;
        String value = "CAMERA_TIMEOUT_LIVEVIEW";
        sendConnectionInfo(k, key, value);
    }

    /**
     * Same five context fields plus one key and value, logged in CameraRemoteInfo.
     */
    static void sendConnectionInfo(FirebaseKeyInfo k, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(CAMERA_PRODUCT_NAME, k.cameraProductName);
        bundle.putString(CAMERA_FW_VERSION, k.cameraFWVersion);
        bundle.putString(LENSE_PRODUCT_NAME, k.lenseProductName);
        bundle.putString(LENSE_FW_VERSION, k.lenseFWVersion);
        bundle.putString(CAMERA_REG_TYPE, k.cameraRegisterType);
        bundle.putString(key, value);
        FirebaseHelper.logEvent(CATEGORY_CAMERAREMOTE_INFO, bundle);
    }

    /**
     * Registration events always use the fixed REGISTER_MY_CAMERA key, so callers pass only the
     * value.
     */
    public static void sendMyCameraRegisterStart(FirebaseKeyInfo k) {
        String value = "START_REGISTER_MY_CAMERA";
        sendRegisterMyCameraInfo(k, value);
    }

    public static void sendMyCameraRegisterSuccess(FirebaseKeyInfo k) {
        String value = "SUCCESS_REGISTER_MY_CAMERA";
        sendRegisterMyCameraInfo(k, value);
    }

    static void sendRegisterMyCameraInfo(FirebaseKeyInfo k, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(CAMERA_PRODUCT_NAME, k.cameraProductName);
        bundle.putString(CAMERA_FW_VERSION, k.cameraFWVersion);
        bundle.putString(LENSE_PRODUCT_NAME, k.lenseProductName);
        bundle.putString(LENSE_FW_VERSION, k.lenseFWVersion);
        bundle.putString(CAMERA_REG_TYPE, k.cameraRegisterType);
        bundle.putString(REGISTER_MY_CAMERA, value);
        FirebaseHelper.logEvent(CATEGORY_CAMERAREMOTE_INFO, bundle);
    }

    public static void sendLaunchMiniLinkAppAction(FirebaseKeyInfo k) {
        String value = "LAUNCH_MINI_LINK_APP";
        sendEventActionInfo(k, value);
    }

    /**
     * The early return needs both conditions. regCameraProductName starts as "", so it returns
     * early only after setRegProductName(null). In every other case the event is sent.
     */
    static void sendEventActionInfo(FirebaseKeyInfo k, String value) {
        // 有効カメラがなく、登録カメラ名もない場合は送信しない
        if (k.isUseNoProductCamera()) {
            if (regCameraProductName == null) {
                return;
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString(CAMERA_PRODUCT_NAME, k.cameraProductName);
        bundle.putString(CAMERA_FW_VERSION, k.cameraFWVersion);
        bundle.putString(LENSE_PRODUCT_NAME, k.lenseProductName);
        bundle.putString(LENSE_FW_VERSION, k.lenseFWVersion);
        bundle.putString(CAMERA_REG_TYPE, k.cameraRegisterType);
        bundle.putString(EVENT_ACTION, value);
        FirebaseHelper.logEvent(CATEGORY_CAMERAREMOTE_INFO, bundle);
    }

    /**
     * Adds to the batch total with no check on n. The sum follows int arithmetic and is reported
     * and cleared by the next photo-report call.
     */
    public static void addReceivedImageNum(int n)
    {
        receivedImageNum += n;
    }

    /**
     * Applies to the whole batch. The last value set before a report picks the 3MON or 3MOFF key
     * for every counted image.
     */
    public static void set3MCompressionON(boolean bon)
    {
        is3MCompressionON = bon;
    }

    public static void addReceivedVideoNum(int n)
    {
        receivedVideoNum += n;
    }

    /**
     * activityName must not be null, since equals is called on it. "SelectCameraActivity" gives
     * the pairing value, and any other name gives the reconnect value.
     */
    public static void sendDialogScreenInfo(FirebaseKeyInfo k, String activityName) {

        String value;
        if (activityName.equals(PAIRING_SELECT_CAMERA)) {
            value = DISPLAY_PAIRING_SELECT_CAMERA;
        } else {
            value = DISPLAY_RECONNECT_BLUETOOTH;
        }
        sendEventXappIntroductionActionInfo(k, EVENT_DISPLAY_SCREEN, value);
    }

    public static void sendDisplayDialogInfo(FirebaseKeyInfo k, String activityName) {

        String value;
        if (activityName.equals(PAIRING_SELECT_CAMERA)) {
            value = DISPLAY_PAIRING_XAPP_DIALOG;
        } else {
            value = DISPLAY_RECONNECT_XAPP_DIALOG;
        }
        sendEventXappIntroductionActionInfo(k, EVENT_DISPLAY_DIALOG, value);
    }


    /**
     * Picks one of four counters from the install choice and the screen, then increments and sends
     * it. For example, a second install tap on the pairing screen sends TAPPED_INSTALL_PAIRING =
     * "2".
     */
    public static void sendTappedDialogButtonInfo(FirebaseKeyInfo k, String activityName, boolean install) {

        String key;
        String value;
        int num;

        // インストールする
        if (install) {
            if (activityName.equals(PAIRING_SELECT_CAMERA)) {
                key = EVENT_TAPPED_INSTALL_PAIRING;
                num = tappedInstallPairing + 1;
                tappedInstallPairing = num;
            } else {
                key = EVENT_TAPPED_INSTALL_RECONNECT;
                num = tappedInstallReconnect + 1;
                tappedInstallReconnect = num;
            }
        }
        // インストールしない
        else {
            if (activityName.equals(PAIRING_SELECT_CAMERA)) {
                key = EVENT_TAPPED_NOT_INSTALL_PAIRING;
                num = tappedNotInstallPairing + 1;
                tappedNotInstallPairing = num;
            } else {
                key = EVENT_TAPPED_NOT_INSTALL_RECONNECT;
                num = tappedNotInstallReconnect + 1;
                tappedNotInstallReconnect = num;
            }
        }

        // The count is sent as a string, matching the other count events.
        value = String.valueOf(num);

        sendEventXappIntroductionActionInfo(k, key, value);
    }

    /**
     * Dialog and screen events are the only ones logged under the XappIntroductionDialogInfo
     * category.
     */
    static void sendEventXappIntroductionActionInfo(FirebaseKeyInfo k, String key, String value) {

        Bundle bundle = new Bundle();
        bundle.putString(CAMERA_PRODUCT_NAME, k.cameraProductName);
        bundle.putString(CAMERA_FW_VERSION, k.cameraFWVersion);
        bundle.putString(LENSE_PRODUCT_NAME, k.lenseProductName);
        bundle.putString(LENSE_FW_VERSION, k.lenseFWVersion);
        bundle.putString(CAMERA_REG_TYPE, k.cameraRegisterType);

        bundle.putString(key, value);
        FirebaseHelper.logEvent(CATEGORY_XAPP_INTORODUCTION_DIALOG_INFO, bundle);
    }

}
