/*
 * Provides a security sink that ignores every terminal security signal it receives.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

object NoopCallSignalSecuritySink : CallSignalSecuritySink {
    override suspend fun onTerminalSecuritySignal(address: MessagingDeviceAddress, reason: String) = Unit
}
