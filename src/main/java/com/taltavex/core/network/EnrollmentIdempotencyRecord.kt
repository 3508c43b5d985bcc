/*
 * Pairs a request fingerprint with its enrollment response, and overrides equality so that the
 * fingerprint byte array compares by contents rather than identity.
 */
package com.taltavex.core.network

/** Replayed on an idempotent re-enrollment. */
data class EnrollmentIdempotencyRecord(
    val requestFingerprintSha256: ByteArray,
    val response: DeviceEnrollmentCompleteResponse,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EnrollmentIdempotencyRecord) return false
        if (!requestFingerprintSha256.contentEquals(other.requestFingerprintSha256)) return false
        return response == other.response
    }

    /**
     * A content-based hash gives records that are equal under equals the same hash.
     */
    override fun hashCode(): Int = requestFingerprintSha256.contentHashCode() * 31 + response.hashCode()
}
