/*
 * One stored call route to a peer, with an active flag and a retire time.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

data class ConferenceCallRouteRecord(
    val callId: CallId,
    val peer: MessagingDeviceAddress,
    val active: Boolean,
    val retireAtEpochMillis: Long,
) {
    /**
     * Hides the call id, peer and retire time.
     */
    override fun toString(): String =
        "ConferenceCallRouteRecord([REDACTED], active=$active)"
}
