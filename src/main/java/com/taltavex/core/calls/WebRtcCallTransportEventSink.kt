package com.taltavex.core.calls

internal fun interface WebRtcCallTransportEventSink {
    fun onTransportEvent(
        callId: String,
        event: WebRtcCallTransportEvent,
    )

    /**
     * The default drops the generation and forwards to the two-argument overload, so implementors
     * must override this to use it.
     */
    fun onTransportEvent(
        callId: String,
        transportSessionGeneration: Long,
        event: WebRtcCallTransportEvent,
    ) {
        onTransportEvent(
            callId = callId,
            event = event,
        )
    }
}
