package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceBundleLookupResult
import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.MessagingDeviceAddress

class RuntimeCallCoordinator : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    var state: CallState = CallState.Idle
        private set

    private var outgoingPeerDevices: List<RecipientDeviceKeyBundle> = emptyList()
    private var outgoingPeerBinding: CallPeerDeviceSetBinding? = null
    private var outgoingAdmittedTrustLevel: CallPeerTrustLevel? = null
    private var outgoingIceAffinity: CallIcePeerAffinity? = null
    private var incomingIceAffinity: CallIcePeerAffinity? = null
    private var outgoingOutboundSequence: CallSequenceCounter? = null
    private var incomingOutboundSequence: CallSequenceCounter? = null
    private var preparation: PreparationTicket? = null

    private enum class PreparationKind { OUTGOING, OFFER, ACCEPT, ANSWER }

    // Returns null while the outgoing selection is still valid; otherwise ends the call and returns the failure code.
    private suspend fun revalidateOutgoingSelection(callId: String, sender: MessagingDeviceAddress, directory: RecipientDeviceBundleLookupResult): String? {
        // Missing outgoing context returns a code without terminating the call.
        val peerAccountId = state.peerAccountId ?: return "CALL_OUTGOING_CONTEXT_MISSING"
        val binding = outgoingPeerBinding ?: return "CALL_OUTGOING_CONTEXT_MISSING"
        val admittedTrust = outgoingAdmittedTrustLevel ?: return "CALL_OUTGOING_CONTEXT_MISSING"
        // The answering device must belong to the peer account and be one of the devices the call
        // was placed to. Any other device ends the call as a security change.
        if (sender.accountId != peerAccountId || outgoingPeerDevices.none { it.address == sender }) {
            terminateAndCleanup(callId, CallEvent.SecurityChanged(callId))
            return "CALL_ANSWER_DEVICE_NOT_ADMITTED"
        }
        return when (directory) {
            is RecipientDeviceBundleLookupResult.Ready -> when (val trust = safeTrustAuthorize(peerAccountId, directory)) {
                is CallSetupTrustResult.Allowed -> if (
                    admittedTrust == CallPeerTrustLevel.VERIFIED_EXACT &&
                    trust.trustLevel != CallPeerTrustLevel.VERIFIED_EXACT
                ) {
                    // Downgrade is only checked when the call was admitted as VERIFIED_EXACT.
                    // Lower admitted levels accept any allowed trust.
                    terminateAndCleanup(callId, CallEvent.SecurityChanged(callId))
                    "CALL_PEER_TRUST_DOWNGRADED"
                } else {
                    // An exception from the binding check counts as a mismatch, so a check that
                    // fails ends the call instead of throwing.
                    val matches = try {
                        binding.matches(peerAccountId, directory.devices)
                    } catch (e: Exception) {
                        false
                    }
                    if (!matches || directory.devices.none { it.address == sender }) {
                        terminateAndCleanup(callId, CallEvent.SecurityChanged(callId))
                        "CALL_PEER_DEVICE_SET_CHANGED"
                    } else {
                        null
                    }
                }
                is CallSetupTrustResult.Rejected -> {
                    // Permanent rejections end the call as a security change, and transient ones
                    // as a transport failure.
                    terminateAndCleanup(callId, if (trust.permanent) CallEvent.SecurityChanged(callId) else CallEvent.TransportFailed(callId))
                    trust.code
                }
            }
            // A peer with no active devices is treated as a changed device set.
            RecipientDeviceBundleLookupResult.NoActiveDevices -> {
                terminateAndCleanup(callId, CallEvent.SecurityChanged(callId))
                "CALL_PEER_DEVICE_SET_CHANGED"
            }
            is RecipientDeviceBundleLookupResult.Failure -> {
                terminateAndCleanup(callId, if (directory.permanent) CallEvent.SecurityChanged(callId) else CallEvent.TransportFailed(callId))
                directory.code
            }
        }
    }

    private fun isRemoteControlSenderAllowed(sender: MessagingDeviceAddress): Boolean {
        val current = preparation
        // During offer preparation only the exact offering device is accepted, and the state's
        // peer account is not checked.
        if (current?.kind == PreparationKind.OFFER) return current.sender == sender
        val peerAccountId = state.peerAccountId
        if (peerAccountId == null || peerAccountId != sender.accountId) return false
        val affinity = activeIceAffinity() ?: return false
        return affinity.remoteDecision(sender) != RemoteIceAffinityDecision.Reject
    }

    /**
     * When both affinities exist, the incoming one wins.
     */
    private fun activeIceAffinity(): CallIcePeerAffinity? = incomingIceAffinity ?: outgoingIceAffinity

    private fun activeOutboundSequence(): CallSequenceCounter? = incomingOutboundSequence ?: outgoingOutboundSequence

    private fun canApplyRemoteIceNow(phase: CallPhase): Boolean = when (phase) {
        CallPhase.INCOMING_RINGING,
        CallPhase.NEGOTIATING,
        CallPhase.SECURING_MEDIA,
        CallPhase.ACTIVE -> true
        else -> false
    }

}
