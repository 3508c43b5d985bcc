/*
 * Suspending operations to read, perform and reset expired pending device enrollment.
 */
package com.taltavex.core.network

interface DeviceEnrollmentActions {
    suspend fun snapshot(): DeviceEnrollmentSnapshot

    suspend fun enroll(): DeviceEnrollmentClientResult

    suspend fun resetExpiredPending(): DeviceEnrollmentResetResult
}
