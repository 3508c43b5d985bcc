/*
 * Adapts DeviceEnrollmentApi to the repository interface. A challenge request gets a fresh request
 * id, and its response is converted to the domain challenge. Enrollment completion copies the
 * proof into a versioned request and returns the API result unchanged.
 */
package com.taltavex.core.network

import com.taltavex.core.identity.DeviceEnrollmentChallenge
import com.taltavex.core.identity.DeviceEnrollmentProof
import java.util.UUID

internal class DefaultDeviceEnrollmentRepository(
    private val api: DeviceEnrollmentApi,
    private val requestIdFactory: () -> String = { UUID.randomUUID().toString() },
) : DeviceEnrollmentRepository {
    override suspend fun requestChallenge(
        metadata: AndroidDeviceClientMetadata,
    ): NetworkResult<DeviceEnrollmentChallenge> =
        when (val result = api.requestChallenge(DeviceEnrollmentChallengeRequest(requestIdFactory(), metadata))) {
            is NetworkResult.Failure -> result
            is NetworkResult.Success -> runCatching { result.value.toDomain() }.fold(
                onSuccess = { NetworkResult.Success(it) },
                onFailure = { NetworkResult.Failure("MALFORMED_ENROLLMENT_CHALLENGE") },
            )
        }

    override suspend fun completeEnrollment(
        proof: DeviceEnrollmentProof,
        metadata: AndroidDeviceClientMetadata,
        idempotencyKey: String,
    ): NetworkResult<DeviceEnrollmentCompleteResponse> =
        api.completeEnrollment(
            DeviceEnrollmentCompleteRequest(
                protocolVersion = "RAVEN_DEVICE_ENROLLMENT_V1",
                idempotencyKey = idempotencyKey,
                challengeId = proof.challengeId.value,
                publicKeySpki = proof.publicKeySpki.copyOf(),
                challengeSignature = proof.challengeSignature.copyOf(),
                attestationCertificateChainDer = proof.attestationCertificateChainDer.map { it.copyOf() },
                metadata = metadata,
                clientReportedSecurityLevel = proof.securityLevel,
            ),
        )
}
