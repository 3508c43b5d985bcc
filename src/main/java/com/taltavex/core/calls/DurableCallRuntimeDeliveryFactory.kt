/*
 * Builds the handler chain for durable incoming call signals. The builder checks that the
 * terminal-disposition and invitation stores belong to the same incoming source. It then puts the
 * offer, ICE, media-key and control handlers behind one router. The router is wrapped in a primary
 * handler that can turn a handled recoverable setup into retention. That primary is optionally
 * bound through a signal mux and handed to a delivery coordinator.
 */
package com.taltavex.core.calls

/**
 * Returns only the coordinator of the full binding; signalMux stays null here, so delivery goes
 * straight to the primary handler.
 */
fun createDurableCallRuntimeDeliveryCoordinator(
    incoming: DurableIncomingCallSignalSource,
    offerRuntime: IncomingCallOfferRuntime,
    iceRuntime: CallIceRuntime,
    mediaKeyRuntime: CallMediaKeyRuntime,
    controlRuntime: OutgoingCallControlRuntime,
    terminalDispositions: CallTerminalDispositionStore,
    invitations: PersistentCallInvitationStore? = null,
): DurableIncomingCallSignalDeliveryCoordinator =
    createDurableCallRuntimeDeliveryBinding(
        incoming = incoming,
        offerRuntime = offerRuntime,
        iceRuntime = iceRuntime,
        mediaKeyRuntime = mediaKeyRuntime,
        controlRuntime = controlRuntime,
        terminalDispositions = terminalDispositions,
        invitations = invitations,
    ).delivery

fun createDurableCallRuntimeDeliveryBinding(
    incoming: DurableIncomingCallSignalSource,
    offerRuntime: IncomingCallOfferRuntime,
    iceRuntime: CallIceRuntime,
    mediaKeyRuntime: CallMediaKeyRuntime,
    controlRuntime: OutgoingCallControlRuntime,
    terminalDispositions: CallTerminalDispositionStore,
    invitations: PersistentCallInvitationStore? = null,
    signalMux: ConferenceCallSignalMux? = null,
): CallRuntimeDeliveryBinding {
    // The check is by identity (===), so a persistent store backed by an equal but different
    // source object still fails with IllegalArgumentException.
    if (terminalDispositions is PersistentCallTerminalDispositions) {
        require(terminalDispositions.source === incoming) {
            "Call terminal inbox capability mismatch"
        }
    }
    // Invitations are accepted only with the same source, the same localAddress and a recoverable
    // offer runtime; that last condition is what lets the later cast of offerRuntime succeed.
    require(
        invitations == null || (
            invitations.source === incoming &&
                invitations.localAddress == terminalDispositions.localAddress &&
                offerRuntime is RecoverableIncomingCallOfferRuntime
        ),
    )
    val router = DurableCallSignalRuntimeRouter(
        offerHandler = IncomingDurableCallOfferHandler(
            runtime = offerRuntime,
            terminalDispositions = terminalDispositions,
            invitations = invitations,
        ),
        iceHandler = DurableCallIceHandler(iceRuntime),
        mediaKeyHandler = DurableCallMediaKeyHandler(mediaKeyRuntime),
        controlHandler = OutgoingDurableCallControlHandler(controlRuntime),
    )
    // Only a Handled result can be rewritten; TerminalDrop, RetryableFailure and
    // RetainForIncomingDecision from the router pass through unchanged.
    val primary = object : DurableIncomingCallSignalHandler {
        override suspend fun handle(
            signal: DurableIncomingCallSignal,
        ): DurableCallSignalHandlingResult {
            val result = router.handle(signal)
            if (result != DurableCallSignalHandlingResult.Handled ||
                invitations == null ||
                !signal.frame.body.isRecoverableInvitationSetup()
            ) return result
            // A handled recoverable setup is retained while the offer runtime still holds it.
            val runtime = offerRuntime as RecoverableIncomingCallOfferRuntime
            // For example, a handled recoverable setup that the runtime still holds becomes
            // RetainForIncomingDecision; once it is released, the same signal stays Handled.
            return if (runtime.retainsIncomingSetup(signal)) {
                DurableCallSignalHandlingResult.RetainForIncomingDecision
            } else {
                result
            }
        }
    }
    // With a mux, the coordinator gets the mux-bound handler, while the binding still exposes the
    // unwrapped primary as signalHandler.
    val routed = signalMux?.bindPrimary(primary) ?: primary
    return CallRuntimeDeliveryBinding(
        signalHandler = primary,
        delivery = DurableIncomingCallSignalDeliveryCoordinator(incoming, routed),
    )
}
