/*
 * Stages, sends and receives end-to-end encrypted social control operations (replies, reactions
 * and device capability probes) between a local device and its chat peers. Local changes run
 * through mutation, which validates them against the message lookup, writes them to
 * ChatSocialStore and queues pending operations in one backend transaction. drainControls later
 * turns each pending operation into per-device ciphertexts in the outbox, hands them to delivery
 * and removes the operation once every ciphertext is server-accepted. Incoming controls arrive
 * through processInCurrentTransaction inside the caller's transaction. activate must run before
 * any other call, and every change to shared state is followed by publishChanges, which updates
 * the revision and supported-device flows.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.SecureMessageDeliveryEngine
import com.taltavex.core.protocol.CiphertextQueueDomain
import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.OutgoingCiphertextState
import com.taltavex.core.protocol.ProtocolStateBackend
import com.taltavex.core.protocol.TransactionalE2eeOutbox
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Every public entry point switches to Dispatchers.IO and runs under serializer.serialized, so
 * store and outbox access does not interleave across callers; drainControls only holds that
 * serializer for short steps, between which it encrypts and delivers.
 */
class DirectChatSocialService(
    backend: ProtocolStateBackend,
    val localAddress: MessagingDeviceAddress,
    internal val outbox: TransactionalE2eeOutbox,
    private val resolver: RecipientE2eeSessionResolver,
    private val serializer: MessagingProtocolSerializer,
    private val delivery: SecureMessageDeliveryEngine,
    internal val lookup: ChatSocialMessageLookup,
    private val mayCommunicateWith: (String) -> Boolean = { true },
    internal val onWorkAvailable: () -> Unit = {},
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) : IncomingContentControlReceiver, AutoCloseable {
    // Persistent social state for this device, sharing the backend that init requires the outbox
    // to use too.
    internal val store = ChatSocialStore(backend, localAddress)
    // Starts true so the first publishChanges after activation bumps the revision once even if
    // nothing changed.
    private val dirty = AtomicBoolean(true)
    // Keeps drainControls calls from overlapping; the serializer alone is released between the
    // steps of one drain.
    private val drainMutex = Mutex()
    // Volatile because the drain loop and onCommitted read these flags outside the serializer.
    @Volatile
    internal var active = false
    @Volatile
    internal var closed = false
    // Zero means the store has never been pruned; now never returns 0, so a real prune time cannot
    // be mistaken for it.
    private var lastPrune = 0L
    private val mutableRevision = MutableStateFlow(0L)
    // Counter that rises by one for each publishChanges that finds pending changes; observers can
    // reload metadata when it moves.
    val revisions: StateFlow<Long> = mutableRevision.asStateFlow()
    private val mutableSupportedDevices = MutableStateFlow<Set<MessagingDeviceAddress>>(emptySet())
    // Peer devices with an unexpired capability whose stored identity hash still matches the
    // outbox's current identity for that device.
    val supportedDevices: StateFlow<Set<MessagingDeviceAddress>> = mutableSupportedDevices.asStateFlow()
    init {
        // Construction fails unless the outbox is the social-control queue of this same local
        // device, shares this backend's storage and is the queue the delivery engine drains.
        require(outbox.domain == CiphertextQueueDomain.SOCIAL_CONTROL && outbox.localAddress == localAddress)
        require(outbox.usesSameStorageAs(backend) && delivery.isBoundToQueue(outbox.queue()))
    }
    suspend fun activate() = withContext(Dispatchers.IO) { serializer.serialized { activateSerialized() } }
    suspend fun refresh() = withContext(Dispatchers.IO) { serializer.serialized { refreshSerialized() } }
    // Records that replyMessageId, an outgoing message, replies to reference, then queues a REPLY
    // control to the target's peer.
    suspend fun stageReply(replyMessageId: String, conversationId: String, reference: ChatReplyReference) = mutation {
        requireSocialId(replyMessageId)
        require(conversationId.isNotBlank())
        // The referenced message must exist locally, sit in the given conversation, be ordinary,
        // have the stated author and belong to a peer that may be contacted.
        val target = checkNotNull(lookup.message(reference.messageId)) { "SOCIAL_REPLY_TARGET_MISSING" }
        require(target.conversationId == conversationId && target.senderAccountId == reference.authorAccountId &&
            target.ordinary() && replyMessageId != reference.messageId && allowed(target.peerAccountId)) {
            "SOCIAL_REPLY_TARGET_INVALID"
        }
        // Only a message by this account or by the conversation's peer may be referenced.
        require(
            reference.authorAccountId == localAddress.accountId.value || reference.authorAccountId == target.peerAccountId,
        )
        // A reply body that is not yet in the lookup is allowed; if present it must be an ordinary
        // outgoing message of this account in the same conversation.
        lookup.message(replyMessageId)?.let {
            require(
                it.conversationId == conversationId && it.senderAccountId == localAddress.accountId.value &&
                    it.direction == ChatMessageDirection.OUTGOING && it.ordinary(),
            ) { "SOCIAL_REPLY_BODY_INVALID" }
        }
        // An existing reply record must carry the same reference; re-staging with a different
        // target fails instead of overwriting it.
        val prior = store.reply(target.peerAccountId, replyMessageId)
        if (prior != null) {
            require(prior.author == localAddress.accountId.value && prior.reference == reference) {
                "SOCIAL_REPLY_REFERENCE_CONFLICT"
            }
            // Same reply already stored and still pending means nothing to do; if it was stored
            // but its operation is gone, a fresh REPLY is queued.
            if (store.pending().any {
                    it.peer == target.peerAccountId && it.messageId == replyMessageId &&
                        it.kind == ChatSocialControlKind.REPLY
                }
            ) {
                return@mutation
            }
        }
        val at = now()
        val id = UUID.randomUUID()
        store.saveReply(target.peerAccountId, replyMessageId, localAddress.accountId.value, reference)
        // Pending controls live for CONTROL_TTL, so a reply staged at time t is cancelled by
        // expire or admit from t plus seven days on.
        store.queue(
            PendingSocialOperation(
                id,
                target.peerAccountId,
                ChatSocialControlKind.REPLY,
                at,
                at + CONTROL_TTL,
                replyMessageId,
                conversationId,
                reference,
            ),
        )
        // Ensures a capability probe goes to the peer unless one is already pending or a valid
        // capability exists.
        queueHello(target.peerAccountId, at)
        dirty.set(true)
    }

    // Sets or, with a null emoji, clears this device's reaction on a message and queues a REACTION
    // control carrying a new sequence.
    suspend fun setReaction(conversationId: String, messageId: String, emoji: String?) = mutation {
        require(emoji == null || ChatReactionEmoji.isAllowed(emoji)) { "SOCIAL_REACTION_UNSUPPORTED" }
        val target = checkNotNull(lookup.message(messageId)) { "SOCIAL_REACTION_TARGET_MISSING" }
        require(target.conversationId == conversationId && target.ordinary() && allowed(target.peerAccountId)) {
            "SOCIAL_REACTION_TARGET_INVALID"
        }
        // Reactions are only allowed on messages sent by this account or by the peer.
        require(
            target.senderAccountId == localAddress.accountId.value ||
                target.senderAccountId == target.peerAccountId,
        )
        val prior = store.reactions(target.peerAccountId, messageId).find { it.actor == localAddress }
        // Returns early when nothing would change: the same emoji is already stored, or a clear is
        // requested and no reaction exists (null equals null).
        if (prior?.emoji == emoji && (prior != null || emoji == null)) return@mutation
        val at = now()
        val sequence = store.nextSequence(target.peerAccountId, messageId)
        // Older unsent REACTION controls for the same message are cancelled, so only the latest
        // state is delivered.
        store.pending()
            .filter {
                it.kind == ChatSocialControlKind.REACTION && it.peer == target.peerAccountId &&
                    it.messageId == messageId
            }
            .forEach(::cancel)
        store.saveReaction(
            target.peerAccountId,
            messageId,
            StoredReaction(localAddress, sequence, at, emoji),
        )
        store.queue(
            PendingSocialOperation(
                UUID.randomUUID(),
                target.peerAccountId,
                ChatSocialControlKind.REACTION,
                at,
                at + CONTROL_TTL,
                messageId,
                conversationId,
                emoji = emoji,
                sequence = sequence,
            ),
        )
        queueHello(target.peerAccountId, at)
        dirty.set(true)
    }

    // Returns null when the referenced message is unknown, in another conversation, or its peer
    // may no longer be contacted.
    suspend fun previewFor(conversationId: String, reference: ChatReplyReference): ChatReplyPreview? =
        withContext(Dispatchers.IO) { serializer.serialized { previewForSerialized(reference, conversationId) } }
    suspend fun metadataFor(messages: List<LocalChatMessage>): Map<String, ChatMessageSocialMetadata> =
        withContext(Dispatchers.IO) { serializer.serialized { metadataForSerialized(messages) } }

    // Returns false only for plaintext the codec does not reserve, so other receivers can handle
    // it; every reserved payload is consumed, and invalid ones are dropped by returning true
    // without changes.
    override fun processInCurrentTransaction(envelope: EncryptedDeviceEnvelope, plaintext: ByteArray): Boolean {
        if (!ChatSocialControlCodec.isReserved(plaintext)) return false
        requireActive()
        // Version, recipient and the sender, recipient and operation id bound inside the payload
        // must match the authenticated envelope; a mismatch throws instead of silently dropping.
        require(envelope.protocolVersion == "RAVEN_SIGNAL_PQXDH_V1" && envelope.recipient == localAddress)
        val value = ChatSocialControlCodec.decode(plaintext)
        require(
            value.sender == envelope.sender && value.recipient == envelope.recipient &&
                value.operationId.toString() == envelope.messageId,
        ) { "SOCIAL_AUTHENTICATED_BINDING" }
        val at = now()
        // Drops controls from peers that may not be contacted, issued more than five minutes ahead
        // (at 1_000_000, an issuedAt of 1_400_000 exceeds 1_300_000) or already expired.
        if (!allowed(value.sender.accountId.value) || value.issuedAt > at + CLOCK_SKEW || value.expiresAt <= at) {
            return true
        }
        // An operation the store does not accept as newly seen is consumed without effect, so a
        // replayed control changes nothing.
        if (!store.markSeen(value)) return true
        when (value.kind) {
            // Replies are stored even before their messages arrive locally; known messages must
            // fit: the body is an ordinary incoming message from the sender and the target is the
            // sender's, authored as stated and in the body's conversation.
            ChatSocialControlKind.REPLY -> {
                val id = checkNotNull(value.messageId)
                val ref = checkNotNull(value.reply)
                if (ref.messageId == id) return true
                if (ref.authorAccountId !in setOf(localAddress.accountId.value, value.sender.accountId.value)) return true
                val body = lookup.message(id)
                if (body != null && (body.peerAccountId != value.sender.accountId.value ||
                        body.senderAccountId != value.sender.accountId.value ||
                        body.direction != ChatMessageDirection.INCOMING || !body.ordinary())
                ) {
                    return true
                }
                val target = lookup.message(ref.messageId)
                if (target != null && (
                        target.peerAccountId != value.sender.accountId.value ||
                            target.senderAccountId != ref.authorAccountId || !target.ordinary() ||
                            body != null && target.conversationId != body.conversationId
                        )
                ) {
                    return true
                }
                // Stored under the sender's account with the sender as author, so the reply
                // belongs to the peer's message id.
                store.saveReply(value.sender.accountId.value, id, value.sender.accountId.value, ref)
                dirty.set(true)
            }
            ChatSocialControlKind.REACTION -> {
                val id = checkNotNull(value.messageId)
                // The reaction is kept only if the target, when known, is an ordinary message of
                // this peer sent by either side.
                lookup.message(id)?.let {
                    if (it.peerAccountId != value.sender.accountId.value || !it.ordinary() ||
                        it.senderAccountId !in setOf(localAddress.accountId.value, value.sender.accountId.value)
                    ) {
                        return true
                    }
                }
                // saveReaction's result decides whether anything changed; only then is the
                // revision marked dirty.
                if (
                    store.saveReaction(
                        value.sender.accountId.value,
                        id,
                        StoredReaction(value.sender, value.sequence, value.issuedAt, value.emoji),
                    )
                ) {
                    dirty.set(true)
                }
            }
            // A HELLO proves the sender device supports social controls: its current identity hash
            // is stored as a one-day capability and a HELLO_ACK addressed to that single device
            // echoes the probe id.
            ChatSocialControlKind.HELLO -> {
                val identity = checkNotNull(outbox.remoteSignalIdentitySha256(value.sender)) {
                    "SOCIAL_AUTHENTICATED_IDENTITY_MISSING"
                }
                store.saveCapability(value.sender, identity, at + CAPABILITY_TTL)
                store.queue(
                    PendingSocialOperation(
                        UUID.randomUUID(),
                        value.sender.accountId.value,
                        ChatSocialControlKind.HELLO_ACK,
                        at,
                        at + PROBE_TTL,
                        recipientDevice = value.sender.deviceId,
                        probeId = value.operationId,
                    ),
                )
                dirty.set(true)
            }
            // An acknowledgement counts only when it echoes the probe id saved for that device
            // when the HELLO was encrypted; a stale or foreign ack is ignored.
            ChatSocialControlKind.HELLO_ACK -> if (
                store.probe(value.sender) == value.probeId
            ) {
                val identity = checkNotNull(outbox.remoteSignalIdentitySha256(value.sender)) {
                    "SOCIAL_AUTHENTICATED_IDENTITY_MISSING"
                }
                store.saveCapability(value.sender, identity, at + CAPABILITY_TTL)
                store.clearProbe(value.sender)
                dirty.set(true)
            }
        }
        return true
    }

    // Called after the incoming transaction commits; failures of the work callback are swallowed
    // so they cannot affect the commit path.
    override fun onCommitted() {
        if (!closed) {
            dirty.set(true)
            runCatching { onWorkAvailable() }
        }
    }

    // Sends up to 24 pending operations per call, each independently: admission, encryption into
    // the outbox, delivery and finalization run as separate serialized steps, and any failure
    // except cancellation skips only that operation.
    suspend fun drainControls() = withContext(Dispatchers.IO) {
        drainMutex.withLock {
            requireActive()
            val pending = serializer.serialized { drainControlsPending() }
            for (item in pending) {
                // close between items stops the loop; the current item still runs to its end.
                if (closed) break
                try {
                    val admitted = serializer.serialized { drainControlsAdmit(item) }
                    if (!admitted) continue
                    // The resolver provides the peer's ready devices; admit is repeated inside the
                    // shared transaction because state may have changed since the previous check.
                    val prepared = resolver.withReadyDevices(item.peer) { devices ->
                        outbox.inSharedTransaction {
                            if (!admit(item)) return@inSharedTransaction false
                            // At most 16 distinct devices, all belonging to the operation's peer,
                            // are accepted; otherwise the operation throws and is skipped this
                            // round.
                            require(devices.isNotEmpty() && devices.size <= 16 && devices.distinct().size == devices.size && devices.all { it.accountId.value == item.peer })
                            // A HELLO_ACK targets one device; if that device is no longer ready
                            // the operation is cancelled.
                            val selected = item.recipientDevice?.let { deviceId ->
                                devices.filter { it.deviceId == deviceId }
                            } ?: devices
                            if (selected.isEmpty()) {
                                cancel(item)
                                return@inSharedTransaction false
                            }
                            // Recipients are planned once per operation id; on a retry the saved
                            // plan is reused, and if a planned device is no longer ready or a
                            // targeted plan no longer names exactly that device, the operation
                            // throws and is retried later.
                            val planned = outbox.plannedRecipients(item.id.toString())
                            var recipients: List<MessagingDeviceAddress>
                            if (planned.isEmpty()) {
                                recipients = outbox.planRecipients(item.id.toString(), selected)
                            } else {
                                recipients = planned
                                val compatible = recipients.all { it in devices } &&
                                    (item.recipientDevice == null || recipients.singleOrNull()?.deviceId == item.recipientDevice)
                                if (!compatible) {
                                    throw IllegalArgumentException("SOCIAL_DEVICE_REVOKED")
                                }
                            }
                            outbox.setControlDeadline(item.id.toString(), item.expiresAt)
                            recipients.forEach { recipient ->
                                if (item.kind == ChatSocialControlKind.HELLO) store.saveProbe(recipient, item.id)
                                // Each recipient gets its own encoding, and the plaintext buffer
                                // is zeroed after encryption even if queueing throws.
                                val payload = ChatSocialControlCodec.encode(item.forRecipient(localAddress, recipient))
                                try {
                                    outbox.encryptAndQueue(item.id.toString(), recipient, payload)
                                } finally {
                                    payload.fill(0)
                                }
                            }
                            true
                        }
                    }
                    if (!prepared) continue
                    val ids = serializer.serialized { drainControlsIds(item) }
                    // Before each ciphertext is delivered the operation is admitted again, so a
                    // cancel or close midway stops the rest.
                    for (id in ids) {
                        if (!serializer.serialized { drainControlsReady(item) }) break
                        delivery.drainQueueIds(listOf(id))
                    }
                    serializer.serialized { drainControlsFinalize(item) }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (ignored: Exception) {
                    // A failing operation is skipped; the remaining ones are still drained.
                }
            }
        }
    }

    // Only the local device's paused ciphertexts can be resumed, stamped with the current time.
    suspend fun resumeAuthorizationPaused(sender: MessagingDeviceAddress) =
        serializer.serialized {
            requireActive()
            require(sender == localAddress)
            outbox.queue().resumeAuthorizationPaused(sender, now())
        }

    // Marks the service unusable; requireActive fails afterwards and onCommitted stops signalling.
    override fun close() {
        closed = true
        active = false
    }
    // Returns true if the operation may still be sent, cancelling it when it expired, was issued
    // more than five minutes ahead, targets a peer no longer allowed or no longer fits its
    // messages.
    internal fun admit(item: PendingSocialOperation): Boolean {
        if (closed || !active || !store.queued(item.id)) return false
        if (now() >= item.expiresAt || now() < item.issuedAt - CLOCK_SKEW || !allowed(item.peer)) {
            cancel(item)
            return false
        }
        // Probes carry no message, so they skip the message checks.
        if (item.kind in setOf(ChatSocialControlKind.HELLO, ChatSocialControlKind.HELLO_ACK)) return true
        val id = checkNotNull(item.messageId)
        val target = lookup.message(if (item.kind == ChatSocialControlKind.REPLY) checkNotNull(item.reply).messageId else id)
        if (target == null || target.conversationId != item.conversationId || target.peerAccountId != item.peer || !target.ordinary()) {
            cancel(item)
            return false
        }
        if (item.kind == ChatSocialControlKind.REPLY) {
            if (target.senderAccountId != item.reply?.authorAccountId) {
                cancel(item)
                return false
            }
            // A missing reply body returns false without cancelling, leaving the reply pending
            // until the body exists or the operation expires.
            val body = lookup.message(id) ?: return false
            if (body.conversationId != item.conversationId || body.peerAccountId != item.peer ||
                body.senderAccountId != localAddress.accountId.value || body.direction != ChatMessageDirection.OUTGOING || !body.ordinary()
            ) {
                cancel(item)
                return false
            }
        }
        return true
    }
    // A peer gets at most one unexpired HELLO at a time, and none while any of its devices has a
    // capability whose identity hash still matches.
    private fun queueHello(peer: String, at: Long) {
        if (store.pending().any { it.peer == peer && it.kind == ChatSocialControlKind.HELLO && it.expiresAt > at }) {
            return
        }
        if (store.capabilities().any {
                it.address.accountId.value == peer && it.expiresAt > at &&
                    outbox.remoteSignalIdentitySha256(it.address) == it.identity
            }
        ) {
            return
        }
        store.queue(
            PendingSocialOperation(
                UUID.randomUUID(),
                peer,
                ChatSocialControlKind.HELLO,
                at,
                at + PROBE_TTL,
            ),
        )
    }
    // Sets the outbox deadline unless the message is already terminally expired, invalidates the
    // queued ciphertexts under the operation id, then drops the pending entry.
    private fun cancel(item: PendingSocialOperation) {
        val id = item.id.toString()
        if (!outbox.queue().terminallyExpired(id)) outbox.setControlDeadline(id, item.expiresAt)
        outbox.queue().invalidateMessage(id)
        store.removePending(item.id)
    }
    // Prunes the store at most once per minute, but cancels expired or disallowed pending
    // operations on every call.
    internal fun expire() {
        val at = now()
        if (at - lastPrune >= 60_000L || lastPrune == 0L) {
            store.prune(at)
            lastPrune = at
        }
        store.pending().filterNot { it.expiresAt > at && allowed(it.peer) }.forEach(::cancel)
    }
    // Only the target's id, conversation, sender, direction, type and text carry over; status and
    // the two numeric fields are fixed values.
    internal fun preview(reference: ChatReplyReference, target: ChatSocialMessageRecord): ChatReplyPreview? =
        chatReplyPreview(
            reference,
            LocalChatMessage(
                target.id,
                target.conversationId,
                target.senderAccountId,
                null,
                target.direction,
                target.type,
                target.text,
                ChatMessageStatus.DELIVERED,
                1L,
                1L,
            ),
        )
    // Runs a validated change in one backend transaction; publishing and work signalling follow
    // only if the block returns normally.
    private suspend fun <T> mutation(block: () -> T): T =
        withContext(Dispatchers.IO) { serializer.serialized { mutationSerialized(block) } }
    // Recomputes supported devices on every call, but moves the revision only when something set
    // dirty; addExact throws on overflow instead of wrapping.
    internal fun publishChanges() {
        val at = now()
        val supported = store.capabilities()
            .asSequence()
            .filter {
                it.expiresAt > at && allowed(it.address.accountId.value) &&
                outbox.remoteSignalIdentitySha256(it.address) == it.identity
            }
            .mapTo(linkedSetOf(), SocialPeerCapability::address)
        mutableSupportedDevices.value = supported
        if (dirty.getAndSet(false)) {
            mutableRevision.value = Math.addExact(mutableRevision.value, 1L)
        }
    }
    internal fun requireActive() {
        check(active && !closed) { "SOCIAL_RUNTIME_NOT_ACTIVE" }
    }
    // Never allows the local account, and any exception from the callback counts as not allowed.
    internal fun allowed(peer: String) =
        peer != localAddress.accountId.value &&
            runCatching { mayCommunicateWith(peer) }.getOrDefault(false)
    // Clamps clock readings below 1 to 1.
    internal fun now() = nowEpochMillis().coerceAtLeast(1L)
    // Recovery and the first expiry pass run once, in one transaction; later calls only republish.
    private fun activateSerialized() {
        check(!closed)
        if (!active) {
            store.backend.transaction {
                outbox.queue().recoverInterrupted(now())
                expire()
            }
            active = true
        }
        publishChanges()
    }

    private fun refreshSerialized() {
        requireActive()
        store.backend.transaction { expire() }
        publishChanges()
    }

    private fun drainControlsAdmit(item: PendingSocialOperation): Boolean = store.backend.transaction { admit(item) }

    private fun drainControlsReady(item: PendingSocialOperation): Boolean = store.backend.transaction { admit(item) }

    // Finalization repeats admit so a cancelled operation is not finalized; with no ciphertexts
    // the operation stays pending.
    private fun drainControlsFinalize(item: PendingSocialOperation) {
        store.backend.transaction {
            if (!admit(item)) return@transaction
            // Finalize only once every ciphertext of the operation was accepted by the server.
            val ciphertexts = outbox.ciphertextsForMessage(item.id.toString())
            val accepted = ciphertexts.isNotEmpty() &&
                ciphertexts.all {
                    it.state == OutgoingCiphertextState.SERVER_ACCEPTED
                }
            if (accepted) {
                store.removePending(item.id)
                outbox.finalizeServerAccepted(item.id.toString())
            }
        }
    }

    private fun drainControlsIds(item: PendingSocialOperation): List<String> {
        return outbox.ciphertextsForMessage(item.id.toString()).map { it.queueId }
    }

    // Caps a drain round at 24 operations; the rest wait for the next call.
    private fun drainControlsPending(): List<PendingSocialOperation> = store.pending().take(24)

    private fun <T> mutationSerialized(block: () -> T): T {
        requireActive()
        val value = store.backend.transaction(block)
        publishChanges()
        runCatching { onWorkAvailable() }
        return value
    }

    private suspend fun previewForSerialized(
        reference: ChatReplyReference,
        conversationId: String,
    ): ChatReplyPreview? {
        requireActive()
        val target = lookup.message(reference.messageId) ?: return null
        if (target.conversationId != conversationId || !allowed(target.peerAccountId)) return null
        return preview(reference, target)
    }

    private suspend fun metadataForSerialized(messages: List<LocalChatMessage>): Map<String, ChatMessageSocialMetadata> {
        requireActive()
        // Rejects batches over 2,000 messages.
        require(messages.size <= 2_000)
        // Only text messages without retention and not security events can carry metadata.
        val ordinaryMessages = messages.filter {
            it.type == ChatMessageType.TEXT &&
                it.retention == null &&
                it.direction != ChatMessageDirection.SECURITY_EVENT
        }
        // The peer of each conversation comes from the lookup record of its first ordinary
        // message; a conversation whose record is missing or mismatched gets no metadata.
        val annotatedByConversation = ordinaryMessages
            .groupBy { it.conversationId }
            .mapNotNull { entry ->
                val peer = lookup.message(entry.value.first().id)
                if (peer == null || peer.conversationId != entry.key || !allowed(peer.peerAccountId)) {
                    return@mapNotNull null
                }
                entry.key to store.annotatedMessageIds(peer.peerAccountId)
            }
            .toMap()
        return buildMap {
            messages.forEach { message ->
                if (
                    message.type != ChatMessageType.TEXT ||
                    message.retention != null ||
                    message.direction == ChatMessageDirection.SECURITY_EVENT ||
                    message.id !in annotatedByConversation[message.conversationId].orEmpty()
                ) {
                    return@forEach
                }
                val peerMessage = lookup.message(message.id)
                    ?.takeIf {
                        it.ordinary() &&
                            it.conversationId == message.conversationId &&
                            allowed(it.peerAccountId)
                    }
                    ?: return@forEach
                // A reply preview is shown only if the stored reply's author matches the message's
                // sender and the referenced message lies in the same conversation with the same
                // peer.
                val reply = store.reply(
                    peer = peerMessage.peerAccountId,
                    id = peerMessage.id,
                )?.takeIf { it.author == peerMessage.senderAccountId }?.let { reply ->
                    lookup.message(reply.reference.messageId)
                        ?.takeIf {
                            it.conversationId == peerMessage.conversationId &&
                                it.peerAccountId == peerMessage.peerAccountId
                        }
                        ?.let { referenced -> preview(reply.reference, referenced) }
                }
                // Only the latest reaction of each account counts; entries without an emoji are dropped.
                val reactions = store.reactions(
                    peer = peerMessage.peerAccountId,
                    id = peerMessage.id,
                )
                    .filter {
                        // Reactions from accounts other than this one and the peer are ignored.
                        it.actor.accountId == localAddress.accountId || it.actor.accountId.value == peerMessage.peerAccountId
                    }
                    .groupBy { it.actor.accountId }
                    .values
                    .map { entries ->
                        entries.maxWith(
                            compareBy<StoredReaction> { it.issuedAt }
                                .thenBy { it.actor.deviceId }
                                .thenBy { it.sequence }
                        )
                    }
                    .filter { it.emoji != null }
                // Summaries follow the order of ChatReactionEmoji.values, each counting one
                // reaction per account.
                val summary = ChatReactionEmoji.values.mapNotNull { emoji ->
                    val matching = reactions.filter { it.emoji == emoji }
                    if (matching.isEmpty()) null else ChatReactionSummary(
                        emoji = emoji,
                        count = matching.size,
                        reactedByMe = matching.any { it.actor.accountId == localAddress.accountId },
                    )
                }
                this[message.id] = ChatMessageSocialMetadata(reply, summary)
            }
        }
    }
    // All values are milliseconds: seven days for controls, one day for capabilities, one minute
    // for probes and five minutes of tolerated clock skew.
    private companion object {
        const val CONTROL_TTL = 604_800_000L
        const val CAPABILITY_TTL = 86_400_000L
        const val PROBE_TTL = 60_000L
        const val CLOCK_SKEW = 300_000L
    }
}
