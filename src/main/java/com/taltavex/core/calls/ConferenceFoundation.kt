package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.UUID

/**
 * Creates a consent envelope from the local device to the host, only for a current invitation
 * sent by that host to the local device.
 */
fun explicitConferenceConsent(
    invite: ConferenceControlEnvelope,
    authenticatedHost: MessagingDeviceAddress,
    local: MessagingDeviceAddress,
    now: CallInvitationClockReading
): ConferenceControlEnvelope {
    // A mismatched or stale invite throws IllegalArgumentException with this code.
    require(
        invite.kind == ConferenceControlKind.INVITE &&
            invite.sender == authenticatedHost &&
            invite.recipient == local &&
            invite.fresh(now)
    ) { "CONFERENCE_INVITE_NOT_CURRENT" }

    // Keeps the invite's id, revision, expiry and invitationId with swapped sender and recipient,
    // so consent expires with its invite; only the envelope id is new.
    return ConferenceControlEnvelope(
        invite.id,
        UUID.randomUUID(),
        local,
        authenticatedHost,
        invite.revision,
        now.epochMillis,
        invite.expiresAt,
        ConferenceControlKind.CONSENT,
        invite.invitationId
    )
}

/**
 * Enumerates each pair of roster members once, in roster order, with a deterministic UUID-shaped
 * id derived from the roster id, revision and both member addresses.
 */
fun conferencePairDescriptors(roster: ConferenceRoster): List<ConferencePairDescriptor> {
    // n members give n(n-1)/2 pairs, e.g. 4 give 6; a member never pairs with itself.
    return buildList {
        for (i in roster.members.indices) {
            for (j in i + 1..<roster.members.size) {
                val first = roster.members[i]
                val second = roster.members[j]
                // writeUTF length-prefixes each string, keeping fields unambiguous; swapping first
                // and second or bumping revision yields a different id.
                val seed = ByteArrayOutputStream().also { out ->
                    DataOutputStream(out).use { data ->
                        data.writeUTF("RAVEN_CONFERENCE_PAIR_DESCRIPTOR_V1")
                        data.writeUTF(roster.id.value)
                        data.writeLong(roster.revision)
                        data.writeUTF(first.accountId.value)
                        data.writeInt(first.deviceId)
                        data.writeUTF(second.accountId.value)
                        data.writeInt(second.deviceId)
                    }
                }.toByteArray()
                val digest = MessageDigest.getInstance("SHA-256").digest(seed)
                // Stamp version and variant bits so the digest reads as a UUID
                digest[6] = ((digest[6].toInt() and 0x0F) or 0x80).toByte()
                digest[8] = ((digest[8].toInt() and 0x3F) or 0x80).toByte()
                // Only the first 16 of the 32 digest bytes form the id.
                val input = DataInputStream(digest.inputStream())
                val descriptorId = CallId(UUID(input.readLong(), input.readLong()).toString())
                add(ConferencePairDescriptor(descriptorId, roster.revision, first, second))
                seed.fill(0)
                digest.fill(0)
            }
        }
    }
}
