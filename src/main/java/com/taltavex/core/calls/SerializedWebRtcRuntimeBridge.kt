package com.taltavex.core.calls

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Takes WebRTC callbacks on whatever thread the engine calls them and hands them to the runtime
 * one at a time, in arrival order, on [scope]. At most [capacity] callbacks wait; one that finds
 * the queue full fails its call's transport instead of being lost silently.
 */
internal class SerializedWebRtcRuntimeBridge(
    private val scope: CoroutineScope,
    internal val target: WebRtcCallRuntimeEventTarget,
    capacity: Int,
) : WebRtcLocalIceCandidateSink, WebRtcCallTransportEventSink, AutoCloseable {
    sealed interface Event {
        val callId: CallId
        val transportSessionGeneration: Long?

        data class LocalIce(
            override val callId: CallId,
            override val transportSessionGeneration: Long?,
            val candidate: CallSignalBody.IceCandidate,
        ) : Event

        data class Connected(
            override val callId: CallId,
            override val transportSessionGeneration: Long?,
        ) : Event

        data class Disconnected(
            override val callId: CallId,
            override val transportSessionGeneration: Long?,
        ) : Event

        data class Failed(
            override val callId: CallId,
            val code: String,
            override val transportSessionGeneration: Long?,
        ) : Event
    }

    init {
        require(capacity > 0) { "WebRTC callback queue capacity must be positive" }
    }

    private val events = Channel<Event>(capacity)

    // Callbacks queued or being handled; awaitIdle waits for zero.
    private val outstanding = MutableStateFlow(0)

    private val worker = scope.launch {
        for (event in events) {
            try {
                dispatch(event)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // One failing callback must not stop the ones queued behind it.
            } finally {
                if (isActive) outstanding.update { it - 1 }
            }
        }
    }

    override fun onLocalIceCandidate(callId: CallId, candidate: CallSignalBody.IceCandidate) {
        enqueue(Event.LocalIce(callId, null, candidate))
    }

    override fun onLocalIceCandidate(
        callId: CallId,
        transportSessionGeneration: Long,
        candidate: CallSignalBody.IceCandidate,
    ) {
        enqueue(Event.LocalIce(callId, transportSessionGeneration, candidate))
    }

    override fun onTransportEvent(callId: CallId, event: WebRtcCallTransportEvent) {
        eventFor(callId, null, event)?.let(::enqueue)
    }

    override fun onTransportEvent(
        callId: CallId,
        transportSessionGeneration: Long,
        event: WebRtcCallTransportEvent,
    ) {
        eventFor(callId, transportSessionGeneration, event)?.let(::enqueue)
    }

    suspend fun awaitIdle() {
        outstanding.first { it == 0 }
    }

    /**
     * Callbacks still queued are dropped, and later ones are refused.
     */
    override fun close() {
        events.close()
        worker.cancel()
        outstanding.value = 0
    }

    /**
     * A closed peer connection reports nothing the runtime needs: it closes only when its call is
     * already being torn down.
     */
    private fun eventFor(
        callId: CallId,
        generation: Long?,
        event: WebRtcCallTransportEvent,
    ): Event? = when (event) {
        WebRtcCallTransportEvent.Connected -> Event.Connected(callId, generation)
        WebRtcCallTransportEvent.Disconnected -> Event.Disconnected(callId, generation)
        is WebRtcCallTransportEvent.Failed -> Event.Failed(callId, event.code, generation)
        WebRtcCallTransportEvent.Closed -> null
    }

    private fun enqueue(event: Event) {
        outstanding.update { it + 1 }
        val sent = events.trySend(event)
        if (sent.isSuccess) return
        outstanding.update { it - 1 }
        if (sent.isClosed) return
        scope.launch {
            target.onTransportFailed(event.callId, QUEUE_FULL, event.transportSessionGeneration)
        }
    }

    private suspend fun dispatch(event: Event) {
        when (event) {
            is Event.LocalIce -> dispatchLocalIceCandidate(this, event)
            is Event.Connected -> dispatchTransportConnected(this, event)
            is Event.Disconnected -> dispatchTransportDisconnected(this, event)
            is Event.Failed -> target.onTransportFailed(
                event.callId,
                event.code,
                event.transportSessionGeneration,
            )
        }
    }

    private companion object {
        const val QUEUE_FULL = "WEBRTC_CALLBACK_QUEUE_FULL"
    }
}
