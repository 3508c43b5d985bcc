/*
 * Encodes and decodes conference room control messages as a compact big-endian binary format built
 * on DataOutputStream and DataInputStream. A message starts with a magic int and version byte 1,
 * then fixed-order fields; optional fields carry a boolean presence flag first, and the snapshot
 * is nested inline. `decode` reads the fields in exactly the order `encode` writes them, so the
 * two must change together. It rejects a wrong header, an unknown kind, leftover bytes and sizes
 * outside 64 to 8192. Account ids are validated on both write and read.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.UUID

public object ConferenceRoomWire {
    /**
     * The first four bytes of every encoded control; decode rejects any other value.
     */
    private const val MAGIC = 0x52434332

    public fun encode(value: ConferenceRoomControl): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { data ->
            data.writeInt(MAGIC); data.writeByte(1); data.writeUTF(value.roomId.value)
            // The kind is written as its enum ordinal in one byte, so reordering
            // ConferenceRoomControlKind entries changes what existing bytes mean.
            data.writeUTF(value.operationId.toString()); data.writeByte(value.kind.ordinal)
            writeAddress(data, value.sender); writeAddress(data, value.recipient)
            data.writeLong(value.revision); data.writeLong(value.issuedAt); data.writeLong(value.expiresAt)
            // A presence flag precedes each optional field, and the UUID is sent as its text form.
            data.writeBoolean(value.invitationId != null); value.invitationId?.let { data.writeUTF(it.toString()) }
            data.writeBoolean(value.snapshot != null); value.snapshot?.let { writeSnapshot(data, it) }
        }
        return output.toByteArray().also {
            // Enforces the same 8 KiB upper bound as decode, but only after the whole message has
            // been built.
            require(it.size <= 8 * 1024)
        }
    }

    public fun decode(bytes: ByteArray): ConferenceRoomControl {
        require(bytes.size in 64..8 * 1024)
        return DataInputStream(ByteArrayInputStream(bytes)).use { data ->
            require(data.readInt() == MAGIC && data.readUnsignedByte() == 1) { "CONFERENCE_CONTROL_VERSION" }
            val roomId = CallId(data.readUTF())
            val operationId = data.readUuid()
            // An out-of-range ordinal throws IllegalStateException through error instead of an
            // index exception.
            val kind = ConferenceRoomControlKind.entries.getOrElse(data.readUnsignedByte()) { error("CONFERENCE_CONTROL_KIND") }
            val sender = readAddress(data); val recipient = readAddress(data); val revision = data.readLong()
            val issuedAt = data.readLong(); val expiresAt = data.readLong()
            val invitationId = if (data.readBoolean()) data.readUuid() else null
            val snapshot = if (data.readBoolean()) readSnapshot(data) else null
            // On a ByteArrayInputStream, available() returning zero means every byte was consumed,
            // so appended data is rejected.
            require(data.available() == 0) { "CONFERENCE_CONTROL_TRAILING_BYTES" }
            ConferenceRoomControl(
                roomId = roomId,
                operationId = operationId, kind = kind,
                sender = sender, recipient = recipient, revision = revision,
                issuedAt = issuedAt, expiresAt = expiresAt,
                invitationId = invitationId,
                snapshot = snapshot,
            )
        }
    }

    public fun writeSnapshot(data: DataOutputStream, room: ConferenceRoomSnapshot) {
        data.writeUTF(room.roomId.value); writeAddress(data, room.host); data.writeLong(room.revision)
        // The media mode is written by enum name, so renaming a constant breaks decoding; the
        // member count fits in one byte because snapshots hold at most 4 members.
        data.writeUTF(room.mediaMode.name); data.writeByte(room.members.size)
        room.members.forEach { writeAddress(data, it.address); data.writeLong(it.joinedRevision) }
        data.writeBoolean(room.anchor != null); room.anchor?.also { anchor ->
            data.writeUTF(anchor.callId.value); writeAddress(data, anchor.first); writeAddress(data, anchor.second)
        }
    }

    public fun readSnapshot(data: DataInputStream): ConferenceRoomSnapshot {
        val roomId = CallId(data.readUTF()); val host = readAddress(data); val revision = data.readLong()
        // valueOf throws IllegalArgumentException for an unknown mode name.
        val mode = CallMediaMode.valueOf(data.readUTF()); val memberCount = data.readUnsignedByte()
        // Checked before the member list is built, so a corrupt count cannot drive the loop.
        require(memberCount in 2..4)
        // Each member is its address followed by joinedRevision, in the same order writeSnapshot
        // uses.
        val members = List(memberCount) { ConferenceRoomMember(readAddress(data), data.readLong()) }
        val anchor = if (data.readBoolean()) ConferenceCallAnchor.create(
            CallId(data.readUTF()), readAddress(data), readAddress(data), mode,
        ) else null
        // The constructor re-runs every roster check, so decoded input that is duplicated,
        // non-canonical or out of scope throws here.
        return ConferenceRoomSnapshot(roomId, host, revision, mode, members, anchor)
    }

    public fun writeAddress(data: DataOutputStream, address: MessagingDeviceAddress) {
        // An address is the account id as modified UTF-8 followed by the device id as an int.
        validateAccount(address.accountId.value); data.writeUTF(address.accountId.value); data.writeInt(address.deviceId)
    }
    public fun readAddress(data: DataInputStream): MessagingDeviceAddress {
        val account = data.readUTF(); validateAccount(account)
        return MessagingDeviceAddress(MessagingAccountId(account), data.readInt())
    }
    // Only the canonical text form of a UUID is accepted.
    private fun DataInputStream.readUuid(): UUID = readUTF().let { text ->
        UUID.fromString(text).also { require(it.toString() == text) }
    }
    /**
     * The account must be non-blank, contain no ISO control characters, and be at most 512 UTF-8
     * bytes, well under writeUTF's 65535-byte limit.
     */
    private fun validateAccount(account: String) = require(
        account.isNotBlank() && account.none { it.isISOControl() } && account.toByteArray(Charsets.UTF_8).size <= 512,
    )
}
