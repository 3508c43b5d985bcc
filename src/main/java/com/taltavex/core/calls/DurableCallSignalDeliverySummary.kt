/*
 * Tallies delivery outcomes; retryable failures are listed, and retained defaults to zero.
 */
package com.taltavex.core.calls

data class DurableCallSignalDeliverySummary(
    val attempted: Int,
    val consumed: Int,
    val terminalDropped: Int,
    val retryableFailures: List<String>,
    val retained: Int = 0,
)
