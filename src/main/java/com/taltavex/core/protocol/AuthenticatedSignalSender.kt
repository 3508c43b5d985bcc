/*
 * Holds a sender's device address and identity-key hash; toString hides both.
 */
package com.taltavex.core.protocol

class AuthenticatedSignalSender(
    val address: MessagingDeviceAddress,
    val identityKeySha256: String,
) {
    override fun toString(): String = "AuthenticatedSignalSender([REDACTED])"
}
