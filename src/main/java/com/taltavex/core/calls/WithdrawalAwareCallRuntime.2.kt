package com.taltavex.core.calls

import java.security.SecureRandom
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Wraps RuntimeCallCoordinator and runs every call into it under one mutex, so callers never reach
 * the coordinator concurrently.
 */
public class WithdrawalAwareCallRuntime(
    actorAccountId: String,
    repository: CallRepository,
    private val signaling: CallSignaling,
    private val localMedia: LocalCallMedia,
    private val rtc: CallRtc,
    stateStore: RuntimeCallStateStore = InMemoryRuntimeCallStateStore(),
    random: SecureRandom = SecureRandom(),
    callIds: CallIds = RandomCallIds(random),
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    private val delegate = RuntimeCallCoordinator(
        actorAccountId = actorAccountId,
        repository = repository,
        signaling = signaling,
        localMedia = localMedia,
        rtc = rtc,
        stateStore = stateStore,
        random = random,
        callIds = callIds,
    )

    internal suspend fun prepareStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): PreparedCallOperation<OutgoingCallStartResult> =
        beginStartOutgoing(peerAccountId, mediaMode).load().prepare()

    internal suspend fun beginStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): CallPreparation<OutgoingCallStartResult> {
        // The lock is not held between planning and local preparation; it is taken again for the
        // prepare step below.
        val plan = mutex.withLock { delegate.beginStartOutgoing(peerAccountId, mediaMode) }
        return plan.aroundLocalPreparation { prepare ->
            mutex.withLock {
                val prepared = prepare()
                val local = initializeOutgoingPreparedLocked(prepared.localResult)
                // The prepared operation is kept unless local initialization turned a reported
                // start into a failure.
                if (local !is OutgoingCallStartResult.Failed ||
                    prepared.localResult !is OutgoingCallStartResult.Started
                ) {
                    // Releases resources once the call has ended, whatever the outcome.
                    prepared.afterCompletion { clearIfTerminal(delegate.currentState()) }
                } else {
                    // Local initialization failed for a start the delegate reported as started: undo it.
                    prepared.cancel()
                    PreparedCallOperation(local)
                }
            }
        }
    }

    internal suspend fun pendingPreparationSnapshot(): CallState =
        mutex.withLock { delegate.pendingPreparationSnapshot() }

    internal suspend fun shutdownPreparations() {
        mutex.withLock {
            delegate.shutdownPreparations()
            // Cleanup happens in the same locked section, so no other call sees a terminal state
            // whose resources are still held.
            clearIfTerminal(delegate.currentState())
        }
    }

    /**
     * Caller must hold the mutex.
     */
    private suspend fun initializeOutgoingPreparedLocked(
        result: OutgoingCallStartResult,
    ): OutgoingCallStartResult {
        if (result !is OutgoingCallStartResult.Started || !delegate.hasPrepared(result.call.callId)) return result
        val withdrawal = result as? OutgoingCallStartResult.Withdrawal
        if (withdrawal != null) {
            return markPreparedWithdrawalAfterSignalingStarted(
                preparedCallId = withdrawal.call.callId,
                withdrawal = withdrawal,
            )
        }
        preparePublishedOutgoing(result.call)
        return result
    }

    private fun clearIfTerminal(state: CallState) {
        // Idle counts as terminal but has nothing to release.
        if (!state.isTerminal || state is RuntimeCallState.IdleState) return
        val cleanedCallId = when (state) {
            is RuntimeCallState.EndedState -> state.call.callId
            is RuntimeCallState.FailedState -> state.call?.callId
            else -> null
        }
        recordLifecycleFailure("Call failed; resources released") {
            terminalResourceCleanup(state).closeAll()
        }
        // A failed state without a call releases no started state.
        cleanedCallId?.let(delegate::releaseStartedCallState)
    }

    private val mutex = Mutex()
}
