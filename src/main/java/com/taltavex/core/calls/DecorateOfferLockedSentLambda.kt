package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

internal class DecorateOfferLockedSentLambda(
    private val runtime: AutomaticMediaKeyCallRuntime,
    private val token: AutomaticMediaKeyCallRuntime.LiveToken,
    private val address: MessagingDeviceAddress,
    private val result: IncomingCallOfferResult,
    private val advertisement: CallSignalBody.MediaKeyAdvertisement,
) {
    suspend operator fun invoke(): AutomaticMediaKeyDispatchResult {
        // The cast throws ClassCastException unless the offer result is Ringing; its peer device
        // ids and trust level select the advertisement's recipients.
        val ringing = result as IncomingCallOfferResult.Ringing
        return runtime.transport.sendIncoming(
            token.transportContext,
            this.address,
            ringing.activePeerDeviceIds,
            ringing.trustLevel,
            advertisement,
        )
    }
}
