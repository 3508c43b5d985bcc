/*
 * Reset outcomes form a closed set of five singleton cases plus a Failure carrying a code string,
 * so a when over them can be exhaustive without an else branch.
 */
package com.taltavex.core.network

/** Outcomes of a device enrollment reset. */
public sealed interface DeviceEnrollmentResetResult {
    public data object NothingToReset : DeviceEnrollmentResetResult
    public data object PendingNotExpired : DeviceEnrollmentResetResult
    public data object ActiveDeviceRefused : DeviceEnrollmentResetResult
    public data object CompletionOutcomeUnknown : DeviceEnrollmentResetResult
    public data object Reset : DeviceEnrollmentResetResult

    public data class Failure(val code: String) : DeviceEnrollmentResetResult
}
