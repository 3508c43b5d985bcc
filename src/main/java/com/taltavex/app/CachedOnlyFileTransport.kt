/*
 * Implements OpaqueFileTransport so that every reserve, upload, complete and download call fails
 * at once with FileTransferException("MEDIA_CACHE_ONLY"). No file bytes are ever sent or fetched
 * through it.
 */
package com.taltavex.app

import com.taltavex.core.network.FileTransferException
import com.taltavex.core.network.OpaqueFileTransport

internal object CachedOnlyFileTransport : OpaqueFileTransport {
    override suspend fun reserve(
        fileId: String,
        recipientAccountId: String,
        ciphertextBytes: Long,
        chunkCount: Int,
    ) = unavailable()

    override suspend fun putChunk(
        fileId: String,
        index: Int,
        ciphertext: ByteArray,
    ) = unavailable()

    override suspend fun complete(fileId: String) = unavailable()

    override suspend fun getChunk(
        fileId: String,
        index: Int,
    ): ByteArray = unavailable()

    /**
     * Returning Nothing lets each override use this one helper, including getChunk, whose declared
     * type is ByteArray.
     */
    private fun unavailable(): Nothing =
        throw FileTransferException("MEDIA_CACHE_ONLY")
}
