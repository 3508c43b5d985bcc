/*
 * Keeps a durable per-device outbox of end-to-end encrypted messages. A recipient device set is
 * frozen per logical message id, and each device's plaintext is ratchet-encrypted and enqueued in
 * one transaction. The queued ciphertexts and the plan are deleted only once every planned device
 * is server accepted. Ephemeral messages take a separate path: reserveEphemeralMessageId must come
 * first and blocks encryptAndQueue for that id, then prepareCompleteFanout checks every
 * per-recipient frame against one policy and body before encrypting them all. The queue domain
 * picks the fanout plan namespace, while the ephemeral namespaces are used only by the MESSAGE
 * domain.
 */
package com.taltavex.core.protocol

import com.taltavex.core.database.RavenEncryptedDatabase
import java.util.Base64
import org.signal.libsignal.protocol.SignalProtocolAddress

/**
 * Composes the Signal ratchet encryption step and the durable
 * ciphertext queue inside one storage transaction.
 */
class TransactionalE2eeOutbox private constructor(
    private val backend: ProtocolStateBackend,
    private val store: PersistentSignalProtocolStore,
    private val protocol: LibSignalOneToOneProtocol,
    private val queue: DurableCiphertextQueue,
    val localAddress: MessagingDeviceAddress,
    val domain: CiphertextQueueDomain,
) {
    /**
     * Each domain writes its plan under its own namespace, so the same message id in two domains
     * keeps separate device sets.
     */
    private val NS_FANOUT_PLAN = when (domain) {
        CiphertextQueueDomain.MESSAGE -> "transport.fanout_plan.v1"
        CiphertextQueueDomain.CAPABILITY_CONTROL -> "ephemeral.control.transport.fanout_plan.v1"
        CiphertextQueueDomain.RECEIPT_CONTROL -> "receipt.control.transport.fanout_plan.v1"
        CiphertextQueueDomain.CONFERENCE_CONTROL -> "conference.control.transport.fanout_plan.v1"
        CiphertextQueueDomain.SOCIAL_CONTROL -> "social.control.transport.fanout_plan.v1"
        CiphertextQueueDomain.GROUP_CHAT -> "group.chat.transport.fanout_plan.v1"
    }
    /**
     * Holds the SHA-256 digest of the serialized ephemeral policy, keyed by the encoded message
     * id; it stays after the plan and queue are gone.
     */
    private val NS_EPHEMERAL_POLICY = "transport.ephemeral_fanout_policy.v1"
    /**
     * Holds MARKER for each message id reserved for the ephemeral path; encryptAndQueue refuses
     * any id found here.
     */
    private val NS_EPHEMERAL_RESERVED = "transport.ephemeral_reserved_ids.v1"

    /**
     * Any backend other than SqlCipherProtocolStateBackend yields false rather than an error.
     */
    fun isBackedBy(database: RavenEncryptedDatabase): Boolean =
        (backend as? SqlCipherProtocolStateBackend)?.isBackedBy(database) ?: false

    fun usesSameStorageAs(other: ProtocolStateBackend): Boolean = backend.usesSameStorageAs(other)

    fun localSignalIdentitySha256(): String = protocol.localSignalIdentitySha256()

    fun remoteSignalIdentitySha256(address: MessagingDeviceAddress): String? = protocol.remoteSignalIdentitySha256(address)
    /**
     * Only the MESSAGE domain may hand out this store; other domains fail the check with
     * IllegalStateException.
     */
    internal fun capabilityStore(
        nowEpochMillis: () -> Long = System::currentTimeMillis,
    ): EphemeralCapabilityStore {
        check(domain == CiphertextQueueDomain.MESSAGE)
        return EphemeralCapabilityStore(backend, nowEpochMillis)
    }
    /**
     * Lets callers run their own writes and outbox calls in one backend transaction.
     */
    fun <T> inSharedTransaction(block: () -> T): T = backend.transaction(block)
    /**
     * A second reservation of the same id passes, because the stored value already equals MARKER.
     * It fails if the id already has plan entries or queued ciphertext, so one id can never be
     * both ordinary and ephemeral.
     */
    fun reserveEphemeralMessageId(messageId: String) {
        backend.transaction {
            check(
                domain == CiphertextQueueDomain.MESSAGE &&
                    RavenEphemeralProtocol.isLogicalId(messageId),
            )
            val current = backend.get(NS_EPHEMERAL_RESERVED, encoded(messageId))
            // Any stored value other than MARKER is treated as a broken state, not as a
            // reservation.
            check(current == null || current.contentEquals(MARKER))
            if (plannedRecipients(messageId).isNotEmpty() ||
                queue.itemsForMessage(messageId).isNotEmpty()
            ) {
                throw IllegalStateException("Message ID already has an ordinary fanout")
            }
            backend.put(NS_EPHEMERAL_RESERVED, encoded(messageId), MARKER)
        }
    }

    fun establishSession(
        remoteAddress: MessagingDeviceAddress,
        bundle: SerializedSignalPreKeyBundle,
    ): SessionEstablishmentResult = protocol.establishSession(remoteAddress, bundle)

    /**
     * Only classifies the local state and never creates a session: Missing without a session,
     * IncompleteIdentityState with a session but no stored identity, Ready when the stored
     * identity bytes equal the bundle's, and IdentityChanged otherwise.
     */
    fun existingSessionState(
        remoteAddress: MessagingDeviceAddress,
        bundle: SerializedSignalPreKeyBundle,
    ): ExistingE2eeSessionState {
        // Runs before any store lookup, so a bundle for another device never reaches the
        // classification.
        require(bundle.deviceId == remoteAddress.deviceId) { "Pre-key bundle device mismatch" }
        val signalAddress = remoteAddress.toSignalAddress()
        if (!store.containsSession(signalAddress)) return ExistingE2eeSessionState.Missing
        val existingIdentity = store.getIdentity(signalAddress)
            ?: return ExistingE2eeSessionState.IncompleteIdentityState
        return if (existingIdentity.serialize().contentEquals(bundle.identityKey)) {
            ExistingE2eeSessionState.Ready
        } else {
            ExistingE2eeSessionState.IdentityChanged
        }
    }

    /**
     * Freezes the recipient device set for one logical message. A later
     * plan with a different device set is rejected.
     */
    fun planRecipients(
        messageId: String,
        recipients: List<MessagingDeviceAddress>,
    ): List<MessagingDeviceAddress> {
        require(messageId.isNotBlank()) { "Logical message id must not be blank" }
        require(recipients.isNotEmpty()) { "At least one recipient device is required" }
        // Sorting by account, then device, makes the later comparison with the stored plan
        // independent of caller order; for example, [b:2, a:1] and [a:1, b:2] both become [a:1,
        // b:2]. A size drop after distinct reveals duplicates.
        val normalized = recipients.distinct().sortedWith(ADDRESS_ORDER)
        require(normalized.size == recipients.size) { "Duplicate recipient devices are not allowed" }
        return backend.transaction {
            // An expired message cannot get a new or confirmed plan.
            queue.assertNotExpired(messageId)
            val existing = plannedRecipients(messageId)
            when {
                existing.isEmpty() -> {
                    normalized.forEach { recipient ->
                        backend.put(NS_FANOUT_PLAN, fanoutKey(messageId, recipient), MARKER)
                    }
                    // One MARKER key per device is the whole plan; the device set lives in the
                    // keys themselves.
                    normalized
                }
                // A plan with the same devices is accepted again, which makes retries idempotent.
                existing == normalized -> existing
                else -> throw FanoutPlanChangedException(
                    "Recipient device plan changed for an existing logical message",
                )
            }
        }
    }

    fun plannedRecipients(messageId: String): List<MessagingDeviceAddress> {
        require(messageId.isNotBlank()) { "Logical message id must not be blank" }
        // Base64url output never contains '.', so the prefix with its trailing dot matches this
        // id's keys only and never a longer id that shares its leading characters.
        val prefix = "${encoded(messageId)}."
        // Scans the whole plan namespace on each call, so its cost grows with the number of
        // planned messages across all ids.
        return backend.entries(NS_FANOUT_PLAN)
            .asSequence()
            .map(ProtocolStateEntry::key)
            .filter { it.startsWith(prefix) }
            .map(::decodeFanoutKey)
            .sortedWith(ADDRESS_ORDER)
            .toList()
    }

    fun encryptAndQueue(
        messageId: String,
        recipient: MessagingDeviceAddress,
        plaintext: ByteArray,
    ): QueuedEncryptedEnvelope {
        require(messageId.isNotBlank()) { "Logical message id must not be blank" }
        require(plaintext.isNotEmpty()) { "Plaintext must not be empty" }
        // In the MESSAGE domain, reserved content prefixes and ids reserved for ephemeral sends
        // are both kept off the ordinary path.
        if (domain == CiphertextQueueDomain.MESSAGE) {
            require(!EphemeralCapabilityControlCodec.isReserved(plaintext)) {
                "RESERVED_CONTENT_PREFIX"
            }
            check(backend.get(NS_EPHEMERAL_RESERVED, encoded(messageId)) == null) {
                "EPHEMERAL_TYPED_PATH_REQUIRED"
            }
        }
        queue.assertNotExpired(messageId)
        val plan = plannedRecipients(messageId)
        require(recipient in plan) {
            "Recipient device is not part of the frozen message fanout"
        }
        // A retry returns the envelope already queued and does not encrypt again, so the ratchet
        // does not advance twice for one device.
        queue.find(messageId, recipient)?.let { return it }
        return store.transaction {
            // Expiry and the queue are checked again inside the transaction, since another call
            // may have enqueued between the first lookup and here.
            queue.assertNotExpired(messageId)
            queue.find(messageId, recipient)?.let { return@transaction it }
            // Encryption and enqueue share the store transaction, so the session state and the
            // stored ciphertext are committed together.
            val envelope = protocol.encrypt(messageId, recipient, plaintext)
            queue.enqueue(envelope)
        }
    }

    fun ciphertextsForMessage(messageId: String): List<QueuedEncryptedEnvelope> =
        queue.itemsForMessage(messageId)

    /** Removes the queued ciphertexts and the fanout plan only after every planned device was server accepted. */
    fun finalizeServerAccepted(messageId: String) {
        backend.transaction {
            val planned = plannedRecipients(messageId)
            require(planned.isNotEmpty()) { "Cannot finalize a message without a fanout plan" }
            val items = queue.itemsForMessage(messageId)
            // Equal counts, together with the lookup of each planned device below, mean that every
            // planned device has ciphertext and that the queue holds nothing extra.
            require(items.size == planned.size) {
                "Not every planned device has durable ciphertext"
            }
            planned.forEach { recipient ->
                val item = items.firstOrNull { it.envelope.recipient == recipient }
                    ?: throw IllegalStateException("Missing ciphertext for planned device")
                check(item.state == OutgoingCiphertextState.SERVER_ACCEPTED) {
                    "Cannot finalize before every device ciphertext is server accepted"
                }
            }
            // The queue and the plan are cleared in the same transaction, so a failed check above
            // leaves both untouched.
            items.forEach { queue.removeAccepted(it.queueId) }
            val prefix = "${encoded(messageId)}."
            backend.entries(NS_FANOUT_PLAN)
                .asSequence()
                .map(ProtocolStateEntry::key)
                .filter { it.startsWith(prefix) }
                .forEach { backend.delete(NS_FANOUT_PLAN, it) }
        }
    }

    private fun MessagingDeviceAddress.toSignalAddress(): SignalProtocolAddress =
        SignalProtocolAddress(accountId.value, deviceId)

    /**
     * Keys look like encodedId.encodedAccount.deviceId; for example, id "m1", account "a" and
     * device 3 give "bTE.YQ.3".
     */
    private fun fanoutKey(messageId: String, recipient: MessagingDeviceAddress): String =
        buildString {
            append(encoded(messageId))
            append('.')
            append(encoded(recipient.accountId.value))
            append('.')
            append(recipient.deviceId)
        }

    /**
     * The message id part is checked only by the split and is not decoded. Any other malformed
     * part raises ProtocolStateCorruptionException.
     */
    private fun decodeFanoutKey(key: String): MessagingDeviceAddress {
        val parts = key.split('.')
        if (parts.size != 3) {
            throw ProtocolStateCorruptionException("Invalid E2EE fanout plan key")
        }
        val account = try {
            String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)
        } catch (error: Exception) {
            throw ProtocolStateCorruptionException(
                "Invalid E2EE fanout account encoding",
                error,
            )
        }
        val deviceId = parts[2].toIntOrNull()
            ?: throw ProtocolStateCorruptionException("Invalid E2EE fanout device id")
        return MessagingDeviceAddress(MessagingAccountId(account), deviceId)
    }

    private fun encoded(value: String): String = Base64.getUrlEncoder()
        .withoutPadding()
        .encodeToString(value.toByteArray(Charsets.UTF_8))

    companion object {
        // A single-byte presence value; only the key carries meaning.
        private val MARKER = byteArrayOf(1)

        // Orders by account text, then by device id. Every stored and returned device list uses
        // this order.
        private val ADDRESS_ORDER = compareBy<MessagingDeviceAddress>(
            { it.accountId.value },
            { it.deviceId },
        )

        // The store, the protocol and the queue are all built on the given backend, so their
        // transactions cover the same storage.
        fun create(
            backend: ProtocolStateBackend,
            localAddress: MessagingDeviceAddress,
            nowEpochMillis: () -> Long = System::currentTimeMillis,
            domain: CiphertextQueueDomain = CiphertextQueueDomain.MESSAGE,
        ): TransactionalE2eeOutbox {
            val store = PersistentSignalProtocolStore(backend)
            return TransactionalE2eeOutbox(
                backend = backend,
                store = store,
                protocol = LibSignalOneToOneProtocol(store, localAddress, nowEpochMillis),
                queue = DurableCiphertextQueue(backend, domain, nowEpochMillis),
                localAddress = localAddress,
                domain = domain,
            )
        }
    }

    fun queue(): DurableCiphertextQueue = queue

    /**
     * Runs the whole first preparation in one backend transaction. It needs a prior reservation
     * and a permit that is still valid. A repeat call does not encrypt again: it only confirms the
     * existing fanout and the stored policy digest.
     */
    internal fun prepareCompleteFanout(
        permit: EphemeralFanoutPermit,
        policy: EphemeralMessagePolicy,
        frameForRecipient: (MessagingDeviceAddress) -> EphemeralMessageFrame,
        commitRetention: () -> Unit,
    ): List<QueuedEncryptedEnvelope> = backend.transaction {
        check(domain == CiphertextQueueDomain.MESSAGE)
        // Requires a reservation made earlier by reserveEphemeralMessageId.
        check(backend.get(NS_EPHEMERAL_RESERVED, encoded(permit.messageId))?.contentEquals(MARKER) == true) {
            "EPHEMERAL_SEND_INTENT_REQUIRED"
        }
        permit.assertCanPrepare(backend, localAddress, policy)
        queue.assertNotExpired(permit.messageId)
        val existing = queue.itemsForMessage(permit.messageId)
        val planned = plannedRecipients(permit.messageId)
        val encodedPolicy = EphemeralMessageFrameCodec.write { output ->
            EphemeralMessageFrameCodec.writePolicy(output, policy)
        }
        // Only the digest of the policy is kept; the serialized bytes are zeroed once hashed.
        val policyDigest = try {
            java.security.MessageDigest.getInstance("SHA-256").digest(encodedPolicy)
        } finally {
            encodedPolicy.fill(0)
        }
        try {
            // With no plan and no queued items, this is the first preparation.
            if (existing.isEmpty() && planned.isEmpty()) {
                // A stored policy digest with no plan or items means the fanout was already
                // completed and cleared, so it is not built a second time.
                check(
                    backend.get(
                        NS_EPHEMERAL_POLICY,
                        encoded(permit.messageId),
                    ) == null,
                ) {
                    "EPHEMERAL_FANOUT_ALREADY_FINALIZED"
                }
                backend.put(NS_EPHEMERAL_POLICY, encoded(permit.messageId), policyDigest)
                // The one-view flag is set only when the policy has a oneViewRef.
                queue.registerContentDeadline(permit.messageId, policy.expiresAtEpochMillis, policy.oneViewRef != null)
                val recipients = planRecipients(permit.messageId, permit.recipients)
                val policyBytes = EphemeralMessageFrameCodec.write { output ->
                    EphemeralMessageFrameCodec.writePolicy(output, policy)
                }
                var bodyKind: Any? = null
                var bodyDigest: ByteArray? = null
                val destination = ArrayList<QueuedEncryptedEnvelope>()
                try {
                    for (recipient in recipients) {
                        // The permit is checked again for every recipient, because building frames
                        // and encrypting run between checks.
                        permit.assertCanPrepare(backend, localAddress, policy)
                        frameForRecipient(recipient).use { frame ->
                            check(
                                frame.messageId == permit.messageId &&
                                    frame.sender == localAddress &&
                                    frame.recipient == recipient,
                            )
                            // Each frame must list all planned device ids, in the plan's sorted
                            // order.
                            check(frame.recipientDeviceIds == recipients.map { it.deviceId })
                            // The first frame fixes the body kind, and every later frame must
                            // match it.
                            if (bodyKind == null) bodyKind = frame.bodyKind else {
                                check(bodyKind == frame.bodyKind)
                            }
                            val actualPolicy = EphemeralMessageFrameCodec.write { output ->
                                EphemeralMessageFrameCodec.writePolicy(output, frame.policy)
                            }
                            try {
                                // Each frame's serialized policy must be byte-equal to the
                                // caller's policy.
                                check(java.security.MessageDigest.isEqual(policyBytes, actualPolicy))
                            } finally {
                                actualPolicy.fill(0)
                            }
                            // The first body digest is kept, and each later frame must have the
                            // same digest, so every device receives the same body.
                            val digest = frame.useBody { java.security.MessageDigest.getInstance("SHA-256").digest(it) }
                            try {
                                bodyDigest?.let {
                                    check(java.security.MessageDigest.isEqual(it, digest))
                                } ?: run {
                                    bodyDigest = digest.copyOf()
                                }
                            } finally {
                                digest.fill(0)
                            }
                            // The encoded frame is zeroed after encryption, even when encryption
                            // or enqueue throws.
                            val bytes = EphemeralMessageFrameCodec.encode(frame)
                            try {
                                destination +=
                                    queue.enqueue(
                                        protocol.encrypt(
                                            permit.messageId,
                                            recipient,
                                            bytes,
                                            "RAVEN_SIGNAL_PQXDH_V2",
                                            policy.sentAtEpochMillis,
                                        ),
                                    )
                            } finally {
                                bytes.fill(0)
                            }
                        }
                    }
                    // The permit is checked before and after commitRetention, and the message is
                    // marked prepared only after both checks pass.
                    permit.assertCanPrepare(backend, localAddress, policy)
                    commitRetention()
                    permit.assertCanPrepare(backend, localAddress, policy)
                    permit.markPrepared(backend)
                } finally {
                    bodyDigest?.fill(0)
                    policyBytes.fill(0)
                }
                return@transaction destination
            }
            // A repeated preparation must match the already queued fanout and the stored policy digest.
            check(planned == permit.recipients && existing.size == planned.size && existing.all { it.envelope.protocolVersion == "RAVEN_SIGNAL_PQXDH_V2" }) {
                "EPHEMERAL_FANOUT_CONFLICT"
            }
            // A repeat call must carry the same policy digest that the first preparation stored.
            val priorPolicy = backend.get(NS_EPHEMERAL_POLICY, encoded(permit.messageId))
                ?: throw IllegalStateException("Missing prepared policy")
            try {
                check(java.security.MessageDigest.isEqual(priorPolicy, policyDigest)) { "EPHEMERAL_POLICY_CHANGED" }
            } finally {
                priorPolicy.fill(0)
            }
            permit.markPrepared(backend)
            existing
        } finally {
            policyDigest.fill(0)
        }
    }

    /**
     * The callback runs only after an existing hold is confirmed, in the same transaction as the
     * release.
     */
    fun releaseHeldDelivery(
        messageId: String,
        commitValidatedGrantRegistration: () -> Unit,
    ) = backend.transaction {
        queue.assertNotExpired(messageId)
        check(queue.deliveryHeld(messageId)) { "No pending one-view registration hold" }
        commitValidatedGrantRegistration()
        queue.releaseHeldInCurrentTransaction(messageId)
    }

    /**
     * Only control domains set deadlines here, always with the one-view flag off.
     */
    fun setControlDeadline(messageId: String, expiresAtEpochMillis: Long) = backend.transaction {
        check(domain != CiphertextQueueDomain.MESSAGE)
        queue.registerContentDeadline(messageId, expiresAtEpochMillis, false)
    }
}
