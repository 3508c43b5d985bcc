package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MediaKeyAwareCallRuntime(
    private val delegate: MediaKeyCallRuntimeDelegate,
    private val localAddress: MessagingDeviceAddress,
    private val mediaKeyInstaller: CallMediaKeyInstaller,
    private val mutex: Mutex,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime {

    private var keyCallId: CallId? = null
    private var mediaKeys: SelectedDeviceMediaKeyRuntime? = null
    private var transportConnectedPending: Boolean = false

    /**
     * Caller must hold the mutex. Only a Ringing result gets a key context; any other result
     * passes through unchanged.
     */
    private suspend fun finishIncomingOfferLocked(
        sender: MessagingDeviceAddress,
        callId: CallId,
        result: IncomingCallOfferResult,
    ): IncomingCallOfferResult {
        if (result !is IncomingCallOfferResult.Ringing) {
            return result
        }
        return try {
            // Drops any earlier call's key context before the new one is built.
            clearKeyContextLocked()
            mediaKeys = SelectedDeviceMediaKeyRuntime.incoming(
                callId = callId,
                localAddress = localAddress,
                remoteAddress = sender,
                installer = mediaKeyInstaller,
            )
            // Set only after the key runtime is built, so a failed build never leaves this id
            // marked as keyed.
            keyCallId = callId
            transportConnectedPending = false
            result
        } catch (e: Exception) {
            // Report the security failure and drop any partially built key context.
            val terminal = state(delegate.securityChanged(callId))
            clearKeyContextLocked()
            IncomingCallOfferResult.Rejected(
                code = "CALL_MEDIA_KEY_CONTEXT_FAILED",
                transportFailure = true,
                state = terminal,
            )
        }
    }

    override suspend fun localMediaKeyAdvertisement(callId: CallId): LocalMediaKeyAdvertisementResult =
        mutex.withLock {
            val runtime = mediaKeys
            // Advertises only for the call that owns the current context; a stale or unknown id is
            // rejected.
            if (keyCallId != callId || runtime == null) {
                return@withLock LocalMediaKeyAdvertisementResult.Rejected("CALL_MEDIA_KEY_CONTEXT_MISSING")
            }
            try {
                LocalMediaKeyAdvertisementResult.Ready(
                    runtime.localAdvertisement(),
                )
            } catch (e: Exception) {
                LocalMediaKeyAdvertisementResult.Rejected("CALL_MEDIA_KEY_ADVERTISEMENT_FAILED")
            }
        }

    override suspend fun notifyIncomingRinging(callId: CallId): IncomingCallLocalControlResult =
        prepareNotifyIncomingRinging(callId).complete()

    override suspend fun prepareNotifyIncomingRinging(
        callId: CallId,
    ): PreparedCallOperation<IncomingCallLocalControlResult> = mutex.withLock {
        val prepared = delegate.prepareNotifyIncomingRinging(callId)
        val localState = state(prepared.localResult)
        clearIfTerminalLocked(localState)
        // complete() runs after the lock is released, so this refresh also runs outside the lock.
        prepared.afterCompletion {
            refreshPreparedContext()
        }
    }

    override suspend fun acceptIncoming(callId: CallId): IncomingCallLocalControlResult =
        prepareAcceptIncoming(callId).complete()

}
