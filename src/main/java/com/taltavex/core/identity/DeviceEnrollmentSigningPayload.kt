/*
 * Builds the bytes signed in reply to an enrollment challenge by writing the domain tag, the
 * challenge id and the nonce, each after its own length.
 */
package com.taltavex.core.identity

import java.nio.ByteBuffer

object DeviceEnrollmentSigningPayload {
    private val domain = "RAVEN_DEVICE_ENROLLMENT_V1".toByteArray(Charsets.UTF_8)

    fun create(challenge: DeviceEnrollmentChallenge): ByteArray {
        val challengeId = challenge.id.value.toByteArray(Charsets.UTF_8)
        val nonce = challenge.nonce

        // ByteBuffer writes each length as a four-byte big-endian int, so a 3-byte id adds 7
        // bytes.
        return ByteBuffer.allocate(
            Int.SIZE_BYTES + domain.size + Int.SIZE_BYTES + challengeId.size + Int.SIZE_BYTES + nonce.size,
        )
            .putInt(domain.size)
            .put(domain)
            .putInt(challengeId.size)
            .put(challengeId)
            .putInt(nonce.size)
            .put(nonce)
            .array()
    }
}
