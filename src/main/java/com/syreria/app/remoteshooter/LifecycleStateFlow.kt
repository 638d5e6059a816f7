/*
 * Mirrors the current state of whatever Lifecycle it observes into a MutableStateFlow, so
 * coroutines can suspend until that Lifecycle reaches a chosen state. Until the first lifecycle
 * event arrives, the value stays INITIALIZED. The extension functions buffer the items of any Flow
 * and hold each one back until that state check passes.
 */
package com.syreria.app.remoteshooter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach

/**
 * Follows the state of the Lifecycle it is added to as an observer.
 */
class LifecycleStateFlow : LifecycleEventObserver {
    private val state = MutableStateFlow(Lifecycle.State.INITIALIZED)

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Takes the owner's currentState instead of deriving a state from the event, so the value
        // always matches what the Lifecycle reports.
        state.value = source.lifecycle.currentState
    }

    /**
     * Returns once the observed lifecycle is at least in the given state.
     */
    suspend fun waitUntilAtLeast(target: Lifecycle.State) {
        // Returns at once if the latest value already satisfies the target, because a StateFlow
        // hands its current value to first.
        state.first { it.isAtLeast(target) }
    }
}

fun <T> Flow<T>.bufferUntilAtLeast(lifecycleStateFlow:
        LifecycleStateFlow,
                                   state: Lifecycle.State,
                                   capacity: Int = Channel.BUFFERED)
        : Flow<T> = buffer(capacity = capacity).onEach {
    // The buffer sits upstream of this step, so the producer keeps emitting into the channel while
    // collection waits here.
    lifecycleStateFlow.waitUntilAtLeast(state)
}

fun <T> Flow<T>.bufferUntilStarted(lifecycleStateFlow:
                                   LifecycleStateFlow,
                                   capacity: Int = Channel.BUFFERED)
        : Flow<T> = bufferUntilAtLeast(lifecycleStateFlow, Lifecycle.State.STARTED, capacity)
