/*
 * Result of sending a call signal: Sent holds an opaque receipt, while Failed holds a code and a
 * retryable flag.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.OpaqueCallSignalReceipt

sealed interface CallSignalSendResult {
    data class Sent(val receipt: OpaqueCallSignalReceipt) : CallSignalSendResult
    data class Failed(
        val code: String,
        val retryable: Boolean
    ) : CallSignalSendResult
}
