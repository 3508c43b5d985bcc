/*
 * Runs QR-based verification of a peer account's devices and keeps the chat's verified state in
 * line with a stored verification snapshot. Each public entry point except
 * reportSignalIdentityChanged first loads the peer's device directory. It then runs its decision
 * inside serializer.serialized, where the conversation is looked up again before any state is
 * touched. Confirm saves the validated snapshot and then finalizes it: it accepts each remote
 * identity, fails invalidated outgoing messages, marks the chat verified and finally marks the
 * snapshot committed. A failure at any of these steps returns RetryPending and leaves the saved
 * snapshot for a later reconcile to finish. Reconcile builds a fresh basis from the current
 * devices, lets PeerVerificationStateEvaluator judge the stored state against it, and on drift
 * clears the snapshot and marks the chat key-changed.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.RecipientDeviceBundleLookupResult
import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.VerificationIdentityStore
import com.taltavex.core.protocol.VerifiedRemoteIdentityAcceptance
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * The directory loader is called once per prepare, confirm or reconcile call with the peer account
 * id. nowEpochMillis is read only through validNow, which rejects non-positive values. The local
 * identity key from identityStore is zero-filled after every use in this class.
 */
class DefaultPeerVerificationService(
    private val repository: LocalChatRepository,
    private val directoryLoader: suspend (String) -> RecipientDeviceBundleLookupResult,
    private val identityStore: VerificationIdentityStore,
    private val snapshotStore: PeerVerificationSnapshotStore,
    private val chatStateSink: VerificationChatStateSink,
    private val localAddress: MessagingDeviceAddress,
    private val evidenceValidator: PeerVerificationEvidenceValidator,
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    private val serializer: MessagingProtocolSerializer = CallerSerializedMessagingProtocol,
) : PeerVerificationService {
    // The early conversation check returns before any directory lookup for an unknown peer;
    // prepareLoaded repeats it because the conversation list can change before the serialized
    // block runs.
    override suspend fun prepare(peerAccountId: String): PeerVerificationPreparationResult {
        conversation(peerAccountId)
            ?: return PeerVerificationPreparationResult.Unavailable(
                code = "UNKNOWN_PEER_CONVERSATION",
                retryable = false,
            )
        // The directory lookup runs before the serialized section, so only the checks and the
        // validator call run inside it.
        val freshDevices = loadFreshDevices(peerAccountId)
        return serializer.serialized {
            prepareLoaded(peerAccountId, freshDevices)
        }
    }

    // Turns the loaded device outcome into a challenge. A lookup Failure keeps its code, and
    // retryable is the inverse of permanent: a Failure with permanent = false gives retryable =
    // true.
    private suspend fun prepareLoaded(
        peerAccountId: String,
        freshDevices: FreshDevices,
    ): PeerVerificationPreparationResult {
        // The conversation is checked again inside the serialized section.
        conversation(peerAccountId)
            ?: return PeerVerificationPreparationResult.Unavailable(
                code = "UNKNOWN_PEER_CONVERSATION",
                retryable = false,
            )
        // The safe cast handles Ready; the when covers the other two cases, and its Ready branch
        // can only be reached if the cast somehow failed on a Ready value.
        val devices = freshDevices as? FreshDevices.Ready
            ?: return when (freshDevices) {
                FreshDevices.NoActiveDevices -> PeerVerificationPreparationResult.Unavailable(
                    code = "NO_ACTIVE_PEER_DEVICES",
                    retryable = false,
                )

                is FreshDevices.Failure -> PeerVerificationPreparationResult.Unavailable(
                    code = freshDevices.code,
                    retryable = !freshDevices.permanent,
                )

                is FreshDevices.Ready -> error("unreachable")
            }
        // The finally below runs on every exit, including the early return from the inner catch
        // and any other exception from the validator.
        val localIdentity = identityStore.localIdentityPublicKey()
        return try {
            // Only IllegalArgumentException from the validator becomes INVALID_VERIFICATION_BASIS;
            // any other exception passes through to the caller after the key is wiped.
            val challenge = try {
                evidenceValidator.prepare(
                    localAddress = localAddress,
                    localIdentityPublicKey = localIdentity,
                    peerAccountId = peerAccountId,
                    activeDevices = devices.devices,
                    directoryRevision = devices.directoryRevision,
                )
            } catch (_: IllegalArgumentException) {
                return PeerVerificationPreparationResult.Unavailable(
                    code = "INVALID_VERIFICATION_BASIS",
                    retryable = false,
                )
            }
            PeerVerificationPreparationResult.Ready(challenge)
        } finally {
            // Wipe the copied local identity key.
            localIdentity.fill(0)
        }
    }

    // An unknown conversation or an empty payload list is rejected before the directory is
    // queried; both checks are repeated in confirmLoaded under serialization.
    override suspend fun confirm(
        peerAccountId: String,
        scannedQrPayloads: List<String>,
    ): PeerVerificationConfirmationResult {
        conversation(peerAccountId)
            ?: return PeerVerificationConfirmationResult.Rejected("UNKNOWN_PEER_CONVERSATION")
        if (scannedQrPayloads.isEmpty()) {
            return PeerVerificationConfirmationResult.Rejected("VERIFICATION_EVIDENCE_EMPTY")
        }
        val freshDevices = loadFreshDevices(peerAccountId)
        return serializer.serialized {
            confirmLoaded(peerAccountId, scannedQrPayloads, freshDevices)
        }
    }

    // Unlike prepare, a transient lookup failure here gives RetryPending and a permanent one gives
    // Rejected, each carrying the lookup's code.
    private suspend fun confirmLoaded(
        peerAccountId: String,
        scannedQrPayloads: List<String>,
        freshDevices: FreshDevices,
    ): PeerVerificationConfirmationResult {
        conversation(peerAccountId)
            ?: return PeerVerificationConfirmationResult.Rejected("UNKNOWN_PEER_CONVERSATION")
        if (scannedQrPayloads.isEmpty()) {
            return PeerVerificationConfirmationResult.Rejected("VERIFICATION_EVIDENCE_EMPTY")
        }
        val devices = freshDevices as? FreshDevices.Ready
            ?: return when (freshDevices) {
                FreshDevices.NoActiveDevices -> PeerVerificationConfirmationResult.Rejected(
                    "NO_ACTIVE_PEER_DEVICES",
                )

                is FreshDevices.Failure -> if (freshDevices.permanent) {
                    PeerVerificationConfirmationResult.Rejected(freshDevices.code)
                } else {
                    PeerVerificationConfirmationResult.RetryPending(freshDevices.code)
                }

                is FreshDevices.Ready -> error("unreachable")
            }
        // Exceptions from confirmExactSet are not caught here; the finally only guarantees the key
        // is wiped before they propagate.
        val localIdentity = identityStore.localIdentityPublicKey()
        val validation = try {
            evidenceValidator.confirmExactSet(
                localAddress = localAddress,
                localIdentityPublicKey = localIdentity,
                peerAccountId = peerAccountId,
                activeDevices = devices.devices,
                directoryRevision = devices.directoryRevision,
                scannedQrPayloads = scannedQrPayloads,
            )
        } finally {
            localIdentity.fill(0)
        }
        // A Rejected validation returns straight away, so nothing is saved and no chat state
        // changes.
        val confirmed = when (validation) {
            is PeerVerificationEvidenceResult.Rejected -> {
                return PeerVerificationConfirmationResult.Rejected(validation.code)
            }

            is PeerVerificationEvidenceResult.Confirmed -> validation.snapshot
        }
        // The snapshot is saved before finalization, so if finalizePending returns RetryPending
        // the evidence stays in the store for reconcile to pick up later.
        snapshotStore.save(confirmed)
        return finalizePending(confirmed, devices.devices)
    }

    // There is no early conversation check here, so the directory is queried even for an unknown
    // peer; the check happens inside reconcileLoaded.
    override suspend fun reconcile(peerAccountId: String): PeerVerificationTrustResult {
        val freshDevices = loadFreshDevices(peerAccountId)
        return serializer.serialized {
            reconcileLoaded(peerAccountId, freshDevices)
        }
    }

    // Order matters: conversation, then stored snapshot, then device outcome. Without a snapshot
    // the result depends only on the chat state, so a failed directory lookup is ignored in that
    // case.
    private suspend fun reconcileLoaded(
        peerAccountId: String,
        freshDevices: FreshDevices,
    ): PeerVerificationTrustResult {
        val conversation = conversation(peerAccountId)
            ?: return PeerVerificationTrustResult.Unavailable("UNKNOWN_PEER_CONVERSATION")
        // Failures from marking or clearing are swallowed by runCatching, so the KeyChanged result
        // is returned even if neither write succeeds.
        val snapshot = try {
            snapshotStore.load(peerAccountId)
        } catch (_: PeerVerificationStateCorruptionException) {
            // Best effort: a corrupt snapshot always ends as a key change.
            runCatching {
                chatStateSink.markPeerKeyChanged(
                    peerAccountId,
                    VerificationKeyChangeReason.VERIFICATION_EVIDENCE_CORRUPT,
                    validNow(),
                )
            }
            runCatching { snapshotStore.clear(peerAccountId) }
            return PeerVerificationTrustResult.KeyChanged("VERIFICATION_EVIDENCE_CORRUPT")
        }
        // UNVERIFIED stays unverified and KEY_CHANGED stays key-changed, but a VERIFIED chat with
        // no stored evidence is downgraded and recorded with VERIFICATION_EVIDENCE_MISSING.
        if (snapshot == null) {
            return when (conversation.verificationState) {
                ChatVerificationState.UNVERIFIED -> PeerVerificationTrustResult.Unverified
                ChatVerificationState.KEY_CHANGED ->
                    PeerVerificationTrustResult.KeyChanged("REVERIFICATION_REQUIRED")

                ChatVerificationState.VERIFIED -> {
                    chatStateSink.markPeerKeyChanged(
                        peerAccountId,
                        VerificationKeyChangeReason.VERIFICATION_EVIDENCE_MISSING,
                        validNow(),
                    )
                    PeerVerificationTrustResult.KeyChanged("VERIFICATION_EVIDENCE_MISSING")
                }
            }
        }
        val devices = freshDevices as? FreshDevices.Ready
            ?: return when (freshDevices) {
                // With a snapshot on record, a peer that now has no active devices counts as a
                // device-set change: the snapshot is cleared before the chat is marked.
                FreshDevices.NoActiveDevices -> {
                    snapshotStore.clear(peerAccountId)
                    chatStateSink.markPeerKeyChanged(
                        peerAccountId,
                        VerificationKeyChangeReason.REMOTE_DEVICE_SET_CHANGED,
                        validNow(),
                    )
                    PeerVerificationTrustResult.KeyChanged("REMOTE_DEVICE_SET_CHANGED")
                }

                is FreshDevices.Failure -> PeerVerificationTrustResult.Unavailable(
                    freshDevices.code,
                )

                is FreshDevices.Ready -> error("unreachable")
            }
        return reconcileAgainstFreshDevices(
            conversation = conversation,
            snapshot = snapshot,
            currentDevices = devices.devices,
            currentDirectoryRevision = devices.directoryRevision,
        )
    }

    // Marks the chat key-changed without a directory lookup, without the serializer and without
    // clearing the stored snapshot.
    override suspend fun reportSignalIdentityChanged(
        peerAccountId: String,
    ): PeerVerificationTrustResult {
        conversation(peerAccountId)
            ?: return PeerVerificationTrustResult.Unavailable("UNKNOWN_PEER_CONVERSATION")
        chatStateSink.markPeerKeyChanged(
            peerAccountId,
            VerificationKeyChangeReason.SIGNAL_IDENTITY_CHANGED,
            validNow(),
        )
        return PeerVerificationTrustResult.KeyChanged("SIGNAL_IDENTITY_CHANGED")
    }

    // Compares the stored snapshot against a basis built from the current devices and maps the
    // evaluator's verdict onto chat state and a trust result.
    private suspend fun reconcileAgainstFreshDevices(
        conversation: ConversationSummary,
        snapshot: PeerVerificationSnapshot,
        currentDevices: List<RecipientDeviceKeyBundle>,
        currentDirectoryRevision: String?,
    ): PeerVerificationTrustResult {
        val localIdentity = identityStore.localIdentityPublicKey()
        val evaluation = try {
            // currentBasis throws IllegalArgumentException when any identity key is empty, through
            // sha256Hex's require; that is handled as a remote identity change.
            val basis = try {
                currentBasis(
                    peerAccountId = snapshot.peerAccountId,
                    localIdentityPublicKey = localIdentity,
                    currentDevices = currentDevices,
                    currentDirectoryRevision = currentDirectoryRevision,
                )
            } catch (_: IllegalArgumentException) {
                snapshotStore.clear(snapshot.peerAccountId)
                chatStateSink.markPeerKeyChanged(
                    snapshot.peerAccountId,
                    VerificationKeyChangeReason.REMOTE_IDENTITY_CHANGED,
                    validNow(),
                )
                return PeerVerificationTrustResult.KeyChanged("INVALID_VERIFICATION_BASIS")
            }
            // A new evaluator is built per call over the same snapshotStore; it receives only the
            // fresh basis.
            PeerVerificationStateEvaluator(snapshotStore).evaluate(basis)
        } finally {
            localIdentity.fill(0)
        }
        // For PendingFinalization, finalizePending is retried with the stored snapshot: Verified
        // maps to Verified, RetryPending to FinalizationPending and Rejected to KeyChanged, each
        // keeping the code or timestamp.
        when (evaluation) {
            // The evaluator found no verification, so a chat still shown as VERIFIED is
            // downgraded; any other chat state is reported as Unverified unchanged.
            PeerVerificationEvaluation.Unverified -> if (conversation.verificationState == ChatVerificationState.VERIFIED) {
                chatStateSink.markPeerKeyChanged(
                    snapshot.peerAccountId,
                    VerificationKeyChangeReason.VERIFICATION_EVIDENCE_MISSING,
                    validNow(),
                )
                return PeerVerificationTrustResult.KeyChanged("VERIFICATION_EVIDENCE_MISSING")
            } else {
                return PeerVerificationTrustResult.Unverified
            }

            is PeerVerificationEvaluation.KeyChanged -> {
                // On drift the snapshot is cleared before the chat is marked.
                snapshotStore.clear(snapshot.peerAccountId)
                val chatReason = evaluation.reason.toChatReason()
                chatStateSink.markPeerKeyChanged(
                    snapshot.peerAccountId,
                    chatReason,
                    validNow(),
                )
                // The result code is the drift enum's name, for example "REMOTE_IDENTITY_CHANGED",
                // while the chat gets the mapped VerificationKeyChangeReason.
                return PeerVerificationTrustResult.KeyChanged(evaluation.reason.name)
            }

            is PeerVerificationEvaluation.PendingFinalization -> return when (
                val finalized = finalizePending(snapshot, currentDevices)
            ) {
                is PeerVerificationConfirmationResult.Verified ->
                    PeerVerificationTrustResult.Verified(finalized.verifiedAtEpochMillis)

                is PeerVerificationConfirmationResult.RetryPending ->
                    PeerVerificationTrustResult.FinalizationPending(finalized.code)

                is PeerVerificationConfirmationResult.Rejected ->
                    PeerVerificationTrustResult.KeyChanged(finalized.code)
            }

            is PeerVerificationEvaluation.Verified -> Unit
        }
        // Only a Verified evaluation reaches this point, since every other branch returns. The
        // chat state then decides the outcome: VERIFIED reports the evaluation's timestamp,
        // KEY_CHANGED still needs reverification, and UNVERIFIED conflicts with the evidence and
        // is marked as a mismatch.
        return when (conversation.verificationState) {
            ChatVerificationState.VERIFIED -> PeerVerificationTrustResult.Verified(
                evaluation.verifiedAtEpochMillis,
            )

            ChatVerificationState.KEY_CHANGED -> PeerVerificationTrustResult.KeyChanged(
                "REVERIFICATION_REQUIRED",
            )

            ChatVerificationState.UNVERIFIED -> {
                chatStateSink.markPeerKeyChanged(
                    snapshot.peerAccountId,
                    VerificationKeyChangeReason.VERIFICATION_STATE_MISMATCH,
                    validNow(),
                )
                PeerVerificationTrustResult.KeyChanged("VERIFICATION_STATE_MISMATCH")
            }
        }
    }

    // Checks run in order: pending state, account, device set, then each device's fingerprint.
    // After that, identity acceptance and message recovery run per device, then the chat commit,
    // and the snapshot commit comes last. Each later step is repeatable on retry because its
    // earlier checks are re-evaluated.
    private suspend fun finalizePending(
        snapshot: PeerVerificationSnapshot,
        currentDevices: List<RecipientDeviceKeyBundle>,
    ): PeerVerificationConfirmationResult {
        if (snapshot.commitState != PeerVerificationSnapshotCommitState.PENDING_FINALIZATION) {
            return PeerVerificationConfirmationResult.Rejected("VERIFICATION_NOT_PENDING")
        }
        // The account is taken from the first device only; an empty device list yields null and is
        // rejected as a mismatch.
        if (
            snapshot.peerAccountId != currentDevices.firstOrNull()?.address?.accountId?.value
        ) {
            return PeerVerificationConfirmationResult.Rejected(
                "VERIFICATION_DEVICE_ACCOUNT_MISMATCH",
            )
        }
        // The device id lists are compared in order, so the same ids in a different order count as
        // a changed set. Equal lists also guarantee that the first lookup below finds a match.
        if (
            snapshot.remoteDevices.map(VerifiedPeerDeviceIdentity::deviceId) !=
            currentDevices.map { it.address.deviceId }
        ) {
            return PeerVerificationConfirmationResult.Rejected("VERIFICATION_DEVICE_SET_CHANGED")
        }
        currentDevices.forEach { device ->
            val expectedFingerprint = snapshot.remoteDevices
                .first { it.deviceId == device.address.deviceId }
                .identityFingerprintSha256
            // Both sides are lowercase hex SHA-256 fingerprints, so a plain string comparison is
            // exact.
            if (sha256Hex(device.bundle.identityKey) != expectedFingerprint) {
                return PeerVerificationConfirmationResult.Rejected("VERIFICATION_IDENTITY_CHANGED")
            }
            // A new, unchanged or replaced identity all count as accepted; a store rejection is
            // treated as transient and returns its code as RetryPending.
            when (
                val acceptance = identityStore.acceptVerifiedRemoteIdentity(
                    device.address,
                    device.bundle.identityKey,
                )
            ) {
                is VerifiedRemoteIdentityAcceptance.AcceptedNew,
                VerifiedRemoteIdentityAcceptance.AlreadyCurrent,
                is VerifiedRemoteIdentityAcceptance.ReplacedExisting,
                -> Unit
                is VerifiedRemoteIdentityAcceptance.Rejected -> {
                    return PeerVerificationConfirmationResult.RetryPending(acceptance.code)
                }
            }
            // Any read failure, including a CancellationException since Exception is caught,
            // becomes RetryPending for this device.
            val invalidatedMessageIds = try {
                identityStore.pendingInvalidatedMessageIds(device.address)
            } catch (_: Exception) {
                return PeerVerificationConfirmationResult.RetryPending(
                    "INVALIDATED_MESSAGE_RECOVERY_READ_FAILED",
                )
            }
            // Messages invalidated by the identity change are failed permanently.
            if (invalidatedMessageIds.isNotEmpty()) {
                // One timestamp is shared by all status updates for this device.
                val now = validNow()
                try {
                    invalidatedMessageIds.forEach { messageId ->
                        repository.updateOutgoingStatus(
                            messageId = messageId,
                            status = ChatMessageStatus.FAILED_PERMANENT,
                            eventAtEpochMillis = now,
                        )
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    return PeerVerificationConfirmationResult.RetryPending(
                        "INVALIDATED_MESSAGE_STATUS_SYNC_FAILED",
                    )
                }
                // The pending ids are cleared only after every status update succeeded, so a
                // failed update leaves them in place for the next attempt.
                try {
                    identityStore.clearPendingInvalidatedMessageIds(device.address)
                } catch (_: Exception) {
                    return PeerVerificationConfirmationResult.RetryPending(
                        "INVALIDATED_MESSAGE_RECOVERY_CLEAR_FAILED",
                    )
                }
            }
        }
        try {
            // The chat is stamped with the snapshot's verification time, not the current clock.
            chatStateSink.markPeerVerified(
                peerAccountId = snapshot.peerAccountId,
                eventAtEpochMillis = snapshot.verifiedAtEpochMillis,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return PeerVerificationConfirmationResult.RetryPending("VERIFIED_CHAT_COMMIT_FAILED")
        }
        // If markCommitted fails the chat is already verified but the snapshot is not committed,
        // so the caller gets RetryPending.
        return try {
            snapshotStore.markCommitted(snapshot.peerAccountId)
            PeerVerificationConfirmationResult.Verified(snapshot.verifiedAtEpochMillis)
        } catch (_: Exception) {
            PeerVerificationConfirmationResult.RetryPending("VERIFICATION_FINAL_COMMIT_PENDING")
        }
    }

    // Builds what the stored snapshot is compared against: local account, device and identity
    // fingerprint plus each remote device's fingerprint, in directory order, and the directory
    // revision, which may be null.
    private fun currentBasis(
        peerAccountId: String,
        localIdentityPublicKey: ByteArray,
        currentDevices: List<RecipientDeviceKeyBundle>,
        currentDirectoryRevision: String?,
    ): PeerVerificationBasis = PeerVerificationBasis(
        peerAccountId = peerAccountId,
        localAccountId = localAddress.accountId.value,
        localDeviceId = localAddress.deviceId,
        localIdentityFingerprintSha256 = sha256Hex(localIdentityPublicKey),
        remoteDevices = currentDevices.map { device ->
            VerifiedPeerDeviceIdentity(
                deviceId = device.address.deviceId,
                identityFingerprintSha256 = sha256Hex(device.bundle.identityKey),
            )
        },
        directoryRevision = currentDirectoryRevision,
    )

    // Folds the directory call into FreshDevices. Cancellation is rethrown; any other exception
    // becomes a non-permanent VERIFICATION_DIRECTORY_FAILED failure.
    private suspend fun loadFreshDevices(peerAccountId: String): FreshDevices = try {
        when (val result = directoryLoader(peerAccountId)) {
            is RecipientDeviceBundleLookupResult.Ready -> FreshDevices.Ready(
                result.devices,
                result.directoryRevision,
            )

            RecipientDeviceBundleLookupResult.NoActiveDevices -> FreshDevices.NoActiveDevices
            is RecipientDeviceBundleLookupResult.Failure -> FreshDevices.Failure(
                code = result.code,
                permanent = result.permanent,
            )
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        FreshDevices.Failure(
            code = "VERIFICATION_DIRECTORY_FAILED",
            permanent = false,
        )
    }

    // Reads the repository's current conversation list and returns the first entry for the peer,
    // or null when there is none.
    private fun conversation(peerAccountId: String): ConversationSummary? =
        repository.conversations.value.firstOrNull { it.peerAccountId == peerAccountId }

    // Throws IllegalStateException for zero or negative clock values, so no chat state is written
    // with such a timestamp.
    private fun validNow(): Long = nowEpochMillis().also { now ->
        check(now > 0L) { "Verification clock returned invalid time" }
    }

    // Hashes the key and writes two lowercase hex digits per digest byte, so a 32-byte digest
    // gives 64 characters. For example, byte 0xAB gives 171, 171 ushr 4 = 10 picks 'a', and 171
    // and 15 = 11 picks 'b'. An empty input throws IllegalArgumentException, which
    // reconcileAgainstFreshDevices depends on.
    private fun sha256Hex(value: ByteArray): String {
        require(value.isNotEmpty()) { "Verification identity public key must not be empty" }
        val digest = MessageDigest.getInstance("SHA-256").digest(value)
        return try {
            buildString(digest.size * 2) {
                digest.forEach { byte ->
                    val unsigned = byte.toInt() and 0xff
                    append(HEX[unsigned ushr 4])
                    append(HEX[unsigned and 0x0f])
                }
            }
        } finally {
            // The raw digest bytes are wiped once the hex string has been built.
            digest.fill(0)
        }
    }

    // Maps each evaluator drift reason to the chat reason of the same name.
    private fun PeerVerificationDriftReason.toChatReason(): VerificationKeyChangeReason =
        when (this) {
            PeerVerificationDriftReason.LOCAL_ACCOUNT_CHANGED ->
                VerificationKeyChangeReason.LOCAL_ACCOUNT_CHANGED

            PeerVerificationDriftReason.LOCAL_DEVICE_CHANGED ->
                VerificationKeyChangeReason.LOCAL_DEVICE_CHANGED

            PeerVerificationDriftReason.LOCAL_IDENTITY_CHANGED ->
                VerificationKeyChangeReason.LOCAL_IDENTITY_CHANGED

            PeerVerificationDriftReason.REMOTE_DEVICE_SET_CHANGED ->
                VerificationKeyChangeReason.REMOTE_DEVICE_SET_CHANGED

            PeerVerificationDriftReason.REMOTE_IDENTITY_CHANGED ->
                VerificationKeyChangeReason.REMOTE_IDENTITY_CHANGED
        }

    // Separates the outcome of the unserialized directory lookup from the decisions made later
    // inside the serialized section.
    private sealed interface FreshDevices {
        data class Ready(
            val devices: List<RecipientDeviceKeyBundle>,
            val directoryRevision: String?,
        ) : FreshDevices

        data object NoActiveDevices : FreshDevices

        data class Failure(
            val code: String,
            val permanent: Boolean,
        ) : FreshDevices
    }

    private companion object {
        /**
         * Lowercase hex digits, indexed by a 4-bit value from 0 to 15.
         */
        const val HEX = "0123456789abcdef"
    }
}
