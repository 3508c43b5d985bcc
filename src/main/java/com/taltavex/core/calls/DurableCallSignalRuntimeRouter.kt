/*
 * Each signal reaches exactly one handler, and that handler's result is returned unchanged.
 */
package com.taltavex.core.calls

/**
 * Routes call signals to their runtime handlers by the signal's sealed body type.
 */
class DurableCallSignalRuntimeRouter(
    private val offerHandler: DurableIncomingCallSignalHandler,
    private val iceHandler: DurableIncomingCallSignalHandler,
    private val mediaKeyHandler: DurableIncomingCallSignalHandler,
    private val controlHandler: DurableIncomingCallSignalHandler,
) : DurableIncomingCallSignalHandler {
    /**
     * The when has no else branch, so a new CallSignalBody subtype will not compile until it gets
     * a branch here.
     */
    override suspend fun handle(signal: DurableIncomingCallSignal): DurableCallSignalHandlingResult =
        when (signal.frame.body) {
            is CallSignalBody.Offer -> offerHandler.handle(signal)
            is CallSignalBody.IceCandidate -> iceHandler.handle(signal)
            is CallSignalBody.MediaKeyAdvertisement -> mediaKeyHandler.handle(signal)
            // Ringing is matched by equality rather than by type; all four call-control bodies
            // share one handler.
            CallSignalBody.Ringing,
            is CallSignalBody.Answer,
            is CallSignalBody.Reject,
            is CallSignalBody.Hangup -> controlHandler.handle(signal)
        }
}
