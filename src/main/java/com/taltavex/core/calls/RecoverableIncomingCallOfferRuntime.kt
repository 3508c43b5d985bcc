/*
 * Handles a recovered incoming call's remote offer and reports whether its incoming setup is still
 * retained.
 */
package com.taltavex.core.calls

interface RecoverableIncomingCallOfferRuntime {
    suspend fun retainsIncomingSetup(signal: DurableIncomingCallSignal): Boolean
    suspend fun onRecoverableRemoteOffer(
        signal: DurableIncomingCallSignal,
        lease: IncomingCallInvitationLease,
    ): IncomingCallOfferResult
}
