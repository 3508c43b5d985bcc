/*
 * Single-method suspending callback that receives the sender address and code of a terminal
 * security signal.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

fun interface CallSignalSecuritySink {
    suspend fun onTerminalSecuritySignal(
        sender: MessagingDeviceAddress,
        code: String
    )
}
