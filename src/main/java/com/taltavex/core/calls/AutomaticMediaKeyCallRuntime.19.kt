package com.taltavex.core.calls

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The default clock truncates to whole seconds, e.g. 12_999 ms gives 12.
 */
class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
    private val keyStore: CallMediaKeyStoreBridge = NoOpCallMediaKeyStoreBridge,
    private val crypto: CallMediaKeyCrypto = DefaultCallMediaKeyCrypto,
    private val nowUnixTimeSeconds: CallMediaKeyClock = { System.currentTimeMillis() / 1000L },
    private val hangupIfCurrent: CallControlIdentityGuard? = null,
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {
    private val mutex = Mutex()

    /** Prepares the hangup under the mutex, then notifies the peer. */
    suspend fun hangup(callId: String): CallCoordinatorEventResult = prepareHangup(callId).notifyPeer()

    /** Runs the locked hangup preparation without being cancelled halfway. */
    internal suspend fun prepareHangup(callId: String): PreparedCallHangup =
        withContext(NonCancellable) {
            // NonCancellable lets a cancelled caller still acquire the lock and finish both the
            // delegate preparation and the cleanup, so neither runs without the other.
            mutex.withLock {
                prepareHangupLocked(callId)
            }
        }

    /**
     * Atomically hangs up one exact control identity. If the caller observed an
     * old generation of the same call id, the prepare step returns a stale
     * rejection instead of preparing the hangup.
     */
    suspend fun hangupIfCurrent(
        callId: String,
        expectedGeneration: Long,
    ): CallCoordinatorEventResult = prepareHangupIfCurrent(callId, expectedGeneration).notifyPeer()

    /** Preparation keeps the identity check and the hangup preparation in one critical section. */
    internal suspend fun prepareHangupIfCurrent(
        callId: String,
        expectedGeneration: Long,
    ): PreparedCallHangup =
        withContext(NonCancellable) {
            mutex.withLock {
                // The generation check shares the critical section with the preparation, so the
                // identity cannot change between the check and the hangup.
                if (!controlMatchesLocked(callId, expectedGeneration)) {
                    // A stale call prepares nothing and skips cleanup, reporting the delegate's
                    // current state.
                    return@withLock PreparedCallHangup(
                        CallCoordinatorEventResult.Rejected("CALL_CONTROL_STALE", delegate.currentState()),
                    )
                }
                prepareHangupLocked(callId)
            }
        }

    /** Must be called with [mutex] held; cleans up terminal state after the delegate prepared the hangup. */
    private suspend fun prepareHangupLocked(callId: String): PreparedCallHangup {
        val prepared = delegate.prepareHangup(callId)
        // Cleanup runs only after the delegate has prepared, while the lock is still held.
        cleanupTerminalLocked()
        return prepared
    }

    /** Forwards a security change to the delegate as a terminal local action. */
    suspend fun securityChanged(callId: String): CallCoordinatorEventResult = terminalLocal { delegate.securityChanged(callId) }

}
