/*
 * Identifies one device of an account; device ids below 1 are rejected.
 */
package com.taltavex.core.protocol

data class MessagingDeviceAddress(
    val accountId: MessagingAccountId,
    val deviceId: Int,
) {
    init {
        require(deviceId > 0) { "Messaging device id must be positive" }
    }
}
