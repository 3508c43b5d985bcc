/*
 * Pairs a device address with an identity hash, which must be exactly 64 lowercase hex characters.
 */
package com.taltavex.core.protocol

internal class EphemeralCapabilityRecipient(
    val address: MessagingDeviceAddress,
    val signalIdentitySha256: String
) {
    init {
        require(signalIdentitySha256.matches(Regex("[a-f0-9]{64}")))
    }
}
