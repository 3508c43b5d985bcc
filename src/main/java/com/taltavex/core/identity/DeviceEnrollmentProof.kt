/*
 * Bundles the key, signature and attestation data answering one enrollment challenge, with no
 * validation here.
 */
package com.taltavex.core.identity

data class DeviceEnrollmentProof(
    val challengeId: EnrollmentChallengeId,
    val publicKeySpki: ByteArray,
    val challengeSignature: ByteArray,
    val attestationCertificateChainDer: List<ByteArray>,
    val securityLevel: HardwareSecurityLevel,
)
