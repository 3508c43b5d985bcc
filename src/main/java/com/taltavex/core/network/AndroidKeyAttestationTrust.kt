/*
 * Groups the security level with the boot and app identity verification results.
 */
package com.taltavex.core.network

data class AndroidKeyAttestationTrust(
    val securityLevel: ServerAttestedSecurityLevel,
    val verifiedBoot: Boolean,
    val appIdentityVerified: Boolean
)
