/*
 * Converts a queued outgoing encrypted envelope to a versioned binary record and back, using
 * fixed-width big-endian numbers and length-prefixed UTF-8 strings. encode and decode walk the
 * same field sequence, so they must change together whenever a field is added, removed or
 * reordered. decode checks the version, enum indices and lengths as it reads, and rejects leftover
 * bytes.
 */
package com.taltavex.core.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

internal object QueueCodec {
    /**
     * Written first in every record, and decode refuses any other value, so a change to the layout
     * needs a new number.
     */
    private const val CODEC_VERSION = 1
    /**
     * Counted in UTF-8 bytes rather than characters, so the cap holds 1024 characters that take
     * four bytes each.
     */
    private const val MAX_STRING_BYTES = 4 * 1024
    /**
     * Checked before the buffer is allocated, so a corrupt length cannot request more than 32 MiB.
     */
    private const val MAX_CIPHERTEXT_BYTES = 32 * 1024 * 1024

    fun encode(item: QueuedEncryptedEnvelope): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { data ->
            data.writeInt(CODEC_VERSION)
            data.writeUtfBounded(item.queueId)
            data.writeUtfBounded(item.envelope.protocolVersion)
            data.writeUtfBounded(item.envelope.messageId)
            data.writeAddress(item.envelope.sender)
            data.writeAddress(item.envelope.recipient)
            // Enums are stored by ordinal, so reordering or inserting entries in
            // SignalCiphertextKind or OutgoingCiphertextState changes the meaning of records
            // already stored.
            data.writeInt(item.envelope.ciphertextKind.ordinal)
            data.writeLong(item.envelope.createdAtEpochMillis)
            data.writeInt(item.state.ordinal)
            data.writeInt(item.attemptCount)
            data.writeLong(item.nextAttemptAtEpochMillis)
            // The length goes before the bytes, and decode rejects a length of zero or one above
            // MAX_CIPHERTEXT_BYTES.
            data.writeInt(item.envelope.ciphertext.size)
            data.write(item.envelope.ciphertext)
        }
        return output.toByteArray()
    }

    // Any failure other than a corruption report is wrapped as a corrupt record.
    fun decode(serialized: ByteArray): QueuedEncryptedEnvelope = try {
        DataInputStream(ByteArrayInputStream(serialized)).use { data ->
            val version = data.readInt()
            if (version != CODEC_VERSION) {
                throw ProtocolStateCorruptionException("Unsupported ciphertext queue codec: $version")
            }
            val queueId = data.readUtfBounded()
            val protocolVersion = data.readUtfBounded()
            val messageId = data.readUtfBounded()
            val sender = data.readAddress()
            val recipient = data.readAddress()
            // getOrNull turns an ordinal outside the enum's range into a corruption report instead
            // of an index exception.
            val kind = SignalCiphertextKind.entries.getOrNull(data.readInt())
                ?: throw ProtocolStateCorruptionException("Invalid ciphertext kind")
            val createdAt = data.readLong()
            val state = OutgoingCiphertextState.entries.getOrNull(data.readInt())
                ?: throw ProtocolStateCorruptionException("Invalid ciphertext queue state")
            val attemptCount = data.readInt()
            val nextAttemptAt = data.readLong()
            val ciphertextLength = data.readInt()
            if (ciphertextLength !in 1..MAX_CIPHERTEXT_BYTES) {
                throw ProtocolStateCorruptionException("Invalid queued ciphertext length")
            }
            val ciphertext = ByteArray(ciphertextLength)
            // On a truncated record, readFully throws EOFException, which the outer catch wraps.
            data.readFully(ciphertext)
            // On a ByteArrayInputStream, available() is the exact count of unread bytes, so any
            // data after the ciphertext is caught here.
            if (data.available() != 0) {
                throw ProtocolStateCorruptionException("Trailing bytes in ciphertext queue record")
            }
            QueuedEncryptedEnvelope(
                queueId = queueId,
                envelope = EncryptedDeviceEnvelope(
                    protocolVersion = protocolVersion,
                    messageId = messageId,
                    sender = sender,
                    recipient = recipient,
                    ciphertextKind = kind,
                    ciphertext = ciphertext,
                    createdAtEpochMillis = createdAt,
                ),
                state = state,
                attemptCount = attemptCount,
                nextAttemptAtEpochMillis = nextAttemptAt,
            )
        }
    } catch (error: ProtocolStateCorruptionException) {
        // Rethrown unchanged so that the specific message is not replaced by the generic one
        // below.
        throw error
    } catch (error: Exception) {
        throw ProtocolStateCorruptionException("Invalid ciphertext queue record", error)
    }

    private fun DataOutputStream.writeAddress(address: MessagingDeviceAddress) {
        writeUtfBounded(address.accountId.value)
        writeInt(address.deviceId)
    }

    private fun DataInputStream.readAddress() = MessagingDeviceAddress(
        accountId = MessagingAccountId(readUtfBounded()),
        deviceId = readInt(),
    )

    // Length-prefixed UTF-8 string, capped at MAX_STRING_BYTES.
    private fun DataOutputStream.writeUtfBounded(value: String) {
        val encoded = value.toByteArray(Charsets.UTF_8)
        // An oversized string fails at encode time with IllegalArgumentException, not with a
        // corruption report.
        require(encoded.size <= MAX_STRING_BYTES) { "Queue string field is too large" }
        // For example, "abc" is written as the int 3 followed by three bytes, seven bytes in all.
        writeInt(encoded.size)
        write(encoded)
    }

    private fun DataInputStream.readUtfBounded(): String {
        val length = readInt()
        if (length !in 0..MAX_STRING_BYTES) {
            throw ProtocolStateCorruptionException("Invalid ciphertext queue string length")
        }
        val encoded = ByteArray(length)
        readFully(encoded)
        return String(encoded, Charsets.UTF_8)
    }
}
