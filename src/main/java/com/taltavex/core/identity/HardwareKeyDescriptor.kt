/*
 * Describes a stored key by its alias, public key bytes and security level.
 */
package com.taltavex.core.identity

data class HardwareKeyDescriptor(
    val alias: HardwareKeyAlias,
    val publicKeySpki: ByteArray,
    val securityLevel: HardwareSecurityLevel,
) {
    /**
     * SOFTWARE and UNKNOWN both yield false here and in strongBoxBacked.
     */
    val hardwareBacked: Boolean
        get() = securityLevel == HardwareSecurityLevel.STRONGBOX ||
            securityLevel == HardwareSecurityLevel.TRUSTED_ENVIRONMENT

    val strongBoxBacked: Boolean
        get() = securityLevel == HardwareSecurityLevel.STRONGBOX
}
