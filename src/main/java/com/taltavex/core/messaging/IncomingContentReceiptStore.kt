/*
 * Records, per message ID, a SHA-256 fingerprint of an incoming envelope so a repeated delivery
 * can be recognised. commit stores a fingerprint only when no row exists for the ID: an identical
 * redelivery returns quietly, while a different envelope reusing the ID fails the require.
 * contains recomputes the fingerprint and compares it with MessageDigest.isEqual against the
 * stored one. Every public method first creates the table if it is absent, and intermediate byte
 * arrays are zeroed once used.
 */
package com.taltavex.core.messaging

import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.protocol.EncryptedDeviceEnvelope

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest

class IncomingContentReceiptStore(
    private val database: RavenEncryptedDatabase
) {
    fun contains(envelope: EncryptedDeviceEnvelope): Boolean {
        schema()
        val stored = database.queryOne(
            "SELECT length(envelope_digest),envelope_digest,(typeof(envelope_digest)='blob' AND typeof(format_version)='integer' AND format_version=1) FROM raven_content_receipts WHERE message_id=?",
            arrayOf(envelope.messageId)
        ) {
            // A stored digest that is not 32 bytes, is not a blob, or has a format version other
            // than integer 1 makes require throw instead of counting as "not present".
            require(it.getLong(0) == 32L && it.getInt(2) == 1)
            it.getBlob(1)
        } ?: return false
        val current = digest(envelope)
        return try {
            MessageDigest.isEqual(stored, current)
        } finally {
            stored.fill(0)
            current.fill(0)
        }
    }

    fun commit(envelope: EncryptedDeviceEnvelope) {
        schema()
        // Checking contains first makes an identical redelivery a no-op, so the following has
        // check only trips when the same ID arrives with different content.
        if (contains(envelope)) return
        require(!has(envelope.messageId)) { "Logical content ID is bound to another envelope" }
        val payloadDigest = digest(envelope)
        try {
            database.execute(
                "INSERT INTO raven_content_receipts(message_id,envelope_digest,format_version) VALUES(?,?,1)",
                arrayOf(envelope.messageId, payloadDigest)
            )
        } finally {
            payloadDigest.fill(0)
        }
    }

    fun has(messageId: String): Boolean {
        schema()
        return database.queryOne("SELECT 1 FROM raven_content_receipts WHERE message_id=?", arrayOf(messageId)) { true } ?: false
    }

    private fun schema() {
        database.execute(
            "CREATE TABLE IF NOT EXISTS raven_content_receipts(message_id TEXT PRIMARY KEY NOT NULL,envelope_digest BLOB NOT NULL,format_version INTEGER NOT NULL)"
        )
    }

    /**
     * Each string is written with a 4-byte length prefix so field boundaries stay unambiguous:
     * "ab","c" and "a","bc" produce different material. A fixed tag leads, and the ciphertext
     * contributes only its own SHA-256.
     */
    private fun digest(envelope: EncryptedDeviceEnvelope): ByteArray {
        // Buffer that can zero its internal storage once the digest is computed
        val buffer = object : ByteArrayOutputStream() {
            // buf is the stream's internal array; toByteArray hands out a copy, so the original
            // must be zeroed here as well.
            fun wipe() {
                buf.fill(0)
                reset()
            }
        }
        try {
            DataOutputStream(buffer).use { stream ->
                listOf(
                    "RAVEN-CONTENT-RECEIPT-1",
                    envelope.protocolVersion,
                    envelope.messageId,
                    envelope.sender.accountId.value,
                    envelope.recipient.accountId.value,
                    envelope.ciphertextKind.name
                ).forEach {
                    val encoded = it.encodeToByteArray()
                    try {
                        stream.writeInt(encoded.size)
                        stream.write(encoded)
                    } finally {
                        encoded.fill(0)
                    }
                }
                stream.writeInt(envelope.sender.deviceId)
                stream.writeInt(envelope.recipient.deviceId)
                stream.writeLong(envelope.createdAtEpochMillis)
                val ciphertextDigest = MessageDigest.getInstance("SHA-256").digest(envelope.ciphertext)
                try {
                    stream.write(ciphertextDigest)
                } finally {
                    ciphertextDigest.fill(0)
                }
            }
            val material = buffer.toByteArray()
            return try {
                MessageDigest.getInstance("SHA-256").digest(material)
            } finally {
                material.fill(0)
            }
        } finally {
            buffer.wipe()
        }
    }
}
