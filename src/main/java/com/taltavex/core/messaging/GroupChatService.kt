/*
 * Public calls run through the serializer, and mutations go through GroupChatMutation, which
 * checks the runtime, runs one store transaction, then republishes the state flows and calls
 * onCommitted. Incoming frames enter through processInCurrentTransaction inside the inbox's own
 * transaction, are bound to their envelope and dispatched by kind in receive; content whose roster
 * has not arrived waits in the store's early set. Outgoing work is stored as intents and sent by
 * drainControls, which admits each frame again through admitSend before encrypting, before each
 * delivery and when finalizing. activate must come before any call that asserts the runtime, and
 * close stops both paths.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.SecureMessageDeliveryEngine
import com.taltavex.core.protocol.CiphertextQueueDomain
import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.ProtocolStateBackend
import com.taltavex.core.protocol.TransactionalE2eeOutbox
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import com.taltavex.core.protocol.OutgoingCiphertextState
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/**
 * Small group chats of at most 16 members, one device per account. The host keeps the roster and
 * sends it to every member; every other operation is a frame addressed to one member device and
 * queued as an intent. Intents, rooms and history share the protocol state backend with the group
 * outbox, so a frame and its encrypted copy commit together; drainControls delivers them.
 */
class GroupChatService(
    state: ProtocolStateBackend,
    val localAddress: MessagingDeviceAddress,
    internal val outbox: TransactionalE2eeOutbox,
    private val sessionResolver: RecipientE2eeSessionResolver,
    private val serializer: MessagingProtocolSerializer,
    private val deliveryEngine: SecureMessageDeliveryEngine,
    private val canAccessConversation: (String) -> Boolean = { true },
    private val canHandleCalls: (String) -> Boolean = { true },
    private val canSendReceipt: (String, Boolean) -> Boolean = { _, _ -> true },
    private val messageIsAlive: (String) -> Boolean = { false },
    private val onWorkAvailable: () -> Unit = {},
    private val nowEpochMillis: () -> Long = groupChatNow,
) : IncomingContentControlReceiver, AutoCloseable {
    // Rooms, invitations, intents, messages, receipts and read cursors all live here, in the
    // backend whose transaction every mutation and admission check opens.
    internal val store = GroupChatStore(state, localAddress)
    // Starts true so that the first onCommitted publishes; processInCurrentTransaction sets it for
    // each frame that reaches receive, and publish clears it.
    private val dirty = AtomicBoolean(true)
    // Keeps two drainControls calls from walking the same pending intents at once; it is held
    // across the session resolver and the deliveries, which run outside the serializer.
    private val drainMutex = Mutex()
    // Set only by activate and cleared by close; it is read on paths outside the serializer, such
    // as admitSend inside the outbox transaction, hence @Volatile.
    @Volatile
    private var active = false
    // Once set by close it never goes back to false; mutations, admitSend, drainControls and
    // onCommitted all check it.
    @Volatile
    internal var closed = false
    // Replaced whole by each publish, so collectors always see one consistent set of groups,
    // invitations and the error code.
    private val mutableState = MutableStateFlow(GroupChatState())
    val state: StateFlow<GroupChatState> = mutableState.asStateFlow()
    private val mutableConversations = MutableStateFlow<List<ConversationSummary>>(emptyList())
    val conversations: StateFlow<List<ConversationSummary>> = mutableConversations.asStateFlow()
    // One flow per conversation id that has ever been observed; entries are never removed, and
    // every publish rebuilds each of their snapshots.
    private val observed = ConcurrentHashMap<String, MutableStateFlow<ConversationSnapshot>>()
    // Number of newest messages shown per group; absent means the latest page.
    private val windows = ConcurrentHashMap<String, Int>()

    init {
        // Rooms, intents and ciphertext must commit in one transaction, and delivery must drain
        // this outbox's queue.
        require(outbox.domain == CiphertextQueueDomain.GROUP_CHAT && outbox.localAddress == localAddress)
        // Both checks run at construction, so an outbox on other storage or a delivery engine
        // bound to another queue throws IllegalArgumentException here rather than failing on the
        // first drain.
        require(outbox.usesSameStorageAs(state) && deliveryEngine.isBoundToQueue(outbox.queue()))
    }

    // A second call skips recovery and only republishes; after close the check throws
    // IllegalStateException.
    suspend fun activate() = withContext(Dispatchers.IO) {
        serializer.serialized {
            check(!closed)
            // Interrupted deliveries are recovered and expired intents cancelled once, before the
            // service accepts work.
            if (!active) {
                store.backend.transaction {
                    outbox.queue().recoverInterrupted(now())
                    expire()
                }
                active = true
            }
            // Publishes on every call, so activate also pushes fresh state to anyone already
            // collecting.
            publish()
        }
    }

    // Needs activate first, because assertActive throws otherwise; expiry and the clock error are
    // written in one transaction and then published.
    suspend fun refresh() = withContext(Dispatchers.IO) {
        serializer.serialized {
            assertActive()
            store.backend.transaction {
                expire()
                // A clock that went back behind the newest reading is reported until it catches up.
                store.error(if (store.clockCurrent(now())) null else "GROUP_CLOCK_ROLLBACK")
            }
            publish()
        }
    }

    // The creator becomes host and sole member, joined at revision 0, in a room at revision 0
    // stamped with the admitted clock reading.
    suspend fun create(title: String): String = mutation(true) {
        val at = admittedNow()
        val groupId = UUID.randomUUID().toString()
        store.save(
            StoredGroupRoom(
                GroupChatSnapshot(groupId, title.trim(), localAddress, 0L, listOf(GroupChatMember(localAddress, 0L))),
                at,
            ),
        )
        // The new id is returned only after the transaction commits and the state has been
        // republished.
        groupId
    }

    /** Resolves the devices of one account to invite; sessions are established here, outside any mutation. */
    suspend fun prepareInvitee(accountId: String): GroupChatInviteTargets {
        // Every check here runs before any session lookup: a malformed id, the local account or a
        // peer that canAccessConversation refuses throws before readyDevices is called.
        requireSocialAccount(accountId)
        require(accountId != localAddress.accountId.value && allowed(accountId)) { "GROUP_INVITEE_INVALID" }
        val devices = sessionResolver.readyDevices(accountId)
        require(devices.isNotEmpty() && devices.all { it.accountId.value == accountId }) { "GROUP_INVITEE_UNAVAILABLE" }
        // Duplicate devices are dropped and the rest sorted by account, then device id, so invite
        // queues them in a stable order; the targets name this service as owner, which invite
        // checks by identity.
        return GroupChatInviteTargets(this, accountId, devices.distinct().sortedWith(groupChatInviteeOrder))
    }

    /** Every ready device of the invitee gets its own invitation; the first consent wins. */
    suspend fun invite(groupId: String, targets: GroupChatInviteTargets) = mutation(true) {
        // The identity check refuses targets prepared by another GroupChatService instance, even
        // one for the same account.
        require(targets.owner === this && targets.addresses.isNotEmpty()) { "GROUP_INVITEE_INVALID" }
        val room = hostedRoom(groupId)
        val snapshot = room.snapshot
        // The count includes the host: with 15 members an invite still passes and the later
        // consent makes 16, while at 16 this throws.
        require(snapshot.members.size < 16) { "GROUP_MEMBER_LIMIT" }
        require(snapshot.members.none { it.address.accountId.value == targets.accountId }) { "GROUP_MEMBER_EXISTS" }
        val at = admittedNow()
        // Each device gets its own operationId and invitationId and the current roster as
        // snapshot; its recipientEpoch of -1 is never compared, because admitSend checks INVITE
        // against the stored outgoing invitation instead.
        targets.addresses.forEach { address ->
            val frame = GroupChatFrame(
                groupId = snapshot.groupId,
                operationId = UUID.randomUUID(),
                kind = GroupChatFrameKind.INVITE,
                sender = localAddress,
                recipient = address,
                revision = snapshot.revision,
                recipientEpoch = -1L,
                issuedAt = at,
                expiresAt = at + FRAME_TTL,
                invitationId = UUID.randomUUID(),
                snapshot = snapshot,
            )
            // This outgoing record is what admitSend looks for when sending an INVITE, and what
            // incoming CONSENT and DECLINE frames are matched against.
            store.saveInvitation(StoredGroupInvitation(frame), outgoing = true)
            store.intent(GroupChatIntent(frame))
        }
    }

    // The invitation is kept and flagged accepted rather than removed, because receiveRoster
    // admits a first roster only for an accepted invitation from that host and removes it then.
    suspend fun accept(invitationId: UUID) = mutation(true) {
        val at = admittedNow()
        val invitation = incomingInvitation(invitationId, at)
        store.saveInvitation(invitation.copy(accepted = true))
        queueToHost(invitation.frame, GroupChatFrameKind.CONSENT, at)
    }

    // The invitation is removed at once; the host's DECLINE handler removes its outgoing
    // invitation and cancels the pending INVITE.
    suspend fun decline(invitationId: UUID) = mutation(true) {
        val at = admittedNow()
        val invitation = incomingInvitation(invitationId, at)
        store.removeInvitation(invitationId)
        queueToHost(invitation.frame, GroupChatFrameKind.DECLINE, at)
    }

    // Only the host may rename; the revision bump is what makes members take the roster, since
    // receiveRoster ignores any revision not above the one they hold.
    suspend fun rename(groupId: String, title: String) = mutation(true) {
        val room = hostedRoom(groupId)
        publishRoster(room, room.snapshot.copy(title = title.trim(), revision = room.snapshot.revision + 1), admittedNow())
    }

    suspend fun removeMember(groupId: String, address: MessagingDeviceAddress) = mutation(true) {
        val room = hostedRoom(groupId)
        // The member lookup runs before the host check, so an address outside the roster throws
        // GROUP_MEMBER_UNKNOWN whether or not it is the host.
        val member = requireNotNull(room.snapshot.member(address)) { "GROUP_MEMBER_UNKNOWN" }
        require(address != localAddress) { "GROUP_HOST_CANNOT_BE_REMOVED" }
        val at = admittedNow()
        val next = room.snapshot.copy(revision = room.snapshot.revision + 1, members = room.snapshot.members - member)
        // The removed device gets a REMOVED frame carrying the new revision and its own
        // joinedRevision; it is no longer in next, so publishRoster sends the roster only to those
        // who remain.
        queue(frame(next, GroupChatFrameKind.REMOVED, address, member.joinedRevision, at))
        // The removed device's entry in joinInvitations is dropped in the same save that stores
        // the new roster.
        publishRoster(room.copy(joinInvitations = room.joinInvitations - address), next, at)
    }

    /** The host closes the group for everyone; any other member leaves it. */
    suspend fun leave(groupId: String) = mutation(true) {
        val room = checkNotNull(store.room(groupId)) { "GROUP_UNKNOWN" }
        val snapshot = room.snapshot
        check(snapshot.active && !store.closed(groupId)) { "GROUP_INACTIVE" }
        val at = admittedNow()
        // A host leaving closes the group: every other member gets CLOSED and the group id is
        // marked closed locally. A plain member only sends LEAVE to the host, with recipientEpoch
        // 0.
        if (snapshot.host == localAddress) {
            snapshot.members.filter { it.address != localAddress }.forEach {
                queue(frame(snapshot, GroupChatFrameKind.CLOSED, it.address, it.joinedRevision, at))
            }
            store.close(groupId)
        } else {
            queue(frame(snapshot, GroupChatFrameKind.LEAVE, snapshot.host, 0L, at))
        }
        // Either way the room stays stored but inactive, and its floor is raised past its revision
        // so an older INVITE or first roster for it is refused later.
        deactivate(room)
    }

    suspend fun enqueueText(
        messageId: String,
        conversationId: String,
        text: String,
        reference: ChatReplyReference? = null,
    ): LocalChatMessage = mutation(true) {
        // groupIdFromConversation runs first, so a conversation id that does not name a group
        // fails before the id checks.
        val groupId = groupIdFromConversation(conversationId)
        // Group and direct messages share one id space.
        require(store.message(groupUuid(messageId)) == null && !messageIsAlive(messageId)) { "GROUP_MESSAGE_ID_IN_USE" }
        val snapshot = memberRoom(groupId).snapshot
        // A reply must name a stored message of this group whose sender account matches the
        // reference's author; otherwise the mutation throws and nothing is saved.
        reference?.let { reply ->
            val target = checkNotNull(store.message(groupId, reply.messageId)) { "GROUP_REPLY_TARGET_MISSING" }
            require(target.sender.accountId.value == reply.authorAccountId) { "GROUP_REPLY_TARGET_INVALID" }
        }
        val at = admittedNow()
        val others = snapshot.members.filter { it.address != localAddress }
        // The message is saved after passing through progress: with no other members its recipient
        // list is empty, and progress makes it SERVER_ACCEPTED at once.
        val message = store.save(
            StoredGroupMessage(
                id = messageId,
                groupId = groupId,
                sender = localAddress,
                text = text,
                reply = reference,
                createdAt = at,
                revision = snapshot.revision,
                outgoing = true,
                status = ChatMessageStatus.LOCAL_QUEUED,
                recipients = others.map { GroupRecipientEpoch(it.address, it.joinedRevision) },
            ).let(::progress),
        )
        // One POST goes to each other member, with that member's joinedRevision as recipientEpoch;
        // the receiver drops the frame unless this equals its own joinedRevision.
        others.forEach {
            queue(frame(snapshot, GroupChatFrameKind.POST, it.address, it.joinedRevision, at, messageId, text, reference))
        }
        // The projection is built inside the transaction, so it shows the status as saved, before
        // any delivery.
        project(message)
    }

    /** Delivers what is still queued for the message and reports its status afterwards. */
    suspend fun retryMessage(messageId: String): OutgoingMessageResult {
        // Drains only when the message is neither acknowledged nor permanently failed; the drain
        // covers every pending intent, not just this message's frames.
        val before = checkNotNull(message(messageId)) { "GROUP_MESSAGE_UNKNOWN" }
        if (before.status !in ACKNOWLEDGED && before.status != ChatMessageStatus.FAILED_PERMANENT) drainControls()
        // Read again under the serializer because the drain may have changed the status;
        // checkNotNull throws if the message is gone.
        val stored = checkNotNull(serializer.serialized { store.message(messageId) })
        return when (stored.status) {
            in ACKNOWLEDGED -> OutgoingMessageResult.ServerAccepted(messageId, stored.recipients.size)
            ChatMessageStatus.FAILED_PERMANENT -> OutgoingMessageResult.PermanentFailure(messageId, "DELIVERY_REJECTED")
            else -> OutgoingMessageResult.RetryPending(messageId, "GROUP_DELIVERY_PENDING")
        }
    }

    // mutation(false) checks only that the service is not closed, so this runs before activate
    // too; readAt changes only for READ, and the status is set as given without progress.
    suspend fun updateStatus(messageId: String, status: ChatMessageStatus, eventAtEpochMillis: Long): LocalChatMessage =
        mutation(false) {
            val message = checkNotNull(store.message(messageId)) { "GROUP_MESSAGE_UNKNOWN" }
            require(message.outgoing)
            project(store.save(message.copy(
                status = status,
                readAt = if (status == ChatMessageStatus.READ) eventAtEpochMillis else message.readAt,
            )))
        }

    /** Marks the history read and sends read receipts for incoming messages not read before. */
    suspend fun markRead(conversationId: String, readAtEpochMillis: Long) = mutation(false) {
        val groupId = groupIdFromConversation(conversationId)
        val room = store.room(groupId) ?: return@mutation
        // Cursor and count are positions, so count minus cursor is the number of messages not yet
        // read, capped at 2,000: count 2,500 with cursor 100 reads only the newest 2,000.
        val cursor = store.readCursor(groupId)
        val count = store.count(groupId)
        if (count > cursor) {
            store.window(groupId, count, minOf(count - cursor, 2_000L).toInt())
                .filter { !it.outgoing && it.readAt == null }
                .forEach { message ->
                    store.save(message.copy(readAt = readAtEpochMillis))
                    // Each incoming message read for the first time queues a READ receipt to its
                    // sender, subject to canSendReceipt and to the sender still being in the
                    // roster.
                    queueReceipt(room, message, GroupChatReceiptKind.READ, now())
                }
        }
        // Runs whenever the room exists, even when no message changed in the window above.
        store.markRead(groupId)
    }

    // A message id that groupUuid cannot turn into a UUID yields null rather than throwing.
    suspend fun message(messageId: String): LocalChatMessage? =
        serializer.serialized { runCatching { groupUuid(messageId) }.getOrNull()?.let { store.message(it) }?.let(::project) }

    suspend fun outgoingWithText(conversationId: String, text: String): LocalChatMessage? =
        serializer.serialized(GroupChatOutgoingWithText(conversationId, this, text))

    suspend fun search(conversationId: String, query: String, limit: Int): ChatSearchResult =
        serializer.serialized { searchGroupChatWindow(limit, query, conversationId) }

    // Looks at the newest 2,000 messages of every stored room, whether or not the room is still
    // active.
    suspend fun interruptedOutgoingIds(): List<String> = serializer.serialized {
        store.rooms().flatMap { room ->
            store.window(room.snapshot.groupId, limit = 2_000)
                .filter { it.outgoing && it.status in INTERRUPTED }
                .map(StoredGroupMessage::id)
        }
    }

    // Built outside the serializer on the first call; every later publish overwrites the flow's
    // value.
    fun observeConversation(conversationId: String): StateFlow<ConversationSnapshot> =
        observed.getOrPut(conversationId) { MutableStateFlow(snapshot(conversationId)) }.asStateFlow()

    suspend fun loadOlder(conversationId: String) = serializer.serialized {
        val groupId = groupIdFromConversation(conversationId)
        // Each call widens the window by one page up to 2,000: absent counts as 100, so the first
        // call gives 200 and the next 300.
        windows[groupId] = minOf((windows[groupId] ?: PAGE) + PAGE, 2_000)
        publish()
    }

    suspend fun showLatest(conversationId: String) = serializer.serialized {
        // Removing the entry returns to the latest page and makes isBrowsingOlder false in the
        // next snapshot.
        windows.remove(groupIdFromConversation(conversationId))
        publish()
    }

    /** Widens the window until it holds the message; false when it is unknown or too old to show. */
    suspend fun showMessage(conversationId: String, messageId: String): Boolean = serializer.serialized {
        val groupId = groupIdFromConversation(conversationId)
        val message = store.message(groupId, messageId) ?: return@serialized false
        // Positions are counted from 1: count 500 and position 450 need 51 messages in the window;
        // more than 2,000 cannot be shown.
        val needed = store.count(groupId) - message.position + 1
        if (needed > 2_000) return@serialized false
        // The window only ever grows here, so a message already inside it leaves the size as it
        // is.
        windows[groupId] = maxOf(needed.toInt(), windows[groupId] ?: PAGE)
        publish()
        true
    }

    suspend fun prepareAttachment(conversationId: String, attachment: SecureAttachment): GroupAttachmentPublication =
        mutation(true) {
            val groupId = groupIdFromConversation(conversationId)
            // A send that was interrupted resumes with the publication it already made.
            store.attachmentPublication(groupId, attachment.fileId)?.let { return@mutation it }
            val snapshot = memberRoom(groupId).snapshot
            val at = admittedNow()
            // The message id is fixed when the publication is made, so a send resumed through the
            // check above commits under the same id.
            val publication = GroupAttachmentPublication(
                messageId = UUID.randomUUID().toString(),
                groupId = groupId,
                source = attachment.encodeForE2ee(),
                createdAt = at,
                expiresAt = at + FRAME_TTL,
                // Each member gets its own copy under a fresh file id and key.
                targets = snapshot.members.filter { it.address != localAddress }.map { member ->
                    val fileId = SecureAttachment.randomBytes(16).joinToString("") { "%02x".format(it.toInt() and 0xff) }
                    val key = SecureAttachment.randomBytes(32)
                    val copy = SecureAttachment(fileId, attachment.mimeType, attachment.size, key)
                    // The local key array is zeroed once the copy has been built, and the copy's
                    // key destroyed after encoding, even when encoding throws.
                    key.fill(0)
                    try {
                        GroupAttachmentTarget(member.address, member.joinedRevision, copy.encodeForE2ee())
                    } finally {
                        copy.destroyPrivateKey()
                    }
                },
            )
            // Saved inside the mutation, so a later call for the same file finds it at the check
            // above and resumes with it.
            store.saveAttachmentPublication(publication)
            publication
        }

    /** Throws unless the target is still the member the publication was made for. */
    suspend fun authorizeAttachment(publication: GroupAttachmentPublication, target: GroupAttachmentTarget) =
        serializer.serialized {
            // validatePublication also requires that we still belong to the group; then the target
            // must still be in the roster with the same joinedRevision, so a member who left and
            // rejoined gets no old copy.
            validatePublication(publication)
            val member = memberRoom(publication.groupId).snapshot.member(target.address)
            require(member?.joinedRevision == target.epoch && allowed(target.address.accountId.value)) {
                "GROUP_MEDIA_TARGET_REVOKED"
            }
        }

    suspend fun attachmentUploaded(publication: GroupAttachmentPublication, target: GroupAttachmentTarget): Boolean =
        serializer.serialized {
            // The flag comes from the stored publication; first throws NoSuchElementException when
            // the target's address is not among its targets.
            validatePublication(publication).targets.first { it.address == target.address }.uploaded
        }

    suspend fun validateAttachment(publication: GroupAttachmentPublication) {
        serializer.serialized { validatePublication(publication) }
    }

    suspend fun markAttachmentUploaded(publication: GroupAttachmentPublication, target: GroupAttachmentTarget) =
        mutation(true) {
            val stored = validatePublication(publication)
            // Only the matching target is flagged, and the whole stored publication is saved again
            // with it.
            store.saveAttachmentPublication(stored.copy(targets = stored.targets.map {
                if (it.address == target.address) it.copy(uploaded = true) else it
            }))
        }

    /** Commits the message once every copy is uploaded; each member's POST names its own copy. */
    suspend fun commitAttachment(publication: GroupAttachmentPublication): LocalChatMessage = mutation(true) {
        val stored = validatePublication(publication)
        // Every target must be uploaded before anything is saved; otherwise the mutation throws
        // and the publication stays.
        check(stored.targets.all(GroupAttachmentTarget::uploaded)) { "GROUP_MEDIA_UPLOAD_INCOMPLETE" }
        // Recipients come from the publication's targets, not the current roster, so a member who
        // joined after prepare gets no copy.
        val snapshot = memberRoom(stored.groupId).snapshot
        val at = admittedNow()
        val message = store.save(
            StoredGroupMessage(
                id = stored.messageId,
                groupId = stored.groupId,
                sender = localAddress,
                text = stored.source,
                reply = null,
                createdAt = at,
                revision = snapshot.revision,
                outgoing = true,
                status = ChatMessageStatus.LOCAL_QUEUED,
                recipients = stored.targets.map { GroupRecipientEpoch(it.address, it.epoch) },
            ).let(::progress),
        )
        // Each member's POST carries that member's own descriptor as text, while the local message
        // keeps the source descriptor.
        stored.targets.forEach { target ->
            queue(frame(snapshot, GroupChatFrameKind.POST, target.address, target.epoch, at, stored.messageId, target.descriptor))
        }
        // Removing the publication in the same transaction ends the resume path in
        // prepareAttachment for this file.
        store.removeAttachmentPublication(stored)
        project(message)
    }

    /** File ids named by stored group messages or by publications still being uploaded. */
    fun groupReferencedAttachmentFileIds(candidateFileIds: Set<String>): Set<String> = store.backend.transaction {
        // Collects the texts of the newest 2,000 messages of each room, plus the source and every
        // per-member descriptor of each pending publication.
        val named = store.rooms().flatMap { room -> store.window(room.snapshot.groupId, limit = 2_000).map { it.text } } +
            store.attachmentPublications().flatMap { publication ->
                listOf(publication.source) + publication.targets.map(GroupAttachmentTarget::descriptor)
            }
        // Texts that do not parse give null and are skipped; each parsed key is destroyed as soon
        // as its file id is read, and only ids among the candidates are kept.
        named.mapNotNullTo(mutableSetOf()) { text ->
            SecureAttachment.parse(text)?.let { attachment ->
                attachment.fileId.also { attachment.destroyPrivateKey() }
            }
        }.intersect(candidateFileIds)
    }

    // Returns false only for plaintext that is not a group frame. A claimed frame returns true even
    // when it is dropped, which marks the envelope as consumed.
    override fun processInCurrentTransaction(envelope: EncryptedDeviceEnvelope, plaintext: ByteArray): Boolean {
        if (!GroupChatFrameCodec.reserved(plaintext)) return false
        // assertActive comes after the reservation check, so an inactive runtime throws only for
        // plaintext it claims as a group frame.
        assertActive()
        require(envelope.protocolVersion == "RAVEN_SIGNAL_PQXDH_V1" && envelope.recipient == localAddress)
        val frame = GroupChatFrameCodec.decode(plaintext)
        // The decoded frame must repeat the envelope's sender, recipient and message id, so a
        // frame cannot name a sender other than the one the envelope carries.
        require(
            frame.sender == envelope.sender && frame.recipient == envelope.recipient &&
                frame.operationId.toString() == envelope.messageId,
        ) { "GROUP_AUTHENTICATED_BINDING" }
        val at = now()
        // Dropped without error: a refused or closed sender, a frame from the future or an
        // expired one, a closed group, and a replay.
        if (!allowed(frame.sender.accountId.value) || frame.issuedAt > at + CLOCK_SKEW || frame.expiresAt <= at) {
            return true
        }
        if (store.closed(frame.groupId) || !store.seen(frame)) return true
        // dirty is set only for frames that reach receive, so onCommitted republishes after the
        // inbox transaction commits.
        receive(frame, at)
        dirty.set(true)
        return true
    }

    // Any exception from publish or onWorkAvailable is swallowed, so it never reaches the caller
    // that committed.
    override fun onCommitted() {
        if (!closed) {
            if (dirty.get()) runCatching { publish() }
            runCatching { onWorkAvailable() }
        }
    }

    suspend fun drainControls() = withContext(Dispatchers.IO) {
        drainMutex.withLock {
            assertActive()
            // Each frame is admitted under the serializer, again inside the transaction that
            // encrypts it, and before each delivery, because the resolver runs outside both.
            val pending = serializer.serialized(GroupChatDrainPending(this@GroupChatService))
            for (intent in pending) {
                if (closed) break
                val frame = intent.frame
                try {
                    // A frame that fails this check is skipped before any session work; admitSend
                    // may already have cancelled it.
                    if (!serializer.serialized(GroupChatDrainAdmitBeforePrepare(this@GroupChatService, frame))) continue
                    // withReadyDevices resolves the recipient account's sessions; the shared
                    // outbox transaction inside it checks admission again with a fresh clock
                    // reading.
                    val prepared = sessionResolver.withReadyDevices(frame.recipient.accountId.value) { devices ->
                        outbox.inSharedTransaction {
                            if (!admitSend(frame, now())) return@inSharedTransaction false
                            // A frame goes to its one member device; when that device is gone the
                            // frame is cancelled.
                            if (frame.recipient !in devices) {
                                cancelIntent(frame)
                                return@inSharedTransaction false
                            }
                            val id = frame.operationId.toString()
                            // Encryption happens once per operation: if recipients are already
                            // planned, an earlier drain queued the ciphertext and only delivery
                            // and finalizing remain.
                            if (outbox.plannedRecipients(id).isEmpty()) {
                                outbox.planRecipients(id, listOf(frame.recipient))
                                // The ciphertext's control deadline is the frame's own expiry, so
                                // the queue and the intent run out together.
                                outbox.setControlDeadline(id, frame.expiresAt)
                                val payload = GroupChatFrameCodec.encode(frame)
                                try {
                                    outbox.encryptAndQueue(id, frame.recipient, payload)
                                } finally {
                                    // The plaintext frame bytes are zeroed whether encryption
                                    // succeeds or throws.
                                    payload.fill(0)
                                }
                            }
                            true
                        }
                    }
                    // false means the frame was not admitted or its device was gone and it was
                    // cancelled; nothing is delivered for it.
                    if (!prepared) continue
                    val ids = serializer.serialized(GroupChatDrainIds(this@GroupChatService, frame))
                    // Delivery goes one queue id at a time so that admission is checked again
                    // between ids; the first failed check stops the loop and leaves later ids
                    // queued.
                    for (id in ids) {
                        if (!serializer.serialized(GroupChatDrainAdmitBeforeDelivery(this@GroupChatService, frame))) break
                        deliveryEngine.drainQueueIds(listOf(id))
                    }
                    // Finalizing runs even when the delivery loop stopped early; it checks
                    // admission again before changing anything.
                    serializer.serialized(GroupChatDrainFinalize(this@GroupChatService, frame))
                } catch (exception: CancellationException) {
                    throw exception
                } catch (ignored: Exception) {
                    // A failing frame is skipped; the remaining ones are still drained.
                }
            }
        }
    }

    // Only the local sender may be resumed.
    suspend fun resumeAuthorizationPaused(sender: MessagingDeviceAddress) =
        serializer.serialized {
            assertActive()
            require(sender == localAddress)
            outbox.queue().resumeAuthorizationPaused(sender, now())
        }

    // Only sets the flags: a running drain stops at its next closed check, and later calls that
    // need the runtime throw.
    override fun close() {
        closed = true
        active = false
    }

    /**
     * True while the frame may still be sent. An expired frame, or one whose recipient is no longer
     * allowed or no longer the member it was meant for, is cancelled.
     */
    internal fun admitSend(frame: GroupChatFrame, nowEpochMillis: Long): Boolean {
        val intent = store.intent(frame.operationId)
        if (closed || !active || intent == null || intent.cancelled) return false
        // An intent already accepted skips every later check here, including expiry and the clock.
        if (intent.accepted) return true
        // A clock behind the newest reading returns false without cancelling, so the frame is
        // tried again once the clock catches up.
        if (!store.clockCurrent(nowEpochMillis)) return false
        val room = store.room(frame.groupId)
        // INVITE needs an active room and its outgoing invitation still on record; the control
        // kinds are always addressed; content kinds need the recipient's current joinedRevision to
        // equal the frame's recipientEpoch, so a device removed and added again gets none of its
        // old frames.
        val addressed = when (frame.kind) {
            GroupChatFrameKind.INVITE -> room?.snapshot?.active == true &&
                store.invitations(outgoing = true).any { it.frame.operationId == frame.operationId }
            GroupChatFrameKind.CONSENT, GroupChatFrameKind.DECLINE, GroupChatFrameKind.LEAVE,
            GroupChatFrameKind.REMOVED, GroupChatFrameKind.CLOSED -> true
            else -> room?.snapshot?.member(frame.recipient)?.joinedRevision == frame.recipientEpoch
        }
        // Only these failures cancel the intent; the earlier returns leave it as it is.
        if (nowEpochMillis >= frame.expiresAt || !allowed(frame.recipient.accountId.value) || !addressed) {
            cancelIntent(frame)
            return false
        }
        return true
    }

    internal fun cancelIntent(frame: GroupChatFrame) {
        val id = frame.operationId.toString()
        // The queued ciphertext is invalidated before the intent is marked cancelled.
        if (!outbox.queue().terminallyExpired(id)) outbox.setControlDeadline(id, frame.expiresAt)
        outbox.queue().invalidateMessage(id)
        store.intent(GroupChatIntent(frame, cancelled = true))
    }

    /** Derives an outgoing message's status from the recipients that accepted, got or read it. */
    internal fun progress(message: StoredGroupMessage): StoredGroupMessage {
        // Incoming and permanently failed messages keep their status untouched.
        if (!message.outgoing || message.status == ChatMessageStatus.FAILED_PERMANENT) return message
        val recipients = message.recipients.map(GroupRecipientEpoch::address)
        // Checked strongest first. With recipients A and B, where A has read it and B only reached
        // the server, A passes every test but B only the third, so the status is SERVER_ACCEPTED.
        val status = when {
            recipients.all { it in message.read } -> if (recipients.isEmpty()) ChatMessageStatus.SERVER_ACCEPTED else ChatMessageStatus.READ
            recipients.all { it in message.delivered || it in message.read } -> ChatMessageStatus.DELIVERED
            recipients.all { it in message.accepted || it in message.delivered || it in message.read } -> ChatMessageStatus.SERVER_ACCEPTED
            else -> message.status
        }
        return message.copy(status = status)
    }

    // A reply preview is added only while its target is still stored, and chatReplyPreview may
    // still return null. Reactions with a null emoji are dropped, and summaries follow the order
    // of ChatReactionEmoji.values, leaving out emojis nobody used.
    internal fun project(message: StoredGroupMessage): LocalChatMessage {
        val plain = projectPlain(message)
        val reply = message.reply?.let { reference ->
            store.message(message.groupId, reference.messageId)?.let { chatReplyPreview(reference, projectPlain(it)) }
        }
        val reactions = store.reactions(message.groupId, message.id).filter { it.emoji != null }
        return plain.copy(
            reply = reply,
            reactions = ChatReactionEmoji.values.mapNotNull { emoji ->
                val matching = reactions.filter { it.emoji == emoji }
                if (matching.isEmpty()) null else ChatReactionSummary(
                    emoji = emoji,
                    count = matching.size,
                    reactedByMe = matching.any { it.actor == localAddress },
                )
            },
        )
    }

    internal fun publish() {
        // Cleared before reading, so a change marked while this publish runs sets it again for the
        // next onCommitted.
        dirty.set(false)
        // Read once, so every invitation in this publish is filtered against the same instant.
        val at = now()
        // One transaction gives all three outputs a consistent view of the store.
        store.backend.transaction {
            val rooms = store.rooms()
            mutableState.value = GroupChatState(
                groups = rooms.map(StoredGroupRoom::snapshot).filter { it.active && !store.closed(it.groupId) },
                invitations = store.invitations().filter { it.frame.expiresAt > at }.map {
                    GroupChatInvitation(
                        checkNotNull(it.frame.invitationId),
                        it.frame.sender,
                        checkNotNull(it.frame.snapshot),
                        it.frame.expiresAt,
                        it.accepted,
                    )
                },
                outgoingInvitations = store.invitations(outgoing = true).map {
                    GroupChatOutgoingInvitation(
                        checkNotNull(it.frame.invitationId),
                        it.frame.groupId,
                        it.frame.recipient,
                        it.frame.expiresAt,
                    )
                },
                errorCode = store.error(),
            )
            mutableConversations.value = rooms.map(::summary)
                .sortedWith(compareByDescending<ConversationSummary> { it.lastMessageAtEpochMillis }.thenBy { it.conversationId })
            observed.forEach { (conversationId, flow) -> flow.value = snapshot(conversationId) }
        }
    }

    internal fun assertActive() {
        check(active && !closed) { "GROUP_RUNTIME_NOT_ACTIVE" }
    }

    // Clamped to at least 1 so timestamps stay positive.
    internal fun now() = nowEpochMillis().coerceAtLeast(1L)

    // Runs on the IO dispatcher under the serializer; GroupChatMutation fixes the order of the
    // check, the transaction, publish and onCommitted.
    private suspend fun <T> mutation(requireActive: Boolean, block: () -> T): T =
        withContext(Dispatchers.IO) { serializer.serialized(GroupChatMutation(requireActive, this@GroupChatService, block)) }

    // Mutations refuse to stamp anything while the clock reads earlier than one already used.
    private fun admittedNow(): Long = now().also { check(store.nowMaximum(it)) { "GROUP_CLOCK_ROLLBACK" } }

    // The local account never counts as a peer. A throwing predicate is treated as not allowed.
    private fun allowed(peer: String) =
        peer != localAddress.accountId.value && runCatching { canAccessConversation(peer) }.getOrDefault(false)

    // Host rights build on membership: a missing or inactive room fails with memberRoom's code
    // before GROUP_HOST_REQUIRED is checked.
    private fun hostedRoom(groupId: String): StoredGroupRoom {
        val room = memberRoom(groupId)
        check(room.snapshot.host == localAddress) { "GROUP_HOST_REQUIRED" }
        return room
    }

    private fun memberRoom(groupId: String): StoredGroupRoom {
        val room = checkNotNull(store.room(groupId)) { "GROUP_UNKNOWN" }
        check(room.snapshot.active && !store.closed(groupId) && room.snapshot.member(localAddress) != null) {
            "GROUP_INACTIVE"
        }
        return room
    }

    private fun incomingInvitation(invitationId: UUID, at: Long): StoredGroupInvitation {
        // Looks only at incoming invitations; one past its expiry, or from a sender no longer
        // allowed, throws GROUP_INVITATION_EXPIRED.
        val invitation = checkNotNull(store.invitations().firstOrNull { it.frame.invitationId == invitationId }) {
            "GROUP_INVITATION_UNKNOWN"
        }
        check(invitation.frame.expiresAt > at && allowed(invitation.frame.sender.accountId.value)) {
            "GROUP_INVITATION_EXPIRED"
        }
        return invitation
    }

    // The reply goes to the device that sent the invite and never outlives it: its expiry is the
    // earlier of seven days from now and the invite's own expiry.
    private fun queueToHost(invite: GroupChatFrame, kind: GroupChatFrameKind, at: Long) {
        queue(
            GroupChatFrame(
                groupId = invite.groupId,
                operationId = UUID.randomUUID(),
                kind = kind,
                sender = localAddress,
                recipient = invite.sender,
                revision = invite.revision,
                recipientEpoch = -1L,
                issuedAt = at,
                expiresAt = minOf(at + FRAME_TTL, invite.expiresAt),
                invitationId = invite.invitationId,
            ),
        )
    }

    // Only ROSTER frames carry the snapshot; every other kind sends just its revision. Each call
    // draws a fresh operationId, which the receiver later matches against its envelope's message
    // id.
    private fun frame(
        snapshot: GroupChatSnapshot,
        kind: GroupChatFrameKind,
        recipient: MessagingDeviceAddress,
        recipientEpoch: Long,
        at: Long,
        messageId: String? = null,
        text: String? = null,
        reply: ChatReplyReference? = null,
        receiptKind: GroupChatReceiptKind? = null,
        ttl: Long = FRAME_TTL,
    ) = GroupChatFrame(
        groupId = snapshot.groupId,
        operationId = UUID.randomUUID(),
        kind = kind,
        sender = localAddress,
        recipient = recipient,
        revision = snapshot.revision,
        recipientEpoch = recipientEpoch,
        issuedAt = at,
        expiresAt = at + ttl,
        snapshot = snapshot.takeIf { kind == GroupChatFrameKind.ROSTER },
        messageId = messageId,
        text = text,
        reply = reply,
        receiptKind = receiptKind,
    )

    // Queuing only stores an intent; nothing is encrypted or sent until drainControls picks it up.
    private fun queue(frame: GroupChatFrame) {
        store.intent(GroupChatIntent(frame))
    }

    // Saves the host's new roster and sends it to every other member.
    private fun publishRoster(room: StoredGroupRoom, next: GroupChatSnapshot, at: Long) {
        // The room is saved before the frames are queued, and every frame carries the new revision
        // so members replace their older roster.
        store.save(room.copy(snapshot = next))
        next.members.filter { it.address != localAddress }.forEach {
            queue(frame(next, GroupChatFrameKind.ROSTER, it.address, it.joinedRevision, at))
        }
    }

    private fun deactivate(room: StoredGroupRoom) {
        // The floor is one past the room's revision, so an INVITE or first roster at that revision
        // or below is refused: a room at revision 5 gets floor 6.
        store.floor(room.snapshot.groupId, room.snapshot.revision + 1)
        store.save(room.copy(snapshot = room.snapshot.copy(active = false), joinInvitations = emptyMap()))
    }

    private fun queueReceipt(room: StoredGroupRoom, message: StoredGroupMessage, kind: GroupChatReceiptKind, at: Long) {
        // Receipts go only to senders still in the roster; a throwing canSendReceipt counts as
        // refusal.
        val sender = room.snapshot.member(message.sender) ?: return
        if (!runCatching { canSendReceipt(message.sender.accountId.value, kind == GroupChatReceiptKind.READ) }.getOrDefault(false)) {
            return
        }
        // Receipts use the one-day lifetime instead of the seven-day one, and target the sender's
        // current joinedRevision.
        queue(frame(
            room.snapshot, GroupChatFrameKind.RECEIPT, sender.address, sender.joinedRevision, at,
            messageId = message.id, receiptKind = kind, ttl = RECEIPT_TTL,
        ))
    }

    private fun receive(frame: GroupChatFrame, at: Long) {
        val room = store.room(frame.groupId)
        when (frame.kind) {
            GroupChatFrameKind.INVITE -> {
                // An invitation from a peer who may not reach us with calls is dropped like an
                // unsolicited call.
                if (room?.snapshot?.active == true || !runCatching { canHandleCalls(frame.sender.accountId.value) }.getOrDefault(false)) return
                // An invitation whose roster revision is below the group's floor, as for a group
                // we left, is ignored.
                if (checkNotNull(frame.snapshot).revision < store.floor(frame.groupId)) return
                store.saveInvitation(StoredGroupInvitation(frame))
            }
            GroupChatFrameKind.CONSENT -> {
                // CONSENT counts only as an answer to our invitation to that exact device.
                val invitation = store.invitations(outgoing = true).firstOrNull {
                    it.frame.invitationId == frame.invitationId && it.frame.recipient == frame.sender
                } ?: return
                // The invitation is used up here even when the room check below fails.
                store.removeInvitation(checkNotNull(frame.invitationId), outgoing = true)
                // Admission needs us to host an active room with fewer than 16 members and no
                // device of that account already in it.
                val hosted = room?.takeIf {
                    it.snapshot.host == localAddress && it.snapshot.active && it.snapshot.members.size < 16 &&
                        it.snapshot.members.none { member -> member.address.accountId == frame.sender.accountId }
                } ?: return
                // The other devices of the same account lose their invitations.
                store.invitations(outgoing = true)
                    .filter { it.frame.groupId == frame.groupId && it.frame.recipient.accountId == frame.sender.accountId }
                    .forEach {
                        store.removeInvitation(checkNotNull(it.frame.invitationId), outgoing = true)
                        cancelIntent(it.frame)
                    }
                // The newcomer's joinedRevision is the new revision, which becomes its
                // recipientEpoch for every later frame: a room at revision 3 gives it
                // joinedRevision 4.
                val revision = hosted.snapshot.revision + 1
                val next = hosted.snapshot.copy(
                    revision = revision,
                    members = (hosted.snapshot.members + GroupChatMember(frame.sender, revision))
                        .sortedWith(compareBy<GroupChatMember> { it.address.accountId.value }.thenBy { it.address.deviceId }),
                )
                // The stored invitation's id equals frame.invitationId, which checkNotNull above
                // has already shown to be non-null.
                publishRoster(hosted.copy(joinInvitations = hosted.joinInvitations + (frame.sender to invitation.frame.invitationId!!)), next, at)
            }
            GroupChatFrameKind.DECLINE -> {
                val invitation = store.invitations(outgoing = true).firstOrNull {
                    it.frame.invitationId == frame.invitationId && it.frame.recipient == frame.sender
                } ?: return
                store.removeInvitation(checkNotNull(frame.invitationId), outgoing = true)
                // Cancelling the pending INVITE keeps it from being delivered after the refusal.
                cancelIntent(invitation.frame)
            }
            GroupChatFrameKind.ROSTER -> receiveRoster(frame, room, at)
            GroupChatFrameKind.LEAVE -> {
                // LEAVE is honoured only by the host of an active room, and only for a device
                // still in the roster.
                val hosted = room?.takeIf { it.snapshot.host == localAddress && it.snapshot.active } ?: return
                val member = hosted.snapshot.member(frame.sender) ?: return
                publishRoster(
                    hosted.copy(joinInvitations = hosted.joinInvitations - frame.sender),
                    hosted.snapshot.copy(revision = hosted.snapshot.revision + 1, members = hosted.snapshot.members - member),
                    at,
                )
            }
            GroupChatFrameKind.REMOVED, GroupChatFrameKind.CLOSED -> {
                // Only the room's host can remove us or close the group; CLOSED also marks the id
                // closed, after which processInCurrentTransaction drops every frame for it.
                val joined = room?.takeIf { it.snapshot.host == frame.sender && it.snapshot.active } ?: return
                if (frame.kind == GroupChatFrameKind.CLOSED) store.close(frame.groupId)
                deactivate(joined)
            }
            // Content kinds share one path, which checks membership and epochs before acting.
            GroupChatFrameKind.POST, GroupChatFrameKind.REACTION, GroupChatFrameKind.RECEIPT -> receiveContent(frame, room)
        }
    }

    private fun receiveRoster(frame: GroupChatFrame, room: StoredGroupRoom?, at: Long) {
        val snapshot = checkNotNull(frame.snapshot)
        // The invitation we accepted from this host, if any, is used up by its roster.
        val invitation = store.invitations().firstOrNull {
            it.accepted && it.frame.groupId == frame.groupId && it.frame.sender == frame.sender
        }
        // With no stored room, the first roster needs an accepted invitation from this host, must
        // list us, and may not be below the floor.
        val current = if (room == null) {
            // A first roster is taken only for an invitation we accepted.
            if (invitation == null || snapshot.member(localAddress) == null || snapshot.revision < store.floor(frame.groupId)) return
            StoredGroupRoom(snapshot, at, invitation.frame.invitationId)
        } else {
            // Rosters from anyone but the host, or not newer than the one held, are ignored; a
            // newer roster that leaves us out deactivates the room.
            if (room.snapshot.host != frame.sender || snapshot.revision <= room.snapshot.revision) return
            if (snapshot.member(localAddress) == null) {
                deactivate(room)
                return
            }
            room.copy(snapshot = snapshot)
        }
        // The accepted invitation is used up once its roster is stored.
        invitation?.let { store.removeInvitation(checkNotNull(it.frame.invitationId)) }
        store.save(current)
        // Frames that arrived before this roster are applied now; the rest stay until they expire.
        store.earlyGroup(frame.groupId).forEach { early ->
            store.removeEarly(early.operationId)
            // Each waiting frame is removed and replayed against the stored room; one that still
            // cannot be placed is stored again only when its revision is above the room's.
            receiveContent(early, store.room(frame.groupId))
        }
    }

    private fun receiveContent(frame: GroupChatFrame, room: StoredGroupRoom?) {
        val sender = room?.snapshot?.member(frame.sender)
        val local = room?.snapshot?.member(localAddress)
        // Without a room, a known sender and our own membership, content cannot be checked against
        // epochs.
        if (room == null || sender == null || local == null) {
            // The roster naming this sender may still be on its way.
            if (room == null || frame.revision > room.snapshot.revision) store.early(frame)
            return
        }
        val snapshot = room.snapshot
        // Dropped when addressed to an earlier membership of ours, or sent at a revision below the
        // sender's joinedRevision, that is, before it joined.
        if (!snapshot.active || frame.recipientEpoch != local.joinedRevision || frame.revision < sender.joinedRevision) return
        val messageId = checkNotNull(frame.messageId)
        when (frame.kind) {
            GroupChatFrameKind.POST -> {
                // A repeated message id, or one already used by a direct message, is ignored.
                if (store.message(messageId) != null || messageIsAlive(messageId)) return
                val message = store.save(
                    StoredGroupMessage(
                        id = messageId,
                        groupId = frame.groupId,
                        sender = frame.sender,
                        text = checkNotNull(frame.text),
                        reply = frame.reply,
                        createdAt = frame.issuedAt,
                        revision = frame.revision,
                        outgoing = false,
                        status = ChatMessageStatus.DELIVERED,
                    ),
                )
                store.incrementUnread(frame.groupId)
                // A DELIVERED receipt goes straight back, and reactions or receipts that arrived
                // before this POST are applied now.
                queueReceipt(room, message, GroupChatReceiptKind.DELIVERED, now())
                store.earlyFor(frame.groupId, messageId).forEach { early ->
                    store.removeEarly(early.operationId)
                    receiveContent(early, room)
                }
            }
            GroupChatFrameKind.REACTION -> {
                // A reaction to an unknown message waits in early until its POST arrives;
                // store.early is both the action and the return value.
                val target = store.message(frame.groupId, messageId) ?: return store.early(frame)
                // The frame's claimed target author must match the stored message's sender
                // account.
                if (target.sender.accountId.value != frame.targetAuthor) return
                if (frame.emoji != null && !ChatReactionEmoji.isAllowed(frame.emoji)) return
                // A null emoji passes the check above and is stored; project leaves reactions with
                // a null emoji out of the summaries.
                store.reaction(frame.groupId, messageId, StoredGroupReaction(frame.sender, sender.joinedRevision, frame.sequence, frame.emoji))
            }
            else -> {
                val target = store.message(frame.groupId, messageId) ?: return store.early(frame)
                // Receipts count only for our own outgoing messages, and only from a device the
                // message was addressed to.
                if (!target.outgoing || target.recipients.none { it.address == frame.sender }) return
                store.save(progress(when (frame.receiptKind) {
                    // READ also counts as delivered; progress then works out the new status from
                    // the updated sets.
                    GroupChatReceiptKind.READ -> target.copy(read = target.read + frame.sender, delivered = target.delivered + frame.sender)
                    else -> target.copy(delivered = target.delivered + frame.sender)
                }))
            }
        }
    }

    private fun expire() {
        val at = now()
        // The store prunes its own expired rows first, with the same clock reading as the checks
        // below.
        store.prune(at)
        // Expired intents are cancelled; a POST that lost a recipient this way fails.
        store.intents(pendingOnly = true).filter { it.frame.expiresAt <= at }.forEach { intent ->
            cancelIntent(intent.frame)
            if (intent.frame.kind == GroupChatFrameKind.POST) {
                store.message(checkNotNull(intent.frame.messageId))
                    ?.takeUnless { it.status in ACKNOWLEDGED }
                    ?.let { store.save(it.copy(status = ChatMessageStatus.FAILED_PERMANENT)) }
            }
        }
        // Expired incoming and outgoing invitations are removed here, so accept or decline on one
        // of them throws GROUP_INVITATION_UNKNOWN afterwards.
        store.invitations().filter { it.frame.expiresAt <= at }.forEach { store.removeInvitation(checkNotNull(it.frame.invitationId)) }
        store.invitations(outgoing = true).filter { it.frame.expiresAt <= at }.forEach {
            store.removeInvitation(checkNotNull(it.frame.invitationId), outgoing = true)
        }
    }

    // The stored publication is found by the file id in the caller's source descriptor, and the
    // parsed key is destroyed even when the lookup throws. The stored copy is returned, so upload
    // flags always come from storage, not from the caller.
    private fun validatePublication(publication: GroupAttachmentPublication): GroupAttachmentPublication {
        val attachment = checkNotNull(SecureAttachment.parse(publication.source))
        val stored = try {
            store.attachmentPublication(publication.groupId, attachment.fileId)
        } finally {
            attachment.destroyPrivateKey()
        }
        check(stored != null && stored.messageId == publication.messageId && stored.expiresAt > now()) {
            "GROUP_MEDIA_PUBLICATION_INVALID"
        }
        // Called for its check alone: it throws unless we are still an active member of the group.
        memberRoom(publication.groupId)
        return stored
    }

    // Every group message, media included, is projected as TEXT; its update time is the read time
    // when there is one, otherwise its creation time.
    private fun projectPlain(message: StoredGroupMessage) = LocalChatMessage(
        id = message.id,
        conversationId = groupConversationId(message.groupId),
        senderAccountId = message.sender.accountId.value,
        senderDeviceId = message.sender.deviceId,
        direction = if (message.outgoing) ChatMessageDirection.OUTGOING else ChatMessageDirection.INCOMING,
        type = ChatMessageType.TEXT,
        text = message.text,
        status = message.status,
        createdAtEpochMillis = message.createdAt,
        updatedAtEpochMillis = message.readAt ?: message.createdAt,
        readAtEpochMillis = message.readAt,
    )

    // The preview and time come from the newest stored message, falling back to an empty preview
    // and the room's creation time.
    private fun summary(room: StoredGroupRoom): ConversationSummary {
        val groupId = room.snapshot.groupId
        val last = store.window(groupId, limit = 1).lastOrNull()
        return ConversationSummary(
            conversationId = groupConversationId(groupId),
            peerAccountId = groupId,
            peerDisplayName = room.snapshot.title,
            verificationState = ChatVerificationState.UNVERIFIED,
            lastMessagePreview = last?.text?.let(::secureMessagePreview) ?: "",
            lastMessageAtEpochMillis = last?.createdAt ?: room.createdAt,
            unreadCount = store.unread(groupId),
            kind = ConversationKind.GROUP,
            memberCount = room.snapshot.members.size,
        )
    }

    // An unknown group gives an empty snapshot. hasMoreHistory is true when the oldest visible
    // message is not at position 1, and canSend follows the room being active and not closed.
    private fun snapshot(conversationId: String): ConversationSnapshot {
        val groupId = groupIdFromConversation(conversationId)
        val room = store.room(groupId) ?: return ConversationSnapshot(null)
        val visible = store.window(groupId, limit = windows[groupId] ?: PAGE)
        return ConversationSnapshot(
            conversation = LocalConversation(
                id = conversationId,
                peerAccountId = groupId,
                peerDisplayName = room.snapshot.title,
                verificationState = ChatVerificationState.UNVERIFIED,
                createdAtEpochMillis = room.createdAt,
                updatedAtEpochMillis = visible.lastOrNull()?.createdAt ?: room.createdAt,
                unreadCount = store.unread(groupId),
                kind = ConversationKind.GROUP,
                memberCount = room.snapshot.members.size,
                canSend = room.snapshot.active && !store.closed(groupId),
            ),
            messages = visible.map(::project),
            hasMoreHistory = (visible.firstOrNull()?.position ?: 1L) > 1L,
            isBrowsingOlder = windows.containsKey(groupId),
        )
    }

    companion object {
        /**
         * Statuses that mean the server has taken the message; expiry and permanent failure leave
         * such messages as they are.
         */
        internal val ACKNOWLEDGED = setOf(ChatMessageStatus.SERVER_ACCEPTED, ChatMessageStatus.DELIVERED, ChatMessageStatus.READ)
        /**
         * Outgoing statuses that interruptedOutgoingIds reports as not yet finished.
         */
        private val INTERRUPTED = setOf(
            ChatMessageStatus.LOCAL_QUEUED,
            ChatMessageStatus.ENCRYPTING,
            ChatMessageStatus.CIPHERTEXT_QUEUED,
            ChatMessageStatus.SENDING,
            ChatMessageStatus.FAILED_RETRYABLE,
        )
        // 7 days, the longest lifetime a frame may have.
        private const val FRAME_TTL = 604_800_000L
        // 1 day.
        private const val RECEIPT_TTL = 86_400_000L
        // 5 minutes.
        private const val CLOCK_SKEW = 300_000L
        /**
         * Window size while no older pages are loaded; loadOlder adds this much each time.
         */
        private const val PAGE = 100

        /** Orders addresses by account id, then device id. */
        internal fun compare(a: MessagingDeviceAddress, b: MessagingDeviceAddress): Int {
            val account = a.accountId.value.compareTo(b.accountId.value)
            return if (account != 0) account else a.deviceId.compareTo(b.deviceId)
        }
    }
}

