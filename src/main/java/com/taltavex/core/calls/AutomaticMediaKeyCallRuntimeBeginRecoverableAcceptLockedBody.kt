package com.taltavex.core.calls

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withLock

internal suspend fun AutomaticMediaKeyCallRuntime.beginRecoverableAcceptLockedBody(
    token: AutomaticMediaKeyCallRuntime.LiveToken,
    claim: Any,
    selected: Ref.ObjectRef<CallPreparation<IncomingCallLocalControlResult>?>
): LoadedCallPreparation<IncomingCallLocalControlResult> {
    val controlReady = token.controlReadiness.await()
    // The answer claim is compared by identity, not by equality.
    val canDecide = mutex.withLock {
        if (!controlReady || !isCurrentLocked(token) || token.answerClaim !== claim) {
            false
        } else if (delegate.currentState().phase !== CallPhase.INCOMING_RINGING) {
            false
        } else {
            // This is set only when control is ready, the claim matches and the phase is still
            // INCOMING_RINGING.
            token.answerDecisionStarted = true
            true
        }
    }
    if (!canDecide) {
        return staleAcceptPreparation().load()
    }

    val stillValid = try {
        invitations!!.decideAnswered(token.invitation!!)
    } catch (cause: CancellationException) {
        throw cause
    } catch (failure: Exception) {
        val rejected = mutex.withLock {
            CallPreparation.immediate(
                PreparedCallOperation(
                    result = IncomingCallLocalControlResult.Failed(
                        code = "CALL_INVITATION_DECISION_FAILED",
                        cleanupCompleted = false,
                        state = failCurrentLocked(token)
                    )
                )
            )
        }
        return rejected.load()
    }
    // False means the invitation expired or was already decided, so the call is failed.
    if (!stillValid) {
        val rejected = mutex.withLock {
            CallPreparation.immediate(
                PreparedCallOperation(
                    result = IncomingCallLocalControlResult.Rejected(
                        code = "CALL_INVITATION_EXPIRED_OR_DECIDED",
                        state = failCurrentLocked(token)
                    )
                )
            )
        }
        return rejected.load()
    }

    val input = mutex.withLock {
        // This is checked again because the lock was released during decideAnswered.
        if (!isCurrentLocked(token) || token.answerClaim !== claim) {
            return@withLock null
        }
        val incomingTransition = token.incomingRinging
        val advertisement = delegate.localMediaKeyAdvertisement(token.callId)
        if (incomingTransition != null && advertisement is LocalMediaKeyAdvertisementResult.Ready) {
            incomingTransition to advertisement.body
        } else {
            // The call is failed only when the token is still current but the ringing transition
            // or a ready advertisement is missing.
            failCurrentLocked(token)
            null
        }
    } ?: return staleAcceptPreparation().load()

    // The media key advertisement is sent outside the lock.
    val advertisement = safeAdvertisement { sendAdvertisement(token, input) }

    return mutex.withLock {
        // The token or claim may have changed while the advertisement was being sent. The stale
        // result reports the current state without failing the call, because the call may now
        // belong to another operation.
        if (!isCurrentLocked(token) || token.answerClaim !== claim) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(
                    result = IncomingCallLocalControlResult.Rejected(
                        code = "CALL_OPERATION_STALE",
                        state = delegate.currentState()
                    )
                )
            )
        }
        val deadline = token.invitation!!
        // Sending can take long enough for the invitation to expire; a null remaining time counts
        // as expired.
        if (invitations!!.remainingMillis(deadline) == null) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(
                    result = IncomingCallLocalControlResult.Rejected(
                        code = "CALL_INVITATION_EXPIRED",
                        state = failCurrentLocked(token)
                    )
                )
            )
        }
        val result = when (advertisement) {
            is AutomaticMediaKeyDispatchResult.Failed ->
                CallPreparation.immediate(
                    PreparedCallOperation(
                        result = IncomingCallLocalControlResult.Failed(
                            advertisement.code,
                            false,
                            failCurrentLocked(token)
                        )
                    )
                )
            AutomaticMediaKeyDispatchResult.Sent -> {
                readyLocked(token)
                wrapPreparationLocked(
                    delegate.beginAcceptIncoming(token.callId),
                    false,
                    domainAccepted = { it is IncomingCallLocalControlResult.Applied },
                    staleResult = {
                        IncomingCallLocalControlResult.Rejected("CALL_OPERATION_STALE", it)
                    },
                    deadline = token.invitation,
                    revalidateSend = { _, _ -> isCurrentLocked(token) }
                )
            }
        }
        // Only a preparation built in this final block is recorded; every earlier return leaves
        // selected untouched.
        selected.element = result
        result
    }.load()
}
