/*
 * Adapts lazily created enrollment actions to DeviceEnrollmentActions, running each call on the IO
 * dispatcher. The wrapped instance is built on first use, inside that IO context. Snapshot and
 * reset failures become coded results, while enroll passes its exceptions through.
 */
package com.taltavex.app

import com.taltavex.core.network.DefaultDeviceEnrollmentActions
import com.taltavex.core.network.DeviceEnrollmentActions
import com.taltavex.core.network.DeviceEnrollmentClientResult
import com.taltavex.core.network.DeviceEnrollmentResetResult
import com.taltavex.core.network.DeviceEnrollmentSnapshot
import java.util.concurrent.CancellationException
import kotlin.Lazy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class EnrollmentFacade(
    private val enrollmentActions: Lazy<DefaultDeviceEnrollmentActions>,
) : DeviceEnrollmentActions {
    override suspend fun snapshot(): DeviceEnrollmentSnapshot = withContext(Dispatchers.IO) {
        try {
            enrollmentActions.value.snapshot()
        } catch (cancellation: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into an Unavailable result by
            // the catch-all below.
            throw cancellation
        } catch (_: Exception) {
            DeviceEnrollmentSnapshot.Unavailable("ENROLLMENT_STATE_UNAVAILABLE")
        }
    }

    /**
     * There is no try block here, so any exception from enroll reaches the caller.
     */
    override suspend fun enroll(): DeviceEnrollmentClientResult = withContext(Dispatchers.IO) {
        enrollmentActions.value.enroll()
    }

    override suspend fun resetExpiredPending(): DeviceEnrollmentResetResult = withContext(Dispatchers.IO) {
        try {
            enrollmentActions.value.resetExpiredPending()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            DeviceEnrollmentResetResult.Failure("ENROLLMENT_STATE_UNAVAILABLE")
        }
    }
}
