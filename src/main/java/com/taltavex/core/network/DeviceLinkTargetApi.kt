/*
 * Declares the target device's suspending calls for a link scope: fetch a challenge, submit the
 * enrollment proof for a status, and complete the link, each taking the grant secret.
 */
package com.taltavex.core.network

interface DeviceLinkTargetApi {
    val endpoint: BackendEndpoint

    suspend fun challenge(scope: DeviceLinkScope, grantSecret: DeviceLinkSecret): NetworkResult<DeviceLinkChallenge>

    suspend fun proof(
        scope: DeviceLinkScope,
        grantSecret: DeviceLinkSecret,
        proof: DeviceEnrollmentCompleteRequest
    ): NetworkResult<DeviceLinkStatus>

    suspend fun complete(
        scope: DeviceLinkScope,
        grantSecret: DeviceLinkSecret,
        proof: DeviceEnrollmentCompleteRequest
    ): NetworkResult<DeviceLinkCompletion>
}
