/*
 * Base activity that keeps a view-model flag while a handover is in progress and uses it to drop
 * and restore the Wi-Fi request as the activity is hidden and shown. initWifiHandoverActivity must
 * run before onStart, because onStart, onStop and onDestroy read the lateinit viewModel.
 * DuringHandOver sets the flag; complete or unavailable clears it, then subclasses get the state
 * through changeHandoverState.
 */
package com.syreria.app.remoteshooter.common

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.syreria.app.remoteshooter.CommonWiFiHandOverViewModel
import com.syreria.app.remoteshooter.HandOverState
import com.syreria.app.remoteshooter.WiFiHandOverRepository
import kotlinx.coroutines.launch

open class BaseWifiHandoverActivity : AppCompatActivity() {

    lateinit var viewModel: CommonWiFiHandOverViewModel

    fun initWifiHandoverActivity() {
        viewModel = ViewModelProvider(this).get(CommonWiFiHandOverViewModel::class.java)
        lifecycle.addObserver(viewModel.lifecycleStateFlow)
        lifecycleScope.launch {
            viewModel.event.collect { state ->
                if (state == HandOverState.DuringHandOver) {
                    viewModel.setShouldShowWiFiConnectDialog(true) // ダイアログ再表示フラグ
                }
                if (state == HandOverState.HandOverComplete || state == HandOverState.HandOverUnavailable) {
                    viewModel.setShouldShowWiFiConnectDialog(false) // ダイアログ再表示フラグ
                }
                changeHandoverState(state)
            }
        }
    }

    open fun changeHandoverState(handOverState : HandOverState) {
        Log.d("BaseWifi", "changeHandoverState")
    }

    override fun onStart() {
        super.onStart()
        if (viewModel.getShouldShowWiFiConnectDialog()) {
            // The service's collector acts on this only while the state is NotHandOver, then
            // resets it to false.
            WiFiHandOverRepository.bStartWifiHandover.value = true
        }
    }

    override fun onStop() {
        super.onStop()
        if (viewModel.getShouldShowWiFiConnectDialog()) {
            // Releasing the request while hidden is what makes onStart request it again.
            viewModel.unregisterNetwork()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.stopWiFiHandOverService()
    }
}
