/*
 * Admits an incoming call only when the privacy controls return ALLOW, and remembers peers needing
 * approval in an insertion-ordered set. flushRequests later passes each remembered peer to
 * observeIncomingCall, keeping a peer only when storage was unavailable and then pausing further
 * flushes for 30 seconds.
 */
package com.taltavex.app

import com.taltavex.core.messaging.IncomingCallPrivacyDecision
import com.taltavex.core.messaging.LocalPrivacyControls

/** Decides incoming calls and queues approval requests until they can be recorded. */
class CallPrivacyGate(
    private val controls: LocalPrivacyControls,
    private val elapsedMillis: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private val requests = linkedSetOf<String>()
    private var retryAfter = 0L

    fun allowsIncoming(peer: String): Boolean {
        val decision = controls.incomingDecision(peer)
        if (decision == IncomingCallPrivacyDecision.REQUEST_APPROVAL) {
            // Duplicate peers collapse in the set, and at most 64 are held; further requests are
            // dropped.
            synchronized(requests) { if (requests.size < 64) requests += peer }
        }
        return decision == IncomingCallPrivacyDecision.ALLOW
    }

    fun flushRequests() {
        val now = elapsedMillis()
        val pending = synchronized(requests) {
            // Exits flushRequests entirely during the back-off window.
            if (now < retryAfter) return
            requests.toList()
        }
        var failed = false
        pending.forEach { peer ->
            when (controls.observeIncomingCall(peer)) {
                IncomingCallPrivacyDecision.STORAGE_UNAVAILABLE -> failed = true
                else -> synchronized(requests) { requests.remove(peer) }
            }
        }
        if (pending.isNotEmpty()) {
            synchronized(requests) { retryAfter = if (failed) now + 30_000 else 0 }
        }
    }
}
