/*
 * Wraps a libsignal ciphertext in a fixed 10-byte header (magic, version, kind byte and big-endian
 * length) and parses that header back with strict bounds. decode reads the header fields in the
 * same order encode writes them. Both sides cap the whole blob at 128 * 1024 bytes.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.SignalCiphertextKind
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

object RavenCallSignalCiphertextV1 {
    /**
     * Four-byte magic, one version byte, one kind byte and a four-byte length, 10 bytes in all.
     */
    private const val HEADER_BYTES: Int = 4 + 1 + 1 + Int.SIZE_BYTES
    /**
     * Sized so header plus ciphertext fills exactly 128 * 1024 = 131072 bytes, which makes the
     * largest allowed ciphertext 131062 bytes.
     */
    private const val MAX_CIPHERTEXT_BYTES: Int = 128 * 1024 - HEADER_BYTES
    private const val MAX_OPAQUE_BYTES: Int = HEADER_BYTES + MAX_CIPHERTEXT_BYTES
    private const val MAGIC: Int = 0x5243_5347
    private const val VERSION = 1
    private const val KIND_PRE_KEY = 1
    private const val KIND_SIGNAL = 2

    fun encode(kind: SignalCiphertextKind, ciphertext: ByteArray): ByteArray {
        require(ciphertext.isNotEmpty()) { "Call signal libsignal ciphertext must not be empty" }
        require(ciphertext.size <= MAX_CIPHERTEXT_BYTES) { "Call signal libsignal ciphertext is too large" }
        return ByteArrayOutputStream(HEADER_BYTES + ciphertext.size).also { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeInt(MAGIC)
                output.writeByte(VERSION)
                // The kind is written as its own wire code rather than an enum ordinal, so
                // reordering SignalCiphertextKind does not change the format.
                output.writeByte(
                    when (kind) {
                        SignalCiphertextKind.PRE_KEY -> KIND_PRE_KEY
                        SignalCiphertextKind.SIGNAL -> KIND_SIGNAL
                    },
                )
                output.writeInt(ciphertext.size)
                output.write(ciphertext)
            }
        }.toByteArray().also {
            require(it.size <= MAX_OPAQUE_BYTES) { "Opaque call signal exceeds transport limit" }
        }
    }

    fun decode(encoded: ByteArray): DecodedCallSignalCiphertext {
        // At least one ciphertext byte must follow the header, so 11 bytes is the smallest input
        // that can pass.
        require(encoded.size in (HEADER_BYTES + 1)..MAX_OPAQUE_BYTES) { "Invalid opaque call signal size" }
        return DataInputStream(ByteArrayInputStream(encoded)).use { input ->
            require(input.readInt() == MAGIC) { "Invalid call signal ciphertext magic" }
            require(input.readUnsignedByte() == VERSION) { "Unsupported call signal ciphertext version" }
            val kind = when (input.readUnsignedByte()) {
                KIND_PRE_KEY -> SignalCiphertextKind.PRE_KEY
                KIND_SIGNAL -> SignalCiphertextKind.SIGNAL
                else -> throw IllegalArgumentException("Unknown call signal ciphertext kind")
            }
            val length = input.readInt()
            require(length in 1..MAX_CIPHERTEXT_BYTES) { "Invalid call signal ciphertext length" }
            // For a ByteArrayInputStream, available() is the exact count of unread bytes, so this
            // rejects both short and over-long input; e.g. a 210-byte blob must declare length
            // 200.
            require(length == input.available()) { "Truncated or trailing call signal ciphertext" }
            val ciphertext = ByteArray(length).also(input::readFully)
            require(input.available() == 0) { "Trailing call signal ciphertext bytes" }
            DecodedCallSignalCiphertext(kind, ciphertext)
        }
    }
}
