package com.taltavex.app

import com.taltavex.core.calls.CallControlSnapshot
import com.taltavex.core.calls.CallPhase
import com.taltavex.core.calls.CallState
import com.taltavex.core.calls.ConferencePlatformMediaBindings
import com.taltavex.core.calls.IncomingCallSignalCoordinator
import com.taltavex.core.calls.IncomingCallSignalSyncResult
import com.taltavex.core.calls.LiveWebRtcCallRuntimeAssembly
import com.taltavex.core.calls.OwnedCallAcknowledgementWorker
import com.taltavex.core.calls.OwnedCallIngressPump
import com.taltavex.core.network.BackendAuthorizationSession
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class RavenCallRuntimeOwner internal constructor(
    private val incoming: IncomingCallSignalCoordinator,
    private val assembly: LiveWebRtcCallRuntimeAssembly,
    private val authorization: BackendAuthorizationSession,
    private val conference: RavenConferenceOwner?,
    private val ingressPump: OwnedCallIngressPump,
    private val acknowledgements: OwnedCallAcknowledgementWorker,
    private val activation: CallRuntimeActivation,
    private val durationClock: CallDurationClock,
) {
    private val closed = AtomicBoolean(false)
    private val platformMutex = Mutex()
    private var platformIsCurrent: (suspend () -> Boolean)? = null
    @Volatile private var platform: RavenCallPlatformSession? = null
    @Volatile private var platformMediaFanout: ConferencePlatformMediaBindings? = null

    // Keeps the platform session in step with the call: during a conference it reports the
    // combined progress of the pairs, otherwise it closes the session once the call has ended
    // or the platform is no longer current.
    private suspend fun releaseTerminalPlatform() {
        if (conference?.inProgress == true) {
            val originalPhase = assembly.runtime.currentState().phase
            // The original call ended while the conference goes on, so only its media is detached
            // from the fan-out.
            if (originalPhase == CallPhase.TERMINATED || originalPhase == CallPhase.IDLE) {
                platformMediaFanout?.detachOriginal()
            }
            // Any single active pair reports the whole conference as ACTIVE; otherwise it counts
            // as still negotiating.
            val phase = if (conference.pairs.value.any { it.phase == CallPhase.ACTIVE }) {
                CallPhase.ACTIVE
            } else {
                CallPhase.NEGOTIATING
            }
            platform?.updateProgress(phase)
            return
        }
        val phase = assembly.runtime.currentState().phase
        // A null currency check yields null, which is not false, so a missing check never closes
        // the session on its own.
        if (phase == CallPhase.IDLE || phase == CallPhase.TERMINATED || platformIsCurrent?.invoke() == false) {
            closePlatform()
        } else {
            platform?.updateProgress(phase)
        }
    }

    suspend fun syncIncoming(limit: Int = 100): IncomingCallSignalSyncResult {
        if (closed.get()) {
            return IncomingCallSignalSyncResult.TransportFailure("CALL_RUNTIME_CLOSED")
        }
        if (authorization.isAuthRequired) {
            return IncomingCallSignalSyncResult.TransportFailure("AUTH_REQUIRED")
        }
        if (!activation.isActive) {
            return IncomingCallSignalSyncResult.TransportFailure("CALL_RUNTIME_NOT_ACTIVE")
        }
        // Each committed ticket is admitted for acknowledgement.
        val ingress = incoming.fetchAndCommit({ ticket -> acknowledgements.admit(ticket) }, limit)
        // The owner may have closed while the fetch was suspended, so the result is returned
        // without waking the ingress pump.
        if (closed.get()) {
            return ingress
        }
        ingressPump.kick()
        return ingress
    }

    suspend fun currentState(): CallState = assembly.runtime.currentState()

    suspend fun actualCallControlSnapshot(): CallControlSnapshot =
        durationClock.observe(assembly.runtime.actualCallControlSnapshot())

    suspend fun acquireAuthorizationRetirement(): RuntimeAuthorizationRetirement? {
        // No retirement is offered while closed, while authorization is still valid, or during a
        // conference.
        if (closed.get() || !authorization.isAuthRequired || conference?.inProgress == true) {
            return null
        }
        // A null lease means the runtime is not idle, so nothing is retired.
        val lease = assembly.runtime.acquireIdleRetirementLease() ?: return null
        try {
            platformMutex.withLock {
                releaseTerminalPlatform()
            }
            // Closing can race with the platform release, so the lease is handed back instead of
            // leaving an orphaned retirement.
            if (closed.get()) {
                assembly.runtime.releaseIdleRetirementLease(lease)
                return null
            }
            return object : RuntimeAuthorizationRetirement {
                /**
                 * Once the owner is closed this reports false even if the runtime still holds the
                 * lease.
                 */
                override suspend fun isCurrent(): Boolean =
                    if (!closed.get()) assembly.runtime.ownsIdleRetirementLease(lease) else false

                override suspend fun release() {
                    assembly.runtime.releaseIdleRetirementLease(lease)
                }
            }
        } catch (failure: Throwable) {
            // The lease is handed back even when this coroutine is being cancelled.
            withContext(NonCancellable) {
                assembly.runtime.releaseIdleRetirementLease(lease)
            }
            throw failure
        }
    }
}
