/*
 * Wraps device-enrollment actions so each call runs through the runtime's runIfOpen; when that
 * yields null, the caller gets a RUNTIME_CLOSED result of the matching type instead of an
 * exception or null.
 */
package com.taltavex.app

import com.taltavex.core.network.DeviceEnrollmentActions
import com.taltavex.core.network.DeviceEnrollmentClientResult
import com.taltavex.core.network.DeviceEnrollmentResetResult
import com.taltavex.core.network.DeviceEnrollmentSnapshot

internal class RavenRuntimeDeviceEnrollmentActions internal constructor(
    private val runtime: RavenRuntime,
    private val actions: DeviceEnrollmentActions,
) : DeviceEnrollmentActions {
    /**
     * A snapshot reports the closed runtime as Unavailable, whereas enroll and resetExpiredPending
     * report it as Failure.
     */
    override suspend fun snapshot(): DeviceEnrollmentSnapshot =
        runtime.operations.runIfOpen { actions.snapshot() }
            ?: DeviceEnrollmentSnapshot.Unavailable("RUNTIME_CLOSED")

    override suspend fun enroll(): DeviceEnrollmentClientResult =
        runtime.operations.runIfOpen(actions::enroll)
            ?: DeviceEnrollmentClientResult.Failure("RUNTIME_CLOSED")

    override suspend fun resetExpiredPending(): DeviceEnrollmentResetResult =
        runtime.operations.runIfOpen(actions::resetExpiredPending)
            ?: DeviceEnrollmentResetResult.Failure("RUNTIME_CLOSED")
}
