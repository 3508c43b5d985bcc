package com.taltavex.core.calls

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.LinkedHashMap

/**
 * Provides cross-component wire admission for one logical call.
 *
 * Hangup and Reject are sent at once. Other call-bound signals, except the
 * Offer itself, wait until the pending outgoing offer has completed. Offers
 * and the waiting signals then run one at a time per call.
 */
class PerCallWireDispatchOrder : CallWireDispatchOrder {
    private class Lane {
        val mutex = Mutex()
        var users: Int = 0
    }

    private val monitor = Any()
    private val lanes = LinkedHashMap<CallId, Lane>()
    private val outgoing = LinkedHashMap<CallId, CompletableDeferred<Boolean>>()

    override fun beginOutgoing(callId: CallId) {
        synchronized(monitor) {
            // A second begin for the same call, or a 65th pending offer, throws rather than
            // replacing an existing gate.
            check(
                callId !in outgoing && outgoing.size < 64
            ) { "CALL_OFFER_ADMISSION_CAPACITY" }
            outgoing[callId] = CompletableDeferred()
        }
    }

    override fun completeOutgoing(callId: CallId) {
        // Unknown or already retired calls are a no-op. The gate completes outside the lock, so
        // the monitor is not held while waiters resume.
        val gate = synchronized(monitor) { outgoing.remove(callId) } ?: return
        gate.complete(true)
    }

    override suspend fun <T> dispatchOrdered(
        callId: CallId,
        body: CallSignalBody,
        operation: suspend () -> T
    ): T {
        // Hangup and Reject skip both the offer gate and the lane mutex, so they can overtake
        // signals already queued.
        when (body) {
            is CallSignalBody.Hangup,
            is CallSignalBody.Reject -> return operation()
            is CallSignalBody.Offer -> Unit
            else -> synchronized(monitor) { outgoing[callId] }?.let { gate ->
                check(gate.await()) { "CALL_OFFER_ADMISSION_RETIRED" }
            }
        }
        // users counts callers holding or waiting on this lane, so the lane stays mapped until the
        // last one leaves.
        val lane = synchronized(monitor) {
            (lanes[callId] ?: Lane().also { created ->
                // The capacity check runs only when a new lane would be added.
                check(lanes.size < 64) {
                    "CALL_WIRE_DISPATCH_CAPACITY"
                }
                lanes[callId] = created
            }).also { it.users++ }
        }
        try {
            return lane.mutex.withLock { operation() }
        } finally {
            synchronized(monitor) {
                // The identity check leaves in place a newer lane created after retire() dropped
                // this one.
                lane.users--
                if (lane.users == 0 && lanes[callId] === lane) lanes.remove(callId)
            }
        }
    }

    override fun retire(callId: CallId) {
        val gate = synchronized(monitor) {
            lanes.remove(callId)
            outgoing.remove(callId)
        }
        // Signals waiting on this gate see false and throw CALL_OFFER_ADMISSION_RETIRED.
        gate?.complete(false)
    }
}
