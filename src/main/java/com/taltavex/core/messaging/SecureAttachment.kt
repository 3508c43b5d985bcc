/*
 * Holds one attachment's id, type, size and 32-byte AES key, checked at construction, and decrypts
 * it in 256 KiB AES-GCM chunks. encodeForE2ee writes a prefixed, colon-separated text form that
 * parse reads back. Key access, encoding and decryption are synchronized with destroyPrivateKey,
 * and after it runs each of them fails its check.
 */
package com.taltavex.core.messaging

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class SecureAttachment(
    val fileId: String,
    val mimeType: String,
    val size: Long,
    key: ByteArray,
) {
    /**
     * Copied so that the caller can zero its own array without affecting this instance, which
     * parse relies on.
     */
    private val keyBytes = key.copyOf()
    private var destroyed = false

    init {
        // A failed condition throws IllegalArgumentException, which parse turns into null.
        require(ID.matches(fileId) && mimeType in MIME_TYPES && size in 1..MAX_BYTES && key.size == 32)
        require(!isAudio || size <= MAX_VOICE_BYTES) { "VOICE_NOTE_SIZE_LIMIT" }
    }

    @Synchronized
    internal fun <T> usePrivateKey(block: (ByteArray) -> T): T {
        check(!destroyed)
        val copy = keyBytes.copyOf()
        // The block gets a fresh copy that is zeroed afterwards, so it must not keep the array.
        try { return block(copy) } finally { copy.fill(0) }
    }

    @Synchronized
    internal fun destroyPrivateKey() {
        keyBytes.fill(0)
        destroyed = true
    }

    val isVideo get() = mimeType.startsWith("video/")
    val isAudio get() = mimeType == "audio/aac"
    /**
     * Ceiling division: a size of 600000 gives 3 chunks.
     */
    val chunkCount get() = ((size + CHUNK_BYTES - 1) / CHUNK_BYTES).toInt()
    // Each chunk carries a 12-byte nonce and a 16-byte GCM tag.
    val ciphertextBytes get() = size + chunkCount * 28L

    @Synchronized
    fun encodeForE2ee(): String {
        check(!destroyed)
        return PREFIX + fileId + ":" + mimeType + ":" + size + ":" + Base64.getEncoder().encodeToString(keyBytes)
    }

    override fun toString() = "SecureAttachment([REDACTED])"

    @Synchronized
    internal fun decrypt(index: Int, ciphertext: ByteArray): ByteArray {
        check(!destroyed)
        require(index in 0 until chunkCount)
        // Only the last chunk can be short. For size 600000 and index 2 it is 600000 - 524288 =
        // 75712 bytes, so 75740 ciphertext bytes are required.
        val plainSize = minOf(CHUNK_BYTES.toLong(), size - index.toLong() * CHUNK_BYTES).toInt()
        require(ciphertext.size == plainSize + 12 + 16) { "INVALID_FILE_CHUNK_SIZE" }
        return crypt(Cipher.DECRYPT_MODE, keyBytes, fileId, mimeType, index, ciphertext)
    }

    companion object {
        const val PREFIX = "raven-media-v1:"
        const val CHUNK_BYTES = 256 * 1024
        const val MAX_BYTES = 64L * 1024L * 1024L
        const val MAX_VOICE_BYTES = 4 * 1024 * 1024
        val MIME_TYPES = setOf("image/jpeg", "image/png", "image/webp", "image/gif", "image/heic", "image/heif", "image/avif", "video/mp4", "video/webm", "video/3gpp", "audio/aac")
        private val ID = Regex("^[0-9a-f]{32}$")
        private val random = SecureRandom()
        fun parse(text: String): SecureAttachment? {
            if (!text.startsWith(PREFIX) || text.length > 256) return null
            return try {
                val p = text.removePrefix(PREFIX).split(':')
                require(p.size == 4)
                val size = p[2].toLong()
                // Round-trip checks reject non-canonical text, such as a leading plus sign,
                // leading zeros or Base64 that would not re-encode identically.
                require(p[2] == size.toString())
                val key = Base64.getDecoder().decode(p[3])
                try {
                    require(Base64.getEncoder().encodeToString(key) == p[3])
                    SecureAttachment(p[0], p[1], size, key)
                } finally {
                    // The constructor has already copied the key, so the decoded array is zeroed
                    // whether or not construction succeeds.
                    key.fill(0)
                }
            } catch (e: IllegalArgumentException) {
                null
            }
        }

        internal fun randomBytes(size: Int) = ByteArray(size).also(random::nextBytes)
        internal fun crypt(mode: Int, key: ByteArray, id: String, mime: String, index: Int, bytes: ByteArray): ByteArray {
            require(index in 0 until 256 && key.size == 32)
            // Encryption draws a new random nonce on each call and prepends it, while decryption
            // reads it from the first 12 bytes.
            val nonce = if (mode == Cipher.ENCRYPT_MODE) randomBytes(12) else bytes.copyOfRange(0, 12)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // Binding the id, type and chunk index as associated data makes GCM authentication
            // fail if a chunk is moved to another position or file.
            cipher.updateAAD("RAVEN-FILE-1|$id|$mime|$index".encodeToByteArray())
            return if (mode == Cipher.ENCRYPT_MODE) nonce + cipher.doFinal(bytes) else cipher.doFinal(bytes, 12, bytes.size - 12)
        }
    }
}

/**
 * Unprefixed text is returned unchanged. Prefixed text that fails to parse, or is neither audio
 * nor video, gets the photo label.
 */
fun secureMessagePreview(text: String): String = if (!text.startsWith(SecureAttachment.PREFIX)) text else when (SecureAttachment.parse(text)?.isAudio) {
    true -> "🎙 Голосове повідомлення / Voice message"
    else -> when (SecureAttachment.parse(text)?.isVideo) { true -> "🎬 Відео / Video" ; else -> "📷 Фото / Photo" }
}
