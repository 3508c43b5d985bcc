/*
 * The outcome of a finished device link; the init block checks that the session, the enrollment
 * and the trust verdict all match the target device.
 */
package com.taltavex.core.network

class DeviceLinkCompletion(
    val linkId: String,
    val accountId: String,
    val sourceDeviceId: Int,
    val targetDeviceId: Int,
    val expiresAtEpochMillis: Long,
    val enrollment: DeviceEnrollmentCompleteResponse,
    internal val session: BackendSessionConfiguration
) {
    init {
        require(Regex("dlnk_[a-f0-9]{64}").matches(linkId))
        // Both ids must be positive and distinct, so a device cannot link to itself.
        require(sourceDeviceId > 0 && targetDeviceId > 0 && sourceDeviceId != targetDeviceId)
        require(
            session.accountId == accountId &&
                session.deviceId == targetDeviceId &&
                expiresAtEpochMillis > 0L
        )
        // The enrollment id is a string, so targetDeviceId 7 matches only "7"; "07" fails.
        require(
            enrollment.deviceId.value == targetDeviceId.toString() &&
                enrollment.status == DeviceEnrollmentStatus.ACTIVE
        )
        // Software-only security is rejected, and both verified boot and app identity are
        // required.
        require(
            enrollment.trust.securityLevel != ServerAttestedSecurityLevel.SOFTWARE &&
                enrollment.trust.verifiedBoot &&
                enrollment.trust.appIdentityVerified
        )
    }

    /**
     * Only linkId is printed, so session values stay out of logs and string output.
     */
    override fun toString(): String =
        "DeviceLinkCompletion(linkId=$linkId, session=[REDACTED])"
}
