/*
 * Groups a peer account's per-device verification challenges with an optional directory revision.
 */
package com.taltavex.core.messaging

data class PeerVerificationChallenge(
    val peerAccountId: String,
    val directoryRevision: String?,
    val devices: List<PeerDeviceVerificationChallenge>
)
