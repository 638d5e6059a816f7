/*
 * Base activity whose subclasses call initAutoTransferActivity to get the AutoTransferViewModel,
 * tie its lifecycleStateFlow to the activity lifecycle and route each collected event to
 * checkedAutoTransfer. The default only logs, so subclasses override it; the handover behaviour of
 * the parent class still applies.
 */
package com.syreria.app.remoteshooter.common

import android.util.Log
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.syreria.app.remoteshooter.AutoTransferCheckInfo
import com.syreria.app.remoteshooter.AutoTransferViewModel
import kotlinx.coroutines.launch

open class BaseAutoTransferActivity : BaseWifiHandoverActivity() {
    lateinit var autoTransferViewModel: AutoTransferViewModel

    fun initAutoTransferActivity() {
        autoTransferViewModel = ViewModelProvider(this).get(AutoTransferViewModel::class.java)
        lifecycle.addObserver(autoTransferViewModel.lifecycleStateFlow)
        lifecycleScope.launch {
            autoTransferViewModel.event.collect {
                checkedAutoTransfer(it)
            }
        }

    }

    open fun checkedAutoTransfer(info: AutoTransferCheckInfo) {
        Log.d("BaseAutoTransfer", "checkedAutoTransfer")
    }
}
