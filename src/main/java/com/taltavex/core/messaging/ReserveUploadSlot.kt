package com.taltavex.core.messaging

private suspend fun SecureAttachmentService.reserveUploadSlot(
    attachment: SecureAttachment,
    summary: ConversationSummary,
) {
    // Declares the ciphertext size and chunk count up front, keyed by fileId, for the peer.
    transport.reserve(
        fileId = attachment.fileId,
        recipientAccountId = summary.peerAccountId,
        byteSize = attachment.ciphertextBytes,
        chunkCount = attachment.chunkCount,
    )
}
