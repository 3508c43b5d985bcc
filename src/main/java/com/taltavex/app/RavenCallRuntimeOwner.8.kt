package com.taltavex.app

import com.taltavex.core.calls.CallCoordinatorEventResult
import com.taltavex.core.calls.CallId
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.CallPhase
import com.taltavex.core.calls.CallPreparation
import com.taltavex.core.calls.CallRejectReason
import com.taltavex.core.calls.IncomingCallLocalControlResult
import com.taltavex.core.calls.LiveWebRtcCallRuntimeAssembly
import com.taltavex.core.calls.OutgoingCallStartResult
import com.taltavex.core.calls.OwnedCallIngressPump
import com.taltavex.core.network.BackendAuthorizationSession
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class RavenCallRuntimeOwner(
    val assembly: LiveWebRtcCallRuntimeAssembly,
    val authorization: BackendAuthorizationSession,
) {
    val closed = AtomicBoolean(false)

    private val activation = CallRuntimeActivation()

    // Guards access to the platform session.
    private val platformMutex = Mutex()

    @Volatile
    private var platform: RavenCallPlatformSession? = null

    /** Atomically captures the live handles that exist for this exact active call. */
    suspend fun captureUiMediaHandles(callId: CallId, expectedGeneration: Long): CallUiMediaHandles? {
        // A closed owner hands out no media handles, even for a call that still looks active.
        if (closed.get()) return null
        val before = actualCallControlSnapshot()
        val state = before.state
        // A generation of zero or less never matches a live call, so it is rejected before any
        // state comparison.
        if (
            expectedGeneration <= 0L ||
            before.callGeneration != expectedGeneration ||
            state.callId != callId ||
            state.phase != CallPhase.ACTIVE
        ) {
            return null
        }
        // The handles are read under the platform mutex so the platform session cannot change
        // partway through building one handle set.
        val captured = platformMutex.withLock {
            CallUiMediaHandles(
                callId = callId,
                callGeneration = expectedGeneration,
                video = mediaPresentation?.capture(callId),
                speaker = platform?.captureSpeaker(),
                interruption = platform?.captureAudioInterruption(),
            )
        }
        // The state is read again because waiting on the mutex can suspend, and the call may end
        // or a new generation may start meanwhile. Handles from a stale call are then dropped
        // instead of returned.
        val after = actualCallControlSnapshot()
        val afterState = after.state
        return if (
            !closed.get() &&
            after.callGeneration == expectedGeneration &&
            afterState.callId == callId &&
            afterState.phase == CallPhase.ACTIVE
        ) {
            captured
        } else {
            null
        }
    }

    /**
     * Waits for the regular background ingress drain. Returns false before
     * activation or after the owner is closed.
     */
    suspend fun awaitBackgroundIngress(): Boolean =
        activation.isActive && !closed.get() && ingressPump.awaitRegularDrain()

    /**
     * Urgent ingress preparation reports Unavailable while authorization is required, instead of
     * failing.
     */
    private val ingressPump = OwnedCallIngressPump(
        assembly = assembly,
        prepare = ::requireActive,
        prepareUrgentAsync = { urgent ->
            if (authorization.isAuthRequired()) {
                AsyncUrgentCallIngressPreparation.Unavailable
            } else {
                AsyncUrgentCallIngressPreparation.Ready(urgent)
            }
        },
    )

    suspend fun startOutgoing(peerAccountId: String, mediaMode: CallMediaMode): OutgoingCallStartResult {
        requireActive()
        // The authorization check comes before the conference check, so AUTH_REQUIRED wins when
        // both apply. Both rejections are marked not retryable.
        if (authorization.isAuthRequired()) {
            return OutgoingCallStartResult.Rejected("AUTH_REQUIRED", retryable = false)
        }
        if (conferenceInProgress) {
            return OutgoingCallStartResult.Rejected("CONFERENCE_ALREADY_ACTIVE", retryable = false)
        }
        return assembly.runtime
            .beginStartOutgoing(peerAccountId, mediaMode)
            .completePreparation(mediaMode)
    }

    suspend fun acceptIncoming(callId: CallId): IncomingCallLocalControlResult {
        requireActive()
        if (authorization.isAuthRequired()) {
            return IncomingCallLocalControlResult.Rejected("AUTH_REQUIRED", currentState())
        }
        // Accepting passes no requested media mode to the platform operation.
        return assembly.runtime
            .beginAcceptIncoming(callId)
            .completePreparation(null)
    }

    suspend fun acceptIncomingIfCurrent(
        callId: CallId,
        expectedGeneration: Long,
    ): IncomingCallLocalControlResult {
        requireActive()
        if (authorization.isAuthRequired()) {
            return IncomingCallLocalControlResult.Rejected("AUTH_REQUIRED", currentState())
        }
        return assembly.runtime.beginAcceptIncomingIfCurrent(callId, expectedGeneration)
            .completePreparation(null)
    }

    suspend fun rejectIncomingIfCurrent(
        callId: CallId,
        expectedGeneration: Long,
        reason: CallRejectReason,
    ): IncomingCallLocalControlResult {
        // Rejecting, hanging up and resetting do not check authorization, so a call can still be
        // ended while authorization is required.
        requireActive()
        return assembly.runtime.rejectIncomingIfCurrent(callId, expectedGeneration, reason)
    }

    suspend fun hangupIfCurrent(
        callId: CallId,
        expectedGeneration: Long,
    ): CallCoordinatorEventResult {
        requireActive()
        return assembly.runtime.hangupIfCurrent(callId, expectedGeneration)
    }

    suspend fun resetTerminatedIfCurrent(
        callId: CallId,
        expectedGeneration: Long,
    ): CallCoordinatorEventResult {
        requireActive()
        return assembly.runtime.resetTerminatedIfCurrent(callId, expectedGeneration)
    }

    /**
     * Completes a begin-stage preparation under the platform mutex, then releases
     * terminal platform resources.
     */
    private suspend fun <T> CallPreparation<T>.completePreparation(
        requestedMediaMode: CallMediaMode?,
    ): T = completeLoadedPlatformOperation(
        platformMutex = platformMutex,
        operation = {
            completePreparationOperation(
                preparation = this@completePreparation,
                owner = this@RavenCallRuntimeOwner,
                operationRequestedMediaMode = requestedMediaMode,
            )
        },
        cleanup = { completePreparationCleanup(this@completePreparation) },
        releaseTerminalResources = { releaseTerminalPlatform() },
    )

    suspend fun rejectIncoming(
        callId: CallId,
        reason: CallRejectReason = CallRejectReason.DECLINED,
    ): IncomingCallLocalControlResult {
        requireActive()
        return assembly.runtime.rejectIncoming(callId, reason)
    }

}
