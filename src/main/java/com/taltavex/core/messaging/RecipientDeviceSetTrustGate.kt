package com.taltavex.core.messaging

import com.taltavex.core.network.RecipientDeviceKeyBundle

interface RecipientDeviceSetTrustGate {
    /**
     * Judges the peer's whole device list at once; directoryRevision may be null.
     */
    suspend fun evaluate(
        peerAccountId: String,
        devices: List<RecipientDeviceKeyBundle>,
        directoryRevision: String?,
    ): RecipientDeviceSetTrustDecision
}
