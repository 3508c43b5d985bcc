/*
 * Trust level recorded for a call peer.
 */
package com.taltavex.core.calls

enum class CallPeerTrustLevel {
    UNVERIFIED,
    VERIFIED_EXACT
}
