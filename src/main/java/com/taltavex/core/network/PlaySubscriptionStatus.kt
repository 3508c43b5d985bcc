/*
 * Subscription state with optional expiry and verification times in epoch milliseconds. toString
 * shows only state and active.
 */
package com.taltavex.core.network

class PlaySubscriptionStatus(
    val active: Boolean,
    val state: String,
    val expiresAtEpochMillis: Long?,
    val verifiedAtEpochMillis: Long?,
    val autoRenew: Boolean,
    val testPurchase: Boolean,
) {
    override fun toString(): String = "PlaySubscriptionStatus(state=$state, active=$active)"
}
