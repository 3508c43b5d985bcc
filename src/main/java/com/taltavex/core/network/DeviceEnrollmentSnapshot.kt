package com.taltavex.core.network

/** Enrollment state of this device as seen by the app. */
sealed interface DeviceEnrollmentSnapshot {
    data object NotEnrolled : DeviceEnrollmentSnapshot
    data class Pending(val expired: Boolean, val completionAttempted: Boolean) :
        DeviceEnrollmentSnapshot

    /**
     * Status and trust in the receipt hold as of its enrolledAtEpochMillis.
     */
    data class VerifiedAtEnrollment(val receipt: DeviceEnrollmentCompleteResponse) :
        DeviceEnrollmentSnapshot

    data class Unavailable(val code: String) : DeviceEnrollmentSnapshot
}
