/*
 * Enumerates subscription status messages; SubscriptionUi starts at LOADING by default.
 */
package com.taltavex.app

internal enum class SubscriptionMessage {
    LOADING,
    UNAVAILABLE,
    STORE,
    VERIFYING,
    PENDING,
    RETRY,
    CANCELED,
    RESTORED,
    NO_PURCHASE,
    REJECTED,
    OTHER_ACCOUNT,
    NONE,
}
