/*
 * Holds a chat receipt queued for a peer under an identifier.
 */
package com.taltavex.core.messaging

internal data class PendingChatReceipt(
    val id: String,
    val peer: String,
    val receipt: ChatMessageReceipt
)
