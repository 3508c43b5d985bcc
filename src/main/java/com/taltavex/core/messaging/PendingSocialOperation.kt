/*
 * Holds a queued social control operation for a peer, from which a ChatSocialControl is built once
 * the sender and recipient device addresses are known.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID

internal class PendingSocialOperation(
    val id: UUID,
    val peer: String,
    val kind: ChatSocialControlKind,
    val issuedAt: Long,
    val expiresAt: Long,
    val messageId: String? = null,
    val conversationId: String? = null,
    val reply: ChatReplyReference? = null,
    val emoji: String? = null,
    val sequence: Long = 0L,
    val recipientDevice: Int? = null,
    val probeId: UUID? = null
) {
    /**
     * Copies every stored field except peer, conversationId and recipientDevice into the control,
     * in its constructor order.
     */
    fun forRecipient(local: MessagingDeviceAddress, recipient: MessagingDeviceAddress): ChatSocialControl =
        ChatSocialControl(id, local, recipient, issuedAt, expiresAt, kind, messageId, reply, emoji, sequence, probeId)

    override fun toString(): String = "PendingSocialOperation([REDACTED], $kind)"
}
