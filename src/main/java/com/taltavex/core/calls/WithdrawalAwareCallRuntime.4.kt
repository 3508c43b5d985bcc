package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Runs the remote offer start and the notify and accept paths for incoming calls
// on [delegate], each under the call mutex.
public class WithdrawalAwareCallRuntime(
    internal val delegate: RuntimeCallCoordinator,
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime {
    /**
     * Mutex from kotlinx is not reentrant, so nothing run while holding it may try to lock it
     * again.
     */
    private val mutex: Mutex = Mutex()

    internal suspend fun beginRemoteOffer_69Gnnvw(
        sender: MessagingDeviceAddress,
        callId: String,
        mediaMode: CallMediaMode,
        sessionDescription: String,
    ): CallPreparation<IncomingCallOfferResult> = mutex.withLock {
        // The delegate start and the local preparation each take the lock on their own, and it is
        // released between them.
        delegate.beginRemoteOffer_69Gnnvw(sender, callId, mediaMode, sessionDescription)
    }.aroundLocalPreparation { prepare ->
        mutex.withLock {
            prepare().let { prepared ->
                // A ringing incoming offer drops the outgoing call context.
                if (prepared.localResult is IncomingCallOfferResult.Ringing) clearOutgoingContext()
                prepared.afterCompletion { refreshPreparedContext() }
            }
        }
    }

    /**
     * Only preparation holds the mutex; complete() runs after the lock is released.
     */
    public suspend fun notifyIncomingRinging_56a2gZI(callId: String): IncomingCallLocalControlResult =
        prepareNotifyIncomingRinging_56a2gZI(callId).complete()

    internal suspend fun prepareNotifyIncomingRinging_56a2gZI(
        callId: String
    ): PreparedCallOperation<IncomingCallLocalControlResult> = mutex.withLock {
        // The context refresh waits until the prepared operation completes.
        delegate.prepareNotifyIncomingRinging_56a2gZI(callId).afterCompletion { refreshPreparedContext() }
    }

    public suspend fun acceptIncoming_56a2gZI(callId: String): IncomingCallLocalControlResult =
        prepareAcceptIncoming_56a2gZI(callId).complete()

}
