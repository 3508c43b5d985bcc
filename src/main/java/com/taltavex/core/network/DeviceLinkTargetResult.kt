package com.taltavex.core.network

/** Result intentionally omits transcript, token, secret, and envelope material. */
sealed interface DeviceLinkTargetResult {
    /**
     * Holds only the key fingerprint and confirmation, never the grant secret.
     */
    data class AwaitingApproval(
        val scope: DeviceLinkScope,
        val targetPublicKeySha256: String,
        val confirmation: DeviceLinkConfirmation,
    ) : DeviceLinkTargetResult

    data object NoPending : DeviceLinkTargetResult

    data class Approved(
        val scope: DeviceLinkScope,
        val targetPublicKeySha256: String,
    ) : DeviceLinkTargetResult

    data class Linked(
        val accountId: String,
        val deviceId: Int,
        val enrollment: DeviceEnrollmentCompleteResponse,
    ) : DeviceLinkTargetResult

    /**
     * requestId defaults to null when no request identifier is supplied.
     */
    data class Failure(val code: String, val requestId: String? = null) : DeviceLinkTargetResult

    /** The outcome of the request is not known; the scope may be missing. */
    data class OutcomeUnknown(val code: String, val scope: DeviceLinkScope?) : DeviceLinkTargetResult
}
