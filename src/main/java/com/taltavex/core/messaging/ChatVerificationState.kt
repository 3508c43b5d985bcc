/*
 * Lists the verification states a conversation can be in.
 */
package com.taltavex.core.messaging

enum class ChatVerificationState {
    UNVERIFIED,
    VERIFIED,
    KEY_CHANGED
}
