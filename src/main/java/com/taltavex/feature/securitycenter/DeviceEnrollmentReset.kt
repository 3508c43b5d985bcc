/*
 * Resets an expired pending enrollment and then rereads the snapshot. It updates the busy, error
 * and snapshot states in the same order and with the same failure code as enrollDevice.
 */
package com.taltavex.feature.securitycenter

import com.taltavex.core.network.DeviceEnrollmentActions
import com.taltavex.core.network.DeviceEnrollmentResetResult
import com.taltavex.core.network.DeviceEnrollmentSnapshot
import java.util.concurrent.CancellationException

internal suspend fun resetExpiredPendingEnrollment(
    actions: DeviceEnrollmentActions,
    busyDelegate: androidx.compose.runtime.MutableState<Boolean>,
    errorDelegate: androidx.compose.runtime.MutableState<String?>,
    snapshotDelegate: androidx.compose.runtime.MutableState<DeviceEnrollmentSnapshot?>,
) {
    busyDelegate.value = true
    errorDelegate.value = null

    try {
        val result = actions.resetExpiredPending()
        val errorCode = when (result) {
            DeviceEnrollmentResetResult.Reset,
            DeviceEnrollmentResetResult.NothingToReset,
            -> null
            is DeviceEnrollmentResetResult.Failure -> result.code
            else -> "RESET_REFUSED"
        }
        errorDelegate.value = errorCode
        // If this refresh throws, the catch overwrites the reset's code with
        // ENROLLMENT_STATE_UNAVAILABLE.
        readStatus(actions, snapshotDelegate)
    } catch (error: CancellationException) {
        throw error
    } catch (exception: Exception) {
        errorDelegate.value = "ENROLLMENT_STATE_UNAVAILABLE"
    } finally {
        busyDelegate.value = false
    }
}
