/*
 * Defines the admission outcomes: ENQUEUED and COALESCED leave failureCode null, while CLOSED,
 * CAPACITY and WRONG_SOURCE each carry a fixed failure string.
 */
package com.taltavex.core.calls

/** Admission outcome for a call-signal acknowledgement. */
enum class CallSignalAckAdmission(
    val failureCode: String? = null,
) {
    ENQUEUED,
    COALESCED,
    CLOSED("CALL_SIGNAL_ACK_OWNER_CLOSED"),
    CAPACITY("CALL_SIGNAL_ACK_QUEUE_FULL"),
    WRONG_SOURCE("CALL_SIGNAL_ACK_WRONG_SOURCE"),
}
