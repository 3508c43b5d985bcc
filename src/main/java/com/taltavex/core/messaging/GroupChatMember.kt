/*
 * Pairs a member device with the group revision it joined at.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress

data class GroupChatMember(val address: MessagingDeviceAddress, val joinedRevision: Long) {
    /**
     * Negative revisions throw IllegalArgumentException.
     */
    init { require(joinedRevision >= 0L) }
    override fun toString(): String = "GroupChatMember([REDACTED])"
}
