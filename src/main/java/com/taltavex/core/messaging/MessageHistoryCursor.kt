/*
 * Holds a creation timestamp and a message id that together form a history cursor.
 */
package com.taltavex.core.messaging

data class MessageHistoryCursor(
    val createdAtEpochMillis: Long,
    val messageId: String,
)
