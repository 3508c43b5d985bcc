/*
 * Hands out up to eight readers over one cached attachment and serializes all their reads through
 * a shared monitor. It holds a read lease on the media cache fence until the lease itself is
 * closed.
 */
package com.taltavex.core.messaging

import java.io.File
import java.util.LinkedHashSet

internal class EphemeralCachedAttachmentLease(
    private val attachment: SecureAttachment,
    private val directory: File,
    private val fence: MediaCacheAccessFence.ReadLease,
) : EphemeralCachedMediaLease {
    private val monitor = Any()
    private val readers = LinkedHashSet<SecureAttachmentReader>()
    private var closed = false

    override fun openReader(): SecureAttachmentReader = synchronized(monitor) {
        check(!closed && readers.size < 8) { "EPHEMERAL_MEDIA_LEASE_CLOSED" }
        val delegate = CachedAttachmentReader(attachment, directory)
        var ended = false
        object : SecureAttachmentReader {
            override val size: Long get() = attachment.size
            override fun readAt(position: Long, buffer: ByteArray, offset: Int, length: Int): Int =
                synchronized(monitor) {
                    // Reads fail once either this reader or the whole lease has been closed.
                    check(!closed && !ended) { "EPHEMERAL_MEDIA_LEASE_CLOSED" }
                    delegate.readAt(position, buffer, offset, length)
                }

            override fun close() = synchronized(monitor) {
                // A repeated close does nothing.
                if (!ended) {
                    ended = true
                    delegate.close()
                    readers.remove(this)
                }
            }
        }.also(readers::add)
    }

    override fun close() = synchronized(monitor) {
        if (closed) return@synchronized
        closed = true
        // The loop runs over a copy because each reader's close removes that reader from the set.
        // The finally still releases the fence if a reader's close throws.
        try { readers.toList().forEach(SecureAttachmentReader::close) } finally {
            readers.clear()
            fence.close()
        }
    }

    override fun toString(): String = "EphemeralCachedAttachmentLease([REDACTED])"
}
