package com.taltavex.app

import com.taltavex.core.calls.IncomingCallSignalSyncResult
import com.taltavex.core.messaging.InboundBatchResult
import com.taltavex.core.messaging.PeerVerificationConfirmationResult
import com.taltavex.core.messaging.PeerVerificationPreparationResult
import com.taltavex.core.messaging.PeerVerificationService
import com.taltavex.core.messaging.PeerVerificationTrustResult
import com.taltavex.core.messaging.SecureInboundMessageCoordinator
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RavenRuntime internal constructor(
    private val incomingCoordinator: SecureInboundMessageCoordinator?,
    private val peerVerificationService: PeerVerificationService?,
    internal val callRuntimeOwner: RavenCallRuntimeOwner?,
    internal val chatFeatures: RuntimeChatFeatures?,
) : Closeable {
    internal val operations = RuntimeOperationGate()
    /**
     * Held around every verification service call, so prepare, confirm and reconcile never overlap
     * one another.
     */
    internal val outgoingOperationMutex = Mutex()
    internal val closed = AtomicBoolean(false)

    /**
     * Verification preparation is serialized with the other outgoing operations.
     */
    suspend fun preparePeerVerification(peerAccountId: String): PeerVerificationPreparationResult {
        return operations.run {
            // Checked inside the gate, so a runtime closed while the caller waited for the gate
            // answers RUNTIME_CLOSED without touching the service.
            if (closed.get()) {
                return@run PeerVerificationPreparationResult.Unavailable("RUNTIME_CLOSED", false)
            }
            // With no service the result is Unavailable, and its flag is true only while the
            // messaging transport is in PREKEY_SYNC_PENDING.
            val service = peerVerificationService
                ?: return@run PeerVerificationPreparationResult.Unavailable(
                    "VERIFICATION_NOT_AVAILABLE",
                    messagingTransportState == MessagingTransportState.PREKEY_SYNC_PENDING,
                )
            outgoingOperationMutex.withLock {
                // Closing may happen while waiting for the mutex, so openness is checked again
                // right before the service call.
                operations.requireOpen()
                service.prepare(peerAccountId)
            }
        }
    }

    suspend fun confirmPeerVerification(
        peerAccountId: String,
        scannedQrPayloads: List<String>,
    ): PeerVerificationConfirmationResult {
        return operations.run {
            if (closed.get()) return@run PeerVerificationConfirmationResult.Rejected("RUNTIME_CLOSED")
            val service = peerVerificationService
                ?: return@run PeerVerificationConfirmationResult.Rejected("VERIFICATION_NOT_AVAILABLE")
            outgoingOperationMutex.withLock {
                operations.requireOpen()
                service.confirm(peerAccountId, scannedQrPayloads)
            }
        }
    }

    suspend fun reconcilePeerVerification(peerAccountId: String): PeerVerificationTrustResult {
        return operations.run {
            if (closed.get()) return@run PeerVerificationTrustResult.Unavailable("RUNTIME_CLOSED")
            val service = peerVerificationService
                ?: return@run PeerVerificationTrustResult.Unavailable("VERIFICATION_NOT_AVAILABLE")
            outgoingOperationMutex.withLock {
                operations.requireOpen()
                service.reconcile(peerAccountId)
            }
        }
    }

    suspend fun syncIncoming(limit: Int = 100): InboundBatchResult? {
        // A closed runtime or pending authorization returns null here without waiting for the
        // gate.
        if (closed.get() || requiresServerAuthorization) {
            return null
        }
        return operations.run {
            if (requiresServerAuthorization) {
                // Authorization may have become required while waiting for the operation gate.
                return@run null
            }
            val result = incomingCoordinator?.sync(limit)
            // These refreshes run even when there is no coordinator and the result is null.
            callRuntimeOwner?.refreshConferenceNotifications()
            chatFeatures?.refreshAfterIncoming()
            result
        }
    }

    /**
     * Call signals are synchronized independently from message delivery.
     */
    suspend fun syncIncomingCalls(limit: Int = 100): IncomingCallSignalSyncResult? {
        // Pending server authorization does not block call sync, and the outgoing mutex is not
        // taken.
        if (closed.get()) {
            return null
        }
        return operations.run {
            callRuntimeOwner?.syncIncoming(limit)
        }
    }

}
