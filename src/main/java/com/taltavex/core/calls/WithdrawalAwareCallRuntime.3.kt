package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.CoroutineScope

/** Call runtime that tracks peer device withdrawals for outgoing calls on top of a [RuntimeCallCoordinator]. */
class WithdrawalAwareCallRuntime(
    clock: MonotonicClock = ElapsedRealtimeClock(),
    random: SecureRandomSource = SystemSecureRandomSource,
    logger: CallLogger = NoopCallLogger,
    terminalScopeFactory: () -> CoroutineScope,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    private val delegate = RuntimeCallCoordinator(
        clock = clock,
        random = random,
        logger = logger,
        terminalScopeFactory = terminalScopeFactory,
    )
    private var outgoingCallId: String? = null
    private var withdrawals: OutgoingPeerWithdrawalTracker? = null
    private val bufferedLocalIce = ArrayDeque<CallSignalBody.IceCandidate>()

    private suspend fun initializeOutgoingPreparedLocked(
        result: OutgoingCallStartResult,
    ): OutgoingCallStartResult {
        if (result !is OutgoingCallStartResult.Started) {
            val state = delegate.currentState()
            // Context is cleared only once the delegate is back at IDLE, so a rejected start
            // leaves an existing call's tracking in place.
            if (state.phase == CallPhase.IDLE) clearOutgoingContext()
            return result
        }
        val callId = result.state.callId
        val peerAccountId = result.state.peerAccountId
        // A started call without a call id or peer account cannot be tracked, so it fails as
        // non-terminal.
        if (callId == null || peerAccountId == null) {
            clearOutgoingContext()
            return OutgoingCallStartResult.Failed(
                "CALL_OUTGOING_CONTEXT_FAILED",
                terminal = false,
                state = delegate.currentState(),
            )
        }
        val tracker = try {
            OutgoingPeerWithdrawalTracker.fromAddresses(
                result.recipientDeviceIds.map { MessagingDeviceAddress(peerAccountId, it) },
            )
        } catch (e: Exception) {
            // If the tracker cannot be built from the recipient devices, the started call is ended
            // through securityChanged before the context is cleared, and the failure reports the
            // state from that termination.
            val termination = delegate.securityChanged(callId)
            clearOutgoingContext()
            return OutgoingCallStartResult.Failed(
                code = "CALL_OUTGOING_CONTEXT_FAILED",
                terminal = false,
                state = state(termination),
            )
        }
        outgoingCallId = callId
        withdrawals = tracker
        // Drop local ICE candidates still buffered from an earlier outgoing call.
        bufferedLocalIce.clear()
        return result
    }

    /**
     * Handles a remote offer by running its preparation through `load()`, `prepare()` and
     * `complete()` in sequence.
     */
    override suspend fun onRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: String,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): IncomingCallOfferResult = beginRemoteOffer(sender, callId, mediaMode, sessionDescription).load().prepare().complete()

}
