/*
 * Holds an account's device addresses in a read-only copy, and its string form shows only their
 * count.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.Collections

class ConferenceInviteTargets internal constructor(
    internal val owner: Any,
    val accountId: String,
    addresses: List<MessagingDeviceAddress>,
) {
    val addresses: List<MessagingDeviceAddress>

    init {
        // Copying first keeps later edits to the caller's list from showing through.
        this.addresses = Collections.unmodifiableList(addresses.toList())
    }

    override fun toString(): String = "ConferenceInviteTargets([REDACTED], devices=${addresses.size})"
}
