package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle

/**
 * Per-call lifecycle keyed by callId: prepare, activate after the transport connects, then close.
 */
internal interface CallMediaE2eeController {
    suspend fun prepare(
        callId: String,
        peerAccountId: String,
        exactPeerDevices: List<RecipientDeviceKeyBundle>,
        trustLevel: CallPeerTrustLevel,
    ): MediaE2eePrepareResult

    suspend fun activateAfterTransportConnected(callId: String): MediaE2eeActivationResult

    suspend fun close(callId: String)
}
