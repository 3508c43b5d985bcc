/*
 * Tracks outgoing phases per call and runs dispatch operations in order, returning each result.
 */
package com.taltavex.core.calls

interface CallWireDispatchOrder {
    fun beginOutgoing(callId: CallId)
    fun completeOutgoing(callId: CallId)
    fun retire(callId: CallId)
    suspend fun <T> dispatchOrdered(
        callId: CallId,
        body: CallSignalBody,
        operation: suspend () -> T,
    ): T
}
