package com.taltavex.core.messaging

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withLock

/**
 * Ciphertext over 16 MiB is never loaded into memory; the caller gets null.
 */
internal suspend fun SecureAttachmentService.readCiphertextChunksBlock(attachment: SecureAttachment): List<ByteArray>? = if (attachment.ciphertextBytes > 16_777_216L) null else transfers.withLock {
        // Cancellation propagates; any other exception, including a decrypt failure, yields null.
        try {
            val result = Ref.ObjectRef<List<ByteArray>?>()
            if (cacheAccess.tryRead(attachment.fileId) { readCiphertextChunksRead(attachment, result) }) result.element else null
        } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { null }
    }
