package com.taltavex.core.network

/**
 * The server's acceptance of one submitted ciphertext. Acceptance time is epoch milliseconds;
 * requestId may be null.
 */
data class CiphertextDeliveryReceipt(
    val messageId: String,
    val recipientDeviceId: Int,
    val acceptedAtEpochMillis: Long,
    val requestId: String?,
)
