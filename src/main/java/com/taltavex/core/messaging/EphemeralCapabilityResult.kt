/*
 * Outcomes of an ephemeral capability step: a committed value, or a pending, unsupported, expired
 * or retryable result carrying counts or a code.
 */
package com.taltavex.core.messaging

sealed interface EphemeralCapabilityResult<out T> {
    data class Committed<T>(val value: T) : EphemeralCapabilityResult<T>

    /**
     * Pending and Unsupported supply default codes, so callers pass only counts unless they
     * override them.
     */
    data class Pending(
        val recipientDeviceCount: Int,
        val acknowledgedDeviceCount: Int,
        val code: String = "CAPABILITY_NEGOTIATION_PENDING",
    ) : EphemeralCapabilityResult<Nothing>

    data class Unsupported(
        val unsupportedDeviceCount: Int,
        val code: String = "RECIPIENT_CONTENT_POLICY_UNSUPPORTED",
    ) : EphemeralCapabilityResult<Nothing>

    data object Expired : EphemeralCapabilityResult<Nothing>

    data class Retryable(
        val code: String,
        val requestId: String? = null,
    ) : EphemeralCapabilityResult<Nothing>
}
