/*
 * Forwards terminal call-signal security events to peer verification, reporting the sender's
 * account when the signal identity changed.
 */
package com.taltavex.app

import com.taltavex.core.calls.CallSignalSecuritySink
import com.taltavex.core.messaging.PeerVerificationService
import com.taltavex.core.protocol.MessagingDeviceAddress

internal class IncomingCallCoordinator(
    private val verificationService: PeerVerificationService,
) : CallSignalSecuritySink {
    override suspend fun onTerminalSecuritySignal(
        sender: MessagingDeviceAddress,
        code: String,
    ) {
        // Any other code is ignored, and only this exact string triggers a report.
        if (code == "CALL_SIGNAL_IDENTITY_CHANGED") {
            verificationService.reportSignalIdentityChanged(sender.accountId.value)
        }
    }
}
