/*
 * Sends text to a conversation by id and reports the outcome as a result.
 */
package com.taltavex.core.messaging

interface OutgoingTextSender {
    suspend fun sendText(
        conversationId: String,
        text: String,
    ): OutgoingMessageResult
}
