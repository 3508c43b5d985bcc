/*
 * Carries one chat message's ids, sender, direction, type, text and timestamps; toString prints
 * none of these fields.
 */
package com.taltavex.core.messaging

class HistoryTransferMessage internal constructor(
    val id: String,
    val conversationId: String,
    val senderAccountId: String,
    val senderDeviceId: Int?,
    val direction: ChatMessageDirection,
    val type: ChatMessageType,
    val text: String,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
) {
    override fun toString(): String = "HistoryTransferMessage([REDACTED])"
}
