package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

/** Acknowledgement credit bound to an owner, a recipient and a server envelope. */
class CallSignalAcknowledgementTicket internal constructor(
    internal val owner: Any,
    internal val recipient: MessagingDeviceAddress,
    internal val serverEnvelopeId: String,
    internal val createdAtEpochMillis: Long,
    internal val expiresAtEpochMillis: Long,
)
