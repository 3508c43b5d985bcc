/*
 * Immutable subscription screen state, defaulting to not busy, LOADING, no price or status, and
 * unconfigured.
 */
package com.taltavex.app

import com.taltavex.core.network.PlaySubscriptionStatus

internal data class SubscriptionUi(
    val busy: Boolean = false,
    val message: SubscriptionMessage = SubscriptionMessage.LOADING,
    val price: String? = null,
    val status: PlaySubscriptionStatus? = null,
    val configured: Boolean = false,
)
