/*
 * Lifecycle stages a call moves through, from idle to terminated.
 */
package com.taltavex.core.calls

enum class CallPhase {
    IDLE,
    OUTGOING_DIALING,
    OUTGOING_RINGING,
    INCOMING_RINGING,
    NEGOTIATING,
    SECURING_MEDIA,
    ACTIVE,
    TERMINATED
}