/**
 * Runs one mutation block. requireActive false still refuses once the service is closed, and
 * publish and onCommitted run only after the transaction returns.
 */
private class GroupChatMutation<T>(
    private val requireActive: Boolean,
    private val service: GroupChatService,
    private val block: () -> T,
) : suspend () -> T {
    override suspend operator fun invoke(): T {
        if (requireActive) {
            service.assertActive()
        } else {
            check(!service.closed)
        }
        // A throw here skips both publish and onCommitted below.
        val result = service.store.backend.transaction(block)
        service.publish()
        service.onCommitted()
        return result
    }
}

/**
 * Read under the serializer, so the list is fixed when drainControls starts; intents queued later
 * wait for the next drain.
 */
private class GroupChatDrainPending(
    private val service: GroupChatService,
) : suspend () -> List<GroupChatIntent> {
    /**
     * At most 64 lease-expired intents are returned per call.
     */
    override suspend operator fun invoke(): List<GroupChatIntent> =
        service.store
            .intents(pendingOnly = true)
            .take(64)
}

/**
 * Admit check run inside a store transaction with a fresh clock reading.
 */
private class GroupChatDrainAdmitBeforePrepare(
    private val service: GroupChatService,
    private val frame: GroupChatFrame,
) : suspend () -> Boolean {
    override suspend operator fun invoke(): Boolean =
        service.store.backend.transaction {
            service.admitSend(
                frame = frame,
                nowEpochMillis = service.now(),
            )
        }
}

