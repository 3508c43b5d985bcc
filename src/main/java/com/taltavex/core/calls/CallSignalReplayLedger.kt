package com.taltavex.core.calls

/**
 * CallSignalValidator treats a false result as a replay and rejects the frame.
 */
fun interface CallSignalReplayLedger {
    /**
     * Returns false when [signalId] has already been marked.
     */
    fun markIfNew(
        signalId: CallSignalId,
        expiresAtEpochMillis: Long,
        nowEpochMillis: Long
    ): Boolean
}
