/*
 * Keeps a device's conference call state in a ProtocolStateBackend under one namespace derived
 * from the local account and device. The state covers the current session, incoming and pending
 * invitations, a queue of outgoing controls, an error code, and per-room closed and
 * retired-membership markers. It also keeps replay records of seen operations and a stored clock.
 * Values are hand-packed with DataOutputStream and checked field by field when read back. Byte
 * arrays read from or written to the backend are zero-filled once used. prune advances the stored
 * clock and deletes seen, closed and membership rows whose leading 8-byte expiry has passed.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.ProtocolStateBackend
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

class ConferenceControlStore(
    val backend: ProtocolStateBackend,
    local: MessagingDeviceAddress
) {
    /**
     * The NUL separator keeps distinct account/device pairs from joining into the same hashed
     * text, so each local device reads and writes only its own rows.
     */
    private val namespace = "conference.v1." + Base64.getUrlEncoder().withoutPadding().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(
            ("${local.accountId}\u0000${local.deviceId}").toByteArray()
        )
    )

    fun session(): ConferenceSessionRecord? = read("session") { decodeSession(it) }

    fun saveSession(session: ConferenceSessionRecord) {
        put("session", bytes { out ->
            out.writeInt(0x52435331) // RCS1
            // Ready members and join invitations are sorted before writing, so equal sessions
            // encode to equal bytes; wanted invitees keep their list order.
            ConferenceRoomWire.writeSnapshot(out, session.room)
            out.writeUTF(session.role.name); out.writeUTF(session.owner.toString())
            out.writeBoolean(session.anchorAcknowledged); out.writeLong(session.readyRevision)
            out.writeLong(session.localReadyRevision)
            // Counts are single bytes and decodeSession rejects more than 4 ready members, 8
            // wanted invitees or 4 join invitations, so larger sets save but fail to load.
            out.writeByte(session.readyMembers.size)
            session.readyMembers.sortedWith(::compareConferenceAddresses).forEach { ConferenceRoomWire.writeAddress(out, it) }
            out.writeByte(session.wantedInvitees.size); session.wantedInvitees.forEach { ConferenceRoomWire.writeAddress(out, it) }
            out.writeBoolean(session.readinessObserved != null); session.readinessObserved?.let {
                out.writeLong(it.epochMillis); out.writeLong(it.elapsedMillis); out.writeUTF(it.bootId)
            }
            out.writeByte(session.joinInvitations.size); session.joinInvitations.entries.sortedWith { a, b ->
                compareConferenceAddresses(a.key, b.key)
            }.forEach { (address, id) ->
                ConferenceRoomWire.writeAddress(out, address); out.writeUTF(id.toString())
            }
        })
    }
    fun removeSession(): Unit = backend.delete(namespace, "session")

    fun incoming(): List<ConferenceInvitationRecord> = invitations("in.")
    fun outgoing(): List<ConferenceInvitationRecord> = invitations("pending.")
    fun saveIncoming(record: ConferenceInvitationRecord) = saveInvitation("in.", record)
    fun saveOutgoing(record: ConferenceInvitationRecord) = saveInvitation("pending.", record)
    fun removeIncoming(id: UUID): Unit = backend.delete(namespace, "in.$id")
    fun removeOutgoing(id: UUID): Unit = backend.delete(namespace, "pending.$id")

    fun queued(): List<ConferenceRoomControl> = rows("send.").map { (_, value) ->
        try { ConferenceRoomWire.decode(value) } finally { value.fill(0) }
    }
    /**
     * The 96-row cap is waived when the operationId is already queued, so re-queueing the same
     * control overwrites its row instead of failing.
     */
    fun queue(control: ConferenceRoomControl) {
        val existing = queued()
        check(existing.size < 96 || existing.any { it.operationId == control.operationId }) {
            "CONFERENCE_CONTROL_QUEUE_FULL"
        }
        put("send.${control.operationId}", ConferenceRoomWire.encode(control))
    }
    fun removeQueued(id: UUID): Unit = backend.delete(namespace, "send.$id")
    /**
     * read yields null for a missing key, so this is true only when a row exists, whatever its
     * content.
     */
    fun isQueued(id: UUID): Boolean = read("send.$id") { true } == true

    /**
     * Stored codes outside 1 to 96 characters of A-Z, 0-9 and underscore make this throw
     * IllegalStateException.
     */
    fun error(): String? = read("error") {
        val code = String(it, Charsets.UTF_8)
        check(code.matches("[A-Z0-9_]{1,96}".toRegex()))
        code
    }
    fun error(code: String?) {
        if (code == null) backend.delete(namespace, "error") else put("error", code.toByteArray())
    }

    fun isClosed(room: CallId): Boolean = read("closed.${room.value}") { true } == true
    /**
     * The 16-byte value is the expiry followed by the revision; the result is that revision, or -1
     * when the room has no row.
     */
    fun membershipFloor(room: CallId): Long = read("membership.${room.value}") {
        DataInputStream(ByteArrayInputStream(it)).use { input ->
            check(it.size == 16)
            input.readLong() // expiry
            input.readLong()
        }
    } ?: -1L
    /**
     * Keeping the larger of the new revision and the stored floor means the floor never goes down;
     * the row expires 24 hours after now, and Math.addExact throws on overflow.
     */
    fun retireMembership(room: CallId, revision: Long, now: Long) {
        // The 256-row cap only blocks rooms that have no row yet, so refreshing an existing room
        // always passes this check.
        check(countRows("membership.") < 256 || membershipFloor(room) >= 0L) {
            "CONFERENCE_RETIRED_CAPACITY"
        }
        put("membership.${room.value}", bytes { out ->
            out.writeLong(Math.addExact(now, 86_400_000L))
            out.writeLong(maxOf(revision, membershipFloor(room)))
        })
    }
    fun closeRoom(room: CallId, now: Long) {
        check(countRows("closed.") < 256 || isClosed(room)) {
            "CONFERENCE_RETIRED_CAPACITY"
        }
        put("closed.${room.value}", bytes { it.writeLong(Math.addExact(now, 86_400_000L)) })
    }

    /**
     * Returns true the first time an operation from a sender is seen and false on an exact repeat.
     * A repeat whose encoded control differs throws CONFERENCE_OPERATION_CONFLICT.
     */
    fun markSeen(control: ConferenceRoomControl): Boolean {
        val wire = ConferenceRoomWire.encode(control)
        val digest = try {
            MessageDigest.getInstance("SHA-256").digest(wire)
        } finally {
            wire.fill(0)
        }
        // The key hashes sender account, device and operation id, so the same operationId from two
        // senders gives two separate rows.
        val key = "seen.${digestString("${control.sender.accountId}\u0000${control.sender.deviceId}\u0000${control.operationId}")}"
        val existing = backend.get(namespace, key)
        if (existing != null) {
            try {
                check(
                    existing.size == 40 &&
                        MessageDigest.isEqual(existing.copyOfRange(8, 40), digest)
                ) { "CONFERENCE_OPERATION_CONFLICT" }
            } finally {
                existing.fill(0)
                digest.fill(0)
            }
            return false
        }
        check(countRows("seen.") < 4096) { "CONFERENCE_REPLAY_CAPACITY" }
        try {
            put(key, bytes {
                // The replay row outlives the control's own expiry by two minutes before prune may
                // delete it.
                it.writeLong(Math.addExact(control.expiresAt, 120_000L))
                it.write(digest)
            })
        } finally {
            digest.fill(0)
        }
        return true
    }

    /**
     * With no stored clock this is true; otherwise true only when the stored time is not ahead of
     * now.
     */
    fun clockCurrent(now: CallInvitationClockReading): Boolean =
        (read("clock") { DataInputStream(ByteArrayInputStream(it)).readLong() } ?: now.epochMillis) <= now.epochMillis

    /**
     * The stored clock only moves forward: with a stored 5000 and now 4000, effectiveMillis is
     * 5000, the clock stays 5000 and the result is false. The result is true when the stored value
     * is not ahead of now.
     */
    fun prune(now: CallInvitationClockReading): Boolean {
        val nowMillis = now.epochMillis
        val previous = read("clock") { DataInputStream(ByteArrayInputStream(it)).readLong() } ?: nowMillis
        val effectiveMillis = maxOf(nowMillis, previous)
        put("clock", bytes { it.writeLong(effectiveMillis) })
        listOf("seen.", "closed.", "membership.").forEach { prefix ->
            rows(prefix).forEach { (key, value) ->
                try {
                    check(value.size >= 8)
                    // Every pruned prefix stores its expiry as the first long, so one rule covers
                    // all three; a row shorter than 8 bytes throws.
                    if (DataInputStream(ByteArrayInputStream(value)).readLong() <= effectiveMillis) backend.delete(namespace, key)
                }
                finally { value.fill(0) }
            }
        }
        return effectiveMillis == nowMillis
    }

    private fun saveInvitation(prefix: String, record: ConferenceInvitationRecord) {
        // The cap of 16 per prefix is skipped when the invitation id already has a row, so updates
        // overwrite in place; a null invitationId throws at checkNotNull.
        check(invitations(prefix).size < 16 || invitations(prefix).any {
            it.control.invitationId == record.control.invitationId
        }) { "CONFERENCE_INVITE_CAPACITY" }
        put("$prefix${checkNotNull(record.control.invitationId)}", bytes { out ->
            val wire = ConferenceRoomWire.encode(record.control)
            try {
                out.writeInt(wire.size); out.write(wire)
            } finally { wire.fill(0) }
            out.writeLong(record.observed.epochMillis); out.writeLong(record.observed.elapsedMillis)
            out.writeUTF(record.observed.bootId); out.writeBoolean(record.accepted)
        })
    }

    private fun invitations(prefix: String): List<ConferenceInvitationRecord> = rows(prefix).map { (key, value) ->
        try {
            DataInputStream(ByteArrayInputStream(value)).use { input ->
                val size = input.readInt(); check(size in 64..8192 && size <= input.available())
                val wire = ByteArray(size); input.readFully(wire)
                val control = try { ConferenceRoomWire.decode(wire) } finally { wire.fill(0) }
                val observed = CallInvitationClockReading(input.readLong(), input.readLong(), input.readUTF())
                val accepted = input.readBoolean()
                // Trailing bytes, or a key that no longer matches its decoded invitation id, make
                // the whole listing throw.
                check(input.available() == 0 && key == "$prefix${control.invitationId}")
                ConferenceInvitationRecord(control, observed, accepted)
            }
        } finally { value.fill(0) }
    }

    private fun decodeSession(bytes: ByteArray): ConferenceSessionRecord = DataInputStream(ByteArrayInputStream(bytes)).use { input ->
        check(input.readInt() == 0x52435331)
        val room = ConferenceRoomWire.readSnapshot(input)
        val role = ConferenceRoomRole.valueOf(input.readUTF())
        val owner = UUID.fromString(input.readUTF())
        val anchor = input.readBoolean(); val readyRevision = input.readLong()
        val localReady = input.readLong()
        val readyCount = input.readUnsignedByte(); check(readyCount <= 4)
        val readyMembers = List(readyCount) { ConferenceRoomWire.readAddress(input) }.toSet()
        val wantedCount = input.readUnsignedByte(); check(wantedCount <= 8)
        val wanted = List(wantedCount) { ConferenceRoomWire.readAddress(input) }
        // A record that ends right after the wanted list decodes with no observation and an empty
        // join map.
        val observation = if (input.available() > 0 && input.readBoolean()) {
            CallInvitationClockReading(input.readLong(), input.readLong(), input.readUTF())
        } else {
            null
        }
        val joinCount = if (input.available() > 0) input.readUnsignedByte() else 0
        check(joinCount <= 4)
        val joins = LinkedHashMap<MessagingDeviceAddress, UUID>()
        repeat(joinCount) { check(joins.put(ConferenceRoomWire.readAddress(input), UUID.fromString(input.readUTF())) == null) }
        // Both revisions must lie between -1 and the room revision, and every ready member and
        // join invitee must be in the room.
        check(input.available() == 0 &&
            (-1L..room.revision).contains(readyRevision) &&
            (-1L..room.revision).contains(localReady) &&
            readyMembers.all { room.contains(it) }
        )
        check(joins.keys.all { room.contains(it) })
        ConferenceSessionRecord(room, role, owner, anchor, readyRevision, localReady, readyMembers, wanted, observation, joins)
    }

    /**
     * Values of other prefixes are zeroed here; callers own the matching arrays and must zero
     * them.
     */
    private fun rows(prefix: String): List<Pair<String, ByteArray>> =
        backend.entries(namespace).mapNotNull { entry ->
            if (entry.key.startsWith(prefix)) entry.key to entry.value else { entry.value.fill(0); null }
        }

    private fun countRows(prefix: String): Int =
        rows(prefix).also { values -> values.forEach { it.second.fill(0) } }.size

    /**
     * The array is zeroed after the backend call, so callers must not reuse it.
     */
    private fun put(key: String, bytes: ByteArray) {
        try { backend.put(namespace, key, bytes) } finally { bytes.fill(0) }
    }
    /**
     * The value is zeroed after block runs, so block must not return the array itself.
     */
    private fun <T> read(key: String, block: (ByteArray) -> T): T? = backend.get(namespace, key)?.let { value ->
        try { block(value) } finally { value.fill(0) }
    }
    private fun bytes(block: (DataOutputStream) -> Unit): ByteArray = ByteArrayOutputStream().also {
        // use closes the stream, which flushes DataOutputStream before the buffer is copied out.
        DataOutputStream(it).use(block)
    }.toByteArray()
    private fun digestString(value: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(value.toByteArray()))
}
