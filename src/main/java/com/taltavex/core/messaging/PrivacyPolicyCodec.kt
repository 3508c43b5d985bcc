/*
 * Serializes a LocalPrivacyPolicy into a fixed-order binary record and back: a magic int, the call
 * audience name, two flags, then three length-prefixed peer lists. Both directions pass through
 * freeze, so only policies within the size limits are written or returned. Such a policy has no
 * peer both approved and blocked, and no pending request that is duplicated or already approved or
 * blocked.
 */
package com.taltavex.core.messaging

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashSet

internal object PrivacyPolicyCodec {
    private const val MAGIC = 0x52505031

    fun encode(input: LocalPrivacyPolicy): ByteArray {
        // Validating first means an invalid policy throws before any byte is written.
        val policy = freeze(input)
        return ByteArrayOutputStream().also { raw ->
            DataOutputStream(raw).use { data ->
                data.writeInt(MAGIC)
                data.writeUTF(policy.incomingCalls.name)
                data.writeBoolean(policy.sharePresence)
                data.writeBoolean(policy.shareReadReceipts)
                // Sorting the sets makes the bytes independent of set iteration order; pending
                // requests keep their list order.
                data.writePeers(policy.approvedCallers.sorted())
                data.writePeers(policy.blockedPeers.sorted())
                data.writePeers(policy.pendingCallRequests)
            }
        }.toByteArray()
    }

    fun decode(bytes: ByteArray): LocalPrivacyPolicy {
        // Oversized input is rejected before any parsing.
        require(bytes.size in 16 until 2_000_001)
        return DataInputStream(ByteArrayInputStream(bytes)).use { data ->
            require(data.readInt() == MAGIC)
            // An unknown audience name makes enumValueOf throw IllegalArgumentException.
            val incomingCalls = enumValueOf<IncomingCallAudience>(data.readUTF())
            val sharePresence = data.readBoolean()
            val shareReadReceipts = data.readBoolean()
            val approvedCallers = data.readPeers(512)
            val blockedPeers = data.readPeers(512)
            val pendingCallRequests = data.readPeers(64)
            // Trailing bytes after the last list are rejected.
            require(data.available() == 0)
            freeze(
                LocalPrivacyPolicy(
                    incomingCalls = incomingCalls,
                    sharePresence = sharePresence,
                    shareReadReceipts = shareReadReceipts,
                    approvedCallers = approvedCallers.toSet(),
                    blockedPeers = blockedPeers.toSet(),
                    pendingCallRequests = pendingCallRequests
                )
            )
        }
    }

    /** Validates the policy and returns a copy holding unmodifiable collections. */
    fun freeze(policy: LocalPrivacyPolicy): LocalPrivacyPolicy {
        require(policy.approvedCallers.size <= 512 && policy.blockedPeers.size <= 512 &&
            policy.pendingCallRequests.size <= 64)
        (policy.approvedCallers + policy.blockedPeers + policy.pendingCallRequests)
            .forEach(::requirePeer)
        require(policy.approvedCallers.intersect(policy.blockedPeers).isEmpty())
        // Duplicates are checked on the list because, unlike the sets, it can hold repeats.
        require(policy.pendingCallRequests.distinct().size == policy.pendingCallRequests.size)
        require(policy.pendingCallRequests.none { it in policy.blockedPeers || it in policy.approvedCallers })
        return policy.copy(
            approvedCallers = Collections.unmodifiableSet(LinkedHashSet(policy.approvedCallers)),
            blockedPeers = Collections.unmodifiableSet(LinkedHashSet(policy.blockedPeers)),
            pendingCallRequests = Collections.unmodifiableList(ArrayList(policy.pendingCallRequests))
        )
    }

    private fun DataOutputStream.writePeers(peers: List<String>) {
        writeInt(peers.size)
        peers.forEach(this::writeUTF)
    }

    private fun DataInputStream.readPeers(max: Int): List<String> {
        val count = readInt()
        // Bounding the count before List allocates it stops a corrupt length such as 2,000,000,000
        // from sizing a huge list. Duplicates are rejected so that toSet in decode never drops an
        // entry silently.
        require(count in 0..max)
        return List(count) { readUTF().also(::requirePeer) }.also { require(it.distinct().size == it.size) }
    }
}
