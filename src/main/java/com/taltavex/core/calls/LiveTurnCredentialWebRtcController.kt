/*
 * Wraps a CallWebRtcController so that the TURN credential lease used to start a call is owned and
 * tracked alongside the WebRTC session. Offer creation and remote-offer application run under a
 * mutex; when they succeed, they bind the lease and bump a session generation, and close releases
 * the lease. Refresh code takes a snapshot, then passes its call ID and generation back to
 * applyReplacement and adoptReplacement, which refuse if the session changed in between. The
 * shared fields are only read or written while lifecycleMutex is held.
 */
package com.taltavex.core.calls

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LiveTurnCredentialWebRtcController(
    private val delegate: CallWebRtcController,
    private val leaseApplier: TurnCredentialLeaseApplier
) : CallWebRtcController {
    private val lifecycleMutex = Mutex()
    private var activeCallId: CallId? = null
    private var currentLease: TurnCredentialLease? = null
    /**
     * Counts bound sessions, so a stored generation reveals that the call was closed and another
     * bound, even under the same call ID.
     */
    private var sessionGeneration: Long = 0L

    override suspend fun createOutgoingOffer(
        callId: CallId,
        mediaMode: CallMediaMode,
        turnCredentialLease: TurnCredentialLease
    ): WebRtcOutgoingOfferResult = lifecycleMutex.withLock {
        val result = delegate.createOutgoingOffer(callId, mediaMode, turnCredentialLease)
        // Only a Ready result binds the lease. If a session is already bound, bindInitialLease
        // throws after the delegate has already produced the offer.
        if (result is WebRtcOutgoingOfferResult.Ready) {
            bindInitialLease(callId, turnCredentialLease)
        }
        result
    }

    override suspend fun applyRemoteOffer(
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
        turnCredentialLease: TurnCredentialLease
    ): IncomingWebRtcOfferResult = lifecycleMutex.withLock {
        val result = delegate.applyRemoteOffer(
            callId = callId,
            mediaMode = mediaMode,
            sessionDescription = sessionDescription,
            turnCredentialLease = turnCredentialLease
        )
        if (result is IncomingWebRtcOfferResult.Applied) {
            bindInitialLease(callId, turnCredentialLease)
        }
        result
    }

    /**
     * Answer, remote-answer and ICE calls skip the mutex and never touch the lease state.
     */
    override suspend fun createIncomingAnswer(callId: CallId): WebRtcIncomingAnswerResult =
        delegate.createIncomingAnswer(callId)

    override suspend fun applyRemoteAnswer(
        callId: CallId,
        sessionDescription: String
    ): WebRtcRemoteAnswerResult = delegate.applyRemoteAnswer(callId, sessionDescription)

    override suspend fun addRemoteIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate
    ): WebRtcRemoteIceResult = delegate.addRemoteIceCandidate(callId, candidate)

    override suspend fun close(callId: CallId) = lifecycleMutex.withLock {
        // The finally block releases the lease even when delegate.close throws. Closing a
        // different call ID leaves the bound lease in place.
        try {
            delegate.close(callId)
        } finally {
            if (activeCallId == callId) {
                clearLeaseLocked()
            }
        }
    }

    suspend fun snapshot(): LiveTurnCredentialSessionSnapshot? = lifecycleMutex.withLock {
        val callId = activeCallId ?: return@withLock null
        val lease = currentLease ?: return@withLock null
        LiveTurnCredentialSessionSnapshot(
            callId,
            sessionGeneration,
            lease
        )
    }

    suspend fun applyReplacement(
        callId: CallId,
        expectedSessionGeneration: Long,
        replacement: TurnCredentialLease
    ): TurnCredentialApplyResult = lifecycleMutex.withLock {
        if (
            activeCallId != callId ||
            currentLease == null ||
            sessionGeneration != expectedSessionGeneration
        ) {
            return@withLock TurnCredentialApplyResult.Failed(
                "TURN_REFRESH_STALE_WEBRTC_SESSION",
                false
            )
        }
        // The applier's result is returned unchanged; the stored lease is swapped only by a later
        // adoptReplacement.
        leaseApplier.apply(callId, replacement)
    }

    suspend fun adoptReplacement(
        callId: CallId,
        expectedSessionGeneration: Long,
        replacement: TurnCredentialLease
    ): Boolean = lifecycleMutex.withLock {
        if (
            activeCallId != callId ||
            currentLease == null ||
            sessionGeneration != expectedSessionGeneration
        ) {
            // The stale replacement is closed here, so the caller must not use it after false.
            replacement.close()
            return@withLock false
        }
        val previous = currentLease
        currentLease = replacement
        // The new lease is stored before the old one is closed.
        previous?.close()
        true
    }

    suspend fun isCurrent(
        callId: CallId,
        expectedSessionGeneration: Long
    ): Boolean = lifecycleMutex.withLock {
        activeCallId == callId &&
            currentLease != null &&
            sessionGeneration == expectedSessionGeneration
    }

    suspend fun closeOwnedLeaseForShutdown() = lifecycleMutex.withLock {
        clearLeaseLocked()
    }

    private fun bindInitialLease(callId: CallId, lease: TurnCredentialLease) {
        check(activeCallId == null && currentLease == null) {
            "TURN lease owner already has an active WebRTC session"
        }
        // Stops the increment from overflowing past Long.MAX_VALUE.
        check(sessionGeneration < Long.MAX_VALUE) {
            "TURN WebRTC session generation exhausted"
        }
        sessionGeneration += 1L
        activeCallId = callId
        currentLease = lease
    }

    private fun clearLeaseLocked() {
        currentLease?.close()
        currentLease = null
        // The generation is not reset, so a snapshot taken at 3 fails every check once the next
        // bind makes it 4.
        activeCallId = null
    }
}
