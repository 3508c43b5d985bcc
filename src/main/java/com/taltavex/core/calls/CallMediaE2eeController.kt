/*
 * Defines a per-call media encryption lifecycle: prepare against the peer's exact devices and
 * trust level, activate once transport connects, then close by call id.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle

interface CallMediaE2eeController {
    suspend fun prepare(
        callId: CallId,
        peerAccountId: String,
        exactPeerDevices: List<RecipientDeviceKeyBundle>,
        trustLevel: CallPeerTrustLevel,
    ): MediaE2eePrepareResult

    suspend fun activateAfterTransportConnected(callId: CallId): MediaE2eeActivationResult

    suspend fun close(callId: CallId)
}
