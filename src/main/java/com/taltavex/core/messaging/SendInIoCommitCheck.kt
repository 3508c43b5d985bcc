package com.taltavex.core.messaging

private suspend fun SecureAttachmentService.sendInIoCommitCheck(
    conversationId: String,
    attachment: SecureAttachment,
    retention: MessageRetentionSelection,
): Boolean = try {
    committedAttachment(
        conversationId = conversationId,
        attachment = attachment,
        retention = retention,
    ) != null
} catch (e: Exception) {
    false
}
