/*
 * Trust verdict on a device set: either proceed, or reject with a code and a permanence flag.
 */
package com.taltavex.core.messaging

sealed interface RecipientDeviceSetTrustDecision {
    data object Proceed : RecipientDeviceSetTrustDecision

    data class Reject(
        val code: String,
        val permanent: Boolean,
    ) : RecipientDeviceSetTrustDecision
}
