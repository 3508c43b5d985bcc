/*
 * Holds one incoming ciphertext as the server delivered it and converts it into a protocol
 * EncryptedDeviceEnvelope. Construction checks the required text fields, that device ids are
 * positive, and a cap on the encoded length. toEncryptedEnvelope resolves the kind, decodes the
 * Base64 and checks the decoded size, throwing InvalidIncomingCiphertextException on any failure.
 */
package com.taltavex.core.network

import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.SignalCiphertextKind
import java.util.Base64

data class IncomingCiphertextEnvelope(
    val serverEnvelopeId: String,
    val protocolVersion: String,
    val messageId: String,
    val senderAccountId: String,
    val senderDeviceId: Int,
    val recipientAccountId: String,
    val recipientDeviceId: Int,
    val ciphertextKind: String,
    val ciphertextBase64: String,
    val createdAtEpochMillis: Long,
) {
    init {
        require(serverEnvelopeId.isNotBlank()) { "Server envelope id is required" }
        require(protocolVersion.isNotBlank()) { "Protocol version is required" }
        require(messageId.isNotBlank()) { "Message id is required" }
        require(senderAccountId.isNotBlank()) { "Sender account id is required" }
        require(recipientAccountId.isNotBlank()) { "Recipient account id is required" }
        require(senderDeviceId > 0) { "Sender device id must be positive" }
        require(recipientDeviceId > 0) { "Recipient device id must be positive" }
        require(ciphertextBase64.isNotBlank()) { "Ciphertext is required" }
        // Rejects oversized text before any decoding. 45 MiB of Base64 covers 32 MiB of bytes,
        // because every 4 characters carry 3 bytes: 32 MiB × 4 / 3 is about 42.7 MiB, plus
        // padding.
        require(ciphertextBase64.length <= MAX_BASE64_LENGTH) { "Ciphertext payload is too large" }
    }

    fun toEncryptedEnvelope(): EncryptedDeviceEnvelope {
        // Matches the exact, case-sensitive enum name, so an unknown kind raises the domain
        // exception instead of a generic one.
        val kind = SignalCiphertextKind.entries.firstOrNull { it.name == ciphertextKind }
            ?: throw InvalidIncomingCiphertextException("Unsupported ciphertext kind")
        val bytes = try {
            // The basic decoder rejects whitespace and URL-safe characters. Its
            // IllegalArgumentException is wrapped so callers deal with a single exception type.
            Base64.getDecoder().decode(ciphertextBase64)
        } catch (cause: IllegalArgumentException) {
            throw InvalidIncomingCiphertextException("Invalid ciphertext encoding", cause)
        }
        // These bounds apply to the decoded bytes, apart from the text checks made in init.
        if (bytes.isEmpty() || bytes.size > MAX_CIPHERTEXT_BYTES) {
            throw InvalidIncomingCiphertextException("Invalid ciphertext length")
        }
        return EncryptedDeviceEnvelope(
            protocolVersion = protocolVersion,
            messageId = messageId,
            sender = MessagingDeviceAddress(MessagingAccountId(senderAccountId), senderDeviceId),
            recipient = MessagingDeviceAddress(MessagingAccountId(recipientAccountId), recipientDeviceId),
            ciphertextKind = kind,
            ciphertext = bytes,
            createdAtEpochMillis = createdAtEpochMillis,
        )
    }

    private companion object {
        const val MAX_CIPHERTEXT_BYTES = 32 * 1024 * 1024
        const val MAX_BASE64_LENGTH = 45 * 1024 * 1024
    }
}
