/*
 * Enumerates the retention states a message can be in: pending, live, expired or consumed.
 */
package com.taltavex.core.messaging

enum class MessageRetentionState {
    PENDING,
    LIVE,
    EXPIRED,
    CONSUMED,
}
