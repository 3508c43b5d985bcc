/*
 * Holds one group chat frame sent from one device to another, and rejects any mix of fields that
 * does not fit its kind when it is built. Each optional field belongs to certain kinds, and the
 * init block throws IllegalArgumentException at the first rule that fails.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID

data class GroupChatFrame(
    val groupId: String,
    val operationId: UUID,
    val kind: GroupChatFrameKind,
    val sender: MessagingDeviceAddress,
    val recipient: MessagingDeviceAddress,
    val revision: Long,
    val recipientEpoch: Long,
    val issuedAt: Long,
    val expiresAt: Long,
    val invitationId: UUID? = null,
    val snapshot: GroupChatSnapshot? = null,
    val messageId: String? = null,
    val text: String? = null,
    val reply: ChatReplyReference? = null,
    val targetAuthor: String? = null,
    val emoji: String? = null,
    val sequence: Long = 0,
    val receiptKind: GroupChatReceiptKind? = null,
) {
    init {
        groupUuid(groupId)
        require(sender != recipient && sender.accountId != recipient.accountId)
        // Epoch -1 is allowed, and a frame may live at most 604,800,000 ms (seven days); for
        // example, issuedAt 1000 needs expiresAt from 1001 to 604,801,000.
        require(revision >= 0 && recipientEpoch >= -1 && issuedAt > 0 && expiresAt > issuedAt && expiresAt - issuedAt <= 604_800_000L)
        // LEAVE frames may carry an invitation id or not.
        require((kind in setOf(GroupChatFrameKind.INVITE, GroupChatFrameKind.CONSENT, GroupChatFrameKind.DECLINE)) == (invitationId != null) || kind == GroupChatFrameKind.LEAVE)
        // Only INVITE and ROSTER frames carry a snapshot, and both must have one.
        require((kind in setOf(GroupChatFrameKind.INVITE, GroupChatFrameKind.ROSTER)) == (snapshot != null))
        require((kind in setOf(GroupChatFrameKind.POST, GroupChatFrameKind.REACTION, GroupChatFrameKind.RECEIPT)) == (messageId != null))
        messageId?.let { groupUuid(it) }
        require((kind == GroupChatFrameKind.POST) == (text != null))
        text?.let {
            require(it.isNotBlank() && it.toByteArray(Charsets.UTF_8).size <= 16_000)
        }
        reply?.let { require(kind == GroupChatFrameKind.POST) }
        require((kind == GroupChatFrameKind.REACTION) == (targetAuthor != null))
        // Outside REACTION, emoji must be null and sequence must stay at 0, while a REACTION may
        // still leave emoji null.
        require(kind == GroupChatFrameKind.REACTION || emoji == null && sequence == 0L)
        require(kind != GroupChatFrameKind.REACTION || sequence > 0L)
        require((kind == GroupChatFrameKind.RECEIPT) == (receiptKind != null))
        snapshot?.let {
            require(it.groupId == groupId && it.host == sender && it.revision == revision && it.active)
        }
        // The snapshot check above makes the !! hold here, since an INVITE must have a snapshot.
        if (kind == GroupChatFrameKind.INVITE) {
            require(snapshot!!.member(recipient) == null && recipientEpoch == -1L)
        }
    }

    /**
     * Only kind and revision are printed, so ids, addresses and text stay out of the string.
     */
    override fun toString(): String =
        "GroupChatFrame([REDACTED], kind=$kind, revision=$revision)"
}
