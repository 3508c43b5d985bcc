/*
 * Applies durable incoming call-control signals for an outgoing call to the call runtime, and
 * reports for each one whether it was handled, should be retried or must be dropped for good.
 * Every signal runs under one mutex, so the checks and runtime calls for one signal finish before
 * the next one starts. A signal passes a sender check and a duplicate check against a bounded set
 * of applied keys. For Hangup or Reject, any pending terminal disposition is retried next. Then
 * come a state and phase check and the runtime call. Only an Applied result records the key, so
 * failed or rejected signals can arrive again and be reprocessed.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OutgoingDurableCallControlHandler(
    private val runtime: OutgoingCallControlRuntime,
    private val maxRememberedSignalIds: Int = DEFAULT_REMEMBERED_IDS
) : DurableIncomingCallSignalHandler {
    private val mutex = Mutex()
    /**
     * Insertion order makes the first element the oldest remembered key, which rememberApplied
     * evicts; it is only read or changed while the mutex is held.
     */
    private val appliedSignalKeys = LinkedHashSet<RuntimeSignalKey>()

    init {
        // The default of 256 passes; any capacity outside 16 to 4096 makes construction throw
        // IllegalArgumentException.
        require(maxRememberedSignalIds in 16..4096) { "Call control idempotency cache capacity out of range" }
    }

    override suspend fun handle(signal: DurableIncomingCallSignal): DurableCallSignalHandlingResult = mutex.withLock {
        val frame = signal.frame
        // The envelope sender must equal the sender inside the frame; a mismatch is dropped and
        // never retried.
        if (signal.sender != frame.sender) {
            return@withLock DurableCallSignalHandlingResult.TerminalDrop("CALL_RUNTIME_SENDER_MISMATCH")
        }
        // The key combines sender, call and signal id, so the same signal id from another sender
        // or call does not count as a duplicate.
        val signalKey = RuntimeSignalKey(frame.sender, frame.callId, frame.signalId)
        // Signals already applied are acknowledged again without touching the runtime.
        if (signalKey in appliedSignalKeys) {
            return@withLock DurableCallSignalHandlingResult.Handled
        }

        val body = frame.body
        // Offer, IceCandidate and MediaKeyAdvertisement are not control signals for an outgoing
        // call, so they are dropped before the runtime is touched.
        when (body) {
            is CallSignalBody.Offer,
            is CallSignalBody.IceCandidate,
            is CallSignalBody.MediaKeyAdvertisement ->
                return@withLock DurableCallSignalHandlingResult.TerminalDrop("CALL_RUNTIME_NOT_OUTGOING_CONTROL")

            is CallSignalBody.Hangup, is CallSignalBody.Reject -> {
                // A terminal disposition left pending earlier is committed first; null means none was pending.
                val retried = try {
                    runtime.retryPendingTerminalDisposition(frame.sender, frame.callId)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    return@withLock DurableCallSignalHandlingResult.RetryableFailure("CALL_TERMINAL_COMMIT_FAILED")
                }
                // When a pending disposition was retried, its result decides this signal's outcome
                // and the rest of the method is skipped; an Applied result marks this Hangup or
                // Reject handled without calling onRemoteHangup or onRemoteReject.
                if (retried != null) {
                    return@withLock when (retried) {
                        is CallCoordinatorEventResult.Applied -> {
                            rememberApplied(signalKey)
                            DurableCallSignalHandlingResult.Handled
                        }

                        is CallCoordinatorEventResult.Rejected ->
                            DurableCallSignalHandlingResult.RetryableFailure(retried.code)
                    }
                }
            }

            else -> Unit
        }

        val state = try {
            runtime.currentState()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return@withLock DurableCallSignalHandlingResult.RetryableFailure("CALL_RUNTIME_STATE_UNAVAILABLE")
        }
        // A signal for a call other than the runtime's current one is dropped permanently.
        if (state.callId != frame.callId) {
            return@withLock DurableCallSignalHandlingResult.TerminalDrop("CALL_RUNTIME_WRONG_CALL")
        }
        if (!isAllowedPhase(state.phase, body)) {
            return@withLock DurableCallSignalHandlingResult.TerminalDrop("CALL_RUNTIME_ILLEGAL_PHASE")
        }

        val result = try {
            when (body) {
                CallSignalBody.Ringing -> runtime.onRemoteRinging(frame.sender, frame.callId)
                is CallSignalBody.Answer -> runtime.onRemoteAnswer(frame.sender, frame.callId, body.sessionDescription)
                is CallSignalBody.Reject -> runtime.onRemoteReject(frame.sender, frame.callId)
                is CallSignalBody.Hangup -> runtime.onRemoteHangup(frame.sender, frame.callId)
                is CallSignalBody.Offer,
                is CallSignalBody.IceCandidate,
                is CallSignalBody.MediaKeyAdvertisement -> error("Handled above")
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return@withLock DurableCallSignalHandlingResult.RetryableFailure("CALL_RUNTIME_CONTROL_FAILED")
        }
        when (result) {
            is CallCoordinatorEventResult.Applied -> {
                rememberApplied(signalKey)
                DurableCallSignalHandlingResult.Handled
            }

            is CallCoordinatorEventResult.Rejected ->
                if (result.code == "CALL_TERMINAL_COMMIT_FAILED") {
                    DurableCallSignalHandlingResult.RetryableFailure(result.code)
                } else {
                    DurableCallSignalHandlingResult.TerminalDrop("CALL_RUNTIME_REJECTED")
                }
        }
    }

    /**
     * Ringing, Answer and Reject are accepted only while dialing or ringing, and Hangup in every
     * phase except IDLE and TERMINATED; in OUTGOING_RINGING, for example, all four are allowed.
     */
    private fun isAllowedPhase(phase: CallPhase, body: CallSignalBody): Boolean = when (body) {
        CallSignalBody.Ringing,
        is CallSignalBody.Answer,
        is CallSignalBody.Reject -> phase == CallPhase.OUTGOING_DIALING || phase == CallPhase.OUTGOING_RINGING
        is CallSignalBody.Hangup ->
            phase != CallPhase.IDLE && phase != CallPhase.TERMINATED
        is CallSignalBody.Offer,
        is CallSignalBody.IceCandidate,
        is CallSignalBody.MediaKeyAdvertisement -> false
    }

    // Keeps at most maxRememberedSignalIds keys, evicting the oldest first.
    private fun rememberApplied(key: RuntimeSignalKey) {
        appliedSignalKeys += key
        // With a capacity of 16, adding a 17th key removes the earliest one, leaving 16.
        while (appliedSignalKeys.size > maxRememberedSignalIds) {
            val first = appliedSignalKeys.firstOrNull() ?: break
            appliedSignalKeys -= first
        }
    }

    /**
     * As a data class it compares by field values, which is what set membership relies on.
     */
    private data class RuntimeSignalKey(
        val sender: MessagingDeviceAddress,
        val callId: CallId,
        val signalId: CallSignalId
    )

    private companion object {
        const val DEFAULT_REMEMBERED_IDS = 256
    }
}
