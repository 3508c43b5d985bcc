package com.taltavex.core.calls

/**
 * Runs call-protocol work one [block] at a time.
 */
interface CallProtocolSerializer {
    /**
     * Returns the block's result to the caller.
     */
    suspend fun <T> serialized(block: suspend () -> T): T
}
