/*
 * Identifies a terminal call by local recipient, sender and call id. Construction rejects either
 * account id if it is empty, contains NUL, is malformed for UTF-8 or exceeds 512 bytes.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

data class CallTerminalScope internal constructor(
    val localRecipient: MessagingDeviceAddress,
    val sender: MessagingDeviceAddress,
    val callId: CallId,
) {
    init {
        localRecipient.accountId.value.terminalUtf8(512).fill(0)
        sender.accountId.value.terminalUtf8(512).fill(0)
    }

    override fun toString(): String = "CallTerminalScope(localRecipient=$localRecipient, " +
        "sender=$sender, callId=$callId)"
}
