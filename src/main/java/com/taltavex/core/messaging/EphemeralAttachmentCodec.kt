/*
 * Packs a secure attachment's file id, MIME type, size and key into one fixed-layout byte record
 * and parses it back, checking each length on the way in.
 */
package com.taltavex.core.messaging

import java.nio.ByteBuffer

internal object EphemeralAttachmentCodec {
    private val magic = byteArrayOf('R'.code.toByte(), 'A'.code.toByte(), 'E'.code.toByte(), '1'.code.toByte())

    fun encode(attachment: SecureAttachment): ByteArray = attachment.usePrivateKey { key ->
        val fileId = attachment.fileId.encodeToByteArray()
        val mime = attachment.mimeType.encodeToByteArray()
        try {
            // The layout is magic, a 32-byte file id, one MIME length byte, the MIME bytes, an
            // 8-byte size and a 32-byte key. For a 9-byte MIME type such as image/png that totals
            // 4+32+1+9+8+32 = 86 bytes.
            ByteBuffer.allocate(4 + 32 + 1 + mime.size + 8 + 32)
                .put(magic)
                .put(fileId)
                .put(mime.size.toByte())
                .put(mime)
                .putLong(attachment.size)
                .put(key)
                .array()
        } finally {
            fileId.fill(0)
            mime.fill(0)
        }
    }

    fun decode(bytes: ByteArray): SecureAttachment {
        require(bytes.size in (4 + 32 + 1 + 1 + 8 + 32)..160)
        val input = ByteBuffer.wrap(bytes)
        val actualMagic = ByteArray(4).also(input::get)
        require(actualMagic.contentEquals(magic))
        val rawFileId = ByteArray(32).also(input::get)
        // Masking with 0xff makes the length byte read as 0..255, never as a negative number.
        val mimeLength = input.get().toInt() and 0xff
        // The remaining bytes must match the MIME length exactly, so trailing or missing bytes are
        // rejected.
        require(mimeLength in 1..64 && input.remaining() == mimeLength + 8 + 32)
        val rawMime = ByteArray(mimeLength).also(input::get)
        val size = input.getLong()
        val key = ByteArray(32).also(input::get)
        return try {
            SecureAttachment(
                fileId = rawFileId.decodeToString(throwOnInvalidSequence = true),
                mimeType = rawMime.decodeToString(throwOnInvalidSequence = true),
                size = size,
                key = key,
            )
        } finally {
            // The local copies are zeroed whether construction succeeds or fails.
            rawFileId.fill(0)
            rawMime.fill(0)
            key.fill(0)
        }
    }
}
