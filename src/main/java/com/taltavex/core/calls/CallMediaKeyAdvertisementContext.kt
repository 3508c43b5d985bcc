package com.taltavex.core.calls

/**
 * The constructor is internal, so only this module's transports (CallMediaKeyAdvertisementTransport)
 * can create instances.
 */
class CallMediaKeyAdvertisementContext internal constructor(
    val callId: CallId,
)
