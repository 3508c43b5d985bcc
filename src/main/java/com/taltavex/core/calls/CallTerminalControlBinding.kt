package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.Collections

/**
 * Immutable snapshot of a call's terminal-control state.
 *
 * [eligibleSenders] is the set of sender addresses bound to this snapshot.
 */
class CallTerminalControlBinding internal constructor(
    val callId: CallId,
    eligibleSenders: Set<MessagingDeviceAddress>,
    val pendingCommit: Boolean,
    internal val identity: Any,
) {
    /** Defensive immutable copy. */
    val eligibleSenders: Set<MessagingDeviceAddress> = Collections.unmodifiableSet(eligibleSenders.toSet())

    /**
     * Returns a binding restricted to the senders present in both sets, keeping the same identity.
     */
    internal fun narrowedTo(senders: Set<MessagingDeviceAddress>): CallTerminalControlBinding = CallTerminalControlBinding(
        callId = callId,
        eligibleSenders = eligibleSenders intersect senders,
        pendingCommit = pendingCommit,
        identity = identity,
    )
}
