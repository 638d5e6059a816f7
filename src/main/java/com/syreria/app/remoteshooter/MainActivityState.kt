package com.syreria.app.remoteshooter

/**
 * Main is the initial value of MainActivityRepository.mainActivityState.
 */
enum class MainActivityState {
    // init 直後
    Main,
    /**
     * Camera との接続を中断しアプリ外の Activity 起動している
     */
    OtherActivity,
    /**
     * Dialog 表示状態
     */
    Dialog,
    /**
     * ファーム更新ダイアログが表示中
     */
    UpdateDialog,
    /**
     * リモートリリース機能を起動中
     */
    RemoteRelease,
    /**
     * ファイル転送機能を起動中
     */
    HandOver,
    /**
     * 自動転送機能を起動中
     */
    AutoTransfer,
    /**
     * 自動転送終了後
     */
    AutoTransferEnd,
    /**
     * アプリ強制終了
     */
    Killed
}
