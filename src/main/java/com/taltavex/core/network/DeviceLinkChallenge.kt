/*
 * Pairs a link scope with a 32-byte nonce and converts the pair into an enrollment challenge.
 */
package com.taltavex.core.network

import com.taltavex.core.identity.DeviceEnrollmentChallenge
import com.taltavex.core.identity.EnrollmentChallengeId

data class DeviceLinkChallenge(
    val scope: DeviceLinkScope,
    val nonce: ByteArray
) {
    init {
        // Any other nonce length throws IllegalArgumentException when the object is built.
        require(nonce.size == 32)
    }

    /**
     * The link id becomes the challenge id, and the nonce is copied so the two objects share no
     * array.
     */
    fun toEnrollmentChallenge(): DeviceEnrollmentChallenge =
        DeviceEnrollmentChallenge(
            id = EnrollmentChallengeId(scope.linkId),
            nonce = nonce.copyOf(),
            expiresAtEpochMillis = scope.expiresAtEpochMillis
        )
}
