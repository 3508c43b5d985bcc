/*
 * Admits suspend operations until shutdown starts, then lets a closer wait for admitted ones to
 * finish. A lock guards the count and flag, and either stopAdmission or the last operation to
 * leave completes the drained signal.
 */
package com.taltavex.app

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class RuntimeOperationGate {
    private val lock = Any()
    /**
     * Completes once, when closing is set and the count reaches zero, whichever happens second.
     */
    private val drained = CompletableDeferred<Unit>()
    private var active = 0
    private var closing = false

    fun requireOpen() {
        synchronized(lock) { check(!closing) { "RUNTIME_CLOSED" } }
    }

    suspend fun <T> run(block: suspend () -> T): T =
        if (admit()) {
            runAdmitted(block)
        } else {
            error("RUNTIME_CLOSED")
        }

    suspend fun <T> runIfOpen(block: suspend () -> T): T? =
        if (admit()) runAdmitted(block) else null

    /**
     * The check and the increment share one lock, so nothing is admitted after stopAdmission has
     * seen zero active.
     */
    private fun admit(): Boolean = synchronized(lock) {
        if (closing) return@synchronized false
        active += 1
        true
    }

    private suspend fun <T> runAdmitted(block: suspend () -> T): T = try {
        block()
    } finally {
        // Decrements even if the block throws or is cancelled; otherwise drained would never
        // complete.
        synchronized(lock) {
            active -= 1
            if (closing && active == 0) drained.complete(Unit)
        }
    }

    fun stopAdmission() {
        synchronized(lock) {
            closing = true
            if (active == 0) drained.complete(Unit)
        }
    }

    suspend fun awaitDrained() { drained.await() }

    // Runs every step even after a failure and rethrows the first failure at the end.
    suspend fun closeAfterLocalShutdown(
        shutdown: suspend () -> Unit,
        closeDatabase: suspend () -> Unit
    ) {
        // NonCancellable keeps the wait and the database close running even if the caller is
        // cancelled.
        withContext(NonCancellable) {
            stopAdmission()
            var firstFailure: Exception? = null
            try {
                shutdown()
            } catch (exception: Exception) {
                firstFailure = exception
            }
            try {
                // Database close waits until all admitted operations have left.
                awaitDrained()
                try { closeDatabase() } catch (exception: Exception) {
                    if (firstFailure == null) firstFailure = exception
                }
            } catch (exception: Exception) {
                if (firstFailure == null) firstFailure = exception
            }
            firstFailure?.let { throw it }
        }
    }
}
