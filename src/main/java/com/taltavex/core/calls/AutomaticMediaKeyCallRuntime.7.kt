package com.taltavex.core.calls

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {

    // Attaches the local media key advertisement to a started outgoing call. Calls that did not
    // start, lack call or peer ids, or whose advertisement is rejected are cancelled and reported as failed.
    private suspend fun decorateOutgoingLocked(
        lower: PreparedCallOperation<OutgoingCallStartResult>,
        binding: PreparationBinding
    ): PreparedCallOperation<OutgoingCallStartResult> {
        val started = when (val local = lower.localResult) {
            is OutgoingCallStartResult.Started -> local
            else -> {
                // Results other than Started pass through, tracked under whatever token the
                // binding already holds, which may be null.
                cleanupTerminalLocked()
                return trackedLocked(binding.token, lower)
            }
        }
        val callId = started.state.callId
        val peerAccountId = started.state.peerAccountId
        if (callId == null || peerAccountId == null) {
            // A started call with no call or peer id cannot be keyed, so the lower start is
            // cancelled rather than left running.
            lower.cancel()
            cleanupTerminalLocked()
            return PreparedCallOperation(
                OutgoingCallStartResult.Failed(
                    code = "CALL_MEDIA_KEY_CONTEXT_MISSING",
                    canRetry = false,
                    currentState = delegate.currentState()
                )
            )
        }
        // Reuse the binding's token if it has one. Otherwise bind one for this call id and store
        // it, so finalize, rollback and later cleanup all use the same token.
        val token = binding.token ?: bindLocked(callId).also { binding.token = it }
        token.locallyAdmitted = true
        val advertisement = when (val local = delegate.localMediaKeyAdvertisement(callId)) {
            is LocalMediaKeyAdvertisementResult.Ready -> local.body
            is LocalMediaKeyAdvertisementResult.Rejected -> {
                lower.cancel()
                return PreparedCallOperation(
                    OutgoingCallStartResult.Failed(
                        code = local.code,
                        canRetry = false,
                        currentState = failCurrentLocked(token)
                    )
                )
            }
        }
        return PreparedCallOperation(
            localResult = started,
            finalize = {
                val final = lower.finalize()
                try {
                    when (final) {
                        is OutgoingCallStartResult.Started -> {
                            // The peer advertisement is applied only after the lower finalize
                            // confirms Started. A non-null result from takeMediaKeyMutationState
                            // replaces the whole finalize result.
                            delegate.applyRemoteMediaKeyAdvertisement(
                                RemotePeerMediaKeyAdvertisement(
                                    callId = token.callId,
                                    generation = token.generation,
                                    peerAccountId = peerAccountId,
                                    advertisement = advertisement
                                )
                            ).takeMediaKeyMutationState(token) {
                                OutgoingCallStartResult.Failed(
                                    AutomaticMediaKeyCallErrorCodes.Apply,
                                    false,
                                    it
                                )
                            }?.let { return@PreparedCallOperation it }
                            final
                        }
                        is OutgoingCallStartResult.Failed -> final.copy(currentState = failCurrentLocked(token))
                    }
                } catch (e: CancellationException) {
                    cleanupFailedLocked(token)
                    // Cleanup runs first. Then a fresh CancellationException is thrown so
                    // cancellation still reaches the caller instead of being turned into a Failed
                    // result like other exceptions.
                    throw CancellationException("automatic media-key outgoing start finalization cancelled")
                } catch (e: Exception) {
                    // failCurrentLocked reads the state before cleanupFailedLocked runs in also.
                    OutgoingCallStartResult.Failed(
                        code = AutomaticMediaKeyCallErrorCodes.Apply,
                        canRetry = false,
                        currentState = failCurrentLocked(token)
                    ).also { cleanupFailedLocked(token) }
                }
            },
            rollback = {
                withContext(NonCancellable) {
                    cleanupFailedLocked(token)
                    lower.rollback()
                }
            }
        )
    }
}
