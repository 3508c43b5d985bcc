package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * ICE and media-key calls go straight to the delegate without taking this mutex. Only the members
 * written here add locking or terminal cleanup.
 */
class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
    private val dtlsMediaKeyProvider: DtlsMediaKeyProvider,
    private val signedOfferProvider: SignedCallOfferProvider,
    private val recoveryRequestAuthorizer: RecoveryCallControlAuthorizer?,
    private val callRecoveryRuntime: CallRecoveryRuntime?,
    private val activeCallPresence: ActiveCallPresenceRuntime?,
    private val onStateChanged: suspend (CallState) -> Unit = {},
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime by delegate,
    CallMediaKeyRuntime by delegate,
    RecoverableIncomingCallOfferRuntime {
    // The coroutine Mutex is not reentrant, so code running while it is held must not lock it
    // again or it suspends forever.
    private val mutex = Mutex()

    suspend fun reset(): CallCoordinatorEventResult = terminalLocal { delegate.reset() }

    suspend fun resetTerminated(expectedCallId: String): CallCoordinatorEventResult =
        terminalLocal { delegate.resetTerminated(expectedCallId) }

    // Resets only when the call control still matches the given generation; terminal cleanup
    // always runs after the reset, even when it fails.
    suspend fun resetTerminatedIfCurrent(
        callId: String,
        expectedGeneration: Long,
    ): CallCoordinatorEventResult = withContext(NonCancellable) {
        // NonCancellable keeps a cancelled caller from stopping partway. One lock holds the
        // generation check, reset and cleanup, so no other locked step runs between them.
        mutex.withLock {
            if (!controlMatchesLocked(callId, expectedGeneration)) {
                // A stale generation changes nothing and skips cleanup. The current state is
                // returned with the rejection.
                return@withLock CallCoordinatorEventResult.Rejected("CALL_CONTROL_STALE", delegate.currentState())
            }
            try {
                delegate.resetTerminated(callId)
            } finally {
                cleanupTerminalLocked()
            }
        }
    }

    override suspend fun onRemoteReject(
        callId: String,
    ): CallCoordinatorEventResult = terminalLocal { delegate.onRemoteReject(callId) }

    override suspend fun onRemoteReject(
        sender: MessagingDeviceAddress,
        callId: String,
    ): CallCoordinatorEventResult = terminalLocal { delegate.onRemoteReject(sender, callId) }

    override suspend fun onRemoteHangup(
        callId: String,
    ): CallCoordinatorEventResult = terminalLocal { delegate.onRemoteHangup(callId) }

    override suspend fun onRemoteHangup(
        sender: MessagingDeviceAddress,
        callId: String,
    ): CallCoordinatorEventResult = terminalLocal { delegate.onRemoteHangup(sender, callId) }

}
