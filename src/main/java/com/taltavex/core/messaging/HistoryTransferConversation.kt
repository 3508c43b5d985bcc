/*
 * Holds one transferred conversation, and its toString hides the identifiers and display name.
 */
package com.taltavex.core.messaging

class HistoryTransferConversation(
    val id: String,
    val peerAccountId: String,
    val peerDisplayName: String,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
) {
    override fun toString(): String = "HistoryTransferConversation([REDACTED])"
}
