/*
 * Computes call-state transitions as a pure function: transition takes the current CallState and
 * one CallEvent and returns Applied with the next state, NoOp with the unchanged state, or
 * Rejected with the unchanged state and a reason. The checks run in a fixed order: Reset first,
 * then the IDLE start events, then a call-id match, then the TERMINATED phase, then end events
 * that apply in any live phase, and last the per-phase table. Outgoing calls go OUTGOING_DIALING,
 * optionally OUTGOING_RINGING, then NEGOTIATING, SECURING_MEDIA and ACTIVE, while incoming calls
 * start at INCOMING_RINGING and join at NEGOTIATING.
 */
package com.taltavex.core.calls

object RavenCallStateMachine {
    fun transition(
        state: CallState,
        event: CallEvent,
    ): CallTransitionResult =
        if (event is CallEvent.Reset) {
            // Reset is accepted only from TERMINATED and replaces everything with a default
            // CallState(), dropping call id, peer and end reason; from any other phase, IDLE
            // included, it is rejected.
            if (state.phase == CallPhase.TERMINATED) {
                CallTransitionResult.Applied(CallState())
            } else {
                CallTransitionResult.Rejected(state, CallTransitionRejection.ILLEGAL_TRANSITION)
            }
        } else if (state.phase == CallPhase.IDLE) {
            // No call id is checked in IDLE because the state holds no call yet; the starting
            // event supplies callId, peer and media mode, and every later copy keeps them.
            when (event) {
                is CallEvent.LocalStart ->
                    CallTransitionResult.Applied(
                        CallState(
                            phase = CallPhase.OUTGOING_DIALING,
                            callId = event.callId,
                            peerAccountId = event.peerAccountId,
                            mediaMode = event.mediaMode,
                        ),
                    )
                is CallEvent.RemoteOffer ->
                    CallTransitionResult.Applied(
                        CallState(
                            phase = CallPhase.INCOMING_RINGING,
                            callId = event.callId,
                            peerAccountId = event.peerAccountId,
                            mediaMode = event.mediaMode,
                        ),
                    )
                else -> CallTransitionResult.Rejected(state, CallTransitionRejection.ILLEGAL_TRANSITION)
            }
        } else {
            // callIdOrNull yields null only for Reset, and that case returns Rejected from the
            // whole function rather than from this branch.
            val eventCallId =
                callIdOrNull(event)
                    ?: return CallTransitionResult.Rejected(state, CallTransitionRejection.ILLEGAL_TRANSITION)
            // Events for another call never change state, e.g. a state in NEGOTIATING for call A
            // given TransportConnected for call B yields WRONG_CALL, while the same event for A
            // moves to SECURING_MEDIA.
            if (eventCallId != state.callId) {
                CallTransitionResult.Rejected(state, CallTransitionRejection.WRONG_CALL)
            } else if (state.phase == CallPhase.TERMINATED) {
                // After termination, repeated end events are NoOp so late hangups, failures or
                // rejects for the same call are absorbed; anything else, including a LocalStart
                // reusing the same id, is rejected.
                when (event) {
                    is CallEvent.LocalHangup,
                    is CallEvent.RemoteHangup,
                    is CallEvent.SecurityChanged,
                    is CallEvent.TransportFailed,
                    is CallEvent.MediaE2eeFailed,
                    is CallEvent.TimedOut,
                    is CallEvent.RemoteReject,
                    is CallEvent.LocalReject,
                    -> CallTransitionResult.NoOp(state)
                    else -> CallTransitionResult.Rejected(state, CallTransitionRejection.ILLEGAL_TRANSITION)
                }
            } else {
                // Security, transport, media-encryption, timeout and hangup events end the call
                // from any live phase before the phase table is consulted, each recording its own
                // CallEndReason.
                when (event) {
                    is CallEvent.SecurityChanged -> terminate(state, CallEndReason.SECURITY_CHANGED)
                    is CallEvent.TransportFailed -> terminate(state, CallEndReason.TRANSPORT_FAILED)
                    is CallEvent.MediaE2eeFailed -> terminate(state, CallEndReason.MEDIA_SECURITY_FAILED)
                    is CallEvent.TimedOut -> terminate(state, CallEndReason.TIMEOUT)
                    is CallEvent.LocalHangup -> terminate(state, CallEndReason.LOCAL_HANGUP)
                    is CallEvent.RemoteHangup -> terminate(state, CallEndReason.REMOTE_HANGUP)
                    else ->
                        when (state.phase) {
                            // RemoteAnswer may arrive with no RemoteRinging before it, which skips
                            // OUTGOING_RINGING.
                            CallPhase.OUTGOING_DIALING ->
                                when (event) {
                                    is CallEvent.RemoteRinging -> applyPhase(state, CallPhase.OUTGOING_RINGING)
                                    is CallEvent.RemoteAnswer -> applyPhase(state, CallPhase.NEGOTIATING)
                                    is CallEvent.RemoteReject -> terminate(state, CallEndReason.REJECTED)
                                    else -> reject(state)
                                }
                            // A repeated RemoteRinging is NoOp rather than rejected.
                            CallPhase.OUTGOING_RINGING ->
                                when (event) {
                                    is CallEvent.RemoteRinging -> CallTransitionResult.NoOp(state)
                                    is CallEvent.RemoteAnswer -> applyPhase(state, CallPhase.NEGOTIATING)
                                    is CallEvent.RemoteReject -> terminate(state, CallEndReason.REJECTED)
                                    else -> reject(state)
                                }
                            // Only local accept or reject move an incoming call; LocalReject ends
                            // it with REJECTED, the same reason RemoteReject gives an outgoing
                            // call.
                            CallPhase.INCOMING_RINGING ->
                                when (event) {
                                    is CallEvent.LocalAccept -> applyPhase(state, CallPhase.NEGOTIATING)
                                    is CallEvent.LocalReject -> terminate(state, CallEndReason.REJECTED)
                                    else -> reject(state)
                                }
                            CallPhase.NEGOTIATING ->
                                when (event) {
                                    is CallEvent.TransportConnected -> applyPhase(state, CallPhase.SECURING_MEDIA)
                                    else -> reject(state)
                                }
                            // A late or repeated TransportConnected is tolerated here and in
                            // ACTIVE, and ACTIVE is reached only through MediaE2eeReady.
                            CallPhase.SECURING_MEDIA ->
                                when (event) {
                                    is CallEvent.TransportConnected -> CallTransitionResult.NoOp(state)
                                    is CallEvent.MediaE2eeReady -> applyPhase(state, CallPhase.ACTIVE)
                                    else -> reject(state)
                                }
                            CallPhase.ACTIVE ->
                                when (event) {
                                    is CallEvent.TransportConnected, is CallEvent.MediaE2eeReady -> CallTransitionResult.NoOp(state)
                                    else -> reject(state)
                                }
                            // IDLE and TERMINATED are routed to earlier branches, so this arm only
                            // makes the when exhaustive.
                            CallPhase.IDLE, CallPhase.TERMINATED -> error("Handled above")
                        }
                }
            }
        }

