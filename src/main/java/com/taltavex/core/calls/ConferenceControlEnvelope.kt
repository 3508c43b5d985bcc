/*
 * Immutable conference control message whose constructor checks every shape rule, so decoded and
 * locally built instances meet the same rules.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.Collections
import java.util.UUID

class ConferenceControlEnvelope(
    val id: ConferenceId,
    val operationId: UUID,
    val sender: MessagingDeviceAddress,
    val recipient: MessagingDeviceAddress,
    val revision: Long,
    val issuedAt: Long,
    val expiresAt: Long,
    val kind: ConferenceControlKind,
    val invitationId: UUID? = null,
    members: List<MessagingDeviceAddress> = emptyList(),
) {
    /**
     * The list is copied before being wrapped, so later changes to the caller's list don't reach
     * the envelope.
     */
    val members: List<MessagingDeviceAddress> = Collections.unmodifiableList(members.toList())

    init {
        require(sender != recipient && sender.accountId != recipient.accountId && revision >= 0) {
            "CONFERENCE_SCOPE_INVALID"
        }
        // For example, issuedAt 1000 allows an expiresAt of up to 121000, and 121001 fails.
        require(issuedAt > 0 && expiresAt > issuedAt && expiresAt - issuedAt <= 120_000L) {
            "CONFERENCE_TTL_INVALID"
        }
        require((kind == ConferenceControlKind.INVITE || kind == ConferenceControlKind.CONSENT) == (invitationId != null)) {
            "CONFERENCE_INVITE_SHAPE_INVALID"
        }
        require((kind == ConferenceControlKind.ROSTER || kind == ConferenceControlKind.INVITE) == this.members.isNotEmpty()) {
            "CONFERENCE_ROSTER_SHAPE_INVALID"
        }
        // Constructed only for its validation of the member list.
        if (this.members.isNotEmpty()) ConferenceRoster(id, sender, revision, this.members)
        if (kind == ConferenceControlKind.INVITE) {
            require(this.members.none { it.accountId == recipient.accountId }) {
                "CONFERENCE_INVITEE_ALREADY_MEMBER"
            }
        }
    }

    /**
     * Conference id and device addresses are kept out of logs.
     */
    override fun toString(): String = "ConferenceControlEnvelope([REDACTED], $kind, revision=$revision)"

    /**
     * The range is half-open, so a reading equal to expiresAt is already stale.
     */
    fun fresh(now: CallInvitationClockReading): Boolean = now.epochMillis in issuedAt until expiresAt
}
