package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class RuntimeCallCoordinator : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    private val mutex = Mutex()
    private var lifecycleToken = Any()
    private var incomingOutboundSequence: CallSequenceCounter? = null
    private var incomingRingingPending = false
    private var incomingRingingSent = false

    private lateinit var state: CallState

    // Reserves an outbound sequence number for an incoming call and builds a prepared operation
    // whose two halves re-check the call under the lock before sending or rolling back.
    private suspend fun prepareIncomingDispatchLocked(
        callId: String,
        recipient: RecipientDeviceKeyBundle,
        body: CallSignalBody,
        expectedPhase: CallPhase,
    ): PreparedCallOperation<IncomingCallLocalControlResult> {
        // A missing counter and a failed reservation are handled alike: the call is torn down and
        // no dispatch is prepared.
        val sequence = try {
            incomingOutboundSequence?.reserve()
        } catch (_: Exception) {
            null
        }
        if (sequence == null) {
            terminateAndCleanup(callId, CallEvent.TransportFailed(callId, null))
            return PreparedCallOperation(
                IncomingCallLocalControlResult.Failed("CALL_SIGNAL_SEQUENCE_UNAVAILABLE", false, state),
            )
        }
        // Captured now so both halves can check, through isPreparedCallCurrent, that the call they
        // prepared is still the current one.
        val token = lifecycleToken
        val dispatcher = newOutboundDispatcher()
        return PreparedCallOperation(
            localResult = IncomingCallLocalControlResult.Applied(state),
            completeDispatch = {
                val current = mutex.withLock {
                    isPreparedCallCurrent(callId, token) && state.phase == expectedPhase
                }
                if (!current) {
                    IncomingCallLocalControlResult.Rejected("CALL_OPERATION_STALE", currentState())
                } else {
                    // The send runs outside the mutex so the lock is not held across the network
                    // call; the phase may change meanwhile, hence the second check below.
                    val dispatch = dispatcher.send(callId, recipient, sequence, body)
                    mutex.withLock {
                        if (!isPreparedCallCurrent(callId, token)) {
                            return@withLock IncomingCallLocalControlResult.Rejected("CALL_OPERATION_STALE", state)
                        }
                        if (body == CallSignalBody.Ringing) {
                            incomingRingingPending = false
                        }
                        // If the phase moved on during the send, its result is not acted on: no
                        // ringing flag and no teardown.
                        if (state.phase != expectedPhase) {
                            return@withLock IncomingCallLocalControlResult.Applied(state)
                        }
                        when (dispatch) {
                            OutboundCallSignalDispatchResult.Sent -> {
                                if (body == CallSignalBody.Ringing) incomingRingingSent = true
                                IncomingCallLocalControlResult.Applied(state)
                            }
                            is OutboundCallSignalDispatchResult.Failed -> withContext(NonCancellable) {
                                terminateAndCleanup(callId, CallEvent.TransportFailed(callId, null))
                            }.let {
                                IncomingCallLocalControlResult.Failed(dispatch.code, false, state)
                            }
                        }
                    }
                }
            },
            rollbackAfterFailedCommit = {
                mutex.withLock {
                    if (isPreparedCallCurrent(callId, token)) {
                        if (body == CallSignalBody.Ringing) incomingRingingPending = false
                        // Teardown only if nothing has advanced the call since it was prepared.
                        if (state.phase == expectedPhase) {
                            terminateAndCleanup(callId, CallEvent.TransportFailed(callId, null))
                        }
                    }
                }
            },
        )
    }

}
