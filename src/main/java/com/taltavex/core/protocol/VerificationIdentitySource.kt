package com.taltavex.core.protocol

/** Identity keys used while generating verification codes. */
interface VerificationIdentitySource {
    fun localIdentityPublicKey(): ByteArray
    /**
     * The remote key is looked up per device address.
     */
    fun remoteIdentityPublicKey(address: MessagingDeviceAddress): ByteArray
}
