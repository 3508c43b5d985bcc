/*
 * Names the transport events reported per call; only Failed carries data, a code string.
 */
package com.taltavex.core.calls

sealed interface WebRtcCallTransportEvent {
    data object Connected : WebRtcCallTransportEvent
    data object Disconnected : WebRtcCallTransportEvent
    data class Failed(val code: String) : WebRtcCallTransportEvent
    data object Closed : WebRtcCallTransportEvent
}
