/*
 * Persists conference call routes for one local device as binary records keyed by call id, in a
 * namespace derived from that device's address. save encodes and writes a record. recover and
 * prune decode every stored entry and delete inactive routes whose retire time has passed. recover
 * also turns routes that are still active into inactive ones with a fresh retire deadline and
 * returns what it kept.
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
import java.util.Base64

internal class PersistentConferenceCallRouteStore(
    private val backend: ProtocolStateBackend,
    localAddress: MessagingDeviceAddress
) : ConferenceCallRouteStore {
    /**
     * The account id and device id, joined by a NUL, are SHA-256 hashed and appended as unpadded
     * URL-safe Base64, so the stored key prefix does not contain the raw address.
     */
    private val namespace = "calls.confroute.v1." +
        Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(
                (localAddress.accountId.value + "\u0000" + localAddress.deviceId).encodeToByteArray()
            )
        )

    override fun recover(nowEpochMillis: Long): List<ConferenceCallRouteRecord> = backend.transaction {
        require(nowEpochMillis > 0)
        // Expired entries are deleted while mapping; more than 8,192 kept routes afterwards fails
        // the transaction.
        backend.entries(namespace).mapNotNull { entry ->
            val record = try {
                entry.value.decode()
            } finally {
                // Runs in finally, so the entry bytes are wiped whether decode succeeds or throws.
                entry.value.fill(0)
            }
            // A key that differs from the decoded call id aborts the whole pass instead of
            // skipping the entry.
            check(entry.key == record.callId.value) { "CONFERENCE_ROUTE_SCOPE_MISMATCH" }
            // A retire time equal to now already counts as expired.
            if (!record.active && record.retireAtEpochMillis <= nowEpochMillis) {
                backend.delete(namespace, entry.key)
                null
            } else {
                // Routes still active at recovery are marked inactive and kept for a grace period.
                val held = if (!record.active) record else record.copy(
                    active = false,
                    retireAtEpochMillis = Math.addExact(nowEpochMillis, 3 * 60_000L)
                )
                // Only demoted records are rewritten, so with now 1,000,000 an active route gets
                // retire time 1,180,000; addExact throws instead of wrapping on overflow.
                if (held != record) save(held)
                held
            }
        }.also { check(it.size <= 8_192) { "CONFERENCE_ROUTE_CAPACITY" } }
    }

    override fun prune(nowEpochMillis: Long) = backend.transaction {
        backend.entries(namespace).forEach { entry ->
            val record = try {
                entry.value.decode()
            } finally {
                entry.value.fill(0)
            }
            check(entry.key == record.callId.value) { "CONFERENCE_ROUTE_SCOPE_MISMATCH" }
            // Same expiry rule as recover, but active routes are left untouched and nothing is
            // returned.
            if (!record.active && record.retireAtEpochMillis <= nowEpochMillis) backend.delete(namespace, entry.key)
        }
    }

    override fun save(record: ConferenceCallRouteRecord) {
        // Field order, which decode reads back identically: magic, call id, peer account, peer
        // device, active flag, retire time; the strings carry two-byte length prefixes.
        val bytes = ByteArrayOutputStream().also { output ->
            DataOutputStream(output).use { stream ->
                stream.writeInt(RECORD_MAGIC)
                stream.writeUTF(record.callId.value)
                stream.writeUTF(record.peer.accountId.value)
                stream.writeInt(record.peer.deviceId)
                stream.writeBoolean(record.active)
                stream.writeLong(record.retireAtEpochMillis)
            }
        }.toByteArray()
        try {
            backend.transaction { backend.put(namespace, record.callId.value, bytes) }
        } finally {
            // The encoded copy is cleared even if the put or transaction throws.
            bytes.fill(0)
        }
    }

    private fun ByteArray.decode(): ConferenceCallRouteRecord {
        // Length is bounded before any field is read.
        check(size in MIN_RECORD_BYTES..MAX_RECORD_BYTES)
        return DataInputStream(ByteArrayInputStream(this)).use { stream ->
            check(stream.readInt() == RECORD_MAGIC)
            val call = CallId(stream.readUTF())
            val account = stream.readUTF()
            // The peer account must be non-blank, at most 512 characters and free of control
            // characters.
            check(account.isNotBlank() && account.length <= 512 && account.none(Char::isISOControl))
            val peer = MessagingDeviceAddress(MessagingAccountId(account), stream.readInt())
            val active = stream.readBoolean()
            val retire = stream.readLong()
            // Leftover bytes or a non-positive retire time reject the record.
            check(retire > 0 && stream.available() == 0)
            ConferenceCallRouteRecord(call, peer, active, retire)
        }
    }

    private companion object {
        const val RECORD_MAGIC = 0x52435231
        const val MIN_RECORD_BYTES = 50
        const val MAX_RECORD_BYTES = 1_024
    }
}
