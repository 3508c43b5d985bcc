/*
 * Bundles a call peer's nullable name and verification state with a redaction flag.
 */
package com.taltavex.app

import com.taltavex.core.messaging.ChatVerificationState

internal data class CallPeerUiIdentity(
    val displayName: String?,
    val verificationState: ChatVerificationState?,
    val redacted: Boolean = false,
)
