/*
 * Holds a message's retention mode, state and expiry, plus optional media type, size and
 * elapsed-realtime expiry.
 */
package com.taltavex.core.messaging

data class MessageRetentionMetadata(
    val mode: MessageRetentionMode,
    val expiresAtEpochMillis: Long?,
    val state: MessageRetentionState,
    val mediaMimeType: String? = null,
    val mediaSizeBytes: Long? = null,
    val expiresAtElapsedRealtimeMillis: Long? = null,
)
