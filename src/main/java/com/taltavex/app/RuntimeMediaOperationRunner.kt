/*
 * Routes media work through the runtime operation gate and tracks preparation jobs so they can be
 * cancelled together. Each preparation registers its scope's job under the shared lock before
 * running and removes it when done. Once stopPreparing has run, the stopping flag makes every
 * later preparation fail at once with a cancellation.
 */
package com.taltavex.app

import com.taltavex.core.messaging.MediaOperationRunner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job

internal class RuntimeMediaOperationRunner(
    private val operations: RuntimeOperationGate,
) : MediaOperationRunner {
    private val monitor = Any()
    private val preparing = LinkedHashSet<Job>()
    private var stoppingPreparations = false

    override suspend fun <T> run(block: suspend () -> T): T = operations.run(block)

    override suspend fun <T> runPreparation(block: suspend () -> T): T {
        return operations.run {
            coroutineScope {
                // This is the job of the coroutineScope just opened, so cancelling it ends this
                // block rather than the caller's outer job.
                val preparation = currentCoroutineContext().job
                synchronized(monitor) {
                    if (stoppingPreparations) throw CancellationException("Media preparation owner is closing")
                    preparing += preparation
                }
                try {
                    block()
                } finally {
                    synchronized(monitor) {
                        preparing -= preparation
                    }
                }
            }
        }
    }

    fun stopPreparing() {
        val active = synchronized(monitor) {
            stoppingPreparations = true
            preparing.toList()
        }
        // Jobs are cancelled outside the lock because each job's finally block takes the same lock
        // to remove itself.
        active.forEach { it.cancel(CancellationException("Media preparation owner is closing")) }
    }
}
