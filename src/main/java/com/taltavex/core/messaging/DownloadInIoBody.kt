package com.taltavex.core.messaging

import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun downloadInIoBody(
    service: SecureAttachmentService,
    attachment: SecureAttachment,
    progress: (Float) -> Unit,
) {
    val directory = File(service.cacheRoot, attachment.fileId)
    val existingCiphertextBytes = directory.walkTopDown()
        .filter(File::isFile)
        .sumOf { it.length() }
    // Only the bytes still missing count against the budget. Already cached files larger than the
    // ciphertext give zero, not a negative amount.
    service.ensureCacheBudget(
        (attachment.ciphertextBytes - existingCiphertextBytes).coerceAtLeast(0L),
    )
    if (!directory.isDirectory && !directory.mkdirs()) throw IllegalStateException("MEDIA_CACHE_UNAVAILABLE")
    repeat(attachment.chunkCount) { index ->
        currentCoroutineContext().ensureActive()
        val cache = File(directory, "$index.bin")
        // A cached chunk is reused only if its size is plausible and it still authenticates.
        val cached = if (!cache.isFile || cache.length() !in 29L until 262173L) false else {
            try {
                val plain = attachment.decrypt(index, cache.readBytes())
                plain.fill(0)
                true
            } catch (e: Exception) {
                false
            }
        }
        if (!cached) {
            val chunk = service.retryNetwork { service.transport.getChunk(attachment.fileId, index) }
            // A fetched chunk must authenticate before it is written, so the cache only ever holds
            // chunks that decrypted; the plaintext is zeroed straight away.
            attachment.decrypt(index, chunk).fill(0)
            service.writeChunk(directory, index, chunk)
        }
        // Progress rises per chunk: with 4 chunks, index 0 reports 0.25 and the last reports 1.0.
        progress((index + 1f) / attachment.chunkCount)
    }
}
