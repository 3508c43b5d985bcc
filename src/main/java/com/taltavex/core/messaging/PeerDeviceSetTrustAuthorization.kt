/*
 * Models a trust decision for a peer's device set: unverified, rejected with a code and permanence
 * flag, or verified with a time.
 */
package com.taltavex.core.messaging

sealed interface PeerDeviceSetTrustAuthorization {
    data object Unverified : PeerDeviceSetTrustAuthorization

    data class Rejected(
        val code: String,
        val permanent: Boolean,
    ) : PeerDeviceSetTrustAuthorization

    data class Verified(
        val verifiedAtEpochMillis: Long,
    ) : PeerDeviceSetTrustAuthorization
}
