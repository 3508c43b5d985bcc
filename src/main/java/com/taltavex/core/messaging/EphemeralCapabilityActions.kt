/*
 * An internal contract for draining control messages, negotiating ephemeral capability with a peer
 * and resuming paused authorization.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.EphemeralCapabilityPolicyRequest
import com.taltavex.core.protocol.EphemeralFanoutPermit
import com.taltavex.core.protocol.MessagingDeviceAddress

internal interface EphemeralCapabilityActions : IncomingContentControlReceiver {
    suspend fun drainControls()

    /**
     * The commit callback receives a fanout permit, and its value is carried in the returned
     * result.
     */
    suspend fun <T> negotiateOrCommit(messageId: String,
        peerAccountId: String,
        request: EphemeralCapabilityPolicyRequest,
        commit: (EphemeralFanoutPermit) -> T,
    ): EphemeralCapabilityResult<T>

    suspend fun resumeAuthorizationPaused(sender: MessagingDeviceAddress): Int
}
