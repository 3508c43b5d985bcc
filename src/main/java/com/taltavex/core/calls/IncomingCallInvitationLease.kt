package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

/** Lease on an incoming call invitation; constructible only inside this module. */
class IncomingCallInvitationLease internal constructor(
    internal val owner: Any,
    internal val record: CallInvitationRecord,
    internal val signal: DurableIncomingCallSignal,
) {
    /**
     * These read the record's scope, not the signal.
     */
    val callId: CallId get() = record.scope.callId
    val sender: MessagingDeviceAddress get() = record.scope.sender
    val localAddress: MessagingDeviceAddress get() = record.scope.localRecipient
}
