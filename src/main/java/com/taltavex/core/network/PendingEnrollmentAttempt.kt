/*
 * Pairs an enrollment proof with device metadata and throws at construction when either is out of
 * bounds.
 */
package com.taltavex.core.network

import com.taltavex.core.identity.DeviceEnrollmentProof

data class PendingEnrollmentAttempt internal constructor(
    val proof: DeviceEnrollmentProof,
    val metadata: AndroidDeviceClientMetadata,
) {
    init {
        // Half-open ranges match PendingDeviceLink: a 1025-byte key or a 47-byte signature fails,
        // as does an empty chain.
        require(proof.publicKeySpki.size in 64..<1025) { "Invalid attempted public key" }
        require(proof.challengeSignature.size in 48..<257) { "Invalid attempted signature" }
        require(proof.attestationCertificateChainDer.size in 1..<9) { "Invalid attempted attestation chain" }
        require(proof.attestationCertificateChainDer.all { it.size in 128..<16385 }) { "Invalid attempted attestation certificate" }
        requireValidMetadata(metadata)
    }
}
