package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceBundleLookupResult
import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.MessagingDeviceAddress

/**
 * Runs outgoing call setup and also serves incoming offers and ICE; a non-null
 * selectedRemoteDevice limits signaling to that one device.
 */
class RuntimeCallCoordinator(
    internal val signalingProtector: CallSignalingProtector,
    private val selectedRemoteDevice: MessagingDeviceAddress? = null
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    internal lateinit var state: CallState
    private lateinit var outgoingOutboundSequence: CallSequenceCounter
    private lateinit var outgoingIceAffinity: CallIcePeerAffinity
    private val pendingRemoteIce = PendingRemoteIceBuffer()
    private var activeTurnLease: TurnCredentialLease? = null
    private lateinit var outgoingPeerBinding: CallPeerDeviceSetBinding
    private lateinit var outgoingPeerDevices: List<RecipientDeviceKeyBundle>
    private lateinit var outgoingAdmittedTrustLevel: CallPeerTrustLevel
    private lateinit var lifecycleToken: Any

    private suspend fun prepareStartOutgoingLocked(
        peerAccountId: String,
        mediaMode: CallMediaMode,
        ticket: PreparationTicket,
        inputs: PreparationInputs,
        defer: (PreparedCallOperation<OutgoingCallStartResult>) -> Unit
    ): OutgoingCallStartResult {
        // Only the resolved active bundle set is accepted for the call peer.
        val ready = when (val directory = inputs.directory) {
            is RecipientDeviceBundleLookupResult.Ready -> directory
            RecipientDeviceBundleLookupResult.NoActiveDevices ->
                return OutgoingCallStartResult.Rejected("NO_ACTIVE_PEER_DEVICES", false)
            is RecipientDeviceBundleLookupResult.Failure ->
                return OutgoingCallStartResult.Rejected(directory.code, directory.permanent)
        }
        val preliminaryTrust = inputs.preliminaryTrust
        // A preliminary rejection ends the start before the full trust check runs.
        preliminaryTrust?.let { if (it is CallSetupTrustResult.Rejected) return OutgoingCallStartResult.Rejected(it.code, it.permanent) }
        val trust = when (val result = safeTrustAuthorize(peerAccountId, ready)) {
            is CallSetupTrustResult.Allowed -> result
            is CallSetupTrustResult.Rejected -> return OutgoingCallStartResult.Rejected(result.code, result.permanent)
        }
        // A peer that passed the preliminary check as VERIFIED_EXACT but authorizes lower now is
        // rejected permanently, not started at the weaker level.
        if (
            (inputs.preliminaryTrust as? CallSetupTrustResult.Allowed)?.trustLevel == CallPeerTrustLevel.VERIFIED_EXACT &&
            trust.trustLevel != CallPeerTrustLevel.VERIFIED_EXACT
        ) {
            return OutgoingCallStartResult.Rejected("CALL_PEER_TRUST_DOWNGRADED", permanent = true)
        }
        // Admission revoked during the trust step rejects the start.
        if (!admissionCurrent()) {
            return OutgoingCallStartResult.Rejected(code = "CALL_ADMISSION_REVOKED", permanent = true)
        }
        // With no selection every active device is targeted; a selection absent from the active
        // set leaves this empty.
        val selectedDevices = selectedRemoteDevice?.let { selected ->
            ready.devices.filter { device -> device.address == selected }
        } ?: ready.devices
        if (selectedDevices.isEmpty()) return OutgoingCallStartResult.Rejected("CALL_SELECTED_DEVICE_NOT_ACTIVE", true)
        val callId = checkNotNull(ticket.snapshot.callId)
        val now = validNowOrNull() ?: return OutgoingCallStartResult.Failed("INVALID_CALL_CLOCK", false, state)
        // A missing TURN result is treated as stale preparation and is not retryable.
        val turnAcquisition = inputs.turn ?: TurnCredentialAcquireResult.Failed("CALL_PREPARATION_STALE", false)
        val lease = when (turnAcquisition) {
            is TurnCredentialAcquireResult.Ready -> checkNotNull(inputs.adoptLease())
            is TurnCredentialAcquireResult.Failed ->
                return OutgoingCallStartResult.Failed(turnAcquisition.code, turnAcquisition.retryable, state)
        }
        // The lease is not yet stored in activeTurnLease, so it must be closed here or it stays
        // open.
        if (!lease.isUsableAt(now)) {
            lease.close()
            return OutgoingCallStartResult.Failed("TURN_CREDENTIAL_NOT_USABLE", true, state)
        }
        // From here on, failures go through terminateAndCleanup instead of closing the lease
        // directly.
        activeTurnLease = lease
        (signalingProtector as? CallWireDispatchOrder)?.beginOutgoing(callId)

        val offer = safeCreateOffer(callId, mediaMode, lease)
        val sdp = when (offer) {
            is WebRtcOutgoingOfferResult.Ready -> offer.sessionDescription
            is WebRtcOutgoingOfferResult.Failed -> {
                terminateAndCleanup(
                    callId,
                    CallEvent.TransportFailed(callId = callId, reasonCode = null)
                )
                return OutgoingCallStartResult.Failed(offer.code, offer.retryable, state)
            }
        }
        // Media keys are prepared for every active peer device once the offer exists.
        when (val media = safePrepareMediaE2ee(callId, peerAccountId, ready.devices, trust.trustLevel)) {
            MediaE2eePrepareResult.Ready -> Unit
            is MediaE2eePrepareResult.Failed -> {
                terminateAndCleanup(
                    callId,
                    CallEvent.TransportFailed(callId = callId, reasonCode = null)
                )
                return OutgoingCallStartResult.Failed(media.code, media.retryable, state)
            }
        }
        // The peer binding, signaled devices and admitted trust are recorded
        // before the offer send is handed to the caller.
        val ticketToken = lifecycleToken
        outgoingPeerBinding = CallPeerDeviceSetBinding.capture(peerAccountId, ready.devices)
        outgoingPeerDevices = selectedDevices.toList()
        outgoingAdmittedTrustLevel = trust.trustLevel
        outgoingIceAffinity = CallIcePeerAffinity.outgoing(selectedDevices)
        // The offer uses seq 1, so counting starts past it plus one per selected device: two
        // devices give 3.
        outgoingOutboundSequence = CallSequenceCounter(selectedDevices.size + 1L)
        // Remote ICE buffered before this start is dropped.
        pendingRemoteIce.clear()
        val started = OutgoingCallStartResult.Started(
            snapshot = state,
            peerTrustLevel = trust.trustLevel,
            recipientDeviceIds = ready.devices.map { it.address.deviceId }
        )
        val dispatcher =
            newOutboundDispatcher()
        // The send and its compensation run later, through the caller's defer hook.
        defer(
            PreparedCallOperation(
                result = started,
                operation = {
                    dispatcher.sendOffer(
                        callId = callId,
                        seq = 1L,
                        mediaMode = mediaMode,
                        sdp = sdp,
                        targetDevices = selectedDevices
                    )
                },
                compensate = { cancelPreparedCall(callId, ticketToken) }
            )
        )
        // The offer has not been sent yet; sending happens only when the deferred operation runs.
        return started
    }
}
