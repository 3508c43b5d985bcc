/*
 * Suspending enrollment calls to request a challenge and complete enrollment, each wrapping its
 * response in NetworkResult.
 */
package com.taltavex.core.network

interface DeviceEnrollmentApi {
    suspend fun requestChallenge(request: DeviceEnrollmentChallengeRequest): NetworkResult<DeviceEnrollmentChallengeResponse>

    suspend fun completeEnrollment(request: DeviceEnrollmentCompleteRequest): NetworkResult<DeviceEnrollmentCompleteResponse>
}