/**
 * Same admit check; the clock is read inside the transaction on every call.
 */
private class GroupChatDrainAdmitBeforeDelivery(
    private val service: GroupChatService,
    private val frame: GroupChatFrame,
) : suspend () -> Boolean {
    override suspend operator fun invoke(): Boolean =
        service.store.backend.transaction {
            service.admitSend(
                frame = frame,
                nowEpochMillis = service.now(),
            )
        }
}

/**
 * Read after preparation, so it includes any ciphertext queued by the transaction in
 * drainControls.
 */
private class GroupChatDrainIds(
    private val service: GroupChatService,
    private val frame: GroupChatFrame,
) : suspend () -> List<String> {
    /**
     * Queue ids of every ciphertext stored under this operation id.
     */
    override suspend operator fun invoke(): List<String> =
        service.outbox
            .ciphertextsForMessage(frame.operationId.toString())
            .map { it.queueId }
}

/**
 * Turns the delivery outcome into stored state: all ciphertexts accepted finalizes, removes the
 * intent and marks the recipient accepted; any permanent failure cancels and fails the message;
 * anything else leaves the intent pending for the next drain.
 */
private class GroupChatDrainFinalize(
    private val service: GroupChatService,
    private val frame: GroupChatFrame,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        service.store.backend.transaction {
            // Nothing is finalized or failed unless the frame is still admitted at this moment.
            if (
                service.admitSend(
                    frame = frame,
                    nowEpochMillis = service.now(),
                )
            ) {
                val ciphertexts = service.outbox.ciphertextsForMessage(frame.operationId.toString())
                // all() is true on an empty list, so isNotEmpty stops finalizing an operation with
                // no ciphertexts.
                if (
                    ciphertexts.isNotEmpty() &&
                    ciphertexts.all { record ->
                        record.state == OutgoingCiphertextState.SERVER_ACCEPTED
                    }
                ) {
                    service.outbox.finalizeServerAccepted(frame.operationId.toString())
                    // The intent is removed only once every ciphertext reached SERVER_ACCEPTED.
                    service.store.removeIntent(frame.operationId)
                    if (frame.kind == GroupChatFrameKind.POST) {
                        // A POST frame without a message id throws here and aborts the
                        // transaction.
                        val messageId = requireNotNull(frame.messageId)
                        // A message that is no longer stored is skipped without error.
                        service.store.message(messageId)?.let { message ->
                            service.store.save(
                                service.progress(
                                    message.copy(
                                        accepted = message.accepted + frame.recipient,
                                    ),
                                ),
                            )
                        }
                    }
                } else if (
                    ciphertexts.any { record ->
                        record.state == OutgoingCiphertextState.FAILED_PERMANENT
                    }
                ) {
                    service.cancelIntent(frame)
                    if (frame.kind == GroupChatFrameKind.POST) {
                        val messageId = requireNotNull(frame.messageId)
                        // Messages already acknowledged keep their status; only the rest become
                        // FAILED_PERMANENT.
                        service.store.message(messageId)
                            ?.takeUnless { it.status in GroupChatService.ACKNOWLEDGED }
                            ?.let {
                                service.store.save(
                                    it.copy(status = ChatMessageStatus.FAILED_PERMANENT),
                                )
                            }
                    }
                }
            }
        }
        // Runs after the transaction on every call, even when nothing changed.
        service.publish()
    }
}

