/*
 * Keeps one pending terminal commit attempt per call scope, capped at 8192 and guarded by a single
 * lock. begin hands out the attempt, and requireCurrent and committed reject it unless it is still
 * the stored one from this instance. committed then removes the attempt.
 */
package com.taltavex.core.calls

class PendingCallTerminalCommit {
    private val lock = Any()
    private val identity = Any()
    private val pending = linkedMapOf<CallTerminalScope, CallTerminalCommitAttempt>()

    fun begin(scope: CallTerminalScope): CallTerminalCommitAttempt = synchronized(lock) {
        // A repeated begin for the same scope gets the stored attempt back and skips the capacity
        // check.
        pending[scope]?.let { return it }
        check(pending.size < 8192) { "Pending terminal decision capacity exceeded" }
        CallTerminalCommitAttempt(scope, identity).also { pending[scope] = it }
    }

    fun contains(scope: CallTerminalScope): Boolean = synchronized(lock) { pending.containsKey(scope) }

    fun withoutPending(scope: CallTerminalScope, consumeLocal: () -> Boolean): Boolean =
        synchronized(lock) {
            // consumeLocal runs inside the lock, so begin cannot add this scope between the check
            // and the call.
            !pending.containsKey(scope) && consumeLocal()
        }

    fun requireCurrent(attempt: CallTerminalCommitAttempt) = synchronized(lock) {
        check(attempt.owner === identity && pending[attempt.scope] === attempt) {
            "Stale terminal commit attempt"
        }
    }

    fun committed(attempt: CallTerminalCommitAttempt): CallTerminalCommitAttempt? = synchronized(lock) {
        check(attempt.owner === identity && pending[attempt.scope] === attempt) {
            "Stale terminal commit attempt"
        }
        pending.remove(attempt.scope)
    }
}
