/*
 * Holds a checked snapshot of one conference's membership. The constructor copies the member list
 * into an unmodifiable view, and init rejects any roster that breaks its rules, so every built
 * instance has already been checked.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.Collections

class ConferenceRoster(
    val id: ConferenceId,
    val host: MessagingDeviceAddress,
    val revision: Long,
    members: List<MessagingDeviceAddress>,
) {
    /**
     * The list is copied before it is wrapped, so later changes to the caller's list do not show
     * through here.
     */
    val members: List<MessagingDeviceAddress> = Collections.unmodifiableList(members.toList())

    init {
        require(revision >= 0 && this.members.size in 1..4 && host in this.members) { "CONFERENCE_ROSTER_INVALID" }
        require(this.members.distinct().size == this.members.size) { "CONFERENCE_MEMBER_DUPLICATE" }
        // Because accounts must also be distinct, each account appears at most once: two devices
        // of one account fail here even though their addresses differ.
        require(this.members.map { it.accountId }.distinct().size == this.members.size) { "CONFERENCE_MEMBER_DUPLICATE" }
        // Members must already be ordered by account, then by device.
        require(this.members == this.members.sortedWith(compareBy(MessagingDeviceAddress::accountId).thenBy(MessagingDeviceAddress::deviceId))) {
            "CONFERENCE_ROSTER_NOT_CANONICAL"
        }
    }
}
