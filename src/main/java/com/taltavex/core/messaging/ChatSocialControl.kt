/*
 * Immutable social control between two different accounts, checked entirely in the constructor, so
 * every instance obeys the rules for its kind, including one built by the codec while decoding. A
 * failed check throws IllegalArgumentException. Fields a kind does not use must stay at their
 * defaults, and toString reveals only the kind.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID

/** Reply, reaction, or hello probe exchanged between two accounts. */
class ChatSocialControl(
    val operationId: UUID,
    val sender: MessagingDeviceAddress,
    val recipient: MessagingDeviceAddress,
    val issuedAt: Long,
    val expiresAt: Long,
    val kind: ChatSocialControlKind,
    val messageId: String? = null,
    val reply: ChatReplyReference? = null,
    val emoji: String? = null,
    val sequence: Long = 0L,
    val probeId: UUID? = null,
) {
    init {
        require(sender.accountId != recipient.accountId && sender != recipient)
        // The lifetime must be positive and at most seven days, 604,800,000 ms; for example,
        // issuedAt 1,000 allows expiresAt up to 604,801,000.
        require(issuedAt > 0L && expiresAt > issuedAt && expiresAt - issuedAt <= 7L * 24L * 60L * 60L * 1000L)
        requireSocialAccount(sender.accountId.value)
        requireSocialAccount(recipient.accountId.value)
        // Each kind allows only its own fields: REPLY takes a messageId and a reply, REACTION
        // takes a messageId with a sequence above zero and an allowed or null emoji, HELLO takes
        // none, and HELLO_ACK takes only a probeId.
        when (kind) {
            ChatSocialControlKind.REPLY -> require(
                messageId != null && reply != null && emoji == null && sequence == 0L && probeId == null,
            )
            ChatSocialControlKind.REACTION -> require(
                messageId != null && reply == null && sequence > 0L && probeId == null &&
                    (emoji == null || ChatReactionEmoji.isAllowed(emoji)),
            )
            ChatSocialControlKind.HELLO -> require(
                messageId == null && reply == null && emoji == null && sequence == 0L && probeId == null,
            )
            ChatSocialControlKind.HELLO_ACK -> require(
                messageId == null && reply == null && emoji == null && sequence == 0L && probeId != null,
            )
        }
        messageId?.let(::requireSocialId)
    }

    override fun toString(): String = "ChatSocialControl([REDACTED], $kind)"
}
