/*
 * Resolves the ready device addresses of a peer account. withReadyDevices fetches that list once
 * and passes it to a non-suspending block, returning the block's result.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress

interface RecipientE2eeSessionResolver {
    suspend fun readyDevices(peerAccountId: String): List<MessagingDeviceAddress>

    suspend fun <T> withReadyDevices(
        peerAccountId: String,
        block: (List<MessagingDeviceAddress>) -> T,
    ): T = block(readyDevices(peerAccountId))
}
