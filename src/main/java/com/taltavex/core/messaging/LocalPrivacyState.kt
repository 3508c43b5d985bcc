/*
 * Pairs a policy with a flag for whether storage was usable; its string form omits the policy
 * entirely.
 */
package com.taltavex.core.messaging

data class LocalPrivacyState(
    val policy: LocalPrivacyPolicy,
    val storageAvailable: Boolean = true,
) {
    override fun toString(): String {
        return "LocalPrivacyState(storageAvailable=$storageAvailable, [REDACTED])"
    }
}
