/*
 * Holds a retained one-view media item with its source, expiry and binding bytes. Closing destroys
 * the attachment's private key, closes any reference and zero-fills the binding array in place.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.EphemeralOneViewReference
import java.io.Closeable

class RetainedEphemeralMedia(
    val messageId: String,
    val attachment: SecureAttachment,
    val sourceAccountId: String,
    val sourceDeviceId: Int,
    val expiresAtEpochMillis: Long,
    val reference: EphemeralOneViewReference?,
    val binding: ByteArray,
) : Closeable {
    override fun close() {
        attachment.destroyPrivateKey()
        reference?.close()
        binding.fill(0)
    }

    override fun toString(): String = "RetainedEphemeralMedia([REDACTED])"
}
