package com.taltavex.core.messaging

/**
 * Delegates wholly to sendInIo, passing progress through unchanged.
 */
internal suspend fun SecureAttachmentService.sendBlock(conversationId: String, attachment: SecureAttachment, progress: (Float) -> Unit): OutgoingMessageResult =
        sendInIo(conversationId, attachment, progress)
