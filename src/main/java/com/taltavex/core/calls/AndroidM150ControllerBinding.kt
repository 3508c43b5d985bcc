/*
 * Acts as a one-shot WebRTC controller factory: it builds an Android controller, wraps it in a
 * TURN-credential layer that forwards leases back to it, and keeps both. The accessors throw until
 * create has run, so create must come before any FrameCryptor backend or TURN refresh is
 * requested.
 */
package com.taltavex.core.calls

import android.content.Context
import java.util.concurrent.atomic.AtomicReference

internal class AndroidM150ControllerBinding(
    private val context: Context,
    private val sharedMedia: ConferenceMediaShare?,
) : CallWebRtcControllerFactory {
    private val boundController = AtomicReference<AndroidWebRtcCallController?>(null)
    private val boundTurnController = AtomicReference<LiveTurnCredentialWebRtcController?>(null)

    override fun create(
        localIceSink: WebRtcLocalIceCandidateSink,
        transportEventSink: WebRtcCallTransportEventSink,
    ): CallWebRtcController {
        // A second create call throws here, so each binding holds at most one controller pair.
        check(boundController.get() == null && boundTurnController.get() == null) {
            "Android WebRTC controller already bound"
        }
        val raw = AndroidWebRtcCallController(
            context = context,
            localIceSink = localIceSink,
            transportEventSink = transportEventSink,
            sharedMedia = sharedMedia,
        )
        val turnOwned = LiveTurnCredentialWebRtcController(
            delegate = raw,
            leaseApplier = TurnCredentialLeaseApplier { callId, lease ->
                raw.applyTurnCredentialLease(callId, lease)
            },
        )
        // compareAndSet catches a concurrent create that slipped past the check above.
        check(boundController.compareAndSet(null, raw)) { "Android WebRTC controller binding raced" }
        check(boundTurnController.compareAndSet(null, turnOwned)) { "Android TURN controller binding raced" }
        return turnOwned
    }

    fun requireBoundController(): AndroidWebRtcCallController =
        boundController.get()
            ?: throw IllegalStateException("FrameCryptor backend requested before WebRTC controller binding")

    fun requireTurnRefreshController(): LiveTurnCredentialWebRtcController =
        boundTurnController.get()
            ?: throw IllegalStateException("TURN refresh requested before WebRTC controller binding")

    suspend fun shutdownBoundController() {
        // The TURN layer's owned lease is released before the raw controller shuts down; with
        // nothing bound, the call does nothing.
        boundTurnController.get()?.closeOwnedLeaseForShutdown()
        boundController.get()?.shutdown() ?: return
    }
}
