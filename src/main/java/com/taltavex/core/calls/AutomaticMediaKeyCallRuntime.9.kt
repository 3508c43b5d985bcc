package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
    private val invitations: PersistentCallInvitationStore?,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {
    private val mutex = Mutex()
    private var activeToken: LiveToken? = null

    override suspend fun retainsIncomingSetup(signal: DurableIncomingCallSignal): Boolean {
        // Without an invitation store, nothing is retained.
        val store = invitations ?: return false
        // State and token are read under one lock so both describe the same moment.
        val invitation = mutex.withLock {
            val state = delegate.currentState()
            val token = activeToken
            token?.invitation?.takeIf { lease ->
                val frame = signal.frame
                // Retained only when everything matches: a locally admitted token, ringing phase,
                // same call id, and lease, signal and frame agreeing on sender and recipient.
                token.locallyAdmitted &&
                    state.phase == CallPhase.INCOMING_RINGING &&
                    state.callId == frame.callId &&
                    lease.sender == signal.sender &&
                    signal.sender == frame.sender &&
                    lease.localAddress == frame.recipient &&
                    isRecoverableInvitationSetup(frame.body)
            }
        } ?: return false
        // The store is queried after the mutex is released; the matched invitation's pending
        // status decides the answer.
        return store.isPending(invitation)
    }

    public suspend fun beginRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): CallPreparation<IncomingCallOfferResult> {
        // With an invitation store configured, offers that arrive without an invitation are rejected.
        if (invitations != null) {
            return CallPreparation.immediate(
                PreparedCallOperation(
                    IncomingCallOfferResult.Rejected(
                        "CALL_INVITATION_CAPABILITY_REQUIRED",
                        true,
                        currentState(),
                    ),
                ),
            )
        }
        // Without a store, the offer proceeds with no invitation bound.
        return beginBoundRemoteOffer(
            sender,
            callId,
            mediaMode,
            sessionDescription,
            null,
        )
    }

}
