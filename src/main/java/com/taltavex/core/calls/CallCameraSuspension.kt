/*
 * Stops or restarts the call camera on one daemon thread so callers never wait on the camera. Each
 * pause call bumps a revision, and its task runs only if it is still the newest request and would
 * change the paused flag. close invalidates queued tasks, shuts the executor down and waits out
 * any running operation.
 */
package com.taltavex.core.calls

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class CallCameraSuspension(
    private val stop: () -> Unit,
    private val start: () -> Unit,
    private val failed: () -> Unit,
) : AutoCloseable {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "RavenCameraHold").apply { isDaemon = true }
    }
    private var paused = false
    private val closed = AtomicBoolean(false)
    private val revision = AtomicLong(0)
    private val nativeLock = Any()

    fun pause(value: Boolean): Boolean {
        if (closed.get()) return false
        val expected = revision.incrementAndGet()
        return try {
            executor.execute {
                synchronized(nativeLock) {
                    // Only the latest request still applies.
                    if (closed.get() || revision.get() != expected || paused == value) return@synchronized
                    try {
                        if (value) stop() else start()
                        paused = value
                    } catch (_: Exception) {
                        // A failed stop still counts as paused, so a later pause(false) retries
                        // start.
                        if (value) paused = true
                        if (!closed.get() && revision.get() == expected) failed()
                    }
                }
            }
            true
        } catch (_: Throwable) {
            // Once close has shut the executor down, execute throws and the request is reported as
            // not queued.
            false
        }
    }

    override fun close() {
        closed.set(true)
        revision.incrementAndGet()
        executor.shutdown()
        // Waits for a running camera operation to finish.
        synchronized(nativeLock) {}
    }
}
