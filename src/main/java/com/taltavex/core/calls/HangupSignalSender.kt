package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle

/** Best-effort local hangup signaling; the first failure code turns the result into a rejection. */
internal class HangupSignalSender(
    private val dispatches: List<Pair<RecipientDeviceKeyBundle, Long>>,
    private val dispatcher: OutboundCallSignalDispatcher,
    private val callId: CallId,
    private var failureCode: String?,
    private val terminal: CallCoordinatorEventResult,
    private val terminalState: CallState,
) {
    /**
     * Sends a NORMAL hangup to each recipient in list order and keeps going after a Failed result,
     * then picks the returned outcome.
     */
    suspend fun send(): CallCoordinatorEventResult {
        // Each pair holds a recipient's device key bundle and the sequence number for its signal.
        // An empty list still returns Rejected if a failure code was passed in.
        dispatches.forEach { (recipient, sequence) ->
            when (
                val sent = dispatcher.send(
                    callId = callId,
                    recipient = recipient,
                    sequence = sequence,
                    body = CallSignalBody.Hangup(CallHangupReason.NORMAL),
                )
            ) {
                // A successful send leaves the outcome unchanged.
                OutboundCallSignalDispatchResult.Sent -> Unit
                is OutboundCallSignalDispatchResult.Failed -> {
                    // A code passed to the constructor wins over any failure seen here. For
                    // example, failures "A" then "B" keep "A".
                    if (failureCode == null) failureCode = sent.code
                }
            }
        }
        // A non-null code yields Rejected with terminalState. Otherwise the caller's prepared
        // terminal result is returned as is.
        return failureCode?.let { CallCoordinatorEventResult.Rejected(it, terminalState) } ?: terminal
    }
}
