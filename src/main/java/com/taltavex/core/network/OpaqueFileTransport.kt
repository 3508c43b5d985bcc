/*
 * Suspending operations to reserve an encrypted file by size and chunk count, put and get chunks
 * by index, and complete it.
 */
package com.taltavex.core.network

interface OpaqueFileTransport {
    suspend fun reserve(
        fileId: String,
        recipientAccountId: String,
        ciphertextBytes: Long,
        chunkCount: Int,
    )

    suspend fun putChunk(fileId: String, index: Int, ciphertext: ByteArray)

    suspend fun getChunk(fileId: String, index: Int): ByteArray

    suspend fun complete(fileId: String)
}
