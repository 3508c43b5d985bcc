package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {
    private val callMutex = Mutex()
    private var retirementLease: CallRuntimeRetirementLease? = null

    private suspend fun beginBoundRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: String,
        mediaMode: CallMediaMode,
        sessionDescription: String,
        invitationLease: IncomingCallInvitationLease,
    ): CallPreparation<IncomingCallOfferResult> = callMutex.withLock {
        // A retiring runtime refuses the offer and reports the delegate's current state.
        if (retirementLease != null) {
            val state = delegate.currentState()
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(
                    IncomingCallOfferResult.Failed(
                        failureCode = "CALL_RUNTIME_RETIRING",
                        retryable = true,
                        state = state,
                    ),
                ),
            )
        }
        val preparation = delegate.beginRemoteOffer(
            sender = sender,
            callId = callId,
            mediaMode = mediaMode,
            sessionDescription = sessionDescription,
        )
        wrapPreparationLocked(
            preparation = preparation,
            previousProjectionReady = true,
            isSuccessfulResult = { result -> result is IncomingCallOfferResult.Ringing },
            retiredResult = { state ->
                IncomingCallOfferResult.Rejected(
                    rejectCode = "CALL_OPERATION_STALE",
                    previousProjectionReady = true,
                    state = state,
                )
            },
            invitationLease = invitationLease,
        ) { lower, binding -> decorateOfferLocked(lower, binding, sender, callId) }
    }

}
