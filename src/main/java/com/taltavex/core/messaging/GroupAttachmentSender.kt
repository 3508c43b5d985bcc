/*
 * Sends an attachment to a group, asking callers for ciphertext chunks and reporting uploads and
 * progress.
 */
package com.taltavex.core.messaging

interface GroupAttachmentSender {
    suspend fun sendGroupAttachment(
        conversationId: String,
        attachment: SecureAttachment,
        ciphertextChunk: (SecureAttachment, Int) -> ByteArray,
        uploaded: (String) -> Unit,
        progress: (Float) -> Unit,
    ): OutgoingMessageResult
}
