/*
 * Invoking an instance cancels the prepared incoming-offer operation it was built with.
 */
package com.taltavex.core.calls

internal class BeginRemoteOfferCancel(private val operation: PreparedCallOperation<IncomingCallOfferResult>) {
    suspend operator fun invoke() { operation.cancel() }
}
