/*
 * Server reply after enrollment completes: device id, status, trust and enrollment time.
 */
package com.taltavex.core.network

import com.taltavex.core.model.DeviceId

data class DeviceEnrollmentCompleteResponse(
    val deviceId: DeviceId,
    val status: DeviceEnrollmentStatus,
    val trust: DeviceEnrollmentTrust,
    val enrolledAtEpochMillis: Long
)
