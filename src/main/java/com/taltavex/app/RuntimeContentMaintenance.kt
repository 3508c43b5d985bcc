/*
 * Runs two background loops on a supervised scope. One reconciles local content about once a
 * second and reports any changes; the other runs a control pass each time the work signal fires,
 * announcing until an announce succeeds, then draining controls and retrying pending work while
 * the network is allowed. Both loops work through the operation gate and end when it closes. Once
 * stopped, the instance cannot be activated again; failures set failureCode and are followed by a
 * five-second backoff.
 */
package com.taltavex.app

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RuntimeContentMaintenance(
    private val operations: RuntimeOperationGate,
    private val signal: RuntimeContentWorkSignal,
    private val reconcileLocal: suspend () -> Int,
    private val localContentChanged: () -> Unit,
    private val networkAllowed: () -> Boolean,
    private val announce: suspend () -> Boolean,
    private val drainControls: suspend () -> Unit,
    private val retryPending: suspend () -> Unit,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val pause: suspend (Long) -> Unit = { milliseconds -> delay(milliseconds) }
) {

    // Written from both loops and read from other threads, hence volatile; it holds the latest
    // failure, and nothing here clears it after a later success.
    @Volatile
    var failureCode: String? = null
        private set

    private val monitor = Any()
    // The supervisor parent keeps one loop's failure from cancelling the other; cancelling it ends
    // both.
    private val parent = SupervisorJob()
    private val scope = CoroutineScope(parent + dispatcher)
    private var jobs: List<Job>? = null
    private var retired = false

    fun activate(): Boolean {
        val created: List<Job>
        synchronized(monitor) {
            if (retired) return false
            // A repeat call while active returns true without launching duplicate loops.
            jobs?.let { return true }
            // Lazy start lets both jobs be recorded under the lock before either runs; they start
            // only after the lock is released.
            created = listOf(
                scope.launch(start = CoroutineStart.LAZY) { maintainLocal() },
                scope.launch(start = CoroutineStart.LAZY) { maintainControls() }
            )
            jobs = created
        }
        created.forEach(Job::start)
        // The wake makes the control loop run a first pass without waiting for outside work.
        signal.wake()
        return true
    }

    // Stops once the gate is closed (runIfOpen yields null).
    private suspend fun maintainLocal() {
        while (coroutineContext.isActive) {
            try {
                val changed = operations.runIfOpen { reconcileLocal() } ?: return
                if (changed > 0) {
                    localContentChanged()
                }
                pause(STABLE)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                failureCode = "CONTENT_LOCAL_MAINTENANCE_FAILED"
                pause(ERROR_BACKOFF)
            }
        }
    }

    // Runs one control pass per work signal; announces only until an announce succeeds.
    private suspend fun maintainControls() {
        var announced = false
        // The loop also ends once awaitWork returns false, for example after the signal is closed.
        while (coroutineContext.isActive && signal.awaitWork()) {
            try {
                val admitted = operations.runIfOpen {
                    if (networkAllowed()) {
                        if (!announced) {
                            // A failed announce leaves announced false, so the next pass tries it
                            // again.
                            announced = announce()
                        }
                        drainControls()
                        retryPending()
                    }
                    true
                } ?: return
                if (!admitted) return
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                failureCode = "CONTENT_CONTROL_MAINTENANCE_FAILED"
                pause(ERROR_BACKOFF)
            }
        }
    }

    // Does not wait for the loops to finish; stopAndJoin does.
    fun stop() {
        synchronized(monitor) {
            retired = true
        }
        signal.close()
        parent.cancel()
    }

    suspend fun stopAndJoin() {
        // NonCancellable lets the join finish even if the caller is cancelled. Reading jobs under
        // the lock means a racing activate either sees retired or has its jobs joined here.
        withContext(NonCancellable) {
            val owned: List<Job>
            synchronized(monitor) {
                retired = true
                owned = jobs.orEmpty()
            }
            signal.close()
            parent.cancel()
            owned.joinAll()
        }
    }

    private companion object {
        const val STABLE = 1_000L
        const val ERROR_BACKOFF = 5_000L
    }
}
