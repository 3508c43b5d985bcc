/*
 * Converts conference control envelopes to a compact binary form and back. The layout is magic,
 * version, conference id, operation UUID, sender and recipient, revision, the two timestamps and a
 * kind byte, followed by kind-specific data: an invitation UUID for INVITE and CONSENT, and a
 * member list for INVITE and ROSTER. Encode and decode must keep the same field order. Decode also
 * rejects bad sizes, unknown kinds, non-canonical UUIDs and trailing bytes, and it leaves the rest
 * of the checking to the envelope constructor.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.UUID

object ConferenceControlCodec {
    fun encode(control: ConferenceControlEnvelope): ByteArray {
        val buffer = ByteArrayOutputStream()
        DataOutputStream(buffer).use { data ->
            data.writeInt(MAGIC)
            data.writeByte(VERSION)
            // writeUTF adds a two-byte length prefix, and readUTF relies on it to find the end of
            // the string.
            data.writeUTF(control.id.value)
            data.writeUTF(control.operationId.toString())
            data.writeAddress(control.sender)
            data.writeAddress(control.recipient)
            data.writeLong(control.revision)
            data.writeLong(control.issuedAt)
            data.writeLong(control.expiresAt)
            // The enum ordinal goes out as a single byte, so the declaration order of
            // ConferenceControlKind is part of the format.
            data.writeByte(control.kind.ordinal)
            when (control.kind) {
                ConferenceControlKind.INVITE -> {
                    data.writeUTF(checkNotNull(control.invitationId).toString())
                    data.writeMembers(control.members)
                }
                ConferenceControlKind.CONSENT -> data.writeUTF(checkNotNull(control.invitationId).toString())
                ConferenceControlKind.ROSTER -> data.writeMembers(control.members)
                ConferenceControlKind.LEAVE, ConferenceControlKind.END -> Unit
            }
        }
        // Size is checked only after the whole message has been written, and an oversized result
        // throws instead of being truncated.
        return buffer.toByteArray().also {
            require(it.size <= MAX_BYTES) { "CONFERENCE_CONTROL_TOO_LARGE" }
        }
    }

    fun decode(bytes: ByteArray): ConferenceControlEnvelope {
        // Inputs outside 64 to 4096 bytes are refused before any parsing.
        require(bytes.size in MIN_BYTES..MAX_BYTES) { "CONFERENCE_CONTROL_SIZE_INVALID" }
        DataInputStream(ByteArrayInputStream(bytes)).use { data ->
            require(data.readInt() == MAGIC && data.readUnsignedByte() == VERSION) { "CONFERENCE_CONTROL_VERSION_INVALID" }
            val id = ConferenceId(data.readUTF())
            val operation = data.readUuid()
            val sender = data.readAddress()
            val recipient = data.readAddress()
            val revision = data.readLong()
            val issuedAt = data.readLong()
            val expiresAt = data.readLong()
            // An ordinal with no matching entry throws IllegalStateException through error, not
            // IllegalArgumentException.
            val kind = ConferenceControlKind.entries.getOrNull(data.readUnsignedByte())
                ?: error("CONFERENCE_CONTROL_KIND_INVALID")
            // As in encode, the invitation UUID comes before the members, so an INVITE reads both
            // in that order.
            val invitation = when (kind) {
                ConferenceControlKind.INVITE, ConferenceControlKind.CONSENT -> data.readUuid()
                else -> null
            }
            val members = when (kind) {
                ConferenceControlKind.INVITE, ConferenceControlKind.ROSTER -> data.readMembers()
                else -> emptyList()
            }
            // For a ByteArrayInputStream, available() is the number of unread bytes, so any
            // leftover data fails here.
            require(data.available() == 0) { "CONFERENCE_CONTROL_TRAILING_BYTES" }
            return ConferenceControlEnvelope(
                id = id,
                operationId = operation,
                sender = sender,
                recipient = recipient,
                revision = revision,
                issuedAt = issuedAt,
                expiresAt = expiresAt,
                kind = kind,
                invitationId = invitation,
                members = members,
            )
        }
    }

    private fun DataOutputStream.writeMembers(members: List<MessagingDeviceAddress>) {
        // The count takes one byte, and readMembers accepts only 1 to 4.
        writeByte(members.size)
        members.forEach { writeAddress(it) }
    }

    private fun DataInputStream.readMembers(): List<MessagingDeviceAddress> {
        val count = readUnsignedByte()
        // Zero is refused because only INVITE and ROSTER carry members, and the envelope requires
        // both to be non-empty.
        require(count in 1..4)
        return List(count) { readAddress() }
    }

    private fun DataOutputStream.writeAddress(address: MessagingDeviceAddress) {
        val account = address.accountId.value
        // The same rules apply when writing and when reading.
        validateAddressComponent(account)
        writeUTF(account)
        writeInt(address.deviceId)
    }

    private fun DataInputStream.readAddress(): MessagingDeviceAddress {
        val account = readUTF()
        validateAddressComponent(account)
        return MessagingDeviceAddress(MessagingAccountId(account), readInt())
    }

    // Non-blank, no NUL characters, at most 512 bytes in UTF-8.
    private fun validateAddressComponent(value: String) {
        // encodeToByteArray measures standard UTF-8, so the 512 limit counts those bytes and not
        // writeUTF's modified encoding.
        require(value.isNotBlank() && '\u0000' !in value && value.encodeToByteArray().size <= 512) {
            "CONFERENCE_ADDRESS_INVALID"
        }
    }

    // Only the canonical textual form of a UUID is accepted.
    private fun DataInputStream.readUuid(): UUID {
        val text = readUTF()
        // fromString also parses text such as uppercase hex, which prints back as lowercase; the
        // round-trip comparison rejects any text that differs.
        val parsed = UUID.fromString(text)
        require(parsed.toString() == text) { "CONFERENCE_ID_NOT_CANONICAL" }
        return parsed
    }

    // "RCC1"
    private const val MAGIC = 0x52434331
    private const val VERSION = 1
    private const val MIN_BYTES = 64
    private const val MAX_BYTES = 4096
}
