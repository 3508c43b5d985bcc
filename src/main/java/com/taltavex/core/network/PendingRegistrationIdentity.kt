/*
 * The pending attempt's account and display name, returned for resuming registration.
 */
package com.taltavex.core.network

data class PendingRegistrationIdentity(val accountId: String, val displayName: String)
