package com.syreria.app.remoteshooter

/**
 * Process-wide singleton, so these values outlive any single MainActivity instance.
 */
object MainActivityRepository {
    // MainActivity における Dialog 表示用 ( 機能制限ダイアログ, Error ダイアログ )
    var isShowFailedHandOverDialog: Boolean = false
    // Wi-Fi スタンバイしているカメラ情報オブジェクト
    var pairingCameraObj: ArrayList<BTCameraData>? = null
    // 接続中の Wi-Fi SSID
    var cameraSSID: String? = ""
    // MainActivity Fragment 表示モード
    var viewMode = MainActivity.ViewMode.TOPMENU
    // 選択された機能
    var functionType = 0
    // MainActivity の状態
    var mainActivityState = MainActivityState.Main

}
