/*
 * Holds one recipient's copy of an ephemeral message: checked routing fields, its own copy of the
 * policy and a private body array. The body is reachable only through useBody, which lends out a
 * temporary copy. close() wipes the stored body and closes the one-view reference, and useBody
 * fails after that.
 */
package com.taltavex.core.protocol

import java.io.Closeable
import java.util.Collections

class EphemeralMessageFrame(
    val messageId: String,
    val sender: MessagingDeviceAddress,
    val recipient: MessagingDeviceAddress,
    recipientDeviceIds: List<Int>,
    policy: EphemeralMessagePolicy,
    val bodyKind: EphemeralBodyKind,
    body: ByteArray
) : Closeable {
    val recipientDeviceIds: List<Int> = Collections.unmodifiableList(recipientDeviceIds.toList())
    val policy: EphemeralMessagePolicy
    private var body: ByteArray?

    init {
        require(RavenEphemeralProtocol.isLogicalId(messageId))
        require(recipientDeviceIds.size in 1..256 &&
            recipientDeviceIds == recipientDeviceIds.distinct().sorted())
        // Device ids must be positive and must include this frame's own recipient device.
        require(recipientDeviceIds.all { it > 0 } && recipient.deviceId in recipientDeviceIds)
        require(body.size in 1..RavenEphemeralProtocol.MAX_BODY_BYTES)
        // One-view policies are allowed only for attachments whose view id equals the message id.
        require(policy.oneViewRef == null || (
            bodyKind == EphemeralBodyKind.ATTACHMENT && policy.oneViewRef.viewId == messageId
        ))
        this.policy = policy.copyForOwner()
        // The body is copied, so later changes to the caller's array cannot reach it, and close()
        // wipes only this copy.
        this.body = body.copyOf()
    }

    fun <T> useBody(block: (ByteArray) -> T): T {
        synchronized(this) {
            val current = checkNotNull(body) { "EPHEMERAL_FRAME_CLOSED" }
            // The block gets a copy that is wiped afterwards.
            val clone = current.copyOf()
            // The copy is wiped in finally even if the block throws, so a returned value that
            // still refers to it sees zeros.
            return try { block(clone) } finally { clone.fill(0) }
        }
    }

    override fun close() {
        synchronized(this) {
            body?.fill(0)
            body = null
            // Repeated close() calls skip the fill because body is already null, but they still
            // reach this line.
            policy.oneViewRef?.close()
        }
    }

    override fun toString(): String = "EphemeralMessageFrame([REDACTED])"
}
