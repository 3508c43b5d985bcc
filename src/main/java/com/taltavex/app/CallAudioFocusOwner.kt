/*
 * Tracks a call's audio interruption state and drives media and the audio route through injected
 * callbacks: holdMedia(true) stops media, holdMedia(false) restarts it and reports success. Focus
 * changes arrive through gain() and lose(), and user requests through resume(); each change is
 * published to the StateFlow and to the changed callback. RESUME_REQUIRED persists: a plain gain()
 * or a transient loss cannot clear it, only a gain started by resume(). After close(), every call
 * does nothing and returns false.
 */
package com.taltavex.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class CallAudioFocusOwner(
    private val requestFocus: () -> CallAudioFocusResult,
    private val holdMedia: (Boolean) -> Boolean,
    private val acquireRoute: () -> Boolean,
    private val releaseRoute: () -> Unit,
    private val onFailure: () -> Unit,
    private val changed: (CallAudioInterruption) -> Unit = {},
) : AutoCloseable {
    private val mutable = MutableStateFlow(CallAudioInterruption.NONE)
    val state: StateFlow<CallAudioInterruption> = mutable.asStateFlow()
    private var closed = false
    // Set only by resume(), so that its own gain, immediate or delayed, may leave RESUME_REQUIRED.
    private var waitingForRequestedGain = false

    fun gain(): Boolean {
        if (closed) return false
        // While a resume is required, only a gain requested through resume() may proceed.
        if (state.value == CallAudioInterruption.RESUME_REQUIRED && !waitingForRequestedGain) return false
        waitingForRequestedGain = false
        // A missing route keeps media held and asks for an explicit resume, without calling
        // onFailure.
        if (!acquireRoute()) {
            holdMedia(true)
            releaseRoute()
            publish(CallAudioInterruption.RESUME_REQUIRED)
            return false
        }
        // Media failing to restart is undone and reported through onFailure.
        if (!holdMedia(false)) {
            holdMedia(true)
            releaseRoute()
            publish(CallAudioInterruption.RESUME_REQUIRED)
            onFailure()
            return false
        }
        publish(CallAudioInterruption.NONE)
        return true
    }

    fun lose(permanent: Boolean) {
        if (closed) return
        val next =
            if (permanent || state.value == CallAudioInterruption.RESUME_REQUIRED) {
                CallAudioInterruption.RESUME_REQUIRED
            } else {
                CallAudioInterruption.TEMPORARY
            }
        waitingForRequestedGain = false
        val stopped = holdMedia(true)
        releaseRoute()
        publish(next)
        // onFailure runs after publishing, so observers already see the new state.
        if (!stopped) onFailure()
    }

    fun resume(): Boolean {
        if (closed) return false
        if (state.value == CallAudioInterruption.NONE) return true
        waitingForRequestedGain = true
        return when (requestFocus()) {
            CallAudioFocusResult.GRANTED -> gain()
            // Focus is pending. The flag stays set, so the later gain() may clear RESUME_REQUIRED.
            CallAudioFocusResult.DELAYED -> {
                publish(CallAudioInterruption.TEMPORARY)
                true
            }
            CallAudioFocusResult.FAILED -> {
                waitingForRequestedGain = false
                publish(CallAudioInterruption.RESUME_REQUIRED)
                false
            }
        }
    }

    // Releases media and route without publishing, so state keeps its last value.
    override fun close() {
        if (closed) return
        closed = true
        waitingForRequestedGain = false
        holdMedia(true)
        releaseRoute()
    }

    private fun publish(value: CallAudioInterruption) {
        mutable.value = value
        changed(value)
    }
}
