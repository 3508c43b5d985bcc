/*
 * Extends the identity source with accepting a verified remote key for a device address, and with
 * reading and clearing that address's pending invalidated message ids.
 */
package com.taltavex.core.protocol

/** Stores accepted remote identity keys. */
interface VerificationIdentityStore : VerificationIdentitySource {
    fun acceptVerifiedRemoteIdentity(
        address: MessagingDeviceAddress,
        verifiedIdentityPublicKey: ByteArray,
    ): VerifiedRemoteIdentityAcceptance
    fun pendingInvalidatedMessageIds(address: MessagingDeviceAddress): Set<String>
    fun clearPendingInvalidatedMessageIds(address: MessagingDeviceAddress)
}
