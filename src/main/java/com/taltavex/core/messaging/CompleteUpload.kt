package com.taltavex.core.messaging

private suspend fun SecureAttachmentService.completeUpload(
    attachment: SecureAttachment,
) {
    // Only the fileId identifies the upload to finish; size and count are not repeated.
    transport.complete(
        fileId = attachment.fileId,
    )
}
