/*
 * Issues device enrollment challenges with a random 32-byte nonce, a generated id and an expiry
 * set from an injectable clock.
 */
package com.taltavex.core.network

import com.taltavex.core.identity.DeviceEnrollmentChallenge
import com.taltavex.core.identity.EnrollmentChallengeId
import java.security.SecureRandom
import java.util.UUID

class DeviceEnrollmentChallengeIssuer(
    private val secureRandom: SecureRandom = SecureRandom(),
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
    private val challengeIdFactory: () -> String = { UUID.randomUUID().toString() },
    private val ttlMillis: Long = 120_000L,
) {
    init {
        // A TTL outside 30 to 300 seconds fails construction.
        require(ttlMillis in 30_000L..300_000L) { "Enrollment challenge TTL must be 30-300 seconds" }
    }

    fun issue(): DeviceEnrollmentChallenge {
        val nonce = ByteArray(32)
        secureRandom.nextBytes(nonce)
        return DeviceEnrollmentChallenge(
            id = EnrollmentChallengeId(challengeIdFactory()),
            nonce = nonce,
            expiresAtEpochMillis = nowEpochMillis() + ttlMillis,
        )
    }
}
