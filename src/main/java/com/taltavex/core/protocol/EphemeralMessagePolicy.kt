/*
 * Holds a message's send and expiry times plus an optional one-view reference, and rejects at
 * construction any lifetime other than the fixed allowed durations.
 */
package com.taltavex.core.protocol

class EphemeralMessagePolicy(
    val sentAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
    val oneViewRef: EphemeralOneViewReference? = null,
) {
    init {
        require(sentAtEpochMillis > 0L && expiresAtEpochMillis > sentAtEpochMillis)
        // Lifetime must be exactly one hour, one day or seven days
        require(expiresAtEpochMillis - sentAtEpochMillis in setOf(3_600_000L, 86_400_000L, 604_800_000L))
    }

    /**
     * The copy gets its own reference, so closing either one leaves the other's secret intact.
     */
    internal fun copyForOwner(): EphemeralMessagePolicy =
        EphemeralMessagePolicy(sentAtEpochMillis, expiresAtEpochMillis, oneViewRef?.copyForOwner())

    override fun toString(): String = "EphemeralMessagePolicy([REDACTED])"
}
