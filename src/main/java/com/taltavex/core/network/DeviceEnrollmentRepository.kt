/*
 * Two suspend calls form the enrollment exchange, each wrapped in a NetworkResult: one obtains a
 * challenge from device metadata, and the other submits a proof with metadata and an idempotency
 * key.
 */
package com.taltavex.core.network

import com.taltavex.core.identity.DeviceEnrollmentChallenge
import com.taltavex.core.identity.DeviceEnrollmentProof

public interface DeviceEnrollmentRepository {
    public suspend fun requestChallenge(
        metadata: AndroidDeviceClientMetadata,
    ): NetworkResult<DeviceEnrollmentChallenge>

    public suspend fun completeEnrollment(
        proof: DeviceEnrollmentProof,
        metadata: AndroidDeviceClientMetadata,
        idempotencyKey: String,
    ): NetworkResult<DeviceEnrollmentCompleteResponse>
}
