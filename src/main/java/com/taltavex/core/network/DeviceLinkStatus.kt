/*
 * Holds a link's reported state for a scope. Construction requires the lowercase hex key hash and
 * trust to be present exactly when the state is PROVED, APPROVED or COMMITTED.
 */
package com.taltavex.core.network

data class DeviceLinkStatus(
    val scope: DeviceLinkScope,
    val state: DeviceLinkState,
    val targetPublicKeySha256: String? = null,
    val trust: DeviceEnrollmentTrust? = null
) {
    init {
        val proved = state in setOf(
            DeviceLinkState.PROVED,
            DeviceLinkState.APPROVED,
            DeviceLinkState.COMMITTED
        )
        require(proved == (targetPublicKeySha256 != null) && proved == (trust != null))
        targetPublicKeySha256?.let { require(it.matches(Regex("[a-f0-9]{64}"))) }
        // Trust must come from server-verified Android key attestation, with verified boot,
        // verified app identity and a non-software security level.
        trust?.let {
            require(
                it.securityLevel != ServerAttestedSecurityLevel.SOFTWARE &&
                    it.verifiedBoot &&
                    it.appIdentityVerified &&
                    it.source == DeviceTrustSource.SERVER_VERIFIED_ANDROID_KEY_ATTESTATION
            )
        }
    }
}
