/*
 * Pairs a device address with an epoch number.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress

data class GroupRecipientEpoch(val address: MessagingDeviceAddress, val epoch: Long) {
    override fun toString() = "GroupRecipientEpoch(address=$address, epoch=$epoch)"
}
