package com.taltavex.core.messaging

private suspend fun SecureAttachmentService.sendDraftCommitCheck(
    handle: PendingMediaDraftStore.UiHandle,
    claim: PendingMediaDraftStore.Sending,
    retention: MessageRetentionSelection,
): Boolean = try {
    committedAttachment(
        conversationId = handle.conversationId,
        attachment = claim.attachment,
        retention = retention,
    ) != null
} catch (e: Exception) {
    false
}
