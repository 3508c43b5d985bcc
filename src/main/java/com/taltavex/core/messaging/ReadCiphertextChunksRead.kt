package com.taltavex.core.messaging

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

internal suspend fun SecureAttachmentService.readCiphertextChunksRead(attachment: SecureAttachment, result: Ref.ObjectRef<List<ByteArray>?>): Boolean {
        val directory = File(cacheRoot, attachment.fileId)
        // Rejects a missing or symlinked cache root or file directory, and any fileId resolving
        // outside the cache root.
        if (!cacheRoot.isDirectory || Files.isSymbolicLink(cacheRoot.toPath()) || !directory.isDirectory ||
            Files.isSymbolicLink(directory.toPath()) ||
            directory.canonicalFile.parentFile != cacheRoot.canonicalFile) return false
        val chunks = ArrayList<ByteArray>(attachment.chunkCount)
        repeat(attachment.chunkCount) { index ->
            coroutineContext.ensureActive()
            val file = File(directory, "$index.bin")
            // Each chunk file holds up to 262144 plaintext bytes plus 28 bytes of overhead.
            val expectedSize = (minOf(262144L, attachment.size - index.toLong() * 262144L) + 28L).toInt()
            if (!file.isFile || Files.isSymbolicLink(file.toPath()) ||
                file.canonicalFile.parentFile != directory.canonicalFile ||
                file.length() != expectedSize.toLong()) return false
            val encrypted = ByteArray(expectedSize)
            Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS).use { input ->
                var offset = 0
                while (offset < encrypted.size) {
                    val read = input.read(encrypted, offset, encrypted.size - offset)
                    // A file shorter than its checked length fails the whole read.
                    if (read <= 0) return false
                    offset += read
                }
                // Extra bytes beyond the expected size also fail the read.
                if (input.read() != -1) return false
            }
            // The chunk is decrypted only as a check; the plaintext is wiped right away.
            val plaintext = attachment.decrypt(index, encrypted)
            plaintext.fill(0)
            chunks.add(encrypted)
        }
        result.element = chunks
        return true
    }
