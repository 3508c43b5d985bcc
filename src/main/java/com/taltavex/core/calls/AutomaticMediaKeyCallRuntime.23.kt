package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Call runtime that wraps [delegate] and drives the automatic media-key exchange for calls.
 */
class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {

    private val mutex = Mutex()

    private fun localIceCandidateBuffered(it: CallState): CallIceRuntimeResult {
        return CallIceRuntimeResult.Buffered
    }

    private fun localIceCandidateRejected(it: CallState): CallIceRuntimeResult {
        return CallIceRuntimeResult.Rejected("CALL_OPERATION_STALE")
    }

    private suspend fun flushIncomingIce(token: LiveToken) {
        // Holding the per-call send lock serializes flushes, so queued candidates go out one at a
        // time in queue order.
        token.localIceSendMutex.withLock {
            // Sends queued local candidates one at a time while the call stays current.
            while (true) {
                // Only the prepare step runs under the shared mutex; completion happens outside
                // it, so other call operations are not blocked while a candidate is sent.
                val operation = mutex.withLock {
                    if (!isCurrentLocked(token) || !token.incomingAnswerComplete) {
                        // A stale call, or one whose incoming answer is not complete, drops every
                        // queued candidate.
                        token.pendingLocalIce.clear()
                        return
                    }
                    val nextCandidate = token.pendingLocalIce.removeFirstOrNull()
                        ?: return
                    delegate.prepareLocalIceCandidate(token.callId, nextCandidate)
                }
                // One failed send ends the flush and cleans up the call.
                if (operation.complete() is CallIceRuntimeResult.Failed) {
                    guardedCleanup(token)
                    return
                }
            }
        }
    }

    override suspend fun onRemoteMediaKey(
        sender: MessagingDeviceAddress,
        callId: CallId,
        ephemeralPublicKey: ByteArray,
    ): CallMediaKeyRuntimeResult = readyLocal(
        callId = callId,
        rejection = { CallMediaKeyRuntimeResult.Rejected("CALL_OPERATION_STALE") },
        waitForMedia = false,
    ) {
        delegate.onRemoteMediaKey(sender, callId, ephemeralPublicKey)
    }

}
