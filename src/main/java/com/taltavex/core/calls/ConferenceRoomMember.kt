package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

/** A roster entry with the revision at which the member joined. */
data class ConferenceRoomMember(
    val address: MessagingDeviceAddress,
    val joinedRevision: Long
) {
    init {
        // Negative join revisions are rejected.
        require(joinedRevision >= 0)
    }

    /**
     * The address is kept out of logs.
     */
    override fun toString(): String =
        "ConferenceRoomMember([REDACTED], joinedRevision=$joinedRevision)"
}
