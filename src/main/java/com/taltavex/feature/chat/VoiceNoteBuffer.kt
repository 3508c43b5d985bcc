/*
 * Appends each frame behind its own ADTS header into one array capped at maximumBytes, returns
 * copies of the filled part, and zeroes storage on close, after which appends and copies fail.
 */
package com.taltavex.feature.chat

import java.nio.ByteBuffer

// Accumulates AAC frames as an ADTS stream; replaced storage is wiped when it grows.
class VoiceNoteBuffer(private val maximumBytes: Int = VoiceNoteProfile.MAX_ENCODED_BYTES) : AutoCloseable {
    private var bytes = ByteArray(minOf(4_096, maximumBytes))
    private var used = 0
    private var closed = false

    fun appendAac(payload: ByteBuffer, offset: Int, length: Int) {
        check(!closed)
        // The range is checked against capacity, not limit, and is written so that it cannot
        // overflow.
        require(offset >= 0 && length > 0 && offset <= payload.capacity() - length)
        val header = VoiceNoteProfile.adtsHeader(length)
        val needed = Math.addExact(used, header.size + length)
        if (needed > maximumBytes) throw IllegalArgumentException("VOICE_NOTE_SIZE_LIMIT")
        if (needed > bytes.size) {
            // Example: used 4,000 plus a 300-byte frame with a 7-byte header gives needed 4,307,
            // so the new size is max(4,307, 8,192) = 8,192.
            val expanded = ByteArray(maxOf(needed, minOf(maximumBytes, bytes.size * 2)))
            System.arraycopy(bytes, 0, expanded, 0, used)
            bytes.fill(0)
            bytes = expanded
        }
        header.copyInto(bytes, used)
        val frame = payload.duplicate()
        // clear resets only the duplicate's window, so the caller's position and limit stay
        // untouched.
        frame.clear()
        frame.position(offset)
        frame.limit(offset + length)
        frame.get(bytes, used + header.size, length)
        used = needed
    }

    fun copyResult(): ByteArray {
        check(!closed && used > 0)
        return bytes.copyOf(used)
    }

    override fun close() {
        if (!closed) {
            closed = true
            bytes.fill(0)
            used = 0
        }
    }
}
