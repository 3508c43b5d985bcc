/*
 * Delivery states of a chat message, including retryable and permanent failure.
 */
package com.taltavex.core.messaging

enum class ChatMessageStatus {
    LOCAL_QUEUED,
    ENCRYPTING,
    CIPHERTEXT_QUEUED,
    SENDING,
    SERVER_ACCEPTED,
    DELIVERED,
    READ,
    FAILED_RETRYABLE,
    FAILED_PERMANENT
}
