/*
 * Models three send outcomes, each with the message id: accepted with a recipient device count,
 * retry pending with a code, or permanent failure with a code.
 */
package com.taltavex.core.messaging

sealed interface OutgoingMessageResult {
    val messageId: String

    data class ServerAccepted(
        override val messageId: String,
        val recipientDeviceCount: Int,
    ) : OutgoingMessageResult

    data class RetryPending(
        override val messageId: String,
        val code: String,
    ) : OutgoingMessageResult

    data class PermanentFailure(
        override val messageId: String,
        val code: String,
    ) : OutgoingMessageResult
}
