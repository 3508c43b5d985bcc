/*
 * Holds a call's two participants in sorted order with the media mode. create sorts the local and
 * remote addresses, init checks that order and that the accounts differ, and other gives the
 * counterpart of a local address.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

/**
 * Pair of call participants in canonical order: [first] sorts before [second], and the two
 * belong to different accounts.
 */
data class ConferenceCallAnchor private constructor(
    val callId: CallId,
    val first: MessagingDeviceAddress,
    val second: MessagingDeviceAddress,
    val mediaMode: CallMediaMode,
) {
    /**
     * Throws IllegalArgumentException when the pair is not strictly ascending or both addresses
     * share an account.
     */
    init {
        require(
            compareConferenceAddresses(first, second) < 0 &&
                first.accountId != second.accountId
        )
    }

    /**
     * Matches by equality, so an address that is neither participant throws IllegalStateException.
     */
    fun other(local: MessagingDeviceAddress): MessagingDeviceAddress =
        when (local) {
            first -> second
            second -> first
            else -> error("CONFERENCE_ANCHOR_LOCAL_MISMATCH")
        }

    /**
     * Prints only the media mode, leaving out the call id and both addresses.
     */
    override fun toString(): String = "ConferenceCallAnchor([REDACTED], $mediaMode)"

    companion object {
        fun create(
            callId: CallId,
            local: MessagingDeviceAddress,
            remote: MessagingDeviceAddress,
            mode: CallMediaMode,
        ): ConferenceCallAnchor {
            // A zero compare result puts remote first, and init then rejects the pair unless that
            // order is strictly ascending.
            val firstLocal = compareConferenceAddresses(local, remote) < 0
            val canonicallyFirst = if (firstLocal) local else remote
            val canonicallySecond = if (firstLocal) remote else local
            return ConferenceCallAnchor(
                callId = callId,
                first = canonicallyFirst,
                second = canonicallySecond,
                mediaMode = mode,
            )
        }
    }
}
