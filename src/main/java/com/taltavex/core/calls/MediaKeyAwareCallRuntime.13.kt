package com.taltavex.core.calls

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Each delegate transition and the key clearing it triggers run in one mutex hold, so no other
 * caller of this mutex sees the new state before the clear.
 */
internal class MediaKeyAwareCallRuntime(
    private val delegate: MediaKeyCallRuntimeDelegate,
    private val mutex: Mutex
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime {

    // Runs under NonCancellable so a terminal hangup always clears the key context,
    // even when the caller is cancelled.
    internal suspend fun prepareHangup_56a2gZI(callId: String): PreparedCallHangup =
        withContext(NonCancellable) {
            mutex.withLock {
                delegate.prepareHangup_56a2gZI(callId).also { prepared ->
                    clearIfTerminalLocked(prepared.localResult.state())
                }
            }
        }

    /**
     * Not under NonCancellable, so cancellation while waiting for the lock skips both the
     * transition and the clear.
     */
    override suspend fun securityChanged_56a2gZI(callId: String): CallCoordinatorEventResult =
        mutex.withLock {
            delegate.securityChanged_56a2gZI(callId).also { result ->
                clearIfTerminalLocked(result.state())
            }
        }

    override suspend fun reset(): CallCoordinatorEventResult = mutex.withLock {
        delegate.reset().also { result ->
            if (result.state().phase == CallPhase.IDLE) {
                clearKeyContextLocked()
            }
        }
    }

    override suspend fun resetTerminated_56a2gZI(expectedCallId: String): CallCoordinatorEventResult =
        mutex.withLock {
            delegate.resetTerminated_56a2gZI(expectedCallId).also { result ->
                if (result is CallCoordinatorEventResult.Applied && result.state.phase == CallPhase.IDLE) {
                    clearKeyContextLocked()
                }
            }
        }

}
