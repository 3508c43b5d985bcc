/*
 * Holds an immutable, validated roster of a two-to-four member conference room and derives the
 * full mesh of pairwise call links from it. The constructor copies the member list and rejects bad
 * rosters: duplicates, a host who is not a member, members who joined after the snapshot revision,
 * members out of canonical order, or an anchor outside the room. `links()` enumerates every member
 * pair in roster order, and `linksFor()` filters those pairs down to one device.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.Collections

public class ConferenceRoomSnapshot public constructor(
    public val roomId: CallId,
    public val host: MessagingDeviceAddress,
    public val revision: Long,
    public val mediaMode: CallMediaMode,
    members: List<ConferenceRoomMember>,
    public val anchor: ConferenceCallAnchor?,
) {
    /**
     * The list is copied with toList before wrapping, so later changes to the caller's list cannot
     * alter the snapshot.
     */
    public val members: List<ConferenceRoomMember> = Collections.unmodifiableList(members.toList())

    init {
        // The revision must be non-negative and the roster must hold 2 to 4 members.
        require(revision >= 0 && this.members.size in 2..4) { "CONFERENCE_ROSTER_INVALID" }
        // Both addresses and account ids must be distinct, so each account has at most one device
        // in the room.
        require(
            this.members.map { it.address }.distinct().size == this.members.size &&
                this.members.map { it.address.accountId }.distinct().size == this.members.size,
        ) { "CONFERENCE_MEMBER_DUPLICATE" }
        // The host must be a member, and no member may have joined after this snapshot's revision.
        require(this.members.any { it.address == host } && this.members.all { it.joinedRevision <= revision }) {
            "CONFERENCE_ROSTER_INVALID"
        }
        // Members must be ordered by account id, then by device id.
        require(this.members == this.members.sortedWith(compareBy<ConferenceRoomMember> { it.address.accountId.value }.thenBy { it.address.deviceId })) {
            "CONFERENCE_ROSTER_NOT_CANONICAL"
        }
        anchor?.also {
            // The anchor must share the room's media mode, and both of its endpoints must be
            // members.
            require(it.mediaMode == mediaMode && this.members.any { member -> member.address == it.first } && this.members.any { member -> member.address == it.second }) {
                "CONFERENCE_ANCHOR_SCOPE_INVALID"
            }
        }
    }

    public operator fun contains(address: MessagingDeviceAddress): Boolean = members.any { it.address == address }

    /**
     * Filters the full pair list, so a member of a 4-member room gets 3 links and a non-member
     * gets an empty list.
     */
    public fun linksFor(local: MessagingDeviceAddress): List<ConferenceRoomLink> = links().filter {
        it.first == local || it.second == local
    }

    /**
     * Pairs run left < right in canonical order, giving n(n-1)/2 links: 1 for 2 members, 3 for 3
     * and 6 for 4.
     */
    public fun links(): List<ConferenceRoomLink> = buildList {
        for (left in members.indices) {
            for (right in left + 1 until members.size) {
                val first = members[left]
                val second = members[right]
                // The anchor call is reused for the pair it already connects.
                val adopted = anchor?.let { it.first == first.address && it.second == second.address } == true
                // The link revision is the later of the two join revisions; members joined at 2
                // and 5 give a link revision of 5.
                add(
                    ConferenceRoomLink(
                        if (adopted) checkNotNull(anchor).callId else stablePairId(roomId, first, second),
                        first.address,
                        second.address,
                        maxOf(first.joinedRevision, second.joinedRevision),
                        adopted,
                    ),
                )
            }
        }
    }

    /**
     * Leaves out the room id and all addresses, showing only the revision and member count.
     */
    override fun toString(): String =
        "ConferenceRoomSnapshot([REDACTED], revision=$revision, members=${members.size})"
}
