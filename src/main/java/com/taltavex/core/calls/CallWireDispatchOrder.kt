package com.taltavex.core.calls

interface CallWireDispatchOrder {
    fun beginOutgoing(callId: String)
    fun completeOutgoing(callId: String)
    fun retire(callId: String)
    /**
     * Returns whatever operation returns, so callers keep the operation's result type.
     */
    suspend fun <T> dispatchOrdered(
        callId: String,
        body: CallSignalBody,
        operation: suspend () -> T,
    ): T
}
