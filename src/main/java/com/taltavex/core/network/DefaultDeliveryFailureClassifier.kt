/*
 * Treats a delivery failure code as retryable unless it is one of seven permanent codes, so
 * unknown codes are retried.
 */
package com.taltavex.core.network

internal object DefaultDeliveryFailureClassifier : DeliveryFailureClassifier {
    private val permanentCodes = setOf(
        "INVALID_ENVELOPE",
        "INVALID_SERVER_RECEIPT",
        "UNSUPPORTED_PROTOCOL",
        "RECIPIENT_NOT_FOUND",
        "RECIPIENT_DEVICE_REVOKED",
        "SENDER_DEVICE_REVOKED",
        "MESSAGE_REJECTED",
    )

    override fun isRetryable(code: String): Boolean = code !in permanentCodes
}
