/*
 * Keeps a file's encrypted chunks as copies. For INCLUDED media only, it opens a reader that
 * decrypts one 262,144-byte chunk at a time through the attachment. The reader caches the last
 * decrypted chunk and zeroes it when it moves to another chunk or closes. Its calls are
 * synchronized.
 */
package com.taltavex.core.messaging

/** Transfer inventory entry holding encrypted media chunks; only included media can be read. */
class HistoryTransferMedia internal constructor(
    val fileId: String,
    val availability: HistoryTransferMediaAvailability,
    chunks: List<ByteArray>,
) {
    /**
     * Copies are taken so later changes to the caller's arrays cannot alter the stored chunks.
     */
    private val chunks = chunks.map { it.copyOf() }

    internal fun chunks(): List<ByteArray> = chunks

    override fun toString(): String = "HistoryTransferMedia([REDACTED])"

    internal fun openReader(
        attachment: SecureAttachment,
    ): SecureAttachmentReader? {
        if (availability != HistoryTransferMediaAvailability.INCLUDED) return null
        return object : SecureAttachmentReader {
            override val size: Long
                get() = attachment.size
            private var closed = false
            private var loadedIndex = -1
            private var loaded = ByteArray(0)

            @Synchronized
            override fun readAt(position: Long, buffer: ByteArray, offset: Int, length: Int): Int {
                check(!closed) { "TRANSFER_MEDIA_CLOSED" }
                require(position >= 0 && offset >= 0 && length >= 0 && offset <= buffer.size - length)
                if (length == 0) return 0
                if (position >= size) return -1
                var sourcePosition = position
                var written = 0
                // Clamps to the bytes left: with size 300,000, position 299,990 and length 100 it
                // copies 10.
                val limit = minOf(length.toLong(), size - position).toInt()
                while (written < limit) {
                    // For example, position 300,000 falls in chunk 1 at offset 37,856 within that
                    // chunk.
                    val chunkIndex = (sourcePosition / 262_144L).toInt()
                    if (chunkIndex != loadedIndex) {
                        // The cache is cleared before decrypting, so a failed decrypt leaves no
                        // stale plaintext marked as loaded.
                        loaded.fill(0); loaded = ByteArray(0); loadedIndex = -1
                        loaded = attachment.decrypt(chunkIndex, chunks[chunkIndex])
                        loadedIndex = chunkIndex
                    }
                    val inside = (sourcePosition % 262_144L).toInt()
                    val count = minOf(limit - written, loaded.size - inside)
                    // This fails if a decrypted chunk ends before the offset, rather than looping
                    // forever.
                    check(count > 0)
                    loaded.copyInto(buffer, offset + written, inside, inside + count)
                    written += count; sourcePosition += count
                }
                return written
            }

            @Synchronized
            override fun close() {
                closed = true; loaded.fill(0); loaded = ByteArray(0); loadedIndex = -1
            }
        }
    }
}
