package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

class AutomaticMediaKeyCallRuntime(
    private val invitations: PersistentCallInvitationStore?,
    private val transport: CallMediaKeyAdvertisementTransport,
) {
    private suspend fun decorateRecoverableOffer(
        lower: PreparedCallOperation<IncomingCallOfferResult>,
        token: LiveToken,
        sender: MessagingDeviceAddress,
        ringing: IncomingCallOfferResult.Ringing,
    ): IncomingCallOfferResult {
        val completed = lower.complete()
        // A result that is not ringing releases the token and is returned unchanged.
        if (completed !is IncomingCallOfferResult.Ringing) {
            guardedCleanup(token)
            return completed
        }
        if (!tokenCurrent(token)) return staleOffer(sender, token.callId)
        val trust = try {
            transport.prepareIncomingTrust(
                token.transportContext,
                sender,
                ringing.activePeerDeviceIds,
                ringing.trustLevel,
            )
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a trust preparation failure.
            throw cancelled
        } catch (error: Exception) {
            IncomingCallTrustPreparationResult.Failed("CALL_INCOMING_TRUST_PREPARATION_FAILED")
        }
        val store = invitations!!
        val invitation = token.invitation!!
        val pending = store.isPending(invitation)
        // Trust preparation and the pending check ran outside the lock, so the token is checked
        // again here before the call state changes.
        return mutex.withLock {
            when {
                !isCurrentLocked(token) -> staleOfferLocked(sender, token.callId)
                !pending -> IncomingCallOfferResult.Rejected(
                    code = "CALL_INVITATION_EXPIRED",
                    unread = true,
                    state = failCurrentLocked(token),
                )
                trust is IncomingCallTrustPreparationResult.Failed -> IncomingCallOfferResult.Rejected(
                    code = trust.code,
                    unread = true,
                    state = failCurrentLocked(token),
                )
                else -> {
                    controlReadyLocked(token)
                    completed
                }
            }
        }
    }

    private suspend fun cancelRecoverableOffer(
        lower: PreparedCallOperation<IncomingCallOfferResult>,
        token: LiveToken,
    ) {
        // failCancelled runs whether or not cancel throws. A thrown error is rethrown after it.
        try {
            lower.cancel()
        } catch (error: Throwable) {
            failCancelled(token)
            throw error
        }
        failCancelled(token)
    }

}
