/*
 * Holds one call signal between two device addresses. Its init block rejects a frame to the
 * sender's own account, a non-positive sequence or issue time, and an expiry that is not after the
 * issue time.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

data class CallSignalingFrame(
    val callId: CallId,
    val signalId: CallSignalId,
    val sender: MessagingDeviceAddress,
    val recipient: MessagingDeviceAddress,
    val sequence: Long,
    val issuedAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
    val body: CallSignalBody
) {
    init {
        require(sender.accountId != recipient.accountId) {
            "Calls to the same account are not supported"
        }
        require(sequence > 0) { "Call signal sequence must be positive" }
        require(issuedAtEpochMillis > 0) { "Call signal issue time must be positive" }
        require(expiresAtEpochMillis > issuedAtEpochMillis) {
            "Call signal expiry must follow issue time"
        }
        // For example, with an issue time of 1_000, an expiry of 121_000 gives a TTL of 120_000
        // and passes, while 121_001 is rejected.
        require(expiresAtEpochMillis - issuedAtEpochMillis <= MAX_SIGNAL_TTL_MILLIS) {
            "Call signal TTL exceeds maximum"
        }
    }
}
