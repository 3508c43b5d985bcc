package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MediaKeyAwareCallRuntime(
    private val delegate: MediaKeyCallRuntimeDelegate,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime {
    private val mutex = Mutex()

    override suspend fun onRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: String,
        sessionDescription: String,
    ): CallCoordinatorEventResult = prepareRemoteAnswer(sender, callId, sessionDescription).complete()

    /**
     * Stops before completion, so the caller can still complete or cancel.
     */
    suspend fun prepareRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: String,
        sessionDescription: String,
    ): PreparedCallOperation<CallCoordinatorEventResult> = beginRemoteAnswer(sender, callId, sessionDescription).load().prepare()

    suspend fun beginRemoteAnswer(
        sender: MessagingDeviceAddress,
        callId: String,
        sessionDescription: String,
    ): CallPreparation<CallCoordinatorEventResult> {
        // The lock is released once the plan exists, so other locked operations on this runtime
        // may run before the local preparation.
        val plan = mutex.withLock { delegate.beginRemoteAnswer(sender, callId, sessionDescription) }
        // The local preparation runs under the lock again, and its result is replaced by the selected answer result.
        return plan.aroundLocalPreparation {
            mutex.withLock {
                val prepared = it()
                // Selection runs in the same lock hold as the preparation, so no other locked step
                // can change state between them.
                val local = selectPreparedRemoteAnswerLocked(sender, callId, prepared.localResult)
                PreparedCallOperation(
                    local,
                    {
                        prepared.complete()
                        local
                    },
                    { prepared.cancel() },
                ).afterCompletion {
                    releaseIfCommitted()
                }
            }
        }
    }
}
