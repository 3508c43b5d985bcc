/*
 * Immutable call and sharing settings whose defaults accept calls from anyone, share presence and
 * read receipts, and start with empty peer collections.
 */
package com.taltavex.core.messaging

/**
 * Small local-only privacy policy model.
 */
data class LocalPrivacyPolicy(
    val incomingCalls: IncomingCallAudience = IncomingCallAudience.ANYONE,
    val sharePresence: Boolean = true,
    val shareReadReceipts: Boolean = true,
    val approvedCallers: Set<String> = emptySet(),
    val blockedPeers: Set<String> = emptySet(),
    val pendingCallRequests: List<String> = emptyList(),
) {
    /**
     * Shows only the call audience, so the peer sets and sharing flags stay out of logs.
     */
    override fun toString(): String {
        return "LocalPrivacyPolicy($incomingCalls, [REDACTED])"
    }
}
