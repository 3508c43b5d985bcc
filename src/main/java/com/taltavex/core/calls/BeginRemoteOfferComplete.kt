/*
 * Completes a prepared incoming-offer operation when invoked, then returns the result supplied at
 * construction.
 */
package com.taltavex.core.calls

internal class BeginRemoteOfferComplete(
    private val operation: PreparedCallOperation<IncomingCallOfferResult>,
    private val result: IncomingCallOfferResult,
) {
    /**
     * If complete() throws, the stored result is never returned.
     */
    suspend operator fun invoke(): IncomingCallOfferResult { operation.complete(); return result }
}
