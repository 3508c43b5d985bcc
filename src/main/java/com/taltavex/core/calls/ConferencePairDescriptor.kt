/*
 * Two device addresses paired under a call and epoch; its string form shows only the epoch.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

data class ConferencePairDescriptor(
    val callId: CallId,
    val epoch: Long,
    val first: MessagingDeviceAddress,
    val second: MessagingDeviceAddress,
) {
    override fun toString(): String = "ConferencePairDescriptor([REDACTED], epoch=$epoch)"
}
