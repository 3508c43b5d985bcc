/*
 * Names every event a call can receive, split into Local, Remote, transport, media encryption and
 * timeout cases. All events except Reset carry the CallId they concern. Only LocalStart and
 * RemoteOffer also carry the peer account and media mode.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingAccountId

/**
 * Because the interface is sealed, a when over CallEvent can be exhaustive without an else branch.
 */
sealed interface CallEvent {
    data class LocalStart(
        val callId: CallId,
        val peerAccountId: MessagingAccountId,
        val mediaMode: CallMediaMode,
    ) : CallEvent

    data class RemoteOffer(
        val callId: CallId,
        val peerAccountId: MessagingAccountId,
        val mediaMode: CallMediaMode,
    ) : CallEvent

    data class RemoteRinging(val callId: CallId) : CallEvent

    data class LocalAccept(val callId: CallId) : CallEvent

    data class RemoteAnswer(val callId: CallId) : CallEvent

    data class RemoteReject(val callId: CallId) : CallEvent

    data class LocalReject(val callId: CallId) : CallEvent

    data class LocalHangup(val callId: CallId) : CallEvent

    data class RemoteHangup(val callId: CallId) : CallEvent

    data class TimedOut(val callId: CallId) : CallEvent

    data class TransportConnected(val callId: CallId) : CallEvent

    data class TransportFailed(val callId: CallId) : CallEvent

    data class MediaE2eeReady(val callId: CallId) : CallEvent

    data class MediaE2eeFailed(val callId: CallId) : CallEvent

    data class SecurityChanged(val callId: CallId) : CallEvent

    /**
     * Reset is a single object with no CallId, so it is tied to no one call.
     */
    data object Reset : CallEvent
}
