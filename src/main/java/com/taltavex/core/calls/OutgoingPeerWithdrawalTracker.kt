/*
 * Tracks which of one account's admitted peer devices may still take part in an outgoing call,
 * first while devices withdraw and then once one is selected. Before selection, control and ICE
 * are accepted from any admitted device that has not withdrawn. After select succeeds, only the
 * selected device is accepted, and withdrawals from other devices are rejected as the wrong
 * device. Instances come only from the companion factories, which reject empty or duplicate lists.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.MessagingDeviceAddress

class OutgoingPeerWithdrawalTracker private constructor(
    admitted: Set<MessagingDeviceAddress>,
) {
    private val admittedDevices = admitted.toSet()
    /**
     * Holds only admitted devices, because withdraw checks admission first, and a repeated
     * withdrawal does not grow the set, so its size never exceeds admittedDevices.
     */
    private val withdrawnDevices = linkedSetOf<MessagingDeviceAddress>()
    private var selectedDevice: MessagingDeviceAddress? = null

    init {
        require(admittedDevices.isNotEmpty()) {
            "Outgoing call requires at least one admitted peer device"
        }
        require(admittedDevices.all { it.accountId == admittedDevices.first().accountId }) {
            "Outgoing peer withdrawal tracker cannot span accounts"
        }
    }

    fun admittedCount(): Int = admittedDevices.size

    fun hasWithdrawals(): Boolean = withdrawnDevices.isNotEmpty()

    fun selectedOrNull(): MessagingDeviceAddress? = selectedDevice

    /**
     * Once a device is selected, only that device counts; otherwise, for example, 3 admitted minus
     * 1 withdrawn gives 2.
     */
    fun remainingEligibleCount(): Int =
        if (selectedDevice != null) 1 else admittedDevices.size - withdrawnDevices.size

    fun isAdmitted(device: MessagingDeviceAddress): Boolean = device in admittedDevices

    fun isAllowedAfterSelection(device: MessagingDeviceAddress): Boolean = selectedDevice == device

    fun isEligibleBeforeSelection(device: MessagingDeviceAddress): Boolean =
        selectedDevice == null && device in admittedDevices && device !in withdrawnDevices

    fun isAllowedControlOrIce(device: MessagingDeviceAddress): Boolean {
        val selected = selectedDevice
        return if (selected != null) selected == device else isEligibleBeforeSelection(device)
    }

    /**
     * Selection happens once: selecting the same device again returns true, any other device
     * returns false, and a withdrawn or unadmitted device cannot be chosen.
     */
    fun select(device: MessagingDeviceAddress): Boolean {
        val selected = selectedDevice
        if (selected != null) return selected == device
        if (!isEligibleBeforeSelection(device)) return false
        selectedDevice = device
        return true
    }

    fun withdraw(device: MessagingDeviceAddress): OutgoingPeerWithdrawalDecision {
        if (device !in admittedDevices) return OutgoingPeerWithdrawalDecision.RejectWrongDevice
        val selected = selectedDevice
        if (selected != null) {
            return if (selected == device) {
                OutgoingPeerWithdrawalDecision.TerminateSelectedPeer
            } else {
                OutgoingPeerWithdrawalDecision.RejectWrongDevice
            }
        }
        withdrawnDevices += device
        // Terminates only when every admitted device has withdrawn, for example on the second
        // distinct withdrawal when two devices were admitted.
        return if (withdrawnDevices.size == admittedDevices.size) {
            OutgoingPeerWithdrawalDecision.TerminateAllWithdrawn
        } else {
            OutgoingPeerWithdrawalDecision.ContinueWaiting
        }
    }

    companion object {
        fun from(devices: List<RecipientDeviceKeyBundle>): OutgoingPeerWithdrawalTracker =
            fromAddresses(devices.map { it.address })

        fun fromAddresses(addresses: List<MessagingDeviceAddress>): OutgoingPeerWithdrawalTracker {
            require(addresses.isNotEmpty()) { "Outgoing call requires at least one peer device" }
            // Checked here because toSet would otherwise merge duplicates silently before the
            // constructor sees them.
            require(addresses.distinct().size == addresses.size) {
                "Duplicate outgoing peer device"
            }
            return OutgoingPeerWithdrawalTracker(addresses.toSet())
        }
    }
}
