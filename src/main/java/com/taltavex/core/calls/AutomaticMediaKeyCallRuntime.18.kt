package com.taltavex.core.calls

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AutomaticMediaKeyCallRuntime internal constructor(
    private val callStateStore: CallStateStore,
    private val callResourceRegistry: CallResourceRegistry,
    private val callTimeoutMs: Long,
    private val peerHistory: CallHistoryContactSource,
    private val callControlEventSource: CallControlEventSource?,
    private val callControlCommandSender: CallControlCommandSender?,
    private val callPortFactory: CallPortFactory,
    private val timeoutScheduler: CallTimeoutScheduler,
    private val callResourceCleaner: CallResourceCleaner,
    private val callSignalSealer: CallSignalSealer?,
    private val callSignalOpener: CallSignalOpener?,
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {
    /**
     * Held across the staleness check, the delegate call and the cleanup, so no other event can
     * change the call between them.
     */
    private val mutex = Mutex()
    private val delegate = MediaKeyAwareCallRuntime(
        callStateStore = callStateStore,
        callResourceRegistry = callResourceRegistry,
        callTimeoutMs = callTimeoutMs,
        peerHistory = peerHistory,
    )

    /**
     * Each event carries the generation it saw. A mismatch rejects the event even when the callId
     * still matches.
     */
    private var callGeneration: Long = 0

    // Events are applied only while they still refer to the same live call and call generation.
    internal suspend fun transportFailedIfCurrent(callId: CallId, expectedCallGeneration: Long): CallCoordinatorEventResult {
        return mutex.withLock {
            val current = stateOrReservationLocked()
            if (
                current.callId != callId ||
                current.phase == CallPhase.IDLE ||
                current.phase == CallPhase.TERMINATED ||
                callGeneration != expectedCallGeneration
            ) {
                // The rejection carries the current state instead of changing it.
                return@withLock CallCoordinatorEventResult.Rejected("CALL_TRANSPORT_FAILURE_STALE", current)
            }

            delegate.transportFailed(callId).also {
                // Runs under the same lock right after the delegate, so no other event sees a
                // terminal state before cleanup.
                cleanupTerminalLocked()
            }
        }
    }

    internal suspend fun securityChangedIfCurrent(callId: CallId, expectedCallGeneration: Long): CallCoordinatorEventResult {
        return mutex.withLock {
            val current = stateOrReservationLocked()
            if (
                current.callId != callId ||
                current.phase == CallPhase.IDLE ||
                current.phase == CallPhase.TERMINATED ||
                callGeneration != expectedCallGeneration
            ) {
                return@withLock CallCoordinatorEventResult.Rejected("CALL_SECURITY_CHANGE_STALE", current)
            }

            delegate.securityChanged(callId).also {
                cleanupTerminalLocked()
            }
        }
    }

    suspend fun timedOut(
        callId: CallId,
        expectedPhase: CallPhase,
        expectedCallGeneration: Long,
    ): CallCoordinatorEventResult {
        return mutex.withLock {
            val current = stateOrReservationLocked()
            // A timeout counts only in the exact phase it was scheduled for. Once the call has
            // moved to another phase, it is rejected as stale.
            if (
                current.callId != callId ||
                current.phase != expectedPhase ||
                callGeneration != expectedCallGeneration
            ) {
                return@withLock CallCoordinatorEventResult.Rejected("CALL_TIMEOUT_STALE", current)
            }

            delegate.timedOut(callId).also {
                cleanupTerminalLocked()
            }
        }
    }

}
