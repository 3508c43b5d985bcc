/*
 * Ties a queued envelope to a private nonce. Only a caller holding that same nonce byte sequence
 * gets a match, and toString reveals neither value.
 */
package com.taltavex.core.protocol

class CiphertextDeliveryAttempt internal constructor(
    val item: QueuedEncryptedEnvelope,
    private val nonce: ByteArray,
) {
    internal fun matches(value: ByteArray?): Boolean = value != null && nonce.contentEquals(value)

    override fun toString(): String = "CiphertextDeliveryAttempt([REDACTED])"
}
