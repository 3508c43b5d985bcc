package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingAccountId

/**
 * Immutable call snapshot. A non-idle call always specifies the call id, the peer and the media mode.
 *
 * Equality is content-based for the inline call and account identifiers.
 */
data class CallState(
    val phase: CallPhase = CallPhase.IDLE,
    val callId: CallId? = null,
    val peerAccountId: MessagingAccountId? = null,
    val mediaMode: CallMediaMode? = null,
    val endReason: CallEndReason? = null,
) {
    init {
        if (phase == CallPhase.IDLE) {
            // Going back to idle must clear every field, including the end reason.
            require(callId == null && peerAccountId == null && mediaMode == null && endReason == null) {
                "Idle call state must not retain call metadata"
            }
        } else {
            require(callId != null && peerAccountId != null && mediaMode != null) {
                "Non-idle call state must bind call id, peer and media mode"
            }
            // A terminated call must carry an end reason, and other non-idle phases must not, so
            // copy() between phases has to set or clear it.
            require((phase == CallPhase.TERMINATED) == (endReason != null)) {
                "Only terminated calls carry an end reason"
            }
        }
    }
}
