package com.taltavex.core.messaging

import com.taltavex.core.network.RecipientDeviceKeyBundle

fun interface RecipientDeviceSetTrustGate {
    /**
     * Judges the peer's whole device list at once; an absent directoryRevision arrives empty.
     */
    suspend fun evaluate(
        peerAccountId: String,
        devices: List<RecipientDeviceKeyBundle>,
        directoryRevision: String,
    ): RecipientDeviceSetTrustDecision
}
