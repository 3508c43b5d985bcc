/*
 * Accepts a remote device's ephemeral public key for a call and reports the outcome as a
 * CallMediaKeyRuntimeResult.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

interface CallMediaKeyRuntime {
    suspend fun onRemoteMediaKey(
        sender: MessagingDeviceAddress,
        callId: CallId,
        ephemeralPublicKey: ByteArray,
    ): CallMediaKeyRuntimeResult
}
