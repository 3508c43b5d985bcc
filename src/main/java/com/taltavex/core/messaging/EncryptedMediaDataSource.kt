/*
 * Adapts a secure attachment reader to Android's MediaDataSource so playback can read bytes at any
 * position.
 */
package com.taltavex.core.messaging

import android.media.MediaDataSource
import java.io.IOException

internal class EncryptedMediaDataSource(
    private val reader: SecureAttachmentReader,
) : MediaDataSource() {
    override fun getSize(): Long = reader.size

    /**
     * Any reader failure comes out as one IOException with a fixed message, and the cause is
     * hidden.
     */
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int = try {
        reader.readAt(position, buffer, offset, size)
    } catch (_: Exception) {
        throw IOException("MEDIA_AUTHENTICATION_FAILED")
    }

    override fun close() {
        reader.close()
    }
}
