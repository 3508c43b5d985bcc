/*
 * Identifies the message being replied to and its author; both ids are validated at construction,
 * and toString hides them.
 */
package com.taltavex.core.messaging

/** Target of a threaded reply. */
data class ChatReplyReference(
    val messageId: String,
    val authorAccountId: String,
) {
    init {
        requireSocialId(messageId)
        requireSocialAccount(authorAccountId)
    }

    override fun toString(): String = "ChatReplyReference([REDACTED])"
}
