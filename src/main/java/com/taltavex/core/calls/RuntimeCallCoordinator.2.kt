package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class RuntimeCallCoordinator(
  private val terminalDispositions: CallTerminalDispositionStore,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
  private var pendingTerminalCommit: PendingTerminalCommit? = null
  internal var preparation: PreparationTicket? = null
  private var preparationClosed = false
  internal val mutex = Mutex()
  internal lateinit var state: CallState
  /**
   * Compared by identity, so a pending commit recorded under an earlier token never matches.
   */
  private var lifecycleToken: Any = Any()

  /** True only while a terminal commit for this sender and call is pending in the current lifecycle. */
  override suspend fun terminalCommitPending(sender: MessagingDeviceAddress, callId: CallId): Boolean =
    mutex.withLock {
      val it = pendingTerminalCommit
      it != null && it.sender == sender && it.callId == callId && it.token === lifecycleToken
    }

  /** Retries the pending terminal commit for this sender and call; null when none matches. */
  override suspend fun retryPendingTerminalDisposition(
    sender: MessagingDeviceAddress,
    callId: CallId,
  ): CallCoordinatorEventResult? =
    mutex.withLock {
      // The lifecycle token is checked later, under the same lock.
      val pending = pendingTerminalCommit
        ?.takeIf { it.sender == sender && it.callId == callId }
        ?: return@withLock null
      retryTerminalCommitLocked(pending)
    }

  /**
   * Caller must hold the mutex.
   */
  private suspend fun retryTerminalCommitLocked(pending: PendingTerminalCommit): CallCoordinatorEventResult {
    // The pending commit must still be this exact object in the current lifecycle, and the state
    // must still be this call in TERMINATED, or the retry is rejected as stale.
    if (pendingTerminalCommit !== pending || lifecycleToken !== pending.token ||
      state.callId != pending.callId || state.phase != CallPhase.TERMINATED
    ) {
      return rejectEvent("CALL_OPERATION_STALE")
    }
    return try {
      // The durable commit must not be abandoned halfway by cancellation.
      withContext(NonCancellable) { terminalDispositions.commitTerminal(pending.attempt) }
      // Cleared only after the commit returns. On failure the pending commit stays, so a later
      // retry can run it again.
      pendingTerminalCommit = null
      state = state.copy(terminalReason = pending.intendedReason)
      CallCoordinatorEventResult.Applied(state)
    } catch (e: Exception) {
      rejectEvent("CALL_TERMINAL_COMMIT_FAILED")
    }
  }

  internal suspend fun pendingPreparationSnapshot(): CallState? =
    mutex.withLock { preparation?.snapshot }

  /** Closes preparation and fails any call still being prepared, without being cancellable. */
  internal suspend fun shutdownPreparations() {
    withContext(NonCancellable) {
      mutex.withLock {
        preparationClosed = true
        preparation?.let {
          applyTerminalEvent(
            checkNotNull(it.snapshot.callId),
            CallEvent.TransportFailed(checkNotNull(it.snapshot.callId), null),
          )
        }
      }
    }
  }
}
