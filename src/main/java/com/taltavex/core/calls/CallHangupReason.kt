/*
 * Four hangup reasons: normal, security change, transport failure and timeout.
 */
package com.taltavex.core.calls

enum class CallHangupReason {
    NORMAL,
    SECURITY_CHANGED,
    TRANSPORT_FAILED,
    TIMEOUT,
}
