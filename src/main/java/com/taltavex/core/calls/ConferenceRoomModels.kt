/*
 * Defines a canonical order for device addresses and a deterministic pair id built from a room id
 * and two members.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.UUID

/** Canonical order: account id first, then device id. */
fun compareConferenceAddresses(a: MessagingDeviceAddress, b: MessagingDeviceAddress): Int {
    // Account ids are compared by value. Device ids only break ties.
    val account = a.accountId.value.compareTo(b.accountId.value)
    return if (account != 0) account else a.deviceId.compareTo(b.deviceId)
}

/**
 * Hashes a framed encoding of the room id and both members with SHA-256. Member order matters:
 * swapping first and second gives a different id.
 */
internal fun stablePairId(
    room: CallId,
    first: ConferenceRoomMember,
    second: ConferenceRoomMember
): CallId {
    val wire = ByteArrayOutputStream()
    DataOutputStream(wire).use { output ->
        output.writeUTF("RAVEN_CONFERENCE_PAIR_V1")
        output.writeUTF(room.value)
        ConferenceRoomWire.writeAddress(output, first.address)
        output.writeLong(first.joinedRevision)
        ConferenceRoomWire.writeAddress(output, second.address)
        output.writeLong(second.joinedRevision)
    }
    val bytes = wire.toByteArray()
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    return try {
        // Forces the UUID version nibble to 8 and the variant bits to 10.
        digest[6] = ((digest[6].toInt() and 0x0f) or 0x80).toByte()
        digest[8] = ((digest[8].toInt() and 0x3f) or 0x80).toByte()
        // Only the first 16 of the 32 digest bytes are read, as two big-endian longs.
        DataInputStream(ByteArrayInputStream(digest)).use { input ->
            CallId(UUID(input.readLong(), input.readLong()).toString())
        }
    } finally {
        bytes.fill(0)
        digest.fill(0)
    }
}
