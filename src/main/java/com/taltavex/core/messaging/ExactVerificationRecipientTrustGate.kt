/*
 * Decides whether a peer's current device set may receive messages by checking it against stored
 * verification evidence. authorize finds the peer's conversation and loads its snapshot. It then
 * compares the snapshot with the local account, device and identity fingerprint, the order of
 * remote device ids, and each remote identity key's SHA-256 fingerprint. Corrupt, missing,
 * contradictory or drifted evidence flags the chat as key-changed through the sink and yields a
 * permanent rejection. A pending finalization or an unreadable local identity yields a retryable
 * one, and evaluate maps every outcome onto proceed or reject.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.VerificationIdentityStore
import java.security.MessageDigest

internal class ExactVerificationRecipientTrustGate(
    private val repository: LocalChatRepository,
    private val snapshotStore: PeerVerificationSnapshotStore,
    private val identityStore: VerificationIdentityStore,
    private val chatStateSink: VerificationChatStateSink,
    private val localAddress: MessagingDeviceAddress,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) : RecipientDeviceSetTrustGate, PeerDeviceSetTrustAuthorizer {
    /**
     * Both Unverified and Verified map to Proceed, so a never-verified peer is not blocked; only
     * Rejected stops delivery, keeping its code and permanence.
     */
    override suspend fun evaluate(
        peerAccountId: String,
        devices: List<RecipientDeviceKeyBundle>,
        directoryRevision: String,
    ): RecipientDeviceSetTrustDecision =
        when (val authorization = authorize(peerAccountId, devices, directoryRevision)) {
            PeerDeviceSetTrustAuthorization.Unverified,
            is PeerDeviceSetTrustAuthorization.Verified,
            -> RecipientDeviceSetTrustDecision.Proceed
            is PeerDeviceSetTrustAuthorization.Rejected ->
                RecipientDeviceSetTrustDecision.Reject(
                    code = authorization.code,
                    permanent = authorization.permanent,
                )
        }

    override suspend fun authorize(
        peerAccountId: String,
        devices: List<RecipientDeviceKeyBundle>,
        directoryRevision: String,
    ): PeerDeviceSetTrustAuthorization {
        val conversation = repository.conversations.value.firstOrNull { it.peerAccountId == peerAccountId }
            ?: return reject("UNKNOWN_PEER_CONVERSATION", permanent = true)
        // This check runs before any snapshot is read, so a key-changed chat stays blocked for as
        // long as that state holds.
        if (conversation.verificationState == ChatVerificationState.KEY_CHANGED) {
            return reject("RECIPIENT_VERIFICATION_REQUIRED", permanent = true)
        }

        val snapshot = try {
            snapshotStore.load(peerAccountId)
        } catch (_: PeerVerificationStateCorruptionException) {
            // The chat is flagged before the evidence is cleared, and a failing clear is ignored,
            // so the rejection is still returned.
            markKeyChanged(peerAccountId, VerificationKeyChangeReason.VERIFICATION_EVIDENCE_CORRUPT)
            runCatching { snapshotStore.clear(peerAccountId) }
            return reject("VERIFICATION_EVIDENCE_CORRUPT", permanent = true)
        }
        // An UNVERIFIED chat must have no snapshot; a leftover one means the chat state and the
        // stored evidence disagree, so the chat is flagged but the snapshot is kept.
        if (conversation.verificationState == ChatVerificationState.UNVERIFIED) {
            return if (snapshot == null) {
                PeerDeviceSetTrustAuthorization.Unverified
            } else {
                markKeyChanged(peerAccountId, VerificationKeyChangeReason.VERIFICATION_STATE_MISMATCH)
                reject("VERIFICATION_STATE_MISMATCH", permanent = true)
            }
        }
        if (snapshot == null) {
            markKeyChanged(peerAccountId, VerificationKeyChangeReason.VERIFICATION_EVIDENCE_MISSING)
            return reject("VERIFICATION_EVIDENCE_MISSING", permanent = true)
        }
        // This is the only snapshot-based rejection that is retryable, and it flags nothing.
        if (snapshot.commitState == PeerVerificationSnapshotCommitState.PENDING_FINALIZATION) {
            return reject("VERIFICATION_FINALIZATION_PENDING", permanent = false)
        }

        val localIdentity = try {
            identityStore.localIdentityPublicKey()
        } catch (_: Exception) {
            return reject("LOCAL_VERIFICATION_IDENTITY_UNAVAILABLE", permanent = false)
        }
        // Wipe the local identity key material once its fingerprint is taken.
        val localFingerprint = try {
            sha256Hex(localIdentity)
        } finally {
            localIdentity.fill(0)
        }
        // The first matching case wins. Device ids are compared as ordered lists, so a snapshot of
        // [1, 2] against current [2, 1] counts as REMOTE_DEVICE_SET_CHANGED. Because of that
        // check, zip only runs on equal-length lists whose pairs line up. An empty current
        // identity key makes sha256Hex throw, and that exception leaves authorize.
        val drift = when {
            snapshot.localAccountId != localAddress.accountId.value -> VerificationKeyChangeReason.LOCAL_ACCOUNT_CHANGED
            snapshot.localDeviceId != localAddress.deviceId -> VerificationKeyChangeReason.LOCAL_DEVICE_CHANGED
            snapshot.localIdentityFingerprintSha256 != localFingerprint ->
                VerificationKeyChangeReason.LOCAL_IDENTITY_CHANGED
            snapshot.remoteDevices.map { it.deviceId } != devices.map { it.address.deviceId } ->
                VerificationKeyChangeReason.REMOTE_DEVICE_SET_CHANGED
            snapshot.remoteDevices.zip(devices).any { (verified, current) ->
                verified.identityFingerprintSha256 != sha256Hex(current.bundle.identityKey)
            } -> VerificationKeyChangeReason.REMOTE_IDENTITY_CHANGED

            else -> null
        }

        if (drift != null) {
            // On drift the snapshot is cleared before the chat is flagged, and the enum name
            // becomes the rejection code.
            runCatching { snapshotStore.clear(peerAccountId) }
            markKeyChanged(peerAccountId, drift)
            return reject(drift.name, permanent = true)
        }
        return PeerDeviceSetTrustAuthorization.Verified(snapshot.verifiedAtEpochMillis)
    }

    private suspend fun markKeyChanged(
        peerAccountId: String,
        reason: VerificationKeyChangeReason,
    ) {
        // Any failure from the sink is swallowed, so flagging can never replace the rejection the
        // caller returns.
        runCatching {
            chatStateSink.markPeerKeyChanged(
                peerAccountId = peerAccountId,
                reason = reason,
                eventAtEpochMillis = validNow(),
            )
        }
    }

    private fun reject(code: String, permanent: Boolean) =
        PeerDeviceSetTrustAuthorization.Rejected(code, permanent)

    /**
     * A zero or negative clock reading is reported as 1.
     */
    private fun validNow(): Long = nowEpochMillis().coerceAtLeast(1L)

    /**
     * Each digest byte becomes two lowercase hex characters, high nibble first. For example, 0xA7
     * is 167; 167 ushr 4 = 10 gives 'a' and 167 and 15 = 7 gives '7'. A 32-byte digest therefore
     * yields 64 characters, and the digest bytes are zeroed afterwards.
     */
    private fun sha256Hex(bytes: ByteArray): String {
        require(bytes.isNotEmpty()) { "Identity key must not be empty" }
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return try {
            buildString(digest.size * 2) {
                digest.forEach { byte ->
                    val value = byte.toInt() and 0xff
                    append(HEX[value ushr 4])
                    append(HEX[value and 0x0f])
                }
            }
        } finally {
            digest.fill(0)
        }
    }

    private companion object {
        const val HEX = "0123456789abcdef"
    }
}
