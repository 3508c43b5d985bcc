/*
 * A granted one-view claim that owns a copy of its 32-byte nonce and remembers the session it was
 * issued under.
 */
package com.taltavex.core.network

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.io.Closeable
import java.security.MessageDigest

class OneViewClaimPermission(
    val viewId: String,
    val source: MessagingDeviceAddress,
    val recipientAccountId: String,
    val winnerDeviceId: Int,
    val claimedAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
    nonce: ByteArray,
    private val authority: BackendSessionConfiguration,
) : Closeable {
    private var ownedNonce: ByteArray? = nonce.copyOf().also { require(it.size == 32) }

    @Synchronized
    fun matchesNonce(nonce: OneViewClaimNonce): Boolean {
        // After close the stored nonce is gone, so every match returns false.
        val expected = ownedNonce ?: return false
        // isEqual takes the same time wherever the bytes differ, and the lent copy is zeroed once
        // the block returns.
        return nonce.useCopy { MessageDigest.isEqual(expected, it) }
    }

    fun isBoundTo(session: BackendSessionConfiguration): Boolean =
        authority.sameSessionAs(session)

    @Synchronized
    override fun close() {
        ownedNonce?.fill(0)
        ownedNonce = null
    }

    override fun toString(): String = "OneViewClaimPermission([REDACTED])"
}
