package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/*
 * Remote-offer flow: accepting an incoming offer, preparing it under a lock, and
 * completing it.
 */
class MediaKeyAwareCallRuntime(
    private val delegate: MediaKeyCallRuntimeDelegate,
    private val mutex: Mutex = Mutex(),
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime {
    /**
     * Stages run in order: begin, load, prepare, then complete; the offer result is whatever
     * complete returns.
     */
    override suspend fun onRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: String,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): IncomingCallOfferResult = beginRemoteOffer(sender, callId, mediaMode, sessionDescription).load().prepare().complete()

    suspend fun beginRemoteOffer(
        sender: MessagingDeviceAddress,
        callId: String,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): CallPreparation<IncomingCallOfferResult> {
        // The lock covers only the delegate's planning and is released before local preparation,
        // so other runtime calls can interleave.
        val plan =
            mutex.withLock {
                delegate.beginRemoteOffer(
                    sender = sender,
                    callId = callId,
                    mediaMode = mediaMode,
                    sessionDescription = sessionDescription,
                )
            }
        // The local preparation and the offer bookkeeping run under the runtime lock.
        return plan.aroundLocalPreparation { prepare ->
            mutex.withLock {
                val localPreparation = prepare()
                val localResult = localPreparation.localResult
                // Called with the mutex held.
                val result = finishIncomingOfferLocked(sender, callId, localResult)
                // The acknowledgement takes the mutex in its own withLock because Mutex is not
                // reentrant.
                PreparedCallOperation(
                    result,
                    { localPreparation.completeOffer(result) },
                    { localPreparation.rollbackOffer() },
                ).afterCompletion { mutex.withLock { acknowledgeOffer() } }
            }
        }
    }

}
