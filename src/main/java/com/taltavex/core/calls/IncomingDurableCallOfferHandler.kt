/*
 * Decides how each durable incoming call signal is handled: it checks the sender and recipient,
 * replays any earlier final outcome, and gates on terminal call state and an optional invitation
 * lease before passing an offer to the runtime. Every call to handle runs under one mutex. Final
 * outcomes (Handled or TerminalDrop after the offer check) go into a bounded, insertion-ordered
 * cache keyed by sender, call and signal id, so a redelivered signal gets the same answer without
 * reaching the runtime again. Retryable failures are never cached, so a redelivery runs the full
 * path again.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Bridges durable signaling receipt to offer-only call-runtime ingress.
 *
 * The handler never accepts a call. Locally terminal calls are dropped without invoking the runtime; transient
 * terminal-read, invitation-prepare and runtime failures remain retryable.
 */
class IncomingDurableCallOfferHandler(
    private val runtime: IncomingCallOfferRuntime,
    private val terminalDispositions: CallTerminalDispositionStore,
    private val maxRememberedSignalIds: Int = DEFAULT_REMEMBERED_IDS,
    private val invitations: PersistentCallInvitationStore? = null,
) : DurableIncomingCallSignalHandler {
    /**
     * Serializes handle so cache reads and writes and the check-then-act sequence around the
     * runtime never interleave between signals.
     */
    private val mutex = Mutex()
    /**
     * Insertion order lets rememberCommitted evict the oldest entry first.
     */
    private val committedDispositions = LinkedHashMap<RuntimeSignalKey, DurableCallSignalHandlingResult>()

    init {
        // The cast to RecoverableIncomingCallOfferRuntime in the lease branch of handle relies on
        // this check, and leases must belong to the same local address as the disposition store.
        require(
            invitations == null ||
                (
                    runtime is RecoverableIncomingCallOfferRuntime &&
                        invitations.localAddress == terminalDispositions.localAddress
                ),
        )
        require(maxRememberedSignalIds in 16..4096) { "Incoming offer idempotency cache capacity out of range" }
    }

    override suspend fun handle(signal: DurableIncomingCallSignal): DurableCallSignalHandlingResult = mutex.withLock {
        val frame = signal.frame
        // The envelope sender must agree with the sender inside the frame; a mismatch is dropped
        // permanently without being cached.
        if (signal.sender != frame.sender) {
            return DurableCallSignalHandlingResult.TerminalDrop("CALL_RUNTIME_SENDER_MISMATCH")
        }
        if (frame.recipient != terminalDispositions.localAddress) {
            return DurableCallSignalHandlingResult.TerminalDrop("CALL_RUNTIME_WRONG_RECIPIENT")
        }
        val signalKey = RuntimeSignalKey(frame.sender, frame.callId, frame.signalId)
        // This runs before the cache lookup, so a pending terminal commit returns a retry even for
        // a signal whose outcome is already cached.
        if (
            terminalDispositions.terminalCommitPending(
                sender = frame.sender,
                callId = frame.callId,
            )
        ) {
            return DurableCallSignalHandlingResult.RetryableFailure("CALL_TERMINAL_COMMIT_FAILED")
        }
        committedDispositions[signalKey]?.let { return it }
        val offer = frame.body as? CallSignalBody.Offer
            ?: return DurableCallSignalHandlingResult.TerminalDrop("CALL_RUNTIME_NOT_INCOMING_OFFER")

        // Cancellation is rethrown so coroutine cancellation still propagates; any other read
        // error becomes an uncached retry.
        val isTerminal = try {
            terminalDispositions.isTerminal(
                sender = frame.sender,
                callId = frame.callId,
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            return DurableCallSignalHandlingResult.RetryableFailure("CALL_TERMINAL_READ_FAILED")
        }
        if (isTerminal) {
            return rememberCommitted(signalKey, DurableCallSignalHandlingResult.TerminalDrop("CALL_LOCAL_TERMINAL"))
        }

        // The lease stays null when no invitation store is configured. Expired and conflicting
        // invitations are permanent and cached, and other prepare errors are retried.
        val lease = invitations?.let { store ->
            try {
                store.prepare(signal)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: CallInvitationExpiredException) {
                return rememberCommitted(
                    signalKey,
                    DurableCallSignalHandlingResult.TerminalDrop("CALL_INVITATION_EXPIRED"),
                )
            } catch (_: CallInvitationConflictException) {
                return rememberCommitted(
                    signalKey,
                    DurableCallSignalHandlingResult.TerminalDrop("CALL_INVITATION_CONFLICT"),
                )
            } catch (_: Exception) {
                return DurableCallSignalHandlingResult.RetryableFailure("CALL_INVITATION_PREPARE_FAILED")
            }
        }

        val result = try {
            if (lease == null) {
                runtime.onRemoteOffer(
                    sender = frame.sender,
                    callId = frame.callId,
                    mediaMode = offer.mediaMode,
                    sessionDescription = offer.sessionDescription,
                )
            } else {
                (runtime as RecoverableIncomingCallOfferRuntime).onRecoverableRemoteOffer(
                    signal = signal,
                    lease = lease,
                )
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            return DurableCallSignalHandlingResult.RetryableFailure("CALL_RUNTIME_OFFER_FAILED")
        }
        // A terminal commit may begin while the runtime call is suspended, so the check is
        // repeated and the signal is retried even if the runtime reported ringing.
        if (
            terminalDispositions.terminalCommitPending(
                sender = frame.sender,
                callId = frame.callId,
            )
        ) {
            return DurableCallSignalHandlingResult.RetryableFailure("CALL_TERMINAL_COMMIT_FAILED")
        }
        // Ringing maps to Handled, while permanent rejections and non-retryable failures become
        // cached drops carrying the runtime's code. Everything else returns an uncached retry.
        return when (result) {
            is IncomingCallOfferResult.Ringing ->
                rememberCommitted(signalKey, DurableCallSignalHandlingResult.Handled)
            is IncomingCallOfferResult.Rejected ->
                if (result.permanent) {
                    rememberCommitted(signalKey, DurableCallSignalHandlingResult.TerminalDrop(result.code))
                } else {
                    DurableCallSignalHandlingResult.RetryableFailure(result.code)
                }
            is IncomingCallOfferResult.Failed ->
                if (result.retryable) {
                    DurableCallSignalHandlingResult.RetryableFailure(result.code)
                } else {
                    rememberCommitted(signalKey, DurableCallSignalHandlingResult.TerminalDrop(result.code))
                }
        }
    }

    private fun rememberCommitted(
        key: RuntimeSignalKey,
        disposition: DurableCallSignalHandlingResult,
    ): DurableCallSignalHandlingResult {
        committedDispositions[key] = disposition
        // With capacity 16, storing a 17th distinct key removes the first key inserted.
        // Overwriting an existing key keeps its original position.
        while (committedDispositions.size > maxRememberedSignalIds) {
            committedDispositions.keys.firstOrNull()?.let(committedDispositions::remove) ?: break
        }
        return disposition
    }

    /**
     * Including signalId means different signals for the same call get separate cache entries.
     */
    private data class RuntimeSignalKey(
        val sender: MessagingDeviceAddress,
        val callId: CallId,
        val signalId: CallSignalId,
    )

    private companion object {
        const val DEFAULT_REMEMBERED_IDS = 256
    }
}
