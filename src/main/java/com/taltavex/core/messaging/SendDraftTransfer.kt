package com.taltavex.core.messaging

/**
 * Reached only when sendInIo returns without throwing; failures and cancellation are finished by
 * sendDraftFlow instead.
 */
private suspend fun SecureAttachmentService.sendDraftTransfer(
    handle: PendingMediaDraftStore.UiHandle,
    claim: PendingMediaDraftStore.Sending,
    retention: MessageRetentionSelection,
): OutgoingMessageResult {
    val conversationId = handle.conversationId
    val attachment = claim.attachment
    val result = sendInIo(
        conversationId = conversationId,
        attachment = attachment,
        progress = { fraction -> handle.progress(claim, fraction) },
        retention = retention,
    )
    // Delivery is always reported as accepted here, because the transfer completed.
    handle.sendingFinished(
        token = claim,
        deliveryAccepted = true,
        attachmentSpent = result !is OutgoingMessageResult.ServerAccepted,
    )
    return result
}
