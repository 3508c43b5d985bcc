/*
 * Keeps a media draft cleanup loop running on its own coroutine scope and ends it on request.
 * activate launches one lazy job that calls reconcile through the operation gate, then uses the
 * returned cleanup flags to wait for work, back off or sweep again. Every exit from the loop
 * closes the cursor and publishes RETIRED. The monitor-guarded retired flag, shared by activate
 * and both stop methods, keeps a new job from starting once either stop method has run.
 */
package com.taltavex.app

import com.taltavex.core.messaging.MediaDraftCleanup
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Runs the media draft cleanup sweep until it is stopped. */
class RuntimeMediaMaintenance(
    private val operations: RuntimeOperationGate,
    private val reconcile: suspend () -> MediaDraftCleanup,
    private val closeCursor: suspend () -> Unit,
    private val awaitWork: suspend () -> Boolean = { awaitCancellation() },
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val pause: suspend (Long) -> Unit = ::delay,
) {
    enum class State { NOT_STARTED, RUNNING, WAITING, RETIRED }

    private val monitor = Any()
    private val parent = SupervisorJob()
    private val scope = CoroutineScope(parent + dispatcher)
    private var job: Job? = null
    private var retired = false
    private val mutableState = MutableStateFlow(State.NOT_STARTED)
    val state: StateFlow<State> = mutableState.asStateFlow()

    @Volatile
    var failureCode: String? = null
        private set

    fun activate(): Boolean {
        // The job is created inside the lock but started outside it, so a repeat caller sees the
        // existing job and returns true without launching another.
        val owned = synchronized(monitor) {
            if (retired) return false
            job?.let { return true }
            scope.launch(start = CoroutineStart.LAZY) { maintain() }.also { job = it }
        }
        owned.start()
        return true
    }

    private suspend fun maintain() {
        var sweepBackoff = 250L
        // Runs under NonCancellable so the cursor still closes during cancellation; other failures
        // are recorded instead of replacing the loop's own exit.
        suspend fun closeCursor() {
            withContext(NonCancellable) {
                try {
                    closeCursor.invoke()
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    failureCode = "MEDIA_CACHE_CURSOR_CLOSE_FAILED"
                }
            }
        }
        try {
            while (true) {
                currentCoroutineContext().ensureActive()
                mutableState.value = State.RUNNING
                // A null result means the gate is closed, which ends the loop.
                val cleanup = operations.runIfOpen { reconcile.invoke() } ?: break
                if (cleanup.ownerRetired) break
                // Only a complete sweep with no deferred retry waits on awaitWork, and a false
                // result from it ends the loop.
                if (cleanup.sweepComplete && !cleanup.deferredRetry) {
                    mutableState.value = State.WAITING
                    if (!awaitWork.invoke()) break
                } else if (cleanup.referenceQueryFailed) {
                    // Example: successive failures wait 250, 500, 1000, 2000 and 4000 ms, then
                    // 5000 ms each time after that.
                    pause.invoke(sweepBackoff)
                    // Double the wait after each failed reference query, up to five seconds.
                    sweepBackoff = (2L * sweepBackoff).coerceAtMost(5000L)
                } else if (cleanup.transferBusy) {
                    pause.invoke(250L)
                } else if (cleanup.sweepComplete) {
                    // Any result other than a failed query resets the backoff, so the next failure
                    // starts again at 250 ms.
                    sweepBackoff = 250L
                    pause.invoke(5000L)
                } else {
                    sweepBackoff = 250L
                    yield()
                }
            }
        } catch (cancelled: CancellationException) {
            closeCursor()
            mutableState.value = State.RETIRED
            throw cancelled
        } catch (e: Exception) {
            // The exception is recorded and control falls through to the normal close and RETIRED
            // below.
            failureCode = "MEDIA_CACHE_MAINTENANCE_FAILED"
        } catch (throwable: Throwable) {
            closeCursor()
            mutableState.value = State.RETIRED
            throw throwable
        }
        closeCursor()
        mutableState.value = State.RETIRED
    }

    fun stop() {
        // Does not wait for the job, so maintain may still be closing the cursor when this
        // returns.
        synchronized(monitor) { retired = true }
        mutableState.value = State.RETIRED
        parent.cancel()
    }

    suspend fun stopAndJoin() {
        withContext(NonCancellable) {
            val owned: Job?
            synchronized(monitor) {
                retired = true
                owned = job
            }
            mutableState.value = State.RETIRED
            parent.cancel()
            // Waits for maintain to finish before closing the cursor here; an exception from this
            // close reaches the caller.
            owned?.join()
            closeCursor.invoke()
        }
    }
}
