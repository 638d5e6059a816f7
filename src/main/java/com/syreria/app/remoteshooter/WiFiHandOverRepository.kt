/*
 * Process-wide handover state shared by WiFiHandOverService, its network callbacks and the
 * activities. It holds the SSID, BSSID and passphrase used to build the Wi-Fi request and the
 * network that matched. Its StateFlow flags are set by callers, then collected by the service and
 * reset to false once handled.
 */
package com.syreria.app.remoteshooter

import android.net.Network
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

object WiFiHandOverRepository {
    val scope = CoroutineScope(Job() + Dispatchers.IO)

    var targetSSID: String? = null
    var retryCount = 0
    var isKillService = false
    const val retryCountForHandover = 3   //最大何回retryを行うかの設定値
    var handOverState = MutableStateFlow<HandOverState>(HandOverState.NotHandOver)
    var bStopWifiHandover = MutableStateFlow(false)
    var bStartWifiHandover = MutableStateFlow(false)
    var bCancelWifiHandover = MutableStateFlow(false)

    var connectSSID = ""
    var targetPassPhrase = ""

    var targetMacAddress = ""

    var targetNetwork: Network? = null

    var isCanceled = false
    var isPatternLiteral = false
    var bNotStopSelf = false


}
