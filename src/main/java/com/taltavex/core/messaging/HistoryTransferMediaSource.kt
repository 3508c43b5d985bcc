package com.taltavex.core.messaging

interface HistoryTransferMediaSource {
    /** Reads the attachment's already encrypted file chunks. */
    suspend fun readCiphertextChunks(
        attachment: SecureAttachment,
    ): List<ByteArray>?
}
