/*
 * Applies hold state to an original platform media lease and to child leases bound for each
 * conference presentation, all under one lock. Each child gets a Binding whose close releases only
 * that child's lease. Closing the group closes every child but not the original lease. Once the
 * original is detached, hold updates skip it.
 */
package com.taltavex.core.calls

class ConferencePlatformMediaBindings(
    private val original: CallMediaPresentation.PlatformLease,
) : AutoCloseable {
    class Binding(
        private val group: ConferencePlatformMediaBindings,
        private val owner: Any,
        private val lease: CallMediaPresentation.PlatformLease,
    ) : AutoCloseable { override fun close() = group.release(owner, lease) }

    private val lock = Any()
    private val children = linkedMapOf<Any, CallMediaPresentation.PlatformLease>()
    private var closed = false
    private var held = false
    private var originalAttached = true

    fun setInterrupted(interrupted: Boolean): Boolean = synchronized(lock) {
        if (closed) return@synchronized false
        held = interrupted
        var result = if (originalAttached) original.setInterrupted(interrupted) else true
        // Every lease is asked even after one fails, and the result is true only if all succeed.
        children.values.forEach { result = it.setInterrupted(interrupted) && result }
        result
    }

    fun detachOriginal() = synchronized(lock) {
        originalAttached = false
    }

    fun bindChild(presentation: CallMediaPresentation): Binding = bindLease(presentation.bindPlatform())
    internal fun bindLease(lease: CallMediaPresentation.PlatformLease): Binding = synchronized(lock) {
        check(!closed) { lease.close(); "CONFERENCE_PLATFORM_CLOSED" }
        // A new child starts in the group's current hold state. If the group is closed or the hold
        // fails, the lease is closed before the exception is raised.
        check(lease.setInterrupted(held)) { lease.close(); "CONFERENCE_PLATFORM_HOLD_FAILED" }
        val owner = Any()
        children[owner] = lease
        Binding(this, owner, lease)
    }
    private fun release(owner: Any, lease: CallMediaPresentation.PlatformLease) = synchronized(lock) {
        // The identity check makes a second close, or a close after the group has closed, do
        // nothing.
        if (children[owner] === lease) { children.remove(owner); lease.close() }
    }

    override fun close() = synchronized(lock) {
        if (closed) return@synchronized
        closed = true
        children.values.forEach { it.close() }
        children.clear()
    }
}
