/*
 * Keeps process-wide data about a pending permission request, so the code that asks for permission
 * and the code that acts on the result can share it. setLaunchFunction and setAutoTransfer each
 * set the request kind together with the data that kind needs. isEqualPermissionRequestState tests
 * the kind, and clearPermissionRequestState resets it. That reset leaves isShowSystemDialog
 * untouched.
 */
package com.syreria.app.remoteshooter

object PermissionRepository {
    // Permission 要求状態
    var permissionRequestState = PermissionRequestState.NoSetting
    // 起動する機能種別
    var wlanFunctionType = 0
    // MainActivity の自動起動対応
    var isAutoStart = false
    // 連携先カメラ情報
    var btCamera: BTCamera? = null
    // 自動転送ファイル取得中カメラ情報
    var btTransferCamera: BTCamera? = null
    // Pin code 通知カメラ接続時にセット
    var notifyShortSerialNumber: String? = null
    /**
     * Set only by setLaunchFunction and cleared by clearPermissionRequestState.
     */
    var currentSerial: String? = null
    /**
     * システムダイアログ表示時 true
     */
    var isShowSystemDialog = false

    fun isEqualPermissionRequestState(state: PermissionRequestState): Boolean {
        return permissionRequestState == state
    }

    fun clearPermissionRequestState() {
        permissionRequestState = PermissionRequestState.NoSetting
        wlanFunctionType = 0
        isAutoStart = false
        btCamera = null
        btTransferCamera = null
        notifyShortSerialNumber = null
        currentSerial = null
    }

    /**
     * btCamera and btTransferCamera keep whatever values they had before.
     */
    fun setLaunchFunction(wlanFunctionType: Int, isAutoStart: Boolean, currentSerial: String) {
        permissionRequestState = PermissionRequestState.LaunchFunction
        this@PermissionRepository.wlanFunctionType = wlanFunctionType
        this@PermissionRepository.isAutoStart = isAutoStart
        this@PermissionRepository.currentSerial = currentSerial
    }

    /**
     * 自動転送機能のための Permission 要求状態をセット
     * @param btCamera Bluetooth 接続されている Camera 情報
     */
    fun setAutoTransfer(btCamera: BTCamera) {
        // wlanFunctionType, isAutoStart and currentSerial keep their earlier values, so call the
        // reset first if they must be cleared.
        permissionRequestState = PermissionRequestState.AutoTransfer
        this@PermissionRepository.btCamera = btCamera
    }
}
