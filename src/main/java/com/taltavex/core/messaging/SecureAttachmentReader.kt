/*
 * Readers offer random access by position through readAt, and stream() wraps that in a sequential
 * InputStream that keeps its own offset and closes the reader when it is closed.
 */
package com.taltavex.core.messaging

import java.io.Closeable
import java.io.InputStream

interface SecureAttachmentReader : Closeable {
    val size: Long

    fun readAt(
        position: Long,
        buffer: ByteArray,
        offset: Int,
        length: Int,
    ): Int

    fun stream(): InputStream = object : InputStream() {
        private var position = 0L

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(
            buffer: ByteArray,
            offset: Int,
            length: Int,
        ): Int {
            val n = readAt(position, buffer, offset, length)
            // Only a positive count advances the offset, so a zero or end-of-data result leaves it
            // unchanged.
            if (n > 0) position += n
            return n
        }

        override fun close() = this@SecureAttachmentReader.close()
    }
}
