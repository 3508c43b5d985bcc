/*
 * Contract for passing a call's ICE candidates, local or received from another device's address,
 * into a runtime; each call reports a CallIceRuntimeResult.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

interface CallIceRuntime {
    suspend fun onLocalIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult

    suspend fun onRemoteIceCandidate(
        sender: MessagingDeviceAddress,
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): CallIceRuntimeResult
}
