/*
 * Carries a network enrollment challenge and converts it to the identity layer's challenge model.
 */
package com.taltavex.core.network

import com.taltavex.core.identity.DeviceEnrollmentChallenge
import com.taltavex.core.identity.EnrollmentChallengeId

data class DeviceEnrollmentChallengeResponse(
    val challengeId: String,
    val nonce: ByteArray,
    val expiresAtEpochMillis: Long
) {
    /**
     * Copies the nonce so later writes to either array stay separate.
     */
    fun toDomain(): DeviceEnrollmentChallenge = DeviceEnrollmentChallenge(
        id = EnrollmentChallengeId(challengeId),
        nonce = nonce.copyOf(),
        expiresAtEpochMillis = expiresAtEpochMillis
    )
}