    /**
     * Changes just the phase; callId, peer, media mode and endReason are carried over by copy.
     */
    private fun applyPhase(
        state: CallState,
        phase: CallPhase,
    ) = CallTransitionResult.Applied(state.copy(phase = phase))

    /**
     * Sets TERMINATED and the reason in one copy, so a state ended here always has an endReason.
     */
    private fun terminate(
        state: CallState,
        reason: CallEndReason,
    ) = CallTransitionResult.Applied(state.copy(phase = CallPhase.TERMINATED, endReason = reason))

    private fun reject(state: CallState) = CallTransitionResult.Rejected(state, CallTransitionRejection.ILLEGAL_TRANSITION)

    private fun callIdOrNull(event: CallEvent): CallId? =
        when (event) {
            is CallEvent.LocalStart -> event.callId
            is CallEvent.RemoteOffer -> event.callId
            is CallEvent.RemoteRinging -> event.callId
            is CallEvent.LocalAccept -> event.callId
            is CallEvent.LocalReject -> event.callId
            is CallEvent.RemoteAnswer -> event.callId
            is CallEvent.RemoteReject -> event.callId
            is CallEvent.TransportConnected -> event.callId
            is CallEvent.MediaE2eeReady -> event.callId
            is CallEvent.MediaE2eeFailed -> event.callId
            is CallEvent.LocalHangup -> event.callId
            is CallEvent.RemoteHangup -> event.callId
            is CallEvent.SecurityChanged -> event.callId
            is CallEvent.TransportFailed -> event.callId
            is CallEvent.TimedOut -> event.callId
            // Reset is matched as a singleton object and carries no call id.
            CallEvent.Reset -> null
        }
}
