package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress

/** Owner-bound, defensively copied set of device addresses to invite. */
class GroupChatInviteTargets internal constructor(
    internal val owner: Any,
    val accountId: String,
    addresses: List<MessagingDeviceAddress>,
) {
    /**
     * Copied on construction, so later changes to the caller's list leave these targets unchanged.
     */
    val addresses: List<MessagingDeviceAddress> = addresses.toList()

    override fun toString(): String = "GroupChatInviteTargets([REDACTED], devices=${addresses.size})"
}
