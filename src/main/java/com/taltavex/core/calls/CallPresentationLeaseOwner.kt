/*
 * Keeps at most one current lease, which can be replaced, read and released under one lock.
 * Readers get a lease only while it is still current and the supplied `closed` predicate reports
 * it open.
 */
package com.taltavex.core.calls

/**
 * Holds the current call presentation lease.
 * Capturing the current lease and running the presentation on it happen under
 * the same lock that [release] uses to make the lease non-current and close it.
 */
internal class CallPresentationLeaseOwner<T : AutoCloseable>(
    private val callId: (T) -> CallId,
    private val closed: (T) -> Boolean,
) {
    private val lock = Any()
    private var current: T? = null

    /**
     * Closes the previous lease before calling `create`, so two leases are never current at once.
     * A candidate that is already closed fails the check.
     */
    fun replace(create: () -> T): T = synchronized(lock) {
        current?.close()
        val candidate = create()
        check(!closed(candidate)) { "Cannot publish a closed call presentation lease" }
        current = candidate
        candidate
    }

    /**
     * Returns null when there is no lease, when it is closed, or when it belongs to another call
     * id. Otherwise `presentation` runs while the lock is held.
     */
    fun <R> capture(expectedCallId: CallId, presentation: (T) -> R): R? = synchronized(lock) {
        val lease = current ?: return null
        if (closed(lease) || callId(lease) != expectedCallId) return null
        presentation(lease)
    }

    fun bind(lease: T): Bound<T> = Bound(this, lease)

    fun <R> withCurrent(otherwise: R, operation: (T) -> R): R = synchronized(lock) {
        val lease = current
        // If `operation` returns null, this also falls back to `otherwise`.
        if (lease == null || closed(lease)) otherwise else operation(lease) ?: otherwise
    }

    /**
     * Uses an identity check, so a `Bound` whose lease was replaced or released gets `otherwise`.
     */
    private fun <R> withCurrent(lease: T, otherwise: R, operation: (T) -> R): R = synchronized(lock) {
        if (current !== lease || closed(lease)) otherwise else operation(lease)
    }

    /**
     * `close` runs even when the lease is no longer current.
     */
    fun release(lease: T, close: () -> Unit) = synchronized(lock) {
        if (current === lease) current = null
        close()
    }

    internal class Bound<T : AutoCloseable>(
        private val owner: CallPresentationLeaseOwner<T>,
        private val lease: T,
    ) {
        fun <R> withCurrent(otherwise: R, operation: (T) -> R): R =
            owner.withCurrent(lease, otherwise, operation)
    }
}
