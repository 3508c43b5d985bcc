/*
 * Wraps another authorizer so that each authorize call waits for the given Mutex, and so never
 * overlaps other code that holds the same Mutex instance.
 */
package com.taltavex.app

import com.taltavex.core.messaging.PeerDeviceSetTrustAuthorization
import com.taltavex.core.messaging.PeerDeviceSetTrustAuthorizer
import com.taltavex.core.network.RecipientDeviceKeyBundle
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Peer device set authorization serialized by the protocol mutex before delegating to the shared trust authorizer.
 */
internal class SerializedPeerDeviceSetTrustAuthorizer(
    private val protocolMutex: Mutex,
    private val sharedTrustAuthorizer: PeerDeviceSetTrustAuthorizer,
) : PeerDeviceSetTrustAuthorizer {
    /**
     * The caller must not already hold protocolMutex, because kotlinx Mutex is not reentrant and
     * the call would suspend forever.
     */
    override suspend fun authorize(
        peerAccountId: String,
        devices: List<RecipientDeviceKeyBundle>,
        directoryRevision: String,
    ): PeerDeviceSetTrustAuthorization = protocolMutex.withLock {
        // The result or exception passes through unchanged, and withLock releases the mutex even
        // when this throws.
        sharedTrustAuthorizer.authorize(peerAccountId, devices, directoryRevision)
    }

}
