/*
 * Lets each ChatReadAction run at most once at a time and publishes running and failed actions as
 * a StateFlow. perform claims the action under the monitor lock, runs the operation, records
 * success or failure, and releases its claim in finally. awaitIdle suspends until that action
 * leaves the running set. Every read-copy-write of the shared flow value happens under the
 * monitor, so concurrent updates cannot overwrite each other.
 */
package com.taltavex.feature.chat

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class ChatReadActions {
    private val monitor = Any()

    private val mutable = MutableStateFlow(ChatReadActionState())

    val state: StateFlow<ChatReadActionState> = mutable.asStateFlow()

    /** Suspends until the target action is not active. Other actions may continue meanwhile. */
    suspend fun awaitIdle(action: ChatReadAction) {
        currentCoroutineContext().ensureActive()
        // Returns at once if the action is already idle.
        state.first { action !in it.running }
    }

    /** Returns false when this action is already running. */
    suspend fun perform(action: ChatReadAction, operation: suspend () -> Boolean): Boolean {
        currentCoroutineContext().ensureActive()
        synchronized(monitor) {
            val current = mutable.value
            // Returning before the try means a rejected call never reaches finally, so it cannot
            // clear another caller's claim.
            if (action in current.running) return false
            mutable.value = current.copy(running = current.running + action)
        }

        try {
            val success = operation()
            currentCoroutineContext().ensureActive()
            synchronized(monitor) {
                val current = mutable.value
                mutable.value = current.copy(
                    failures = if (success) current.failures - action else current.failures - action + action
                )
            }
            return success
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            currentCoroutineContext().ensureActive()
            synchronized(monitor) {
                val current = mutable.value
                mutable.value = current.copy(failures = current.failures - action + action)
            }
            return false
        } finally {
            // Runs on success, failure and cancellation alike.
            synchronized(monitor) {
                val current = mutable.value
                mutable.value = current.copy(running = current.running - action)
            }
        }
    }
}
