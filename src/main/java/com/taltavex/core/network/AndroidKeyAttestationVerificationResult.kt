/*
 * Outcome of checking an Android key attestation: the resulting trust, or a rejection reason
 * string.
 */
package com.taltavex.core.network

sealed interface AndroidKeyAttestationVerificationResult {
    data class Verified(
        val trust: AndroidKeyAttestationTrust,
    ) : AndroidKeyAttestationVerificationResult

    data class Rejected(val reason: String) : AndroidKeyAttestationVerificationResult
}
