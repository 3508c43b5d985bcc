/*
 * Holds an account's last-seen time and online duration as plain values.
 */
package com.taltavex.core.network

data class ContactPresence(
    val accountId: String,
    val lastSeenEpochMillis: Long,
    val onlineForMillis: Long
)
