/*
 * Eight end-of-call reasons, covering hangups, rejection, security, transport, timeout and storage
 * failures.
 */
package com.taltavex.core.calls

enum class CallEndReason {
    LOCAL_HANGUP,
    REMOTE_HANGUP,
    REJECTED,
    SECURITY_CHANGED,
    TRANSPORT_FAILED,
    MEDIA_SECURITY_FAILED,
    TIMEOUT,
    LOCAL_STORAGE_FAILED,
}
