/*
 * Checks one sender's view of the devices of a single recipient account and reduces it to a
 * SHA-256 digest. The constructor copies the recipient list and rejects malformed hashes,
 * revisions, duplicates or misordered recipients. As a result, digest() writes its fields in one
 * fixed order.
 */
package com.taltavex.core.protocol

import java.io.DataOutputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Collections

internal class EphemeralCapabilitySnapshot(
    val sender: MessagingDeviceAddress,
    val senderIdentitySha256: String,
    val directoryRevision: String,
    recipients: List<EphemeralCapabilityRecipient>
) {
    val recipients: List<EphemeralCapabilityRecipient> = Collections.unmodifiableList(recipients.toList())

    init {
        // Lower-case hex of exactly 64 characters; upper-case input is rejected, not normalised.
        require(senderIdentitySha256.matches(Regex("[a-f0-9]{64}")))
        // Decimal with no leading zeros and at most 19 digits; toLongOrNull also rejects 19-digit
        // values above Long.MAX_VALUE, such as 9999999999999999999.
        require(directoryRevision.matches(Regex("0|[1-9][0-9]{0,18}")) &&
            directoryRevision.toLongOrNull() != null)
        // Recipient addresses must be unique and ordered by account, then device.
        require(recipients.map { it.address }.let { it.size in 1..256 &&
            it == it.distinct().sortedWith(
                compareBy(MessagingDeviceAddress::accountId)
                    .thenBy(MessagingDeviceAddress::deviceId)
            ) })
        // Passing the ordering check is not enough: two devices of account A plus one of account B
        // still fails here.
        require(recipients.map { it.address.accountId }.distinct().size == 1)
    }

    internal fun digest(): ByteArray {
        val hash = MessageDigest.getInstance("SHA-256")
        // Stream the encoded fields straight into the hash.
        DataOutputStream(object : OutputStream() {
            // DataOutputStream.writeInt sends single bytes through this overload.
            override fun write(value: Int) { hash.update(value.toByte()) }
            override fun write(bytes: ByteArray, offset: Int, length: Int) {
                hash.update(bytes, offset, length)
            }
        }).use { d ->
            EphemeralMessageFrameCodec.text(d, "RAVEN_EPHEMERAL_RECIPIENT_SET_V1", 64)
            EphemeralMessageFrameCodec.address(d, sender)
            EphemeralMessageFrameCodec.text(d, senderIdentitySha256, 64)
            EphemeralMessageFrameCodec.text(d, directoryRevision, 32)
            // The recipient count is hashed before the entries.
            d.writeInt(recipients.size)
            recipients.forEach { recipient ->
                EphemeralMessageFrameCodec.address(d, recipient.address)
                EphemeralMessageFrameCodec.text(d, recipient.signalIdentitySha256, 64)
            }
        }
        // Read after use() has closed the wrapper, which flushes every field into the hash first.
        return hash.digest()
    }
}
