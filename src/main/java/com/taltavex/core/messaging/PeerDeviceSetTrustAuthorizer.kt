/*
 * Decides trust for a peer account's device key bundles at a given directory revision.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.RecipientDeviceKeyBundle

interface PeerDeviceSetTrustAuthorizer {
    suspend fun authorize(
        peerAccountId: String,
        devices: List<RecipientDeviceKeyBundle>,
        directoryRevision: String,
    ): PeerDeviceSetTrustAuthorization
}
