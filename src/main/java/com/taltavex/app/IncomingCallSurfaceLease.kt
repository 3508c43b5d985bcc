package com.taltavex.app

import com.taltavex.core.calls.CallId
import com.taltavex.core.calls.CallMediaMode

/**
 * One ringing call as shown outside the app: the notification and the incoming call screen carry
 * only the nonce, and the lease names the runtime (by identity), call and generation it stands
 * for.
 */
class IncomingCallSurfaceLease(
    val nonce: String,
    val runtimeIdentity: Any,
    val callId: CallId,
    val callGeneration: Long,
    val mode: CallMediaMode,
)
