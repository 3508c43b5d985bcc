/*
 * Hands out a persistent, increasing wire sequence for the local device, starting at 1. reserve
 * reads the stored next value in a backend transaction, stores that value plus one and returns the
 * value read. The record embeds the account bytes and device id, so state written for a different
 * local address is rejected on read.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.ProtocolStateBackend
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

public class PersistentCallWireSequenceCounter(
    private val backend: ProtocolStateBackend,
    public val localAddress: MessagingDeviceAddress,
) {
    /**
     * With throwOnInvalidSequence, malformed UTF-16 such as an unpaired surrogate makes
     * construction fail instead of being replaced.
     */
    private val account = localAddress.accountId.value.encodeToByteArray(throwOnInvalidSequence = true)
    init {
        // The account must encode to 1 to 512 bytes with no NUL character, and the device id must
        // be positive.
        require(account.size in 1..MAX_ACCOUNT_BYTES && '\u0000' !in localAddress.accountId.value)
        require(localAddress.deviceId > 0)
    }

    public fun reserve(): Long = backend.transaction {
        // A missing record means first use, so 1 is returned.
        val current = backend.get(NAMESPACE, KEY)?.let { try { decode(it) } finally { it.fill(0) } } ?: 1L
        // The upper bound keeps current + 1 from overflowing: Long.MAX_VALUE - 1 is the last value
        // handed out, after which every call fails.
        check(current in 1L until Long.MAX_VALUE) { "Call wire sequence unavailable" }
        encode(current + 1L).also { try { backend.put(NAMESPACE, KEY, it) } finally { it.fill(0) } }
        current
    }

    // Layout: version, account length, account bytes, device id, next sequence.
    private fun encode(next: Long): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { data ->
            data.writeInt(VERSION); data.writeInt(account.size); data.write(account); data.writeInt(localAddress.deviceId); data.writeLong(next)
        }
        return output.toByteArray()
    }
    private fun decode(bytes: ByteArray): Long {
        // Twelve is three ints (version, account length, device id) plus the account bytes and an
        // 8-byte long; for example, a 5-byte account gives 25 bytes.
        check(bytes.size == 12 + account.size + 8) { "Call wire sequence state invalid" }
        return DataInputStream(ByteArrayInputStream(bytes)).use { data ->
            check(data.readInt() == VERSION && data.readInt() == account.size) { "Call wire sequence state invalid" }
            val storedAccount = ByteArray(account.size)
            try { data.readFully(storedAccount); check(storedAccount.contentEquals(account) && data.readInt() == localAddress.deviceId) { "Call wire sequence local binding differs" }; val next = data.readLong(); check(next > 0L && data.available() == 0) { "Call wire sequence state invalid" }; next }
            finally { storedAccount.fill(0) }
        }
    }

    private companion object {
        const val NAMESPACE = "calls.wire_sequence.v1"
        const val KEY = "local-device"
        const val VERSION = 1
        const val MAX_ACCOUNT_BYTES = 512
    }
}
