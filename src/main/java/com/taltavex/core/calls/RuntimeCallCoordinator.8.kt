package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceBundleLookupResult
import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException

class RuntimeCallCoordinator : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    private val terminalDispositions: CallTerminalDispositionStore
    private var state: CallState
    private var activeTurnLease: TurnCredentialLease? = null
    private var incomingPeerBinding: CallPeerDeviceSetBinding? = null
    private var incomingPeerDevice: RecipientDeviceKeyBundle? = null
    private var incomingAdmittedTrustLevel: CallPeerTrustLevel? = null
    private var incomingOutboundSequence: CallSequenceCounter? = null
    private var incomingRingingSent = false
    private var incomingIceAffinity: CallIcePeerAffinity? = null

    // Checks the sender, trust, terminal state, clock and TURN lease, then applies the offer and prepares
    // media before moving the call into the ringing state.
    private suspend fun prepareRemoteOfferLocked(
        sender: MessagingDeviceAddress,
        callId: String,
        mediaMode: CallMediaMode,
        sessionDescription: String,
        inputs: PreparationInputs
    ): IncomingCallOfferResult {
        val peerAccountId = sender.accountId
        // A lookup failure becomes a rejection only when marked permanent; otherwise it is a
        // failure carrying its own code.
        val directory = when (val value = inputs.directory) {
            is RecipientDeviceBundleLookupResult.Ready -> value
            RecipientDeviceBundleLookupResult.NoActiveDevices ->
                return IncomingCallOfferResult.Rejected("NO_ACTIVE_PEER_DEVICES", true, state)
            is RecipientDeviceBundleLookupResult.Failure ->
                return if (value.permanent) IncomingCallOfferResult.Rejected(value.code, true, state)
                else IncomingCallOfferResult.Failed(value.code, true, state)
        }
        // The sender must be one of the peer's active devices, not just belong to the account.
        val senderDevice = directory.devices.firstOrNull { it.address == sender }
            ?: return IncomingCallOfferResult.Rejected("CALL_OFFER_SENDER_NOT_ACTIVE", true, state)
        val preliminaryTrust = inputs.preliminaryTrust
        if (preliminaryTrust is CallSetupTrustResult.Rejected) {
            return IncomingCallOfferResult.Rejected(
                preliminaryTrust.code,
                preliminaryTrust.permanent,
                state
            )
        }
        // Trust is re-evaluated against the fetched directory even when the preliminary result
        // allowed the peer.
        val trust = safeTrustAuthorize(peerAccountId, directory)
        val allowed = when (trust) {
            is CallSetupTrustResult.Allowed -> {
                // A peer admitted as VERIFIED_EXACT during preliminary checks must still be
                // VERIFIED_EXACT on re-authorization against the fetched directory; any lower
                // level is a permanent rejection.
                if (preliminaryTrust is CallSetupTrustResult.Allowed &&
                    preliminaryTrust.trustLevel == CallPeerTrustLevel.VERIFIED_EXACT &&
                    trust.trustLevel != CallPeerTrustLevel.VERIFIED_EXACT
                ) {
                    return IncomingCallOfferResult.Rejected(
                        "CALL_PEER_TRUST_DOWNGRADED",
                        true,
                        state
                    )
                }
                trust
            }
            is CallSetupTrustResult.Rejected -> return IncomingCallOfferResult.Rejected(
                trust.code,
                trust.permanent,
                state
            )
        }
        // Offers for calls already terminated locally are rejected before any accepted-offer side effect.
        try {
            if (terminalDispositions.isTerminal(sender, callId)) {
                return IncomingCallOfferResult.Rejected("CALL_LOCAL_TERMINAL", true, state)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Terminal checks fail closed: a read failure prevents acceptance side effects.
            return IncomingCallOfferResult.Failed("CALL_TERMINAL_READ_FAILED", true, state)
        }
        if (!admissionCurrent()) {
            return IncomingCallOfferResult.Rejected("CALL_ADMISSION_REVOKED", true, state)
        }
        if (!allowsIncomingPeer(peerAccountId)) {
            return IncomingCallOfferResult.Rejected("CALL_PRIVACY_DENIED", true, state)
        }
        // An invalid local clock is reported as non-retryable because lease usability cannot be
        // judged without it.
        val now = validNowOrNull() ?: return IncomingCallOfferResult.Failed(
            "INVALID_CALL_CLOCK",
            false,
            state
        )
        // A missing TURN result is treated as stale preparation and reported as non-retryable.
        when (val value = inputs.turn ?: TurnCredentialAcquireResult.Failed("CALL_PREPARATION_STALE", false)) {
            is TurnCredentialAcquireResult.Ready -> Unit
            is TurnCredentialAcquireResult.Failed -> return IncomingCallOfferResult.Failed(
                value.code,
                value.retryable,
                state
            )
        }
        val lease = inputs.adoptLease()
            ?: throw IllegalStateException("Required value was null.")
        // An unusable lease is closed here because it has not yet been recorded as the active
        // lease.
        if (!lease.isUsableAt(now)) {
            lease.close()
            return IncomingCallOfferResult.Failed("TURN_CREDENTIAL_NOT_USABLE", true, state)
        }
        // The lease is recorded before the offer is applied, so every later failure and
        // cancellation path runs with it already active.
        activeTurnLease = lease
        try {
            return when (val offer = safeApplyIncomingOffer(callId, mediaMode, sessionDescription, lease)) {
                IncomingWebRtcOfferResult.Applied -> {
                    when (val media = safePrepareMediaE2ee(
                        callId,
                        peerAccountId,
                        directory.devices,
                        allowed.trustLevel
                    )) {
                        MediaE2eePrepareResult.Ready -> {
                            val next = applyRequired(
                                RavenCallStateMachine.transition(
                                    state,
                                    CallEvent.RemoteOffer(
                                        callId,
                                        sender.accountId,
                                        mediaMode
                                    )
                                )
                            )
                            // A null transition means the state machine refused the remote offer
                            // in the current state, so the prepared resources are released.
                            if (next != null) {
                                setState(next)
                                // The per-call incoming fields are set only after the state change
                                // succeeds; each call gets a fresh sequence counter and starts
                                // with ringing not yet sent.
                                incomingPeerBinding = CallPeerDeviceSetBinding.capture(
                                    peerAccountId,
                                    directory.devices
                                )
                                incomingPeerDevice = senderDevice
                                incomingAdmittedTrustLevel = allowed.trustLevel
                                incomingOutboundSequence = CallSequenceCounter()
                                incomingRingingSent = false
                                incomingIceAffinity = CallIcePeerAffinity.incoming(
                                    directory.devices,
                                    sender
                                )
                                IncomingCallOfferResult.Ringing(
                                    state,
                                    allowed.trustLevel,
                                    directory.devices.map { it.address.deviceId }
                                )
                            } else {
                                cleanupCallResources(callId)
                                IncomingCallOfferResult.Failed(
                                    "CALL_STATE_REMOTE_OFFER_REJECTED",
                                    false,
                                    state
                                )
                            }
                        }
                        is MediaE2eePrepareResult.Failed -> {
                            cleanupCallResources(callId)
                            IncomingCallOfferResult.Failed(media.code, media.retryable, state)
                        }
                    }
                }
                is IncomingWebRtcOfferResult.Failed -> {
                    cleanupCallResources(callId)
                    IncomingCallOfferResult.Failed(offer.code, offer.retryable, state)
                }
            }
        } catch (error: CancellationException) {
            // Cancellation while the offer or media is being prepared still drives the call to a
            // failed state before the cancellation propagates.
            failClosedAfterCancellation(
                callId,
                CallEvent.TransportFailed(callId)
            )
            throw error
        }
    }
}
