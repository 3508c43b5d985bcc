/*
 * Closeable holder for one message's one-view reference, recipient and expiry, plus an internal
 * binding.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.EphemeralOneViewReference
import java.io.Closeable

class EphemeralGrantRegistration internal constructor(
    val messageId: String,
    val reference: EphemeralOneViewReference,
    val recipientAccountId: String,
    val expiresAtEpochMillis: Long,
    internal val binding: ByteArray,
) : Closeable {
    override fun close() {
        reference.close()
        // Overwrites the stored binding array in place, and toString hides every field.
        binding.fill(0)
    }

    override fun toString(): String = "EphemeralGrantRegistration([REDACTED])"
}
