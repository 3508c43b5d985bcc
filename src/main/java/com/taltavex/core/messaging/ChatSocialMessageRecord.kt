/*
 * Holds one decrypted social message and classifies it, while its string form keeps every field
 * hidden.
 */
package com.taltavex.core.messaging

/**
 * One decrypted social message. [toString] never reveals its contents.
 */
class ChatSocialMessageRecord internal constructor(
    val id: String,
    val conversationId: String,
    val peerAccountId: String,
    val senderAccountId: String,
    val direction: ChatMessageDirection,
    val type: ChatMessageType,
    val text: String
) {
    /**
     * Ordinary means TEXT, not a security event, and without the ephemeral control prefix.
     */
    fun ordinary(): Boolean =
        type == ChatMessageType.TEXT &&
            direction != ChatMessageDirection.SECURITY_EVENT &&
            !text.startsWith("RAVEN_EPHEMERAL_CONTROL_V1:")

    override fun toString(): String = "ChatSocialMessageRecord([REDACTED])"
}
