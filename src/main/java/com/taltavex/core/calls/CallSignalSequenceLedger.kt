package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

/**
 * Keyed by sender and call, so sequences from different calls or devices never compete.
 */
fun interface CallSignalSequenceLedger {
    /**
     * Returns false when [sequence] is not newer than the last accepted one
     * for this sender/call pair.
     */
    fun advanceIfNewer(
        sender: MessagingDeviceAddress,
        callId: CallId,
        sequence: Long,
        expiresAtEpochMillis: Long,
        nowEpochMillis: Long
    ): Boolean
}
