/*
 * Persisted chat message record holding the raw body bytes, sender, direction, type, status and
 * epoch-millisecond timestamps.
 */
package com.taltavex.core.messaging

/**
 * Sender device id, delivery time and read time may be null.
 */
public data class StoredMessage(
    public val id: String,
    public val conversationId: String,
    public val senderAccountId: String,
    public val senderDeviceId: Int?,
    public val direction: ChatMessageDirection,
    public val type: ChatMessageType,
    public val body: ByteArray,
    public val status: ChatMessageStatus,
    public val createdAtEpochMillis: Long,
    public val updatedAtEpochMillis: Long,
    public val deliveredAtEpochMillis: Long?,
    public val readAtEpochMillis: Long?,
)
