/*
 * Decides who may use call media: any number of call leases, or one auxiliary lease while no call
 * lease is registered, with all state guarded by `lock`. acquireCall registers its lease first,
 * marks the current auxiliary revoked, runs its onRevoked callback outside the lock, then waits
 * for acknowledgeClosed. A call lease leaves `calls` only after it is closed and its native claim
 * released. An auxiliary lease reports itself current only while no call lease is registered.
 */
package com.taltavex.core.calls

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.CoroutineContext

class CallMediaPriorityGate {

    inner class CallLease internal constructor(private val ownerIdentity: Any) : AutoCloseable {

        private var nativeLease: NativeLease? = null
        private var parentClosed = false

        internal fun belongsTo(gate: CallMediaPriorityGate): Boolean =
            this@CallMediaPriorityGate === gate

        fun isCurrent(): Boolean = synchronized(lock) {
            // Turns false right after close, even while a native claim keeps the lease registered.
            this in calls && !parentClosed
        }

        fun contextElement(): CoroutineContext = CallMediaPriorityContext(this)

        /**
         * Returns the existing native lease again for the same owner identity; a different owner
         * fails the check.
         */
        internal fun claimNative(ownerIdentity: Any): NativeLease = synchronized(lock) {
            check(this in calls && !parentClosed) { "CALL_MEDIA_PRIORITY_RETIRED" }
            nativeLease?.let {
                check(it.ownerIdentity === ownerIdentity)
                return it
            }
            NativeLease(this, ownerIdentity).also { nativeLease = it }
        }

        override fun close() {
            synchronized(lock) {
                parentClosed = true
                // The lease stays registered until its native claim is released.
                if (nativeLease == null) calls.remove(this)
            }
        }

        /**
         * A stale or already-released native lease is ignored, so closing a NativeLease twice does
         * nothing.
         */
        internal fun releaseNative(lease: NativeLease) {
            synchronized(lock) {
                if (nativeLease === lease) {
                    nativeLease = null
                    // Removing the last call here lets tryAcquireAuxiliary succeed again.
                    if (parentClosed) calls.remove(this)
                }
            }
        }
    }

    inner class NativeLease internal constructor(
        private val parent: CallLease,
        internal val ownerIdentity: Any
    ) : AutoCloseable {
        override fun close() = parent.releaseNative(this)
    }

    inner class AuxiliaryLease internal constructor(
        internal val onRevoked: (AuxiliaryLease) -> Unit
    ) {
        /**
         * Set by acquireCall under the lock or by acknowledgeClosed; once true it never returns to
         * false.
         */
        internal var revoked = false
        internal val closed = CompletableDeferred<Unit>()

        fun isCurrent(): Boolean = synchronized(lock) {
            auxiliary === this && !revoked && calls.isEmpty()
        }

        fun <T> bindIfCurrent(bind: () -> T): T? = synchronized(lock) {
            // bind runs while holding the lock, so acquireCall cannot register a call partway
            // through the binding.
            if (auxiliary === this && !revoked && calls.isEmpty()) bind() else null
        }

        fun acknowledgeClosed() {
            synchronized(lock) {
                if (auxiliary === this) auxiliary = null
                revoked = true
            }
            closed.complete(Unit)
        }
    }

    /** Registers a call lease, revokes any auxiliary lease and waits for it to close. */
    suspend fun acquireCall(ownerIdentity: Any, timeoutMillis: Long = 2_000): CallLease {
        // Accepted timeout range is 1 to 30,000 ms.
        require(timeoutMillis in 1..30_000)
        val lease = CallLease(ownerIdentity)
        var old: AuxiliaryLease? = null
        var revoke = false
        synchronized(lock) {
            // Registering before revoking makes any concurrent tryAcquireAuxiliary see a non-empty
            // set and fail.
            calls.add(lease)
            old = auxiliary
            // Only the first acquirer revokes, so onRevoked fires once per auxiliary even with
            // concurrent callers.
            revoke = old?.revoked == false
            if (revoke) old!!.revoked = true
        }
        return try {
            if (revoke) old!!.let { it.onRevoked(it) }
            withTimeout(timeoutMillis) {
                // Later acquirers also wait on `closed`; if there was no auxiliary, only
                // cancellation is checked.
                old?.closed?.await()
                currentCoroutineContext().ensureActive()
            }
            check(lease.isCurrent()) { "CALL_MEDIA_PRIORITY_RETIRED" }
            lease
        } catch (error: Throwable) {
            lease.close()
            throw error
        }
    }

    internal fun tryAcquireDirectCall(ownerIdentity: Any): CallLease? = synchronized(lock) {
        // Returns null while any auxiliary exists, including one revoked but not yet closed.
        if (auxiliary != null) null else CallLease(ownerIdentity).also { calls.add(it) }
    }

    fun tryAcquireAuxiliary(onRevoked: (AuxiliaryLease) -> Unit): AuxiliaryLease? {
        return synchronized(lock) {
            if (calls.isEmpty() && auxiliary == null) {
                AuxiliaryLease(onRevoked).also { auxiliary = it }
            } else {
                null
            }
        }
    }

    private val lock = Any()
    private val calls: MutableSet<CallLease> = mutableSetOf()
    private var auxiliary: AuxiliaryLease? = null
}
