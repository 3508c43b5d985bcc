/*
 * Keeps, for each sender device and call, the highest call signal sequence accepted so far, and
 * accepts a signal only when its sequence is strictly greater. Each advance runs in one backend
 * transaction. The transaction first deletes expired records, then reads, compares and writes the
 * stream's 20-byte record. Records are keyed by a hex SHA-256 of the sender address and call id,
 * and byte buffers are zeroed after use. When the namespace holds maxStreams records, new streams
 * are refused with an exception instead of evicting others.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.ProtocolStateBackend
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest

private const val DEFAULT_CALL_SIGNAL_SEQUENCE_STREAMS: Int = 4_096

public class PersistentCallSignalSequenceLedger(
    private val backend: ProtocolStateBackend,
    private val maxStreams: Int = DEFAULT_CALL_SIGNAL_SEQUENCE_STREAMS,
) : CallSignalSequenceLedger {
    init {
        // Capacity must lie between 32 and 32,768 streams; a value outside that range fails
        // construction with IllegalArgumentException.
        require(maxStreams in MIN_STREAMS..MAX_STREAMS) { "Call sequence ledger capacity out of range" }
    }

    override fun advanceIfNewer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        sequence: Long,
        expiresAtEpochMillis: Long,
        nowEpochMillis: Long,
    ): Boolean {
        // These checks match decode's rule that stored values are positive. A signal already
        // expired at nowEpochMillis would be deleted by the next prune, so it is refused up front.
        require(sequence > 0) { "Call signal sequence must be positive" }
        require(nowEpochMillis > 0) { "Call sequence clock must be positive" }
        require(expiresAtEpochMillis > nowEpochMillis) { "Call sequence cannot persist expired signal" }
        return backend.transaction {
            // Pruning before the capacity check at the new-stream branch lets expired streams free
            // room for new ones.
            pruneExpired(nowEpochMillis)
            val key = streamKey(sender, callId.value)
            val existing = backend.get(NAMESPACE, key)
            if (existing != null) {
                val current = try {
                    decode(existing)
                } finally {
                    existing.fill(0)
                }
                // Replays and duplicates are rejected: with 7 stored, an incoming 7 returns false
                // and an incoming 8 returns true.
                if (sequence <= current.highestSequence) {
                    false
                } else {
                    // The later expiry wins, so a newer signal with a shorter lifetime never
                    // shortens how long the stream's ordering is kept.
                    persist(
                        key,
                        SequenceRecord(
                            highestSequence = sequence,
                            expiresAtEpochMillis = maxOf(
                                current.expiresAtEpochMillis,
                                expiresAtEpochMillis,
                            ),
                        ),
                    )
                    true
                }
            } else {
                // New streams are refused rather than evicting live ordering state.
                if (backend.entries(NAMESPACE).size >= maxStreams) {
                    throw CallSignalSequenceCapacityException(
                        "Call sequence ledger is full; refusing to evict live stream ordering state",
                    )
                }
                persist(
                    key,
                    SequenceRecord(
                        highestSequence = sequence,
                        expiresAtEpochMillis = expiresAtEpochMillis,
                    ),
                )
                true
            }
        }
    }

    /**
     * Every record is decoded, so one corrupt record throws
     * CallSignalSequenceStateCorruptionException and aborts the whole advance.
     */
    private fun pruneExpired(nowEpochMillis: Long) {
        backend.entries(NAMESPACE).forEach { entry ->
            val value = entry.value
            val current = try {
                decode(value)
            } finally {
                value.fill(0)
            }
            if (current.expiresAtEpochMillis <= nowEpochMillis) {
                backend.delete(NAMESPACE, entry.key)
            }
        }
    }

    private fun persist(key: String, record: SequenceRecord) {
        val encoded = encode(record)
        try {
            backend.put(NAMESPACE, key, encoded)
        } finally {
            encoded.fill(0)
        }
    }

    // Layout: version (int), highest sequence (long), expiry (long).
    private fun encode(record: SequenceRecord): ByteArray {
        val output = ByteArrayOutputStream(RECORD_BYTES)
        DataOutputStream(output).use { data ->
            data.writeInt(FORMAT_VERSION)
            data.writeLong(record.highestSequence)
            data.writeLong(record.expiresAtEpochMillis)
        }
        return output.toByteArray()
    }

    /**
     * Twenty bytes is one int plus two longs. Read failures such as an early end of stream are
     * rethrown as corruption, while corruption errors raised inside pass through unchanged.
     */
    private fun decode(encoded: ByteArray): SequenceRecord {
        if (encoded.size != RECORD_BYTES) {
            throw CallSignalSequenceStateCorruptionException("Invalid call sequence record size")
        }
        return try {
            DataInputStream(ByteArrayInputStream(encoded)).use { data ->
                if (data.readInt() != FORMAT_VERSION) {
                    throw CallSignalSequenceStateCorruptionException("Unsupported call sequence record version")
                }
                val sequence = data.readLong()
                val expiresAt = data.readLong()
                if (sequence <= 0 || expiresAt <= 0 || data.available() != 0) {
                    throw CallSignalSequenceStateCorruptionException("Invalid call sequence record")
                }
                SequenceRecord(sequence, expiresAt)
            }
        } catch (error: CallSignalSequenceStateCorruptionException) {
            throw error
        } catch (error: Exception) {
            throw CallSignalSequenceStateCorruptionException("Malformed call sequence record", error)
        }
    }

    // Hex SHA-256 over account, device id and call id, separated by zero bytes.
    private fun streamKey(sender: MessagingDeviceAddress, callId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(sender.accountId.value.toByteArray(Charsets.UTF_8))
        // The zero separators keep fields apart: without them, account "a1" with device 2 and
        // account "a" with device 12 would hash the same "a12".
        digest.update(0)
        digest.update(sender.deviceId.toString().toByteArray(Charsets.UTF_8))
        digest.update(0)
        digest.update(callId.toByteArray(Charsets.US_ASCII))
        val bytes = digest.digest()
        return try {
            buildString(bytes.size * 2) {
                for (byte in bytes) {
                    val value = byte.toInt() and 0xff
                    // The high nibble is written first, so byte 0xA3 becomes "a3", giving a
                    // 64-character key.
                    append(HEX[value ushr 4])
                    append(HEX[value and 0x0f])
                }
            }
        } finally {
            bytes.fill(0)
        }
    }

    private data class SequenceRecord(
        val highestSequence: Long,
        val expiresAtEpochMillis: Long,
    )

    private companion object {
        private const val NAMESPACE = "calls.signal_sequence.v1"
        private const val FORMAT_VERSION = 1
        private const val RECORD_BYTES = 20
        private const val MIN_STREAMS = 32
        private const val MAX_STREAMS = 32_768
        private const val HEX = "0123456789abcdef"
    }
}

/**
 * Returns the ledger typed as the interface, with the same capacity default and range check.
 */
public fun createPersistentCallSignalSequenceLedger(
    backend: ProtocolStateBackend,
    maxStreams: Int = DEFAULT_CALL_SIGNAL_SEQUENCE_STREAMS,
): CallSignalSequenceLedger = PersistentCallSignalSequenceLedger(backend, maxStreams)
