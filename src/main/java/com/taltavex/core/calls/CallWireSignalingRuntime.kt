package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle

/** Signaling runtime that allocates call wire sequences and sends media-key advertisements. */
interface CallWireSignalingRuntime : CallSignalingProtector {
    suspend fun sendMediaKey(
        callId: CallId,
        recipients: List<RecipientDeviceKeyBundle>,
        advertisement: CallSignalBody.MediaKeyAdvertisement,
    ): OutboundCallSignalDispatchResult

    /**
     * Releases per-call state. The shown runtime clears its sequence allocator and dispatch order.
     */
    fun forget(callId: CallId)
}
