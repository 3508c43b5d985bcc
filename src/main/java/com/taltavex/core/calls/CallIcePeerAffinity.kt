package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.MessagingDeviceAddress

/**
 * Restricts which peer devices of one account ICE candidates are accepted from and sent to.
 */
class CallIcePeerAffinity private constructor(
    private val allowedPeers: List<RecipientDeviceKeyBundle>,
    private var selectedPeer: RecipientDeviceKeyBundle?,
    private val outgoing: Boolean,
) {
    init {
        // All devices must belong to one account, with device ids unique and ascending.
        require(allowedPeers.isNotEmpty()) { "ICE peer affinity requires at least one peer device" }
        val account = allowedPeers.first().address.accountId
        require(allowedPeers.all { it.address.accountId == account }) { "ICE peer affinity cannot span peer accounts" }
        val devices = allowedPeers.map { it.address.deviceId }
        require(devices.distinct().size == devices.size && devices == devices.sorted()) {
            "ICE peer affinity requires a canonical unique device set"
        }
        selectedPeer?.let { require(allowedPeers.any { candidate -> candidate.address == it.address }) { "Selected ICE peer must belong to the admitted set" } }
        // An incoming call is always pinned, so only outgoing calls can buffer.
        require(outgoing || selectedPeer != null) { "Incoming ICE affinity must be pinned to the OFFER sender" }
    }

    /**
     * Decides how a remote candidate from [sender] is handled. On an outgoing call with no device selected yet,
     * candidates from admitted devices are buffered until an answer selects one.
     */
    fun remoteDecision(sender: MessagingDeviceAddress): RemoteIceAffinityDecision = when {
        // Unknown senders are rejected before the selection is checked; once a device is selected,
        // every other device is rejected.
        allowedPeers.none { it.address == sender } -> RemoteIceAffinityDecision.Reject
        selectedPeer?.address == sender -> RemoteIceAffinityDecision.Apply
        selectedPeer != null -> RemoteIceAffinityDecision.Reject
        outgoing -> RemoteIceAffinityDecision.BufferUntilAnswer
        else -> RemoteIceAffinityDecision.Reject
    }

    /** Idempotently lets an answering device choose one admitted device for a multi-device outgoing call. */
    fun selectOutgoingPeer(sender: MessagingDeviceAddress): Boolean {
        // An incoming call only confirms its pinned OFFER sender.
        if (!outgoing) return selectedPeer?.address == sender
        val candidate = allowedPeers.firstOrNull { it.address == sender } ?: return false
        val existing = selectedPeer
        // The first answering device wins; repeating it returns true, any other returns false.
        if (existing != null) return existing.address == sender
        selectedPeer = candidate
        return true
    }

    /**
     * Before a device is selected, candidates go to every admitted device.
     */
    fun localRecipients(): List<RecipientDeviceKeyBundle> = selectedPeer?.let { listOf(it) } ?: allowedPeers
    fun selectedAddress(): MessagingDeviceAddress? = selectedPeer?.address

    companion object {
        fun outgoing(exactPeerDevices: List<RecipientDeviceKeyBundle>): CallIcePeerAffinity =
            CallIcePeerAffinity(exactPeerDevices.toList(), null, outgoing = true)

        fun incoming(exactPeerDevices: List<RecipientDeviceKeyBundle>, offerSender: MessagingDeviceAddress): CallIcePeerAffinity {
            val selected = exactPeerDevices.firstOrNull { it.address == offerSender }
            require(selected != null) { "OFFER sender is not in the admitted ICE device set" }
            return CallIcePeerAffinity(exactPeerDevices.toList(), selected, outgoing = false)
        }
    }
}
