/*
 * Turns room-control frames into bytes and back. ConferenceRoomWire bytes are base64url-encoded
 * without padding behind a fixed ASCII prefix. Decoding reverses this only after checking the
 * prefix, the total size and the alphabet.
 */
package com.taltavex.core.calls

import java.util.Base64

/** URL-safe, non-padded base64 encoding hidden behind a canonical marker and byte cap. */
object ConferenceRoomControlCodec {
    private val prefix = "RAVEN_EPHEMERAL_CONTROL_V1:CONFERENCE:".encodeToByteArray()

    fun isReserved(bytes: ByteArray): Boolean =
        bytes.size >= prefix.size && prefix.indices.all { bytes[it] == prefix[it] }

    fun encode(value: ConferenceRoomControl): ByteArray {
        val wire = ConferenceRoomWire.encode(value)
        return try {
            prefix + Base64.getUrlEncoder().withoutPadding().encode(wire)
        } finally {
            // The intermediate wire buffer is zeroed even when encoding throws.
            wire.fill(0)
        }
    }

    fun decode(bytes: ByteArray): ConferenceRoomControl {
        require(isReserved(bytes) && bytes.size <= 11_000)
        val payload = bytes.decodeToString(startIndex = prefix.size)
        // Padding characters and the standard-alphabet characters + and / are rejected before
        // decoding.
        require(payload.all { it in "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_" })
        val wire = Base64.getUrlDecoder().decode(payload)
        return try {
            ConferenceRoomWire.decode(wire)
        } finally {
            // The decoded buffer is cleared whether or not ConferenceRoomWire accepts it.
            wire.fill(0)
        }
    }
}
