/*
 * Holds the fixed facts of one ephemeral capability: probe and message ids, both device addresses
 * and identity hashes, a directory revision, a feature mask, a TTL, a short validity window and
 * three 32-byte values. The constructor copies the arrays and rejects a binding whose policy
 * commitment differs from one recomputed from the TTL and one-view flag. Byte fields are compared
 * with MessageDigest.isEqual, and toString hides every field.
 */
package com.taltavex.core.protocol

import java.security.MessageDigest

class EphemeralCapabilityBinding(
    val probeId: String,
    val messageId: String,
    val sender: MessagingDeviceAddress,
    val recipient: MessagingDeviceAddress,
    val senderIdentitySha256: String,
    val recipientIdentitySha256: String,
    val directoryRevision: String,
    val requiredFeatures: Int,
    val requestedTtlMillis: Long,
    val issuedAtEpochMillis: Long,
    val notAfterEpochMillis: Long,
    snapshotDigest: ByteArray,
    policyCommitment: ByteArray,
    nonce: ByteArray,
) {
    /**
     * Copied so that later changes to the caller's arrays cannot alter the binding.
     */
    private val snapshotDigest: ByteArray = snapshotDigest.copyOf()
    private val policyCommitment: ByteArray = policyCommitment.copyOf()
    private val nonce: ByteArray = nonce.copyOf()

    init {
        require(RavenEphemeralProtocol.isLogicalId(probeId) && RavenEphemeralProtocol.isLogicalId(messageId))
        require(senderIdentitySha256.matches(Regex("[a-f0-9]{64}")) && recipientIdentitySha256.matches(Regex("[a-f0-9]{64}")))
        // The value must be a decimal with no leading zeros and at most 19 digits; toLongOrNull
        // then rejects values such as 9999999999999999999 that exceed the Long range.
        require(directoryRevision.matches(Regex("0|[1-9][0-9]{0,18}")) && directoryRevision.toLongOrNull() != null)
        // Only mask 1 (TTL) and mask 3 (TTL plus one view) are accepted.
        require(requiredFeatures == TTL || requiredFeatures == (TTL or ONE_VIEW))
        // The supplied commitment must match the one derived from the requested policy.
        val request = EphemeralCapabilityPolicyRequest(requestedTtlMillis, (requiredFeatures and ONE_VIEW) != 0)
        val expected = request.commitment()
        try {
            require(MessageDigest.isEqual(expected, policyCommitment))
        } finally {
            // Wipes the recomputed commitment even when the comparison throws.
            expected.fill(0)
        }
        require(issuedAtEpochMillis > 0 && notAfterEpochMillis > issuedAtEpochMillis &&
            notAfterEpochMillis - issuedAtEpochMillis <= 30_000L)
        require(this.snapshotDigest.size == 32 && this.policyCommitment.size == 32 && this.nonce.size == 32)
    }

    fun matches(other: EphemeralCapabilityBinding): Boolean {
        // Non-short-circuiting and makes all three array comparisons run before the result is
        // known.
        val fixedMatch = MessageDigest.isEqual(nonce, other.nonce) and
            MessageDigest.isEqual(policyCommitment, other.policyCommitment) and
            MessageDigest.isEqual(snapshotDigest, other.snapshotDigest)
        return fixedMatch &&
            probeId == other.probeId &&
            messageId == other.messageId &&
            sender == other.sender &&
            recipient == other.recipient &&
            senderIdentitySha256 == other.senderIdentitySha256 &&
            recipientIdentitySha256 == other.recipientIdentitySha256 &&
            directoryRevision == other.directoryRevision &&
            requiredFeatures == other.requiredFeatures &&
            requestedTtlMillis == other.requestedTtlMillis &&
            issuedAtEpochMillis == other.issuedAtEpochMillis &&
            notAfterEpochMillis == other.notAfterEpochMillis
    }

    /**
     * Passes the internal arrays, without copying them, in a fixed order: snapshot, policy, nonce.
     */
    internal fun writeDigestsAndNonce(write: (ByteArray) -> Unit) {
        write(snapshotDigest)
        write(policyCommitment)
        write(nonce)
    }

    internal fun matchesCommitments(snapshot: ByteArray, policy: ByteArray): Boolean =
        MessageDigest.isEqual(snapshotDigest, snapshot) && MessageDigest.isEqual(policyCommitment, policy)

    override fun toString(): String = "EphemeralCapabilityBinding([REDACTED])"

    companion object {
        const val TTL = 1
        const val ONE_VIEW = 2
    }
}
