/*
 * String keys for Intent data about a camera detected over BLE, plus the Play Store package and
 * this app's store-page address for opening its listing.
 */
package com.syreria.app.remoteshooter.common

/** Constants - Intent Action  */
const val BLE_DETECTED_CAMERA_NAME = "BLEDetectedCamera"
const val BLE_DETECTED_CAMERA_ADDRESS = "BLEDetectedCameraAddress"
const val BLE_DETECTED_CAMERA_PRODUCT_NAME = "BLEDetectedCameraProductName"
const val BLE_DETECTED_CAMERA_SERIAL_NUMBER = "BLEDetectedCameraSerialNumber"
const val BLE_DETECTED_CAMERA_SUPPORTED_RED_FW = "BLEDetectedCameraSupportedRED"
const val BLE_DETECTED_SELECT_INVALID_CAMERA = "BLEDetectedSelectInvalidCamera"

/** Constants - PlayStore  */
const val PLAY_STORE_INTENT_PKG = "com.android.vending"
const val PLAY_STORE_URL_CAMERA_REMOTE =
    "https://play.google.com/store/apps/details?id=com.syreria.app.remoteshooter"
