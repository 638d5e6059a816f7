/*
 * The four states of a Wi-Fi hand-over, exposed through WiFiHandOverRepository.handOverState.
 */
package com.syreria.app.remoteshooter

enum class HandOverState {
    NotHandOver,             // ハンドオーバーされていない状態
    DuringHandOver,          // ハンドオーバー中の状態
    HandOverComplete,        // ハンドオーバーできた状態
    HandOverUnavailable      // ハンドオーバーができない状態
}
