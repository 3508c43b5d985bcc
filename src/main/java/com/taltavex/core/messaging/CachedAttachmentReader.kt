/*
 * Gives random-access reads of an attachment's plaintext by loading one encrypted chunk file at a
 * time from the directory and caching its decrypted bytes. readAt maps a position to a chunk
 * index, decrypts that chunk through the attachment when it is not the cached one, and copies
 * bytes out, looping across chunk boundaries. stream wraps readAt with its own position. Closing
 * the stream closes the whole reader. readAt and close lock on the reader, and readAt fails its
 * check after close.
 */
package com.taltavex.core.messaging

import java.io.File
import java.io.InputStream

class CachedAttachmentReader(
    private val attachment: SecureAttachment,
    private val directory: File,
) : SecureAttachmentReader {
    private var loadedIndex = -1
    private var loaded = ByteArray(0)
    private var closed = false

    override val size: Long get() = attachment.size

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, length: Int): Int = synchronized(this) {
        check(!closed)
        require(position >= 0 && offset >= 0 && length >= 0 && offset <= buffer.size - length)
        if (length == 0) return 0
        if (position >= size) return -1
        var cursor = position
        // Clamps to the bytes left: size 300000, position 299990 and length 100 give 10.
        val wanted = minOf(length.toLong(), size - position).toInt()
        var copied = 0
        while (copied < wanted) {
            // Chunks are 256 KiB of plaintext each, stored as "<index>.bin".
            val index = (cursor / 262144L).toInt()
            if (index != loadedIndex) {
                // The old plaintext is zeroed and the index cleared before decrypting, so a failed
                // decrypt leaves no stale cache.
                loaded.fill(0)
                loaded = ByteArray(0)
                loadedIndex = -1
                val encoded = File(directory, "$index.bin")
                // Each chunk file must be at least 29 bytes and under 262173 (262144 + 29) bytes.
                encoded.length().let { require(it >= 29L && it < 262173L) }
                loaded = attachment.decrypt(index, encoded.readBytes())
                loadedIndex = index
            }
            val within = (cursor % 262144L).toInt()
            val n = minOf(wanted - copied, loaded.size - within)
            // A decrypted chunk shorter than the offset makes n zero or negative, so this fails
            // instead of looping forever.
            check(n > 0)
            loaded.copyInto(buffer, offset + copied, within, within + n)
            copied += n
            cursor += n.toLong()
        }
        copied
    }

    override fun stream(): InputStream = object : InputStream() {
        private var position = 0L
        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            this@CachedAttachmentReader.readAt(position, b, off, len).also { if (it > 0) position += it }
        override fun close() { this@CachedAttachmentReader.close() }
    }

    override fun close() = synchronized(this) {
        closed = true
        loaded.fill(0)
        loaded = ByteArray(0)
        loadedIndex = -1
    }
}
