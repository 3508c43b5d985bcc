/*
 * Holds immutable acknowledgement counters and status; by default all counts are zero, there is no
 * failure and it is not stopped.
 */
package com.taltavex.core.calls

data class CallSignalAckSnapshot(
    val pending: Int = 0,
    val acknowledged: Long = 0,
    val expiredUnacknowledged: Long = 0,
    val expiredTerminalAudits: Long = 0,
    val lastFailure: String? = null,
    val stopped: Boolean = false,
)
