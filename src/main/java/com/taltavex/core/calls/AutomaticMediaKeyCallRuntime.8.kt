package com.taltavex.core.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
    private val invitations: PersistentCallInvitationStore?,
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    RecoverableIncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime {
    private val mutex = Mutex()

    // Answers a recoverable remote offer. The offer is rejected under the lock when there is no
    // invitation store, no offer body or no matching lease. A stored invitation that is no longer
    // pending is rejected. Otherwise the call is prepared and completed.
    override suspend fun onRecoverableRemoteOffer(
        signal: DurableIncomingCallSignal,
        lease: IncomingCallInvitationLease,
    ): IncomingCallOfferResult {
        val store = invitations
        val body = signal.frame.body as? CallSignalBody.Offer
        if (store == null || body == null || !store.matches(lease, signal)) {
            return mutex.withLock {
                IncomingCallOfferResult.Rejected(
                    "CALL_INVITATION_CAPABILITY_REQUIRED",
                    true,
                    delegate.currentState(),
                )
            }
        }
        val pending = try {
            store.isPending(lease)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other store error becomes null, which is kept apart from a false pending flag.
            null
        }
        // A read error returns Failed rather than Rejected, so callers can tell it apart from an
        // expired invitation.
        if (pending == null) {
            return IncomingCallOfferResult.Failed(
                "CALL_INVITATION_READ_FAILED",
                true,
                currentState(),
            )
        }
        if (!pending) {
            return IncomingCallOfferResult.Rejected(
                "CALL_INVITATION_EXPIRED",
                true,
                currentState(),
            )
        }
        // This is reached only with an offer body, a matching lease and a pending invitation.
        return beginBoundRemoteOffer(
            signal.sender,
            signal.frame.callId,
            body.mediaMode,
            body.sessionDescription,
            lease,
        ).load().prepare().complete()
    }
}
