/*
 * Checks a frame in a fixed order (recipient, expiry, future issue time, TTL, replay, sequence)
 * and returns the first rejection, or Accepted if none applies. The stateless checks run first, so
 * the ledgers are written only for frames that pass them.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

class CallSignalValidator(
    private val localAddress: MessagingDeviceAddress,
    private val replayLedger: CallSignalReplayLedger,
    private val sequenceLedger: CallSignalSequenceLedger? = null,
    private val allowedFutureSkewMillis: Long = 30_000L
) {
    init {
        // The skew allowance must lie in 0..60,000 ms inclusive.
        require(allowedFutureSkewMillis in 0..60_000L) {
            "Future clock skew allowance out of range"
        }
    }

    fun validate(
        frame: CallSignalingFrame,
        nowEpochMillis: Long
    ): CallSignalValidationResult {
        require(nowEpochMillis > 0L) { "Current time must be positive" }

        if (frame.recipient != localAddress) {
            return CallSignalValidationResult.Rejected(CallSignalRejection.WRONG_RECIPIENT)
        }

        // A frame that expires exactly at now counts as expired.
        if (frame.expiresAtEpochMillis <= nowEpochMillis) {
            return CallSignalValidationResult.Rejected(CallSignalRejection.EXPIRED)
        }

        // Example: with now at 1,000 and a skew of 30,000, issuedAt 31,001 is rejected but 31,000
        // is accepted.
        if (frame.issuedAtEpochMillis > nowEpochMillis + allowedFutureSkewMillis) {
            return CallSignalValidationResult.Rejected(CallSignalRejection.ISSUED_IN_FUTURE)
        }

        val ttlMillis = frame.expiresAtEpochMillis - frame.issuedAtEpochMillis
        // TTL must lie in 1..MAX_SIGNAL_TTL_MILLIS; equal issue and expiry times give 0 and fail.
        if (ttlMillis !in 1..MAX_SIGNAL_TTL_MILLIS) {
            return CallSignalValidationResult.Rejected(CallSignalRejection.INVALID_TTL)
        }

        // The ID is marked at this step, so a frame later rejected as OUT_OF_ORDER keeps its ID
        // marked.
        val isFirstSeen = replayLedger.markIfNew(
            signalId = frame.signalId,
            expiresAtEpochMillis = frame.expiresAtEpochMillis,
            nowEpochMillis = nowEpochMillis
        )
        if (!isFirstSeen) {
            return CallSignalValidationResult.Rejected(CallSignalRejection.REPLAY)
        }

        // Ordering is checked only when a sequence ledger was supplied.
        if (
            sequenceLedger != null &&
            !sequenceLedger.advanceIfNewer(
                sender = frame.sender,
                callId = frame.callId,
                sequence = frame.sequence,
                expiresAtEpochMillis = frame.expiresAtEpochMillis,
                nowEpochMillis = nowEpochMillis
            )
        ) {
            return CallSignalValidationResult.Rejected(CallSignalRejection.OUT_OF_ORDER)
        }

        return CallSignalValidationResult.Accepted
    }
}
