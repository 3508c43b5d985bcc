package com.taltavex.core.calls

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
    private val mutex: Mutex,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {
    private var activeToken: LiveToken? = null

    private suspend fun localIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
        expectedCallGeneration: Long?,
    ): CallIceRuntimeResult {
        val token = mutex.withLock {
            // A null expected generation skips this check.
            if (expectedCallGeneration != null && !transportGenerationMatchesLocked(callId, expectedCallGeneration)) {
                return CallIceRuntimeResult.Rejected("CALL_OPERATION_STALE")
            }
            // Without a token for this call that has an invitation, the readiness path handles the
            // candidate.
            activeToken?.takeIf { it.callId == callId && it.invitation != null }
        } ?: return prepareAfterReadiness(
            callId = callId,
            onReady = { CallIceRuntimeResult.Rejected("CALL_OPERATION_STALE") },
            onFallback = { CallIceRuntimeResult.Buffered },
            expectedCallGeneration = expectedCallGeneration,
        ) { delegate.prepareLocalIceCandidate(callId, candidate) }.complete()
        // The per-token send lock is held through complete(), so local candidates for one token
        // finish one at a time, in order.
        return token.localIceSendMutex.withLock {
            // Generation and token are checked again, since either can change between releasing
            // the first lock and taking this one.
            mutex.withLock {
                when {
                    (expectedCallGeneration != null && !transportGenerationMatchesLocked(callId, expectedCallGeneration)) ||
                        !isCurrentLocked(token) -> PreparedCallOperation(
                        CallIceRuntimeResult.Rejected("CALL_OPERATION_STALE"),
                    )

                    // Until the incoming answer is complete, local ICE is buffered on the token.
                    !token.incomingAnswerComplete -> {
                        // At most 256 candidates are buffered; the 257th fails the current call,
                        // not retryably.
                        if (token.pendingLocalIce.size >= 256) {
                            failCurrentLocked(token)
                            PreparedCallOperation(
                                CallIceRuntimeResult.Failed("CALL_INCOMING_ICE_CAPACITY", retryable = false),
                            )
                        } else {
                            token.pendingLocalIce.add(candidate)
                            PreparedCallOperation(CallIceRuntimeResult.Buffered)
                        }
                    }

                    else -> delegate.prepareLocalIceCandidate(callId, candidate)
                }
            }.complete()
        }
    }
}
