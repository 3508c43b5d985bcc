/*
 * A transport event sink that ignores every event it receives.
 */
package com.taltavex.core.calls

internal object CallTransportEventNoOpSink : WebRtcCallTransportEventSink {
    override fun onTransportEvent(callId: CallId, event: WebRtcCallTransportEvent) = Unit
}
