package com.syreria.app.remoteshooter

/**
 * Kinds of pending permission request held in PermissionRepository; NoSetting means none.
 */
enum class PermissionRequestState {
    NoSetting,
    @Suppress("UNUSED")
    Album,
    /**
     * 機能画面起動のサポート
     */
    LaunchFunction,
    /**
     * 自動転送設定 (オブジェクト取得準備設定)
     */
    AutoTransfer,
}
