/*
 * Stores call history entries as binary records under a backend namespace named from a SHA-256
 * hash of the local account and device ids. save writes the fields in a fixed order after a magic
 * int and puts the record under the entry's key in a transaction. load decodes every record in
 * that namespace in one transaction, and any failed check throws and fails the whole load. Byte
 * arrays are zeroed after use.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.ProtocolStateBackend
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Base64

/**
 * Durable call history namespaced by a hash of the local device address.
 *
 * Malformed records fail the whole load instead of being silently dropped.
 */
class PersistentCallHistoryStore(
    private val backend: ProtocolStateBackend,
    localAddress: MessagingDeviceAddress
) : CallHistoryStore {
    /**
     * The NUL separator keeps pairs such as account "ab" with device "c" apart from "a" with "bc";
     * URL-safe Base64 without padding keeps the digest free of '+', '/' and '='.
     */
    private val namespace = run {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val digest = MessageDigest.getInstance("SHA-256").digest(
            "${localAddress.accountId}\u0000${localAddress.deviceId}".toByteArray()
        )
        "calls.history.v1.${encoder.encodeToString(digest)}"
    }

    override fun load(): List<CallHistoryEntry> = backend.transaction {
        backend.entries(namespace).map { stored ->
            try {
                // A record stored under a key other than its own entry key fails the load.
                decode(stored.value).also { entry ->
                    check(stored.key == entry.key) { "Call history scope mismatch" }
                }
            } finally {
                // This runs whether decode succeeds or throws, and it overwrites the array the
                // backend returned.
                stored.value.fill(0)
            }
        }
    }

    @Throws(IOException::class)
    override fun save(entry: CallHistoryEntry) {
        val bytes = ByteArrayOutputStream().also { raw ->
            DataOutputStream(raw).use { stream ->
                stream.writeInt(Magic)
                stream.writeUTF(entry.callId.value)
                stream.writeUTF(entry.peerAccountId)
                stream.writeUTF(entry.direction.name)
                stream.writeUTF(entry.mediaMode.name)
                stream.writeLong(entry.startedAtEpochMillis)
                // Null timestamps are written as -1, and decode turns any negative value back into
                // null.
                stream.writeLong(entry.connectedAtEpochMillis ?: -1L)
                stream.writeLong(entry.endedAtEpochMillis ?: -1L)
                stream.writeLong(entry.durationMillis)
                stream.writeUTF(entry.outcome.name)
                stream.writeBoolean(entry.recovered)
            }
        }.toByteArray()
        // The serialized bytes are zeroed even when put throws.
        try { backend.transaction { backend.put(namespace, entry.key, bytes) } }
        finally { bytes.fill(0) }
    }

    private fun decode(bytes: ByteArray): CallHistoryEntry {
        // Records outside 64 to 4096 bytes are rejected before any field is read.
        check(bytes.size in 64..4096) { "Invalid call history record" }
        return DataInputStream(ByteArrayInputStream(bytes)).use { stream ->
            check(stream.readInt() == Magic)
            val callId = CallId(stream.readUTF())
            val peer = stream.readUTF()
            check(peer.isNotBlank() && peer.length <= 512 && '\u0000' !in peer)
            val direction = CallHistoryDirection.valueOf(stream.readUTF())
            val media = CallMediaMode.valueOf(stream.readUTF())
            val started = stream.readLong()
            val connected = stream.readLong().takeIf { it >= 0L }
            val ended = stream.readLong().takeIf { it >= 0L }
            val duration = stream.readLong()
            val outcome = CallHistoryOutcome.valueOf(stream.readUTF())
            val recovered = stream.readBoolean()
            // available() must be 0, so a record with trailing bytes is rejected.
            check(started > 0L && duration >= 0L && stream.available() == 0)
            check(connected == null || connected >= started)
            check(ended == null || ended >= started)
            // IN_PROGRESS is valid only without an end time: an ended value of -1 must pair with
            // IN_PROGRESS, and any other outcome needs a real end time.
            check((outcome == CallHistoryOutcome.IN_PROGRESS) == (ended == null))
            CallHistoryEntry(
                callId, peer, direction, media, started, connected,
                ended, duration, outcome, recovered
            )
        }
    }

    private companion object { const val Magic = 0x52434831 }
}
