package com.taltavex.core.calls

import java.util.concurrent.CancellationException

class MediaKeyAwareCallRuntime(
    private val delegate: MediaKeyCallRuntimeDelegate
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime {

    private var mediaKeys: SelectedDeviceMediaKeyRuntime? = null
    private var keyCallId: String? = null
    private var transportConnectedPending: Boolean = false

    // Forwards a deferred transport-connected event once the media key is installed.
    private suspend fun flushPendingTransportIfReadyLocked(
        callId: String
    ): CallCoordinatorEventResult.Rejected? {
        if (!transportConnectedPending) return null
        // A pending transport event with no key runtime ends the call as a key failure.
        val runtime = mediaKeys
            ?: return terminateForKeyFailureLocked(
                callId = callId,
                code = "CALL_MEDIA_KEY_CONTEXT_MISSING"
            )
        // While the key is not installed, the event stays deferred and null is returned, which
        // means no rejection.
        if (!runtime.isKeyInstalled()) return null

        val result = delegate.onTransportConnected(callId)
        // The flag is cleared only after the delegate returns, so if onTransportConnected throws,
        // the event stays pending and a later flush retries it.
        transportConnectedPending = false
        clearIfTerminalLocked(state(result))
        // Applied results map to null.
        return result as? CallCoordinatorEventResult.Rejected
    }

    // Any failure while reporting the security change falls back to the given state.
    private suspend fun failOutgoingKeyContext(
        callId: String?,
        code: String,
        fallbackState: CallState
    ): OutgoingCallStartResult.Failed {
        // A null callId skips securityChanged and uses fallbackState.
        val terminalState = callId
            ?.let { keyCallId -> runCatching { delegate.securityChanged(keyCallId) }.getOrNull() }
            ?.let { result -> state(result) }
            ?: fallbackState
        clearKeyContextLocked()
        return OutgoingCallStartResult.Failed(
            code = code,
            retryable = false,
            state = terminalState
        )
    }

    private suspend fun terminateForKeyFailureLocked(
        callId: String,
        code: String
    ): CallCoordinatorEventResult.Rejected {
        val terminalState = try {
            state(delegate.securityChanged(callId))
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            delegate.currentState()
        }
        clearKeyContextLocked()
        return CallCoordinatorEventResult.Rejected(code, terminalState)
    }

    private suspend fun rejectEventLocked(code: String): CallCoordinatorEventResult.Rejected {
        val state = delegate.currentState()
        return CallCoordinatorEventResult.Rejected(code, state)
    }

    private suspend fun clearIfTerminalLocked(state: CallState) {
        // Only TERMINATED and IDLE drop the key context.
        if (state.phase != CallPhase.TERMINATED && state.phase != CallPhase.IDLE) return
        clearKeyContextLocked()
    }

    private suspend fun clearKeyContextLocked() {
        transportConnectedPending = false
        keyCallId = null
        // Fields are reset before close, so a throwing close still leaves the context cleared.
        val selectedRuntime = mediaKeys
        mediaKeys = null
        // Close failures are ignored during teardown.
        selectedRuntime?.let {
            try {
                it.close()
            } catch (e: Exception) {
            }
        }
    }

    private fun isFatalSelectedKeyCode(code: String): Boolean =
        code in FATAL_SELECTED_KEY_CODES

    private fun state(result: CallCoordinatorEventResult): CallState =
        when (result) {
            is CallCoordinatorEventResult.Applied -> result.state
            is CallCoordinatorEventResult.Rejected -> result.state
        }

    private fun state(result: IncomingCallLocalControlResult): CallState =
        when (result) {
            is IncomingCallLocalControlResult.Applied -> result.state
            is IncomingCallLocalControlResult.Rejected -> result.state
            is IncomingCallLocalControlResult.Failed -> result.state
        }
}
