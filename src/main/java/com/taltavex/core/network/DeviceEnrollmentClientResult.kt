/*
 * Lists enrollment outcomes: success with the server response, an already active device, expiry
 * cases, an unknown completion result, or a failure code.
 */
package com.taltavex.core.network

import com.taltavex.core.model.DeviceId

/**
 * Sealed, so a when over it can cover every case without else.
 */
sealed interface DeviceEnrollmentClientResult {
    data class Enrolled(val response: DeviceEnrollmentCompleteResponse) : DeviceEnrollmentClientResult
    data object ExpiredPendingResetRequired : DeviceEnrollmentClientResult
    data object ChallengeExpired : DeviceEnrollmentClientResult
    data object CompletionOutcomeUnknown : DeviceEnrollmentClientResult

    data class AlreadyActive(val deviceId: DeviceId) : DeviceEnrollmentClientResult
    /**
     * providerRequestId is optional and defaults to null.
     */
    data class Failure(val code: String, val providerRequestId: String? = null) : DeviceEnrollmentClientResult
}
