/*
 * Looks up the SSID of the current Wi-Fi connection. On Android 12 (S) and later it reads the
 * WifiInfo from the network capabilities. When that returns the unknown-SSID placeholder, or on
 * older versions, it falls back to WifiManager. The fallback returns an empty string unless the
 * supplicant is obtaining an address or connected. Nothing here writes the ssid field.
 */
package com.syreria.app.remoteshooter

import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat

private const val LOG_TAG = "NetworkMonitor"
const val UNKNOWN_SSID = "<unknown ssid>"

/**
 * Holds the camera's Wi-Fi SSID and looks up the current SSID.
 */
object NetworkMonitor {
    // カメラに接続されている wifi SSID
    var ssid = ""

    /**
     * Android Version 別 SSID 取得ラップ
     * @param capabilities NetworkCapabilities
     */
    fun getSSID(capabilities: NetworkCapabilities): String {
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            // The cast throws if the network's transportInfo is not a WifiInfo.
            val wifiInfo = capabilities.transportInfo as WifiInfo
            if(wifiInfo.ssid == "<unknown ssid>")
                getSSIDWithOldStyle()
            else{
                wifiInfo.ssid
            }
        }else{
            getSSIDWithOldStyle()
        }
    }
    /**
     * WifiManager の接続情報からの SSID 取得方法
     */
    private fun getSSIDWithOldStyle(): String {
        val wifiManager = ContextCompat.getSystemService(
            RemoteshooterApplication.getRemoteshooterApplicationContext(),
            WifiManager::class.java
        ) as WifiManager
        var retSSID = ""
        // Converts the supplicant state to a DetailedState. Any state other than the two below
        // leaves the empty default.
        when (WifiInfo.getDetailedStateOf(wifiManager.connectionInfo.supplicantState)) {
            NetworkInfo.DetailedState.OBTAINING_IPADDR, NetworkInfo.DetailedState.CONNECTED -> {
                // The platform usually wraps a readable SSID in double quotes.
                retSSID = wifiManager.connectionInfo.ssid
            }
            else -> {}
        }
        return retSSID
    }
}
