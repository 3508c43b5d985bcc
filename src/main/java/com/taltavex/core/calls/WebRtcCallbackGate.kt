/*
 * Routes WebRTC ICE and transport callbacks to the live sinks once attach() has installed both of
 * them; callbacks that arrive earlier are dropped, not buffered. Any early callback also sets a
 * flag, and attach() then throws. attach() can succeed only once, because the sinks are never
 * cleared. All shared fields are read and written under one lock, but the sinks are called only
 * after the lock is released.
 */
package com.taltavex.core.calls

internal class WebRtcCallbackGate :
    WebRtcLocalIceCandidateSink,
    WebRtcCallTransportEventSink {
    private val lock = Any()
    private var iceSink: WebRtcLocalIceCandidateSink? = null
    private var eventSink: WebRtcCallTransportEventSink? = null

    // Set when a callback arrives before attach(); attach() then refuses to proceed.
    private var prematureCallback = false

    override fun onLocalIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ) {
        val sink =
            synchronized(lock) {
                // A null sink means attach() has not run yet. The flag is set under the same lock
                // that attach() checks, so the two steps cannot interleave.
                iceSink ?: run {
                    prematureCallback = true
                    null
                }
            }
        // The sink is called outside the lock, so a slow or re-entrant sink never blocks other
        // callbacks or attach().
        sink?.onLocalIceCandidate(
            callId = callId,
            candidate = candidate,
        )
    }

    override fun onLocalIceCandidate(
        callId: CallId,
        transportSessionGeneration: Long,
        candidate: CallSignalBody.IceCandidate,
    ) {
        val sink =
            synchronized(lock) {
                iceSink ?: run {
                    prematureCallback = true
                    null
                }
            }
        // The generation is passed through unchanged, so the attached sink's own overload decides
        // whether to use it.
        sink?.onLocalIceCandidate(
            callId = callId,
            transportSessionGeneration = transportSessionGeneration,
            candidate = candidate,
        )
    }

    override fun onTransportEvent(
        callId: CallId,
        event: WebRtcCallTransportEvent,
    ) {
        val sink =
            synchronized(lock) {
                eventSink ?: run {
                    prematureCallback = true
                    null
                }
            }
        sink?.onTransportEvent(
            callId = callId,
            event = event,
        )
    }

    override fun onTransportEvent(
        callId: CallId,
        transportSessionGeneration: Long,
        event: WebRtcCallTransportEvent,
    ) {
        val sink =
            synchronized(lock) {
                eventSink ?: run {
                    prematureCallback = true
                    null
                }
            }
        sink?.onTransportEvent(
            callId = callId,
            transportSessionGeneration = transportSessionGeneration,
            event = event,
        )
    }

    fun attach(
        localIceSink: WebRtcLocalIceCandidateSink,
        transportEventSink: WebRtcCallTransportEventSink,
    ) {
        synchronized(lock) {
            // Once an early callback has been seen, every later attach() throws here, and the gate
            // keeps forwarding nothing.
            check(!prematureCallback) { "WebRTC callback emitted before live runtime attachment" }
            // Because the sinks are never reset, a second attach() always fails here and leaves
            // the first sinks in place.
            check(iceSink == null && eventSink == null) { "WebRTC callback gate already attached" }
            iceSink = localIceSink
            eventSink = transportEventSink
        }
    }
}
