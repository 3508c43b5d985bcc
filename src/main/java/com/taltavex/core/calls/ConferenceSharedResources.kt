/*
 * Reference-counts one shared value. acquire and fork each hand out a Lease, with at most 8 open
 * at once, and the close that brings the count to zero marks the holder disposed and runs dispose
 * once. All counters sit under one lock, and after disposal no new lease is granted.
 */
package com.taltavex.core.calls

class ConferenceSharedResources<T>(private val value: T, private val dispose: (T) -> Unit) {
    private val lock = Any()
    private var references = 0
    private var disposed = false

    fun acquire(): Lease = synchronized(lock) {
        check(!disposed) { "CONFERENCE_MEDIA_RETIRED" }
        // The cap counts open leases, not leases ever made, so closing one frees a slot.
        check(references < 8) { "CONFERENCE_MEDIA_OWNER_LIMIT" }
        references += 1
        Lease()
    }

    inner class Lease : AutoCloseable {
        private var closed = false

        fun value(): T = synchronized(lock) {
            check(!closed && !disposed) { "CONFERENCE_MEDIA_RETIRED" }
            this@ConferenceSharedResources.value
        }

        fun fork(): Lease = synchronized(lock) {
            check(!closed && !disposed) { "CONFERENCE_MEDIA_RETIRED" }
            check(references < 8) { "CONFERENCE_MEDIA_OWNER_LIMIT" }
            references += 1
            Lease()
        }

        fun current(): Boolean = synchronized(lock) { !closed && !disposed }

        override fun close() {
            var last = false
            synchronized(lock) {
                // A second close is a no-op, so each lease lowers the count only once.
                if (!closed) {
                    closed = true
                    references -= 1
                    check(references >= 0)
                    last = references == 0
                    if (last) disposed = true
                }
            }
            // The last lease to close disposes the shared value, outside the lock.
            if (last) dispose(this@ConferenceSharedResources.value)
        }
    }
}
