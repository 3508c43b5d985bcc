/*
 * Holds what is sent to finish enrollment: challenge id, public key with challenge signature,
 * attestation certificate chain, device metadata and reported security level.
 */
package com.taltavex.core.network

import com.taltavex.core.identity.HardwareSecurityLevel

data class DeviceEnrollmentCompleteRequest(
    val protocolVersion: String,
    val idempotencyKey: String,
    val challengeId: String,
    val publicKeySpki: ByteArray,
    val challengeSignature: ByteArray,
    val attestationCertificateChainDer: List<ByteArray>,
    val metadata: AndroidDeviceClientMetadata,
    val clientReportedSecurityLevel: HardwareSecurityLevel
)
