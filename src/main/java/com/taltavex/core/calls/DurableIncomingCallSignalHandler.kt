package com.taltavex.core.calls

/** Consumes one accepted signal. */
fun interface DurableIncomingCallSignalHandler {
    /**
     * Suspends, and returns an explicit result for this one signal.
     */
    suspend fun handle(signal: DurableIncomingCallSignal): DurableCallSignalHandlingResult
}
