/*
 * Keeps at most one reconnect grace window for a call whose WebRTC transport drops while ACTIVE,
 * and reports a transport failure to the runtime if the window runs out before a matching
 * reconnect. Each transport callback is first checked through currentSnapshot. That check needs
 * both the runtime call and the native transport session generation to still match. Only after it
 * passes do onDisconnected, onConnected and onFailed change the recovery state under the mutex.
 * onDisconnected starts a delayed job that ends in expire, onConnected cancels it for the same
 * call, call generation and session, and onFailed reports at once. After close, each callback
 * makes no change.
 */
package com.taltavex.core.calls

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the single mutation boundary for the bounded WebRTC reconnect grace.
 *
 * Callback tasks from replaced transports are rejected when their native generation
 * no longer matches [currentTransportSessionGeneration].
 */
class WebRtcTransportRecoveryWatchdog(
    private val scope: CoroutineScope,
    private val runtime: AutomaticMediaKeyCallRuntime,
    private val currentTransportSessionGeneration: suspend (CallId) -> Long?,
    private val graceMillis: Long = DEFAULT_GRACE_MILLIS,
) : CallTransportRecoveryWatcher {
  /**
   * Identifies one pending recovery; data-class equality lets a repeated disconnect for the same
   * triple be ignored and lets expire detect that it was cleared or replaced.
   */
  private data class RecoveryState(
      val callId: CallId,
      val callGeneration: Long,
      val transportSessionGeneration: Long,
  )

  init {
    /**
     * Accepts only 10 ms to 60 s at construction; for example, 5 ms throws
     * IllegalArgumentException.
     */
    require(graceMillis in MIN_GRACE_MILLIS..MAX_GRACE_MILLIS) {
      "WebRTC reconnect grace is outside the supported range"
    }
  }

  /**
   * Guards recovery and recoveryJob; closed is atomic so it can also be read outside the lock.
   */
  private val mutex = Mutex()
  private val closed = AtomicBoolean(false)
  private var recovery: RecoveryState? = null
  private var recoveryJob: Job? = null

  override suspend fun currentCallGeneration(
      callId: CallId,
      transportSessionGeneration: Long,
  ): Long? = currentSnapshot(callId, transportSessionGeneration)?.callGeneration

  private suspend fun currentSnapshot(
      callId: CallId,
      transportSessionGeneration: Long,
  ): CallPhaseRuntimeSnapshot? {
    if (closed.get() || transportSessionGeneration <= 0L) return null
    // Reads the runtime before and after the suspending native lookup, so a call that changed
    // generation or ended in between is not returned as current.
    val before = runtime.deadlineSnapshot()
    if (
        before.state.callId != callId ||
            before.callGeneration <= 0L ||
            before.state.phase == CallPhase.IDLE ||
            before.state.phase == CallPhase.TERMINATED
    ) {
      return null
    }
    val nativeGeneration =
        try {
          // Rethrows cancellation so the calling coroutine stays cancelled; any other lookup
          // failure is treated as no current session.
          currentTransportSessionGeneration(callId)
        } catch (error: CancellationException) {
          throw error
        } catch (_: Exception) {
          return null
        }
    // A callback carrying session generation 3 while native reports 4 comes from a replaced
    // transport and is dropped.
    if (nativeGeneration != transportSessionGeneration || closed.get()) return null
    val after = runtime.deadlineSnapshot()
    return after.takeIf {
      !closed.get() &&
          it.callGeneration == before.callGeneration &&
          it.state.callId == callId &&
          it.state.phase != CallPhase.IDLE &&
          it.state.phase != CallPhase.TERMINATED
    }
  }

  override suspend fun onConnected(callId: CallId, transportSessionGeneration: Long) {
    val callGeneration =
        currentCallGeneration(callId, transportSessionGeneration) ?: return
    mutex.withLock {
      if (closed.get()) return@withLock
      val current = recovery
      if (
          current?.callId == callId &&
              current.callGeneration == callGeneration &&
              current.transportSessionGeneration == transportSessionGeneration
      ) {
        clearRecoveryLocked()
      }
    }
  }

  override suspend fun onDisconnected(callId: CallId, transportSessionGeneration: Long) {
    val observed =
        currentSnapshot(callId, transportSessionGeneration) ?: return
    // Only an ACTIVE call gets a grace window; a disconnect in any other phase changes nothing.
    if (observed.state.callId != callId || observed.state.phase != CallPhase.ACTIVE || observed.callGeneration <= 0L)
        return
    val candidate =
        RecoveryState(callId, observed.callGeneration, transportSessionGeneration)
    mutex.withLock {
      // A repeated disconnect for the same triple keeps the running timer instead of restarting
      // it; any other pending recovery is cancelled and replaced.
      if (closed.get() || recovery == candidate) return@withLock
      clearRecoveryLocked()
      recovery = candidate
      recoveryJob =
          scope.launch(CoroutineName("RavenWebRtcReconnect")) {
            delay(graceMillis)
            expire(candidate)
          }
    }
  }

  override suspend fun onFailed(callId: CallId, transportSessionGeneration: Long): Boolean {
    // Returns false only for a nonpositive generation; stale or ended calls still return true
    // without reporting.
    if (transportSessionGeneration <= 0L) return false
    val observed = currentSnapshot(callId, transportSessionGeneration)
        ?: return true
    if (observed.state.callId != callId || observed.state.phase == CallPhase.IDLE || observed.state.phase == CallPhase.TERMINATED || observed.callGeneration <= 0L)
        return true
    mutex.withLock {
      if (closed.get()) return@withLock
      // Clears the pending timer before reporting, so expire cannot report the same failure a
      // second time.
      clearRecoveryLocked()
      runtime.transportFailedIfCurrent(callId, observed.callGeneration)
    }
    return true
  }

  private suspend fun expire(expected: RecoveryState) {
    mutex.withLock {
      // A timer whose recovery was cleared or replaced while it waited does nothing.
      if (closed.get() || recovery != expected) return@withLock
      if (!isCurrentSession(expected.callId, expected.transportSessionGeneration)) {
        // The running job is this one, so it is only detached here rather than cancelled.
        clearRecoveryLocked(cancelJob = false)
        return@withLock
      }
      // Rechecks that the call is still ACTIVE with the same generation, since it may have ended
      // or moved on during the grace.
      val observed = runtime.deadlineSnapshot()
      if (observed.state.callId != expected.callId ||
          observed.state.phase != CallPhase.ACTIVE ||
          observed.callGeneration != expected.callGeneration
      ) {
        clearRecoveryLocked(cancelJob = false)
        return@withLock
      }
      runtime.transportFailedIfCurrent(expected.callId, expected.callGeneration)
      clearRecoveryLocked(cancelJob = false)
    }
  }

  override fun close() {
    // compareAndSet lets only the first close cancel the job; later calls return at once.
    if (closed.compareAndSet(false, true)) {
      recoveryJob?.cancel()
      recovery = null
      recoveryJob = null
    }
  }

  /**
   * Callers hold the mutex; close is the only other place that resets these fields.
   */
  private fun clearRecoveryLocked(cancelJob: Boolean = true) {
    if (cancelJob) recoveryJob?.cancel()
    recoveryJob = null
    recovery = null
  }

  private companion object {
    const val DEFAULT_GRACE_MILLIS = 15_000L
    const val MIN_GRACE_MILLIS = 10L
    const val MAX_GRACE_MILLIS = 60_000L
  }
}
