/*
 * Runs device enrollment and maps any ordinary exception to a Failure result, but lets
 * cancellation pass through.
 */
package com.taltavex.app

import com.taltavex.core.network.DefaultDeviceEnrollmentActions
import com.taltavex.core.network.DeviceEnrollmentClientResult

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.enrollDevice(
    enrollmentActions: Lazy<DefaultDeviceEnrollmentActions>,
): DeviceEnrollmentClientResult = try {
    enrollmentActions.value.enroll()
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    DeviceEnrollmentClientResult.Failure("ENROLLMENT_STATE_UNAVAILABLE")
}
