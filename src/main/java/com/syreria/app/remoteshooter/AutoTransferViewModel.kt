/*
 * Turns the repository's shared auto-transfer flag into one-off events. Each time the flag becomes
 * true, the target camera is checked through BTManagerService, and any result is emitted on event,
 * which goes through bufferUntilStarted driven by lifecycleStateFlow.
 */
package com.syreria.app.remoteshooter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn

class AutoTransferViewModel : ViewModel() {
    /**
     * Read through the repository on every access, so the flag is shared with any other code that
     * uses BTManagerRepository.
     */
    private val bCheckAutoTransferTrigger: MutableStateFlow<Boolean> get() = BTManagerRepository.bCheckAutoTransferTrigger
    val autoTransferTarget: BTCamera? get() = BTManagerRepository.getAutoTransferTargetCamera()
    fun setCheckAutoTransferTrigger(isCheck: Boolean){
        BTManagerRepository.bCheckAutoTransferTrigger.value = isCheck
    }
    val lifecycleStateFlow = LifecycleStateFlow()
    private val _event = MutableSharedFlow<AutoTransferCheckInfo>()
    /**
     * Sharing starts at construction with no replay, so a collector that subscribes late does not
     * receive past events.
     */
    val event: SharedFlow<AutoTransferCheckInfo> = _event.bufferUntilStarted(
        lifecycleStateFlow = lifecycleStateFlow
    ).shareIn(viewModelScope, started = SharingStarted.Eagerly, replay = 0)
    init {
        viewModelScope.launch {
            // StateFlow drops a value equal to the current one, so setting true while the flag is
            // already true starts no new check.
            bCheckAutoTransferTrigger.collect { isCheck ->
                if (isCheck){
                    val info = BTManagerService.checkAutoTransfer(autoTransferTarget)
                    if (info == null){
                        // A null result resets the flag so that a later true starts a new check; a
                        // non-null result leaves the flag true.
                        setCheckAutoTransferTrigger(false)
                        return@collect
                    }
                    _event.emit(info)
                }
            }
        }
    }
}
