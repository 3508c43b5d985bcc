/*
 * Pairs a request id with Android client metadata for challenge requests.
 */
package com.taltavex.core.network

data class DeviceEnrollmentChallengeRequest(
    val requestId: String,
    val metadata: AndroidDeviceClientMetadata,
)
