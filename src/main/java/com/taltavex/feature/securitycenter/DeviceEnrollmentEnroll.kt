/*
 * Runs one enrollment attempt through DeviceEnrollmentActions and mirrors its progress into three
 * Compose states. busy stays true for the whole run. error is cleared first and then set from the
 * result. The snapshot is refreshed last through readStatus, which the reset routine shares.
 */
package com.taltavex.feature.securitycenter

import com.taltavex.core.network.DeviceEnrollmentActions
import com.taltavex.core.network.DeviceEnrollmentClientResult
import com.taltavex.core.network.DeviceEnrollmentSnapshot
import java.util.concurrent.CancellationException

internal suspend fun enrollDevice(
    statusUnavailable: Boolean,
    actions: DeviceEnrollmentActions,
    busyDelegate: androidx.compose.runtime.MutableState<Boolean>,
    errorDelegate: androidx.compose.runtime.MutableState<String?>,
    snapshotDelegate: androidx.compose.runtime.MutableState<DeviceEnrollmentSnapshot?>,
) {
    // Cleared before any call, so an error from an earlier attempt never outlives a new one.
    busyDelegate.value = true
    errorDelegate.value = null

    try {
        // When the status could not be read, only refresh it instead of enrolling.
        if (!statusUnavailable) {
            val result = actions.enroll()
            val errorCode = when (result) {
                is DeviceEnrollmentClientResult.Enrolled,
                is DeviceEnrollmentClientResult.AlreadyActive,
                -> null
                // Both expiry outcomes collapse into the single EXPIRED_PENDING code.
                DeviceEnrollmentClientResult.ChallengeExpired,
                DeviceEnrollmentClientResult.ExpiredPendingResetRequired,
                -> "EXPIRED_PENDING"
                DeviceEnrollmentClientResult.CompletionOutcomeUnknown -> "COMPLETION_UNKNOWN"
                is DeviceEnrollmentClientResult.Failure -> result.code
            }
            errorDelegate.value = errorCode
        }
        // Runs even after a failure code, so the snapshot still reflects saved state. If it
        // throws, the catch below replaces any enroll code with ENROLLMENT_STATE_UNAVAILABLE.
        readStatus(actions, snapshotDelegate)
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as an error.
        throw error
    } catch (exception: Exception) {
        errorDelegate.value = "ENROLLMENT_STATE_UNAVAILABLE"
    } finally {
        busyDelegate.value = false
    }
}

/**
 * Reads the saved enrollment state into snapshotDelegate. A failed read is left to the caller,
 * which reports it as ENROLLMENT_STATE_UNAVAILABLE.
 */
internal suspend fun readStatus(
    actions: DeviceEnrollmentActions,
    snapshotDelegate: androidx.compose.runtime.MutableState<DeviceEnrollmentSnapshot?>,
) {
    snapshotDelegate.value = actions.snapshot()
}
