/*
 * Outcome of an incoming-call privacy check, including a storage-unavailable case.
 */
package com.taltavex.core.messaging

enum class IncomingCallPrivacyDecision {
    ALLOW,
    REQUEST_APPROVAL,
    BLOCKED,
    DISABLED,
    STORAGE_UNAVAILABLE
}
