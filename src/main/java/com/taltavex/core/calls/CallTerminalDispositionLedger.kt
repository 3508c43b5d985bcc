/*
 * Keeps one record per terminal call scope in a backend namespace, under the lowercase SHA-256 hex
 * of the encoded scope, with a fixed retention window. Both record and activeScopes run inside a
 * backend transaction and go through liveRecords, which decodes every stored entry, deletes
 * expired ones and rejects duplicates or a store over capacity. Payload encoding and key
 * derivation share writeScope, and decode recomputes the key to tie each payload to its slot.
 * Intermediate byte arrays are zeroed once written or read.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.ProtocolStateBackend
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest

/** Persists terminal call scopes in the protocol state backend. */
class CallTerminalDispositionLedger(
    private val backend: ProtocolStateBackend,
    private val maxEntries: Int = 8_192,
) {
    init {
        // Capacity must be 32 to 65,536 entries, or construction fails.
        require(maxEntries in 32..65_536) { "Call terminal ledger capacity out of range" }
    }

    fun record(scope: CallTerminalScope, nowEpochMillis: Long) {
        require(nowEpochMillis > 0) { "Call terminal ledger clock invalid" }
        // addExact throws ArithmeticException on overflow; for example, now 1_000 gives expires
        // 181_000.
        val expires = Math.addExact(nowEpochMillis, CALL_TERMINAL_RETENTION_MILLIS)

        backend.transaction {
            // Reading live records also deletes expired ones, so the capacity check below counts
            // only unexpired entries.
            val live = liveRecords(nowEpochMillis)
            val existing = live[scope]
            // Recording a known scope again is a no-op unless the new expiry is later, in which
            // case the same key is overwritten.
            if (existing != null && existing.expiresAtEpochMillis >= expires) return@transaction
            // Only a new scope can grow the ledger, and a full ledger throws instead of evicting
            // anything.
            if (existing == null && live.size >= maxEntries) {
                throw CallTerminalDispositionCapacityException("Call terminal ledger full; refusing to evict live records")
            }

            val payload = encode(Record(scope, nowEpochMillis, expires))
            try {
                backend.put(NAMESPACE, key(scope), payload)
            } finally {
                payload.fill(0)
            }
        }
    }

    fun activeScopes(nowEpochMillis: Long): Set<CallTerminalScope> {
        require(nowEpochMillis > 0) { "Call terminal ledger clock invalid" }
        return backend.transaction { liveRecords(nowEpochMillis).keys.toSet() }
    }

    private fun liveRecords(nowEpochMillis: Long): Map<CallTerminalScope, Record> {
        val live = mutableMapOf<CallTerminalScope, Record>()

        for (entry in backend.entries(NAMESPACE)) {
            val record = try {
                decode(entry.value, entry.key)
            } finally {
                // The stored bytes are zeroed even when decoding throws.
                entry.value.fill(0)
            }

            // An entry whose expiry equals now already counts as expired.
            if (record.expiresAtEpochMillis <= nowEpochMillis) {
                backend.delete(NAMESPACE, entry.key)
                continue
            }

            // Two stored entries that decode to the same scope are treated as corruption.
            if (live.put(record.scope, record) != null) {
                throw CallTerminalDispositionCorruptionException("Duplicate terminal scope")
            }
        }

        if (live.size > maxEntries) {
            throw CallTerminalDispositionCapacityException("Stored terminal ledger exceeds configured capacity")
        }
        return live
    }

    /**
     * Payload layout is magic int, version byte, scope, created long, then expires long.
     */
    private fun encode(record: Record): ByteArray {
        val raw = ByteArrayOutputStream()
        DataOutputStream(raw).use { out ->
            out.writeInt(MAGIC)
            out.writeByte(VERSION)
            out.writeScope(record.scope)
            out.writeLong(record.createdAtEpochMillis)
            out.writeLong(record.expiresAtEpochMillis)
        }
        return raw.toByteArray()
    }

    /**
     * Any failure, whether a failed require or a short read, is wrapped in
     * CallTerminalDispositionCorruptionException.
     */
    private fun decode(bytes: ByteArray, storedKey: String): Record {
        try {
            require(bytes.size in 1..2_048)
            return DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                require(input.readInt() == MAGIC && input.readUnsignedByte() == VERSION)
                val recipient = input.readAddress()
                val sender = input.readAddress()
                val callId = CallId(input.readBoundedString(36))
                val created = input.readLong()
                val expires = input.readLong()
                val scope = CallTerminalScope(recipient, sender, callId)
                // Created and expires must differ by exactly the retention, for example 1_000 and
                // 181_000.
                require(created > 0 && expires > created && expires - created == CALL_TERMINAL_RETENTION_MILLIS)
                // No trailing bytes are allowed, and the recomputed key must equal the key the
                // entry was stored under.
                require(input.available() == 0 && key(scope) == storedKey)
                Record(scope, created, expires)
            }
        } catch (error: Exception) {
            throw CallTerminalDispositionCorruptionException(
                "Invalid encrypted call terminal record",
                error,
            )
        }
    }

    /**
     * The key hashes the magic, version and scope, so it always has 64 hex characters.
     */
    private fun key(scope: CallTerminalScope): String {
        val encoded = ByteArrayOutputStream()
        DataOutputStream(encoded).use { out ->
            out.writeInt(MAGIC)
            out.writeByte(VERSION)
            out.writeScope(scope)
        }
        val bytes = encoded.toByteArray()
        val digest = try { MessageDigest.getInstance("SHA-256").digest(bytes) } finally { bytes.fill(0) }
        // Masking with 0xff keeps negative bytes at two hex digits, so -1 becomes "ff".
        return try { digest.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) } } finally { digest.fill(0) }
    }

    private fun DataOutputStream.writeScope(scope: CallTerminalScope) {
        writeAddress(scope.localRecipient)
        writeAddress(scope.sender)
        writeString(scope.callId.value, 36)
    }

    /**
     * Writes an account id of up to 512 bytes and then the device id, in the same order
     * readAddress uses.
     */
    private fun DataOutputStream.writeAddress(address: MessagingDeviceAddress) {
        writeString(address.accountId.value, 512)
        writeInt(address.deviceId)
    }

    private fun DataInputStream.readAddress() = MessagingDeviceAddress(
        accountId = MessagingAccountId(readBoundedString(512)),
        deviceId = readInt(),
    )

    /**
     * Each string is written as an int byte count followed by its UTF-8 bytes.
     */
    private fun DataOutputStream.writeString(value: String, maximum: Int) {
        val bytes = value.terminalUtf8(maximum)
        try {
            writeInt(bytes.size)
            write(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    private fun DataInputStream.readBoundedString(maximum: Int): String {
        val length = readInt()
        // The length is checked against the remaining bytes before allocating, so a bad prefix
        // cannot force a large array.
        require(length in 1..maximum && length <= available())
        val bytes = ByteArray(length)
        return try {
            readFully(bytes)
            val decoded = bytes.decodeToString(throwOnInvalidSequence = true)
            // This mirrors the NUL check that terminalUtf8 applies on write.
            require('\u0000' !in decoded)
            decoded
        } finally {
            bytes.fill(0)
        }
    }

    private data class Record(
        val scope: CallTerminalScope,
        val createdAtEpochMillis: Long,
        val expiresAtEpochMillis: Long,
    )

    private companion object {
        const val MAGIC = 0x5243544C  // "RCTL"
        const val VERSION = 1
        const val NAMESPACE = "calls.terminal.v1"
    }
}
