/*
 * Sends an attachment to a conversation under a retention selection.
 */
package com.taltavex.core.messaging

interface EphemeralAttachmentSender {
    suspend fun sendEphemeralAttachment(
        conversationId: String,
        attachment: SecureAttachment,
        selection: MessageRetentionSelection,
    ): OutgoingMessageResult
}
