/*
 * Packs history archives with AES-GCM behind a fixed 28-byte header: an 8-byte magic, version 1, a
 * 12-byte nonce and the ciphertext length. The header is also fed in as additional authenticated
 * data, so seal and open must build and read the same bytes. seal picks a random nonce and appends
 * the ciphertext with its 16-byte tag. open checks size, magic, version and declared length before
 * decrypting. readBoundedEncrypted gathers a stream no larger than open will accept.
 */
package com.taltavex.core.messaging

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object HistoryTransferCrypto {
    const val MAX_PLAINTEXT_BYTES = 16 * 1024 * 1024
    /**
     * The 44 bytes are the 28-byte header plus the 16-byte tag.
     */
    const val MAX_ENCRYPTED_BYTES = MAX_PLAINTEXT_BYTES + 44

    private val magic = "RAVHST01".toByteArray(Charsets.US_ASCII)
    private const val HEADER_BYTES = 8 + 4 + 12 + 4
    private const val TAG_BYTES = 16

    @Throws(IOException::class)
    fun readBoundedEncrypted(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return output.toByteArray()
            // A zero-byte read is treated as unavailable input rather than retried, so the loop
            // cannot spin without progress.
            if (read == 0) throw HistoryTransferException("TRANSFER_INPUT_UNAVAILABLE")
            // This is written as a subtraction so size plus read cannot overflow; it throws before
            // the write that would pass the cap.
            if (output.size() > MAX_ENCRYPTED_BYTES - read) throw HistoryTransferException("TRANSFER_SIZE_LIMIT")
            output.write(buffer, 0, read)
        }
    }

    fun seal(
        plaintext: ByteArray,
        key: HistoryTransferKey,
    ): ByteArray {
        if (plaintext.size !in 1..MAX_PLAINTEXT_BYTES) {
            throw HistoryTransferException("TRANSFER_SIZE_LIMIT")
        }
        val nonce = ByteArray(12)
        SecureRandom().nextBytes(nonce)
        val header =
            ByteBuffer.allocate(HEADER_BYTES)
                .put(magic)
                .putInt(1)
                .put(nonce)
                .putInt(plaintext.size + TAG_BYTES)
                .array()
        return key.useCopy { raw ->
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(raw, "AES"), GCMParameterSpec(128, nonce))
            cipher.updateAAD(header)
            header + cipher.doFinal(plaintext)
        }
    }

    fun open(
        encrypted: ByteArray,
        key: HistoryTransferKey,
    ): ByteArray {
        // The minimum of 45 bytes is header plus tag plus one ciphertext byte, which matches
        // seal's refusal of empty plaintext.
        if (encrypted.size !in (HEADER_BYTES + TAG_BYTES + 1)..MAX_ENCRYPTED_BYTES) {
            throw HistoryTransferException("TRANSFER_SIZE_LIMIT")
        }
        val input = ByteBuffer.wrap(encrypted, 0, HEADER_BYTES)
        val readMagic = ByteArray(8).also(input::get)
        if (!Arrays.equals(readMagic, magic) || input.getInt() != 1) {
            throw HistoryTransferException("TRANSFER_FORMAT_UNSUPPORTED")
        }
        val nonce = ByteArray(12).also(input::get)
        val ciphertextSize = input.getInt()
        // Truncated or padded input is rejected here, before any decryption is tried.
        if (ciphertextSize != encrypted.size - HEADER_BYTES) {
            throw HistoryTransferException("TRANSFER_FORMAT_INVALID")
        }
        return try {
            key.useCopy { raw ->
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(raw, "AES"), GCMParameterSpec(128, nonce))
                // Because the header is authenticated, a changed nonce or length field makes
                // doFinal fail the tag check.
                cipher.updateAAD(encrypted, 0, HEADER_BYTES)
                cipher.doFinal(encrypted, HEADER_BYTES, encrypted.size - HEADER_BYTES)
            }
        } catch (e: GeneralSecurityException) {
            throw HistoryTransferException("TRANSFER_AUTHENTICATION_FAILED")
        }
    }
}
