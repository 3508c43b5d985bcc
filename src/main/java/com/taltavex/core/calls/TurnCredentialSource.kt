/*
 * A single-method interface that supplies a new lease for one call and local device, and declares
 * JSONException for Java callers.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import org.json.JSONException

fun interface TurnCredentialSource {
    @Throws(JSONException::class)
    suspend fun acquire(
        callId: CallId,
        localAddress: MessagingDeviceAddress,
    ): TurnCredentialAcquireResult
}