/**
 * Searches the whole history, not only the visible window, for an outgoing message with exactly
 * this text.
 */
private class GroupChatOutgoingWithText(
    private val conversationId: String,
    private val service: GroupChatService,
    private val text: String,
) : suspend () -> LocalChatMessage? {
    override suspend operator fun invoke(): LocalChatMessage? {
        val groupId = groupIdFromConversation(conversationId)
        // The count is the newest position, so the first page read is the newest 100 messages.
        var before = service.store.count(groupId)
        // Walks pages of 100 backwards from the newest position; the newest match wins.
        while (before > 0L) {
            val messages = service.store.window(
                group = groupId,
                end = before,
                limit = 100,
            )
            // Within a page the newest message is checked first, matching the order in which pages
            // are walked.
            messages.asReversed().firstOrNull { message ->
                message.outgoing && message.text == text
            }?.let { message ->
                return service.project(message)
            }
            // The next page ends before this page's first position; an empty page gives 0, ending
            // the loop.
            before = (messages.firstOrNull()?.position ?: 1L) - 1L
        }
        return null
    }
}

/**
 * Reads the store directly; search calls it under the serializer. With limit 10 it gathers up to
 * 11 matches, and an 11th sets the flag that more exist while only 10 are returned.
 */
internal suspend fun GroupChatService.searchGroupChatWindow(
    limit: Int,
    query: String,
    conversationId: String,
): ChatSearchResult {
    // Rejects a limit outside 1..100 or a query over 128 chars; a blank query returns nothing
    // without reading the store.
    require(limit in 1..100 && query.length <= 128); val needle = query.trim()
    if (needle.isEmpty()) return ChatSearchResult(emptyList())
    val groupId = groupIdFromConversation(conversationId); val out = mutableListOf<LocalChatMessage>()
    var end = store.count(groupId)
    // Page backwards from the newest message; one extra match tells whether more results exist.
    while (end > 0L && out.size <= limit) {
        // Cancellation is checked once per page, since a long history may take many pages.
        coroutineContext.ensureActive()
        val page = store.window(groupId, end, 100)
        for (message in page.asReversed()) {
            // Messages with the media prefix are never matched.
            if (!message.text.startsWith("raven-media-v1:") &&
                message.text.contains(needle, ignoreCase = true)
            ) {
                // Stops within the page as soon as one match past the limit is found; the while
                // condition then ends the paging.
                out += project(message); if (out.size > limit) break
            }
        }
        // The next window ends before this page's oldest message; an empty page ends the loop.
        end = page.firstOrNull()?.position?.minus(1L) ?: 0L
    }
    // Matches are ordered newest first, as they were found.
    return ChatSearchResult(out.take(limit), out.size > limit)
}

/**
 * Delegates device-address ordering to GroupChatService.compare.
 */
private val groupChatInviteeOrder =
    Comparator<MessagingDeviceAddress> { left, right ->
        GroupChatService.compare(left, right)
    }
