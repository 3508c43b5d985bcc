package com.taltavex.core.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/** Termine l'opération préparée, envoie l'annonce de clé média puis fixe l'état de l'appel sous verrou. */
internal suspend fun AutomaticMediaKeyCallRuntime.decorateOutgoingLocked(
    operation: PreparedCallOperation<OutgoingCallStartResult>,
    token: AutomaticMediaKeyCallRuntime.LiveToken,
    peer: String,
    started: OutgoingCallStartResult,
    advertisement: CallSignalBody.MediaKeyAdvertisement,
): OutgoingCallStartResult {
    // CancellationException is rethrown so coroutine cancellation propagates instead of being
    // reported as a completion failure.
    val completed = try {
        operation.complete()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        return mutex.withLock {
            OutgoingCallStartResult.Failed(
                code = "CALL_START_COMPLETION_FAILED",
                started = false,
                keyExchangeState = failCurrentLocked(token),
            )
        }
    }
    if (completed !is OutgoingCallStartResult.Started) {
        guardedCleanup(token)
        return completed
    }
    // Checked before sending, so a superseded token never sends an advertisement.
    if (!tokenCurrent(token)) return staleOutgoing()

    val sent = safeAdvertisement { sendAdvertisement(token, peer, started, advertisement) }
    return mutex.withLock {
        // The send runs outside the lock, so the token is checked again before any state change.
        if (!isCurrentLocked(token)) return@withLock staleOutgoingLocked()
        when (sent) {
            AutomaticMediaKeyDispatchResult.Sent -> {
                readyLocked(token)
                completed
            }
            is AutomaticMediaKeyDispatchResult.Failed -> {
                val state = failCurrentLocked(token)
                // Reported as not started whenever the advertisement fails.
                OutgoingCallStartResult.Failed(sent.code, started = false, keyExchangeState = state)
            }
        }
    }
}
