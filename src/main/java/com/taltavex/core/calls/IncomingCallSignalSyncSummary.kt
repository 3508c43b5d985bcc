/*
 * Counts the outcomes of one sync pass; the deferral and expiry counts default to zero when
 * omitted.
 */
package com.taltavex.core.calls

data class IncomingCallSignalSyncSummary(
    val fetched: Int,
    val acknowledged: Int,
    val acceptedDurable: Int,
    val terminalDropped: Int,
    val retryableFailures: List<String>,
    val acknowledgementsDeferred: Int = 0,
    val terminalAuditsExpired: Int = 0,
)
