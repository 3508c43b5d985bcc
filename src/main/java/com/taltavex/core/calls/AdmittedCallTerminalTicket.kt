/*
 * Wraps a control binding with a generation and an opaque identity; the call id and eligible
 * senders are read straight from the binding.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

class AdmittedCallTerminalTicket internal constructor(
    val binding: CallTerminalControlBinding,
    val generation: Long,
    internal val identity: Any?,
) {
    val callId
        get() = binding.callId
    val eligibleSenders: Set<MessagingDeviceAddress>
        get() = binding.eligibleSenders
}
