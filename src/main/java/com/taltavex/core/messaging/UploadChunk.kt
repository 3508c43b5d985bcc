package com.taltavex.core.messaging

private suspend fun SecureAttachmentService.uploadChunk(
    attachment: SecureAttachment,
    index: Int,
    ciphertext: ByteArray,
) {
    // Uploads one encrypted chunk; index gives its position within this fileId's upload.
    transport.putChunk(
        fileId = attachment.fileId,
        index = index,
        ciphertext = ciphertext,
    )
}
