/*
 * Uploads a group attachment to each target of a prepared publication, then commits the message
 * and returns the result of sending it. Each target has its own descriptor. Targets already marked
 * uploaded only advance progress, while the others reserve a file, upload every chunk and complete
 * it, with each transport call wrapped in retry. The commit happens only after the whole loop
 * finishes without throwing.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.FileTransferException
import com.taltavex.core.network.OpaqueFileTransport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Uploads the encrypted chunks of a group attachment to every target before
 * the attachment message is committed and sent.
 */
class GroupChatAttachmentSender(
    private val groups: GroupChatService,
    private val transport: OpaqueFileTransport
) : GroupAttachmentSender {
    override suspend fun sendGroupAttachment(
        conversationId: String,
        attachment: SecureAttachment,
        ciphertextChunk: (SecureAttachment, Int) -> ByteArray,
        uploaded: (String) -> Unit,
        progress: (Float) -> Unit
    ): OutgoingMessageResult {
        val publication = groups.prepareAttachment(conversationId, attachment)
        // This is the progress denominator: with 4 chunks and 3 targets it is 12, so each uploaded
        // chunk adds 1/12.
        val total = attachment.chunkCount * publication.targets.size
        var completed = 0
        for (target in publication.targets) {
            currentCoroutineContext().ensureActive()
            groups.authorizeAttachment(publication, target)
            // A descriptor that fails to parse throws here, outside the try, and aborts the whole
            // send.
            val descriptor = requireNotNull(SecureAttachment.parse(target.descriptor))
            try {
                // Already-uploaded targets skip the transport and add their whole chunk count to
                // progress at once.
                if (groups.attachmentUploaded(publication, target)) {
                    completed += descriptor.chunkCount
                    // coerceAtLeast(1) keeps the division defined when there are no targets or no
                    // chunks.
                    progress(completed.toFloat() / total.coerceAtLeast(1))
                } else {
                    retry {
                        transport.reserve(
                            descriptor.fileId,
                            target.address.accountId.value,
                            descriptor.ciphertextBytes,
                            descriptor.chunkCount
                        )
                    }
                    repeat(descriptor.chunkCount) { index ->
                        currentCoroutineContext().ensureActive()
                        groups.validateAttachment(publication)
                        // The finally below zeroes this array once the upload has been attempted,
                        // whether or not it succeeded.
                        val ciphertext = ciphertextChunk(descriptor, index)
                        try {
                            // Authenticated decryption check before the chunk is uploaded.
                            descriptor.decrypt(index, ciphertext).fill(0)
                            retry {
                                transport.putChunk(descriptor.fileId, index, ciphertext)
                            }
                        } finally {
                            ciphertext.fill(0)
                        }
                        completed += 1
                        progress(completed.toFloat() / total.coerceAtLeast(1))
                    }
                    groups.validateAttachment(publication)
                    retry { transport.complete(descriptor.fileId) }
                    // The target is marked only after completion succeeds, so any earlier failure
                    // leaves it unmarked.
                    groups.markAttachmentUploaded(publication, target)
                }
                // This callback fires only for descriptors whose file id differs from the
                // attachment's own.
                if (descriptor.fileId != attachment.fileId) uploaded(descriptor.fileId)
            } finally {
                // The descriptor's key is destroyed whether or not the upload succeeded.
                descriptor.destroyPrivateKey()
            }
        }
        val local = groups.commitAttachment(publication)
        // Progress is set to exactly 1 after the commit, whatever fraction the counting reached.
        progress(1f)
        return groups.retryMessage(local.id)
    }

    /**
     * Runs the block up to three times, waiting 500 ms and then 1000 ms after transient failures.
     */
    private suspend fun <T> retry(block: suspend () -> T): T {
        repeat(3) { attempt ->
            try {
                return block()
            } catch (error: CancellationException) {
                // Cancellation is rethrown at once, so it never uses up a retry attempt.
                throw error
            } catch (error: FileTransferException) {
                // Only transient transport failures are retried, with a small
                // bounded budget; all other failures are rethrown.
                val transient = error.code in setOf(
                    "NETWORK_IO", "REQUEST_TIMEOUT", "RATE_LIMITED", "BACKEND_UNAVAILABLE"
                )
                if (attempt == 2 || !transient) throw error
                delay(500L * (attempt + 1))
            }
        }
        // Unreachable; keeps the return type total.
        error("Unreachable retry")
    }
}
