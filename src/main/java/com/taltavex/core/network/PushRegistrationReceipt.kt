/*
 * Server acknowledgement of a push registration: its expiry and revision.
 */
package com.taltavex.core.network

data class PushRegistrationReceipt(
    val expiresAtEpochMillis: Long,
    val revision: Long,
)
