/*
 * Receives transport events per call. By default, the overload that takes a generation drops it
 * and calls the two-argument form, so implementers need only one method.
 */
package com.taltavex.core.calls

fun interface WebRtcCallTransportEventSink {
    fun onTransportEvent(
        callId: CallId,
        event: WebRtcCallTransportEvent,
    )

    fun onTransportEvent(
        callId: CallId,
        transportSessionGeneration: Long,
        event: WebRtcCallTransportEvent,
    ) {
        onTransportEvent(
            callId = callId,
            event = event,
        )
    }
}
