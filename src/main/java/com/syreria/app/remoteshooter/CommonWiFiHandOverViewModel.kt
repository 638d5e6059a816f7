/*
 * Passes target Wi-Fi settings to a foreground hand-over service through fields of the shared
 * WiFiHandOverRepository, and relays that repository's hand-over state to the UI.
 * setConnectREDCameraInfo fills the pass phrase and MAC address held here.
 * startWiFiHandOverService then copies them, with the SSID and flags, into the repository before
 * it either starts WiFiHandOverService or, when that service is already active, raises
 * bStartWifiHandover. Each repository state is re-emitted into event, whose delivery is tied to
 * lifecycleStateFlow.
 */
package com.syreria.app.remoteshooter

import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syreria.app.remoteshooter.common.Utils
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

private const val LOG_TAG = "CommonWiFiHandOverVM"

class CommonWiFiHandOverViewModel : ViewModel()
{
    /**
     * Only stored for the caller; nothing in this class reads it.
     */
    private var shouldShowWiFiConnectDialog: Boolean = false

    val lifecycleStateFlow = LifecycleStateFlow()

    private val _event = MutableSharedFlow<HandOverState>()

    /**
     * Eagerly starts collecting when the ViewModel is created, and replay = 0 means a new
     * collector gets only states emitted after it subscribes.
     */
    val event: SharedFlow<HandOverState> = _event.bufferUntilStarted(lifecycleStateFlow).shareIn(viewModelScope, SharingStarted.Eagerly, replay = 0)

    val handOverState: StateFlow<HandOverState>
        get() = WiFiHandOverRepository.handOverState

    private var passPhrase: String = ""
    private var macAddress: String = ""

    init {
        // A StateFlow hands its current value to a new collector first, so the initial repository
        // state is also sent through _event.
        viewModelScope.launch {
            handOverState.collect {
                _event.emit(it)
            }
        }
        passPhrase = ""
        macAddress = ""
    }

    fun getShouldShowWiFiConnectDialog(): Boolean {
        return shouldShowWiFiConnectDialog
    }
    fun setShouldShowWiFiConnectDialog(value: Boolean) {
        shouldShowWiFiConnectDialog = value
    }

    /**
     * The settings are written before any start, so the repository already holds them when the
     * service starts or the flag is raised. Below API 26 only the settings are written, with no
     * start and no flag.
     */
    fun startWiFiHandOverService(literal: Boolean, ssid: String?, isKillService: Boolean)
    {
        Log.d(LOG_TAG, "startWiFiHandOverService start>>>>>>")

        setIsPatternLiteral(literal)
        setTargetSSID(ssid)
        setTargetPassPhrase()
        setTargetMacAddress()
        setIsKillService(isKillService)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {

            // ハンドオーバーを破棄
            Utils.setNotHandOver()

            val remoteshooterApplicationContext = RemoteshooterApplication.getRemoteshooterApplicationContext()
            // A first start returns early without the end log. An active service is only signalled
            // through the repository flag.
            if (!WiFiHandOverService.isActive(remoteshooterApplicationContext))
            {
                Log.d(LOG_TAG, "startWiFiHandOverService startService")

                val intent = Intent(RemoteshooterApplication.getRemoteshooterApplicationContext(), WiFiHandOverService::class.java)
                // startForegroundService exists only from API 26, which is why the version check
                // guards it.
                RemoteshooterApplication.getRemoteshooterApplicationContext().startForegroundService(intent)
                return
            }
            else
            {
                Log.d(LOG_TAG, "startWiFiHandOverService startHandover")
                WiFiHandOverRepository.bStartWifiHandover.value = true
            }
        }

        Log.d(LOG_TAG, "startWiFiHandOverService end<<<<<<")
    }

    fun isActiveWiFiHandOverService(): Boolean
    {
        return WiFiHandOverService.isActive(RemoteshooterApplication.getRemoteshooterApplicationContext())
    }

    fun stopWiFiHandOverService() {
        Log.d(LOG_TAG, "stopWiFiHandOverService serviceStop")

        // ハンドオーバーを破棄
        Utils.setNotHandOver()

        // The hand-over is discarded even when the service is not running.
        if (!isActiveWiFiHandOverService()) return

        // サービスを停止
        val intent = Intent(RemoteshooterApplication.getRemoteshooterApplicationContext(), WiFiHandOverService::class.java)
        RemoteshooterApplication.getRemoteshooterApplicationContext().stopService(intent)
    }

    fun getHandoverState(): HandOverState
    {
        return WiFiHandOverRepository.handOverState.value
    }

    fun setTargetSSID(ssid: String?)
    {
        WiFiHandOverRepository.targetSSID = ssid
        Log.d(LOG_TAG, "startWiFiHandOverService setTargetSSID:" + WiFiHandOverRepository.targetSSID)
    }

    private fun setTargetPassPhrase()
    {
        WiFiHandOverRepository.targetPassPhrase = (if (passPhrase.isEmpty()) "" else passPhrase)
    }

    private fun setTargetMacAddress()
    {
        WiFiHandOverRepository.targetMacAddress = (if (macAddress.isEmpty()) "" else macAddress)
    }

    fun setIsKillService(isKillService: Boolean)
    {
        WiFiHandOverRepository.isKillService = isKillService
    }

    fun setIsPatternLiteral(isLiteral: Boolean)
    {
        WiFiHandOverRepository.isPatternLiteral = isLiteral
    }

    fun unregisterNetwork()
    {
        WiFiHandOverRepository.bStopWifiHandover.value = true
    }

    /**
     * The ssid is only logged. Values found here reach the repository only on the next
     * startWiFiHandOverService. No camera for serialNum clears both values, while an exception
     * leaves the earlier values unchanged.
     */
    fun setConnectREDCameraInfo(ssid: String, serialNum: String?)
    {
        Log.d("setConnectREDCameraInfo", "Start [${ssid}]")
        try {
            val btCamera = BTManagerRepository.getBTCameraBySerialNumber(serialNum)
            if (btCamera != null) {
                val cameraWiFiPassPhraseString = btCamera.chCameraWifiPassPhraseString
                passPhrase = if (cameraWiFiPassPhraseString.isNullOrEmpty()) "" else btCamera.chCameraWifiPassPhraseString

                val macaddress = btCamera.chCameraMacAddressString
                macAddress = if (macaddress.isNullOrEmpty()) "" else btCamera.chCameraMacAddressString
            } else {
                passPhrase = ""
                macAddress = ""
            }
        } catch (ex: Exception) {
            Log.d("setConnectREDCameraInfo", "Err: ${ex.localizedMessage}")
        } finally {
            Log.d("setConnectREDCameraInfo", "End")
        }
    }
}
