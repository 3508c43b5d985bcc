/*
 * Suspending single-method interface that sends ciphertext to a recipient with an expiry and
 * idempotency key and returns a CallSignalSendResult; it is declared to throw JSONException.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import org.json.JSONException

fun interface CallSignalSender {
    @Throws(JSONException::class)
    suspend fun send(
        recipient: MessagingDeviceAddress,
        ciphertext: ByteArray,
        expiresAtEpochMillis: Long,
        idempotencyKey: String
    ): CallSignalSendResult
}
