package com.taltavex.core.protocol

/**
 * Delivery states that an outgoing ciphertext can be in.
 */
enum class OutgoingCiphertextState {
    READY,
    IN_FLIGHT,
    SERVER_ACCEPTED,
    FAILED_RETRYABLE,
    FAILED_PERMANENT,
}
