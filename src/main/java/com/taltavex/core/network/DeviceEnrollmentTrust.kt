/*
 * The server's attestation verdict for an enrolled device, by default taken from server-verified
 * key attestation.
 */
package com.taltavex.core.network

data class DeviceEnrollmentTrust(
    val securityLevel: ServerAttestedSecurityLevel,
    val verifiedBoot: Boolean,
    val appIdentityVerified: Boolean,
    val source: DeviceTrustSource = DeviceTrustSource.SERVER_VERIFIED_ANDROID_KEY_ATTESTATION
)
