package com.taltavex.core.network

/**
 * The server's acknowledgement of one fetched ciphertext. Time is epoch milliseconds; requestId
 * may be absent.
 */
data class CiphertextAckReceipt(
    val serverEnvelopeId: String,
    val messageId: String,
    val acknowledgedAtEpochMillis: Long,
    val requestId: String?,
)
