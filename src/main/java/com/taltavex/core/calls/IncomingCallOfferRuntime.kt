package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

/**
 * Takes a remote offer for a call this device receives.
 */
interface IncomingCallOfferRuntime {
    suspend fun onRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): IncomingCallOfferResult
}
