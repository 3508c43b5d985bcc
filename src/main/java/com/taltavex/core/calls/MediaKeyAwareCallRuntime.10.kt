package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every delegate call is serialized through the injected mutex, which other components may share.
 */
internal class MediaKeyAwareCallRuntime(
    private val delegate: MediaKeyCallRuntimeDelegate,
    private val mutex: Mutex,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime {

    override suspend fun onRemoteHangup(callId: String): CallCoordinatorEventResult =
        mutex.withLock {
            // Clearing within the same lock hold stops any other call on this runtime from seeing
            // a terminal call whose state has not been cleared yet.
            delegate.onRemoteHangup(callId).also { result -> clearIfTerminalLocked(result.state()) }
        }

    override suspend fun onRemoteHangup(
        sender: MessagingDeviceAddress,
        callId: String,
    ): CallCoordinatorEventResult =
        mutex.withLock {
            delegate.onRemoteHangup(sender, callId).also { result -> clearIfTerminalLocked(result.state()) }
        }

    override suspend fun onRemoteIceCandidate(
        sender: MessagingDeviceAddress,
        callId: String,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult = mutex.withLock { delegate.onRemoteIceCandidate(sender, callId, candidate) }

    override suspend fun onLocalIceCandidate(
        callId: String,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult {
        val operation = prepareLocalIceCandidate(callId, candidate)
        // complete() runs after withLock has returned, so the operation finishes without holding
        // the mutex, which is not reentrant.
        return operation.complete()
    }

    // The operation is prepared under the lock; the prepared context is refreshed once it completes.
    suspend fun prepareLocalIceCandidate(
        callId: String,
        candidate: CallSignalBody.IceCandidate,
    ): PreparedCallOperation<CallIceRuntimeResult> =
        mutex.withLock {
            delegate.prepareLocalIceCandidate(callId, candidate).afterCompletion { refreshPreparedContext() }
        }
}
