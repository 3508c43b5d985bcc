/*
 * Describes how a call's media key advertisement reaches a peer's admitted devices, either by
 * answering an incoming offer's sender or by addressing an outgoing call to a peer account id.
 * Implementers must supply the call-id forms of sendIncoming, sendOutgoing and forget. The context
 * forms pass only the context's call id on to those forms. Incoming trust preparation fails with
 * an unsupported code unless it is overridden.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

interface CallMediaKeyAdvertisementTransport {
    /**
     * The default builds the context from the call id alone.
     */
    fun beginCall(callId: CallId): CallMediaKeyAdvertisementContext = CallMediaKeyAdvertisementContext(callId)

    suspend fun prepareIncomingTrust(
        context: CallMediaKeyAdvertisementContext,
        offerSender: MessagingDeviceAddress,
        admittedDeviceIds: List<Int>,
        admittedTrust: CallPeerTrustLevel
    ): IncomingCallTrustPreparationResult =
        IncomingCallTrustPreparationResult.Failed("CALL_INCOMING_TRUST_PREPARATION_UNSUPPORTED")

    /**
     * By default only context.callId is passed on, so any other context state is ignored unless
     * this overload is overridden.
     */
    suspend fun sendIncoming(
        context: CallMediaKeyAdvertisementContext,
        offerSender: MessagingDeviceAddress,
        admittedDeviceIds: List<Int>,
        admittedTrust: CallPeerTrustLevel,
        advertisement: CallSignalBody.MediaKeyAdvertisement
    ): AutomaticMediaKeyDispatchResult = sendIncoming(
        context.callId,
        offerSender,
        admittedDeviceIds,
        admittedTrust,
        advertisement
    )

    suspend fun sendIncoming(
        callId: CallId,
        offerSender: MessagingDeviceAddress,
        admittedDeviceIds: List<Int>,
        admittedTrust: CallPeerTrustLevel,
        advertisement: CallSignalBody.MediaKeyAdvertisement
    ): AutomaticMediaKeyDispatchResult

    /**
     * Like the send overloads, the default drops everything in the context except its call id.
     */
    fun forget(context: CallMediaKeyAdvertisementContext) {
        forget(context.callId)
    }

    fun forget(callId: CallId)

    /**
     * Outgoing calls name the peer by account id, whereas incoming calls name the offer sender's
     * device address.
     */
    suspend fun sendOutgoing(
        context: CallMediaKeyAdvertisementContext,
        peerAccountId: String,
        admittedDeviceIds: List<Int>,
        admittedTrust: CallPeerTrustLevel,
        advertisement: CallSignalBody.MediaKeyAdvertisement
    ): AutomaticMediaKeyDispatchResult = sendOutgoing(
        context.callId,
        peerAccountId,
        admittedDeviceIds,
        admittedTrust,
        advertisement
    )

    suspend fun sendOutgoing(
        callId: CallId,
        peerAccountId: String,
        admittedDeviceIds: List<Int>,
        admittedTrust: CallPeerTrustLevel,
        advertisement: CallSignalBody.MediaKeyAdvertisement
    ): AutomaticMediaKeyDispatchResult
}
