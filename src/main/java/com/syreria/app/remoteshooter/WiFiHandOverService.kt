/*
 * Foreground service that asks ConnectivityManager for a peer-to-peer Wi-Fi network to a camera
 * and binds the whole process to it once it becomes available. Callers drive it through the
 * StateFlow flags in WiFiHandOverRepository: three collectors started in onCreate react to start,
 * stop and cancel requests. onStartCommand also starts one request after posting the notification.
 * startWifiHandover builds the request from the repository's SSID prefix, BSSID and passphrase.
 * The network callback records the matching network, publishes HandOverState changes and tears the
 * request down through unregisterNetwork.
 */
package com.syreria.app.remoteshooter

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.IBinder
import android.os.PatternMatcher
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.syreria.app.remoteshooter.common.Utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.StateFlow

private const val LOG_TAG = "WiFiHandOverService"

class WiFiHandOverService : Service() {
    private var mConnectivityManager: ConnectivityManager? = null
    /**
     * Set when a reported Wi-Fi SSID matches the target; onLost uses it to tell the handed-over
     * network from others, and startWifiHandover and unregisterNetwork reset it.
     */
    var isConnectedTargetSSID = false

    /**
     * Callback of the one outstanding requestNetwork call; startWifiHandover unregisters the old
     * one before replacing it.
     */
    private var mNetworkCallback: NetworkCallback? = null
    private val localBroadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(applicationContext)
    }
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Nothing to do: being registered is enough for isActive() to report the service as running.
        }
    }

    private val bStartWifiHandover: StateFlow<Boolean>
            get() = WiFiHandOverRepository.bStartWifiHandover
    private val bStopWifiHandover: StateFlow<Boolean>
            get() = WiFiHandOverRepository.bStopWifiHandover
    private val bCancelWifiHandover: StateFlow<Boolean>
        get() = WiFiHandOverRepository.bCancelWifiHandover

    lateinit var jobStartWifiHandover: Job
    lateinit var jobStopWifiHandover: Job
    lateinit var jobCancelWifiHandover: Job

    override fun onCreate() {
        super.onCreate()
        Log.d("WiFiHandOverService", "onCreate")

        // Reset so the first cancel request after creation is acted on; the cancel collector
        // ignores later ones for this instance.
        WiFiHandOverRepository.isCanceled = false
        // These collectors run on the repository's shared scope rather than a service scope, so
        // onDestroy has to cancel them explicitly.
        jobStartWifiHandover = WiFiHandOverRepository.scope.launch {
            bStartWifiHandover.collect { value ->
                if (value) {
                    if (WiFiHandOverRepository.handOverState.value == HandOverState.NotHandOver
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ) {
                        startWifiHandover(WiFiHandOverRepository.targetSSID)
                    }
                    // Reset even when no request was made, because a StateFlow does not emit a
                    // value equal to its current one; leaving it true would swallow the next start
                    // request.
                    WiFiHandOverRepository.bStartWifiHandover.value = false
                }
            }
        }

        jobStopWifiHandover = WiFiHandOverRepository.scope.launch {
            bStopWifiHandover.collect { value ->
                if (value) {
                    // Drops the request but keeps the service running and keeps targetSSID, so a
                    // later start reuses the same SSID, including a full name stored by a prefix
                    // match.
                    unregisterNetwork(false, false)
                    Utils.setNotHandOver()
                    WiFiHandOverRepository.bStopWifiHandover.value = false
                }
            }
        }

        jobCancelWifiHandover = WiFiHandOverRepository.scope.launch {
            bCancelWifiHandover.collect { value ->
                if (value && !WiFiHandOverRepository.isCanceled) {
                    WiFiHandOverRepository.isCanceled = true
                    unregisterNetwork(true, true)
                    WiFiHandOverRepository.handOverState.value =
                        HandOverState.HandOverComplete
                    WiFiHandOverRepository.bCancelWifiHandover.value = false
                }
            }
        }

        localBroadcastManager.unregisterReceiver(broadcastReceiver)
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_SERVICE_PING)
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter)
    }

    override fun onDestroy() {
        Log.d("WiFiHandOverService", "onDestroy")
        super.onDestroy()
        WiFiHandOverRepository.bNotStopSelf = false
        unregisterNetwork(true, true)
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
        // Blocks the calling thread until all three collectors are cancelled and finished, so none
        // of them reacts to a flag after teardown.
        runBlocking {
            launch {
                jobStartWifiHandover.cancelAndJoin()
                jobStopWifiHandover.cancelAndJoin()
                jobCancelWifiHandover.cancelAndJoin()
            }.join()
        }
    }

    /**
     * Runs on every start command; creating a channel whose ID already exists does not add a
     * second channel.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Wi-Fi in use notification",
            NotificationManager.IMPORTANCE_HIGH)
            .apply {
                enableLights(true)
                setLightColor(Color.RED)
                enableVibration(true)
                description = "Notify that Wi-Fi is in use for communication with the camera."
            }
        val mNM = applicationContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNM.createNotificationChannel(channel)

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()
        val appName = resources.getString(R.string.app_fullname)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ico_service)
            .setContentTitle(String.format(resources.getString(R.string.M_TITLE_WIFIHANDOVERSERVICE), appName))
            .setContentText(resources.getString(R.string.M_MSG_WIFIHANDOVERSERVICE))
            .build()

        startForeground(NOTIFICATION_ID, notification)
        val returnValue = super.onStartCommand(intent, flags, startId)

        // A fresh scope that onDestroy does not cancel; the 500 ms wait applies only when a
        // current target exists and its isSupportedFFMacAddress returns false.
        CoroutineScope(Dispatchers.IO).launch {
            if (BTManagerRepository.currentTarget != null
                && !BTManagerRepository.currentTarget!!.isSupportedFFMacAddress()
            ) {
                delay(500)
            }

            // Skipped while a handover is under way, and below Android 10, where
            // WifiNetworkSpecifier does not exist.
            if (WiFiHandOverRepository.handOverState.value == HandOverState.NotHandOver
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ) {
                startWifiHandover(WiFiHandOverRepository.targetSSID)
            }
        }

        return returnValue
    }

    override fun onBind(intent: Intent?): IBinder {
        return TODO("Not yet implemented")
    }

    /**
     * Requests a Wi-Fi network whose SSID starts with targetSSID, or with a built-in prefix when
     * it is null, optionally pinned to a BSSID and a WPA2 passphrase. The state becomes
     * DuringHandOver before anything can throw; on any exception the SSID is cleared and the
     * service stops itself.
     */
    fun startWifiHandover(targetSSID: String?) {
        try {
            WiFiHandOverRepository.handOverState.value = HandOverState.DuringHandOver

            var tmpTargetSSID: String = targetSSID ?: "FUJIFILM-"
            Log.d("WiFiHandOverService", "startWifiHandover ssid:$tmpTargetSSID")

            val specifierBuilder = WifiNetworkSpecifier.Builder().apply {
                // The request always matches by prefix, even with isPatternLiteral set; the exact
                // comparison for that mode happens in onCapabilitiesChanged.
                setSsidPattern(
                    PatternMatcher(
                        tmpTargetSSID,
                        PatternMatcher.PATTERN_PREFIX
                    )
                )
                if (WiFiHandOverRepository.targetMacAddress.isNotEmpty()) {
                    // Accepts dash-separated MAC text: "AA-BB-CC-DD-EE-FF" becomes
                    // "AA:BB:CC:DD:EE:FF"; MacAddress.fromString throws on malformed text, which
                    // ends in the catch below.
                    setBssid(
                        MacAddress.fromString(
                            WiFiHandOverRepository.targetMacAddress!!.replace(
                                "-",
                                ":"
                            )
                        )
                    )
                }
                if (WiFiHandOverRepository.targetPassPhrase.isNotEmpty()) {
                    Log.d("WiFiHandOverService", "startWifiHandover setWpa2Passphrase")
                    setWpa2Passphrase(WiFiHandOverRepository.targetPassPhrase!!)
                }
            }

            // Stores the effective prefix back so the callbacks compare against it even when the
            // default was used.
            WiFiHandOverRepository.targetSSID = tmpTargetSSID
            isConnectedTargetSSID = false
            WiFiHandOverRepository.targetNetwork = null

            val specifier = specifierBuilder.build()

            val request = NetworkRequest.Builder().run {
                addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                // A plain NetworkRequest.Builder requires internet capability by default, which a
                // network chosen by specifier need not offer.
                removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                setNetworkSpecifier(specifier)
                build()
            }

            // The first request also clears any earlier process binding, so traffic stays on the
            // default network until onAvailable binds the new one.
            if (mConnectivityManager == null) {
                mConnectivityManager =
                    getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                mConnectivityManager!!.bindProcessToNetwork(null)
            }
            mNetworkCallback?.let {
                try {
                    mConnectivityManager!!.unregisterNetworkCallback(it)
                } catch (e: Exception) {
                }
            }
            // From Android 12 the capabilities passed to a callback omit the Wi-Fi SSID unless it
            // is created with FLAG_INCLUDE_LOCATION_INFO, and the SSID check depends on it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                mNetworkCallback = ConnectivityManagerNetworkCallback31()
            else
                mNetworkCallback = ConnectivityManagerNetworkCallback()
            // The outcome arrives asynchronously: onAvailable and onCapabilitiesChanged on
            // success, onUnavailable if no matching network is obtained.
            mConnectivityManager!!.requestNetwork(request, mNetworkCallback!!)
        }
        catch (e: Exception) {
            WiFiHandOverRepository.targetSSID = null
            stopSelf()
        }
    }

    /**
     * Same body as ConnectivityManagerNetworkCallback; only the constructor flag differs, so
     * changes must go into both.
     */
    inner class ConnectivityManagerNetworkCallback31 : NetworkCallback(NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // Sends every socket the process opens over the camera network; unregisterNetwork
            // undoes this by binding to null.
            mConnectivityManager!!.bindProcessToNetwork(network)
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                // The SSID is reported inside double quotes, which are stripped before comparing.
                val tmp = NetworkMonitor.getSSID(networkCapabilities).replace("\"", "")
                if (WiFiHandOverRepository.isPatternLiteral) {
                    if (tmp == WiFiHandOverRepository.targetSSID) {
                        isConnectedTargetSSID = true
                        WiFiHandOverRepository.targetNetwork = network
                    }
                }
                else {
                    val targetSSID = WiFiHandOverRepository.targetSSID
                    if (targetSSID != null) {
                        // With targetSSID "CAM-" and a reported SSID CAM-A1 the prefix matches and
                        // targetSSID becomes "CAM-A1", so later comparisons and restarts use the
                        // full name.
                        if (tmp.startsWith(targetSSID)) {
                            WiFiHandOverRepository.targetSSID = tmp
                            isConnectedTargetSSID = true
                            WiFiHandOverRepository.targetNetwork = network
                        }
                    }
                }
            }

        }

        /**
         * Cleans up in two cases: the matched network itself went away, or a network is lost after
         * the target was cleared and nothing had matched. The auto-transfer trigger is raised in
         * every case.
         */
        override fun onLost(network: Network) {
            super.onLost(network)
            if (isConnectedTargetSSID && WiFiHandOverRepository.targetNetwork == network) {
                // isKillService decides whether losing the network also drops the request and
                // stops the service, or only resets the handover state.
                if (WiFiHandOverRepository.isKillService) {
                    unregisterNetwork(true, true)
                }
                Utils.setNotHandOver()
            } else if (WiFiHandOverRepository.targetNetwork == null &&
                WiFiHandOverRepository.targetSSID == null &&
                !isConnectedTargetSSID
            ) {
                unregisterNetwork(true, true)
                Utils.setNotHandOver()
            }

            // Checking AutoTransfer Trigger.
            BTManagerRepository.bCheckAutoTransferTrigger.value = true
        }

        /**
         * The request could not be fulfilled; HandOverUnavailable is published before
         * Utils.setNotHandOver runs.
         */
        override fun onUnavailable() {
            super.onUnavailable()
            if (WiFiHandOverRepository.isKillService) {
                unregisterNetwork(true, true)
            }
            if (BTManagerRepository.isWlanForAutoTransfer) {
                BTManagerRepository.getWlanBTCamera()?.setChConnectedDeviceDisconnectedReason(
                    1
                )
            }
            WiFiHandOverRepository.handOverState.value = HandOverState.HandOverUnavailable
            Utils.setNotHandOver()
        }

        /**
         * Completion is signalled when link properties arrive, not in onAvailable, and again on
         * every later change.
         */
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties)
            WiFiHandOverRepository.handOverState.value = HandOverState.HandOverComplete
        }
    }

    /**
     * Callback for Android 10 and 11, built without FLAG_INCLUDE_LOCATION_INFO.
     */
    inner class ConnectivityManagerNetworkCallback : NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            mConnectivityManager!!.bindProcessToNetwork(network)
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                val tmp = NetworkMonitor.getSSID(networkCapabilities).replace("\"", "")
                if (WiFiHandOverRepository.isPatternLiteral) {
                    if (tmp == WiFiHandOverRepository.targetSSID) {
                        isConnectedTargetSSID = true
                        WiFiHandOverRepository.targetNetwork = network
                    }
                }
                else {
                    val targetSSID = WiFiHandOverRepository.targetSSID
                    if (targetSSID != null) {
                        if (tmp.startsWith(targetSSID)) {
                            WiFiHandOverRepository.targetSSID = tmp
                            isConnectedTargetSSID = true
                            WiFiHandOverRepository.targetNetwork = network
                        }
                    }
                }
            }

        }

        override fun onLost(network: Network) {
            super.onLost(network)
            if (isConnectedTargetSSID && WiFiHandOverRepository.targetNetwork == network) {
                if (WiFiHandOverRepository.isKillService) {
                    unregisterNetwork(true, true)
                }
                Utils.setNotHandOver()
            } else if (WiFiHandOverRepository.targetNetwork == null &&
                WiFiHandOverRepository.targetSSID == null &&
                !isConnectedTargetSSID
            ) {
                unregisterNetwork(true, true)
                Utils.setNotHandOver()
            }

            // Checking AutoTransfer Trigger.
            BTManagerRepository.bCheckAutoTransferTrigger.value = true
        }

        override fun onUnavailable() {
            super.onUnavailable()
            if (WiFiHandOverRepository.isKillService) {
                unregisterNetwork(true, true)
            }
            if (BTManagerRepository.isWlanForAutoTransfer) {
                BTManagerRepository.getWlanBTCamera()?.setChConnectedDeviceDisconnectedReason(
                    1
                )
            }
            WiFiHandOverRepository.handOverState.value = HandOverState.HandOverUnavailable
            Utils.setNotHandOver()
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties)
            WiFiHandOverRepository.handOverState.value = HandOverState.HandOverComplete
        }
    }

    /**
     * Releases the request and the process binding. bServiceStop also leaves foreground and stops
     * the service unless bNotStopSelf is set; isDeleteSsid also clears targetSSID, which onLost
     * checks to recognise a finished handover.
     */
    fun unregisterNetwork(bServiceStop: Boolean, isDeleteSsid: Boolean) {
        WiFiHandOverRepository.targetNetwork = null
        isConnectedTargetSSID = false
        if (isDeleteSsid) WiFiHandOverRepository.targetSSID = null
        try {
            // unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
            // registered; mNetworkCallback is kept afterwards, so a repeated call ends in the
            // catch.
            if (mNetworkCallback != null) {
                mConnectivityManager?.bindProcessToNetwork(null)
                mConnectivityManager?.unregisterNetworkCallback(mNetworkCallback!!)
            }
        } catch (e: Exception) {
            val errmsg = e.localizedMessage
        }
        if (bServiceStop) {
            if (!WiFiHandOverRepository.bNotStopSelf) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    companion object {
        private const val ACTION_SERVICE_PING = "com.syreria.app.remoteshooter.WiFiHandOverService_is_running"

        const val CHANNEL_ID = "primary_notification_channel"
        const val NOTIFICATION_ID = 10
        /**
         * LocalBroadcastManager.sendBroadcast returns true only when a registered receiver matches
         * the action, so this is true between an instance's onCreate and onDestroy.
         */
        fun isActive(context: Context): Boolean {
            return LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent(ACTION_SERVICE_PING))
        }
    }
}
