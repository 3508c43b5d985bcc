/*
 * Names which local or remote part of a verification changed.
 */
package com.taltavex.core.messaging

enum class PeerVerificationDriftReason {
    LOCAL_ACCOUNT_CHANGED,
    LOCAL_DEVICE_CHANGED,
    LOCAL_IDENTITY_CHANGED,
    REMOTE_DEVICE_SET_CHANGED,
    REMOTE_IDENTITY_CHANGED
}
