/*
 * Holds one enrollment challenge; its init block checks every field, so no instance can exist with
 * a blank id, an out-of-range nonce or a non-positive expiry.
 */
package com.taltavex.core.identity

data class DeviceEnrollmentChallenge(
    val id: EnrollmentChallengeId,
    val nonce: ByteArray,
    val expiresAtEpochMillis: Long,
) {
    init {
        require(id.value.isNotBlank()) { "Enrollment challenge id must not be blank" }
        // The range is inclusive: 16 or 128 bytes pass, while 15 or 129 bytes throw
        // IllegalArgumentException.
        require(nonce.size in MIN_NONCE_BYTES..MAX_NONCE_BYTES) {
            "Enrollment nonce must be between $MIN_NONCE_BYTES and $MAX_NONCE_BYTES bytes"
        }
        require(expiresAtEpochMillis > 0L) { "Enrollment challenge expiry must be set" }
    }

    private companion object {
        const val MIN_NONCE_BYTES = 16
        const val MAX_NONCE_BYTES = 128
    }
}
