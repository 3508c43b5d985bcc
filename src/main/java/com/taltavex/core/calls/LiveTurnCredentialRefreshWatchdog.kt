/*
 * A coroutine loop, started at construction, polls the call runtime and the TURN controller on a
 * fixed interval. When both report the same live call, it builds a refresh coordinator for that
 * call's current lease. A replacement lease is applied only while the call generation captured at
 * the start of the pass still matches, and is then adopted under the captured session generation.
 * Replacement leases that turn out stale are closed here. If refreshing fails, the transport is
 * failed only when the current lease has run out and the controller still holds the same session.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Periodically refreshes the TURN credential lease of the live call before it expires, and fails the
 * call's transport once the current lease is no longer usable and no replacement could be obtained.
 */
class LiveTurnCredentialRefreshWatchdog(
    scope: CoroutineScope,
    private val runtime: AutomaticMediaKeyCallRuntime,
    private val controller: LiveTurnCredentialWebRtcController,
    private val source: TurnCredentialSource,
    private val localAddress: MessagingDeviceAddress,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
    private val refreshWindowMillis: Long = DEFAULT_REFRESH_WINDOW_MILLIS,
    private val scanIntervalMillis: Long = DEFAULT_SCAN_INTERVAL_MILLIS
) : AutoCloseable {
    init {
        // The window is handed to the coordinator and must be at least 1 ms and no longer than the
        // longest lease lifetime.
        require(refreshWindowMillis in 1..TurnCredentialLease.MAX_LIFETIME_MILLIS) { "TURN live refresh window is invalid" }
        // With the default of 5,000 ms, the loop checks about twelve times a minute.
        require(scanIntervalMillis in 100..60_000) { "TURN live refresh scan interval is invalid" }
    }

    private val closed = AtomicBoolean(false)
    /**
     * Polling begins as soon as the object is constructed, with no separate start call.
     */
    private val job =
        scope.launch(CoroutineName("RavenTurnRefresh")) {
            while (isActive && !closed.get()) {
                // Cancellation is rethrown so that close or scope cancellation ends the loop. Any
                // other failure in a pass is swallowed, and the next pass runs after the delay.
                try {
                    refreshOnce()
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                }
                delay(scanIntervalMillis)
            }
        }

    internal suspend fun refreshOnce() {
        if (closed.get()) return
        val callSnapshot = runtime.deadlineSnapshot()
        val state = callSnapshot.state
        if (state.phase == CallPhase.IDLE || state.phase == CallPhase.TERMINATED || state.callId == null) return
        val turn = controller.snapshot() ?: return
        if (state.callId == null || turn.callId != state.callId) return
        // Both generations are captured up front so that later checks can tell whether the call or
        // the TURN session was replaced while the coordinator was suspended.
        val expectedCallGeneration = callSnapshot.callGeneration
        val expectedSessionGeneration = turn.sessionGeneration
        val coordinator =
            TurnCredentialRefreshCoordinator(
                source = source,
                applier =
                    object : TurnCredentialLeaseApplier {
                        override suspend fun apply(
                            callId: CallId,
                            replacement: TurnCredentialLease
                        ): TurnCredentialApplyResult {
                            // State is re-read just before applying, because fetching the new
                            // lease may have suspended. A call that changed or ended yields a
                            // Failed result tagged TURN_REFRESH_STALE_CALL.
                            val beforeApply = runtime.deadlineSnapshot()
                            if (
                                beforeApply.state.callId != callId ||
                                beforeApply.state.phase == CallPhase.IDLE ||
                                beforeApply.state.phase == CallPhase.TERMINATED ||
                                beforeApply.callGeneration != expectedCallGeneration
                            ) {
                                return TurnCredentialApplyResult.Failed("TURN_REFRESH_STALE_CALL", false)
                            }
                            return controller.applyReplacement(callId, expectedSessionGeneration, replacement)
                        }
                    },
                localAddress = localAddress,
                nowEpochMillis = nowEpochMillis,
                refreshWindowMillis = refreshWindowMillis
            )
        when (val result = coordinator.refreshIfNeeded(turn.callId, turn.lease)) {
            TurnCredentialRefreshResult.NotNeeded -> return
            is TurnCredentialRefreshResult.Failed ->
                failClosedIfLeaseExpired(
                    callId = turn.callId,
                    callGeneration = expectedCallGeneration,
                    sessionGeneration = expectedSessionGeneration,
                    currentLease = turn.lease
                )
            is TurnCredentialRefreshResult.Refreshed -> {
                // The call is checked again after the refresh. If it moved on, the new lease is
                // closed here because nothing else will take it.
                val afterApply = runtime.deadlineSnapshot()
                if (
                    afterApply.state.callId != turn.callId ||
                    afterApply.state.phase == CallPhase.IDLE ||
                    afterApply.state.phase == CallPhase.TERMINATED ||
                    afterApply.callGeneration != expectedCallGeneration
                ) {
                    result.lease.close()
                    return
                }
                // A declined adoption means no one holds the new lease, so it is closed here.
                if (!controller.adoptReplacement(turn.callId, expectedSessionGeneration, result.lease)) {
                    result.lease.close()
                }
            }
        }
    }

    private suspend fun failClosedIfLeaseExpired(
        callId: CallId,
        callGeneration: Long,
        sessionGeneration: Long,
        currentLease: TurnCredentialLease
    ) {
        // An unreadable clock counts as expired.
        val now =
            try {
                nowEpochMillis()
            } catch (_: Exception) {
                Long.MAX_VALUE
            }
        // A zero or negative clock reading also counts as expired. A lease still usable at now
        // leaves the call running.
        if (now > 0 && currentLease.isUsableAt(now, minimumRemainingMillis = 0)) return
        // The transport fails only if the controller session and the runtime call generation are
        // both still the ones this pass saw.
        if (!controller.isCurrent(callId, sessionGeneration)) return
        runtime.transportFailedIfCurrent(callId, callGeneration)
    }

    override fun close() {
        // Only the first close cancels the job. Later calls do nothing.
        if (closed.compareAndSet(false, true)) job.cancel()
    }

    private companion object {
        const val DEFAULT_REFRESH_WINDOW_MILLIS: Long = 60_000
        const val DEFAULT_SCAN_INTERVAL_MILLIS: Long = 5_000
    }
}
