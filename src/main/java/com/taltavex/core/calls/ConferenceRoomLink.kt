/*
 * Links two device addresses within one call, with a local epoch and a flag for whether the anchor
 * was adopted. The first address is treated as the dialer.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

/** Call-level concrete peer metadata. */
data class ConferenceRoomLink(
    val callId: CallId,
    val first: MessagingDeviceAddress,
    val second: MessagingDeviceAddress,
    /** Local peer-link generation. */
    val epoch: Long,
    val adoptedAnchor: Boolean
) {
    val dialer: MessagingDeviceAddress get() = first

    /**
     * Returns the other end of the link. A device that is neither first nor second throws.
     */
    fun remote(local: MessagingDeviceAddress): MessagingDeviceAddress = when (local) {
        first -> second
        second -> first
        else -> throw IllegalStateException("CONFERENCE_LINK_LOCAL_MISMATCH")
    }

    override fun toString(): String = "ConferenceRoomLink([REDACTED], epoch=$epoch, adopted=$adoptedAnchor)"
}
