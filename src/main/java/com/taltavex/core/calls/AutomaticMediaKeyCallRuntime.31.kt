package com.taltavex.core.calls

import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex

class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {

    /**
     * Forwarded to the delegate unchanged; this wrapper adds nothing to the terminal control
     * binding.
     */
    override suspend fun terminalControlBinding(): CallTerminalControlBinding =
        delegate.terminalControlBinding()

    // Mutable state tracked for a single call while it is live.
    private class LiveToken(
        val callId: String,
        val transportContext: CallMediaKeyAdvertisementContext,
    ) {
        // A CompletableDeferred completes only once, so later completion attempts return false and
        // keep the first value.
        val readiness: CompletableDeferred<Boolean> = CompletableDeferred()
        val controlReadiness: CompletableDeferred<Boolean> = CompletableDeferred()
        // ArrayDeque is not thread-safe, so concurrent callers must coordinate access themselves.
        val pendingLocalIce: ArrayDeque<CallSignalBody.IceCandidate> = ArrayDeque()
        val localIceSendMutex: Mutex = Mutex()
        var advertisementReady: Boolean = false
        var controlReady: Boolean = false
        var invitation: IncomingCallInvitationLease? = null
        var incomingAnswerComplete: Boolean = false
        var incomingRinging: IncomingCallOfferResult.Ringing? = null
        var answerDecisionStarted: Boolean = false
        var answerClaim: Any? = null
        var locallyAdmitted: Boolean = false
    }

    /**
     * The token is mutable and nullable while the invitation is fixed, so the token can be
     * detached after construction.
     */
    private class PreparationBinding(
        var token: LiveToken?,
        val invitation: IncomingCallInvitationLease? = null,
    ) {
        var locallyPrepared: Boolean = false
        var cancelled: Boolean = false
    }

}
