package com.taltavex.core.calls

/** Result of a terminal audit-prune operation. */
data class CallTerminalAuditPrune(
    /** Number of terminal audit dispositions retired. */
    val retired: Int,
    /** Number of audit dispositions kept to tolerate clock rollback. */
    val retainedForClockRollback: Int,
)
