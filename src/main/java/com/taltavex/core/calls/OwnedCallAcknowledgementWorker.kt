package com.taltavex.core.calls

import com.taltavex.core.network.NetworkResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sends the transport ACKs of call signals the coordinator committed, one ticket at a time, in the
 * owner's scope. A ticket is admitted only from its own coordinator; an ACK that fails stays queued
 * and is tried again on the next wakeup or poll, until the ticket's audit expires.
 */
class OwnedCallAcknowledgementWorker(
    scope: CoroutineScope,
    private val incoming: IncomingCallSignalCoordinator,
    private val runGate: suspend (suspend () -> Unit) -> Any?,
    autoStart: Boolean = true,
    private val pollMillis: Long = 1_000L,
    private val capacity: Int = 512,
) {
    data class State(
        val queued: Int = 0,
        val acknowledged: Int = 0,
        val expired: Int = 0,
    )

    internal class Entry(val ticket: CallSignalAcknowledgementTicket) {
        var receiptReceived = false
    }

    internal val monitor = Any()
    internal val mutableState = MutableStateFlow(State())

    /** Conflated, so many wakeups before a drain collapse into one. */
    internal val wakeups = Channel<Unit>(Channel.CONFLATED)
    private val queue = LinkedHashMap<String, Entry>()
    private val accepting = AtomicBoolean(true)
    private var activated = false

    init {
        require(pollMillis in 1L..60_000L) { "Call acknowledgement polling interval out of range" }
        require(capacity in 1..16_384) { "Call acknowledgement capacity out of range" }
    }

    private val worker = scope.launch(start = CoroutineStart.LAZY) {
        while (accepting.get()) {
            withTimeoutOrNull(pollMillis) { receiveWakeup() }
            if (!accepting.get()) break
            drainIfActive()
        }
    }

    init {
        worker.invokeOnCompletion { stopAdmission() }
        if (autoStart) activate()
    }

    /** Idempotent; false once admission has stopped. */
    fun activate(): Boolean = synchronized(monitor) {
        if (!accepting.get()) return false
        if (!activated) {
            activated = true
            worker.start()
        }
        true
    }

    fun start() {
        activate()
    }

    fun wake() {
        if (accepting.get()) wakeups.trySend(Unit)
    }

    fun admit(ticket: CallSignalAcknowledgementTicket): CallSignalAckAdmission {
        if (!incoming.ownsAcknowledgement(ticket)) return CallSignalAckAdmission.WRONG_SOURCE
        val admission = synchronized(monitor) {
            when {
                !accepting.get() -> CallSignalAckAdmission.CLOSED
                ticket.serverEnvelopeId in queue -> CallSignalAckAdmission.COALESCED
                queue.size >= capacity -> CallSignalAckAdmission.CAPACITY
                else -> {
                    queue[ticket.serverEnvelopeId] = Entry(ticket)
                    mutableState.value = mutableState.value.copy(queued = queue.size)
                    CallSignalAckAdmission.ENQUEUED
                }
            }
        }
        if (admission == CallSignalAckAdmission.ENQUEUED) wake()
        return admission
    }

    /** Queued tickets stay queued; nothing new is admitted and the worker stops after its drain. */
    fun stopAdmission() {
        accepting.set(false)
        wakeups.close()
    }

    suspend fun cancelAndJoin() {
        stopAdmission()
        worker.cancelAndJoin()
    }

    internal fun isActiveOwner(): Boolean = synchronized(monitor) { activated && accepting.get() }

    /**
     * One pass over the tickets queued now, through the owner's gate. An expired ticket is dropped
     * unsent: the server no longer holds its envelope.
     */
    internal suspend fun drainOnce() {
        val entries = synchronized(monitor) { queue.values.toList() }
        runGate {
            for (entry in entries) {
                if (!accepting.get()) break
                val now = incoming.acknowledgementTime() ?: break
                if (now >= entry.ticket.expiresAtEpochMillis) {
                    synchronized(monitor) {
                        queue.remove(entry.ticket.serverEnvelopeId)
                        mutableState.value = mutableState.value.copy(
                            queued = queue.size,
                            expired = mutableState.value.expired + 1,
                        )
                    }
                    continue
                }
                when (incoming.sendAcknowledgement(entry.ticket)) {
                    is NetworkResult.Success -> acknowledgeEntry(entry)
                    is NetworkResult.Failure -> Unit
                }
            }
        }
    }

    /** The receipt is in: the inbox forgets the signal's audit and the ticket leaves the queue. */
    internal suspend fun finishLocal(entry: Entry) {
        incoming.completeAcknowledgement(entry.ticket)
        synchronized(monitor) {
            queue.remove(entry.ticket.serverEnvelopeId)
            mutableState.value = mutableState.value.copy(queued = queue.size)
        }
    }
}
