package com.taltavex.app

import com.taltavex.core.calls.CallControlSnapshot
import com.taltavex.core.calls.CallCoordinatorEventResult
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.CallRejectReason
import com.taltavex.core.calls.CallState
import com.taltavex.core.calls.IncomingCallLocalControlResult
import com.taltavex.core.calls.OutgoingCallStartResult
import com.taltavex.core.messaging.LocalPrivacyControls
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Call-control operations that run against the current call owner while the
 * runtime is open.
 */
class RavenRuntime private constructor(
    private val callRuntimeOwner: RavenCallRuntimeOwner?,
    val privacyControls: LocalPrivacyControls?
) : Closeable {

    private val operations = RuntimeOperationGate()
    private val closed = AtomicBoolean(false)

    /**
     * Reads skip the operation gate and check only the closed flag; null means the runtime is
     * closed or there is no call owner.
     */
    suspend fun actualCallControlSnapshot(): CallControlSnapshot? {
        if (closed.get()) {
            return null
        }
        return callRuntimeOwner?.actualCallControlSnapshot()
    }
    internal suspend fun captureCallUiMediaHandles(
        callId: String,
        expectedGeneration: Long
    ): CallUiMediaHandles? {
        if (closed.get()) {
            return null
        }
        return callRuntimeOwner?.captureUiMediaHandles(
            callId = callId,
            expectedGeneration = expectedGeneration
        )
    }
    suspend fun currentCallState(): CallState? {
        if (closed.get()) {
            return null
        }
        return callRuntimeOwner?.currentState()
    }
    suspend fun acceptIncomingCallIfCurrent(
        callId: String,
        expectedGeneration: Long
    ): IncomingCallLocalControlResult? = operations.runIfOpen {
        // Accepting is refused while server authorization is required, but reject, hangup and
        // reset below have no such check, so a call can still be declined or ended.
        if (closed.get() || requiresServerAuthorization) {
            null
        } else {
            callRuntimeOwner?.acceptIncomingIfCurrent(callId, expectedGeneration)
        }
    }
    suspend fun rejectIncomingCallIfCurrent(
        callId: String,
        expectedGeneration: Long,
        reason: CallRejectReason = CallRejectReason.DECLINED
    ): IncomingCallLocalControlResult? = operations.runIfOpen {
        if (closed.get()) {
            null
        } else {
            callRuntimeOwner?.rejectIncomingIfCurrent(callId, expectedGeneration, reason)
        }
    }
    suspend fun hangupCallIfCurrent(callId: String, expectedGeneration: Long): CallCoordinatorEventResult? = operations.runIfOpen {
        if (closed.get()) {
            null
        } else {
            callRuntimeOwner?.hangupIfCurrent(callId, expectedGeneration)
        }
    }
    suspend fun resetTerminatedCallIfCurrent(callId: String, expectedGeneration: Long): CallCoordinatorEventResult? = operations.runIfOpen {
        if (closed.get()) {
            null
        } else {
            callRuntimeOwner?.resetTerminatedIfCurrent(callId, expectedGeneration)
        }
    }
    /**
     * This uses run rather than runIfOpen and has no closed check. With no call owner there is no
     * ingress to wait for, so it reports true.
     */
    suspend fun awaitBackgroundCallIngress(): Boolean = operations.run {
        callRuntimeOwner?.awaitBackgroundIngress() ?: true
    }
    suspend fun startOutgoingCall(
        peerAccountId: String,
        mediaMode: CallMediaMode
    ): OutgoingCallStartResult? {
        // Returning early avoids entering the gate once closed. The check is repeated inside
        // because close may happen before the block runs.
        if (closed.get()) {
            return null
        }
        return operations.runIfOpen {
            if (closed.get() || requiresServerAuthorization) {
                return@runIfOpen null
            }
            // Only an explicit false blocks the call; with no privacy controls it proceeds. A
            // blocked peer is rejected before the owner is asked to start anything.
            if (
                privacyControls?.mayCommunicateWith(peerAccountId) == false
            ) {
                return@runIfOpen OutgoingCallStartResult.Rejected(
                    "PEER_BLOCKED",
                    true
                )
            }
            callRuntimeOwner?.startOutgoing(peerAccountId, mediaMode)
        }
    }
    suspend fun acceptIncomingCall(callId: String): IncomingCallLocalControlResult? {
        if (closed.get()) {
            return null
        }
        return operations.runIfOpen {
            if (closed.get() || requiresServerAuthorization) {
                return@runIfOpen null
            }
            callRuntimeOwner?.acceptIncoming(callId)
        }
    }
}
