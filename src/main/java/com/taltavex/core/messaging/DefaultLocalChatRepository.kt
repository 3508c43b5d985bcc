/*
 * Keeps a device's chat history in a local store and turns stored rows into observable
 * per-conversation snapshots and a sorted summary list. Every public operation enters
 * `writeLocked` or `readLocked`, which switch to the IO dispatcher and hold one shared mutex.
 * Under that lock they change `backend` rows, often inside one `backend.transaction`, and then
 * call the `...Locked` refresh helpers to republish the state flows. Ephemeral message content
 * lives in the attached retention storage while the chat row keeps an empty body. History paging
 * state per conversation is kept in `historyWindows` and mirrored into each snapshot. Incoming
 * envelopes pass a duplicate check, then decryption through the inbox, then routing to the
 * ephemeral, receipt, control or text paths in that callback.
 */
package com.taltavex.core.messaging

import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.network.assertSqlCipherOutgoingProfileBinding
import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import com.taltavex.core.protocol.EphemeralBodyKind
import com.taltavex.core.protocol.EphemeralMessageFrameCodec
import com.taltavex.core.protocol.TransactionalE2eeInbox
import com.taltavex.core.protocol.TransactionalInboundResult
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Encrypted local chat store.  Every mutation runs under one mutex on the IO dispatcher and then
// republishes the affected conversation and summary flows.
public class DefaultLocalChatRepository(
    private val backend: ChatStoreBackend,
    localAccountId: String,
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val encryptedDatabase: RavenEncryptedDatabase? = null,
    // Decides whether new content from a peer is stored after decryption.
    private val mayReceiveFromPeer: (String) -> Boolean = { true },
    private val mayShareReceipt: (String, Boolean) -> Boolean = { _, _ -> true },
) : LocalChatRepository, MediaCacheReferenceGuard {
    // Rejected at construction, so every later write has a non-blank local sender id for outgoing
    // rows and security events.
    private val localAccountId = localAccountId.also { require(it.isNotBlank()) { "Local account id must not be blank" } }
    // Exposes the validated local account id to callers in the same module.
    internal val verificationLocalAccountId: String
        get() = localAccountId

    // Starts as null and is set at most once by `attachRetention`; every ephemeral enqueue,
    // ephemeral attachment lookup and live ephemeral presentation needs it set first. Volatile
    // because `attachRetention` writes it under the object monitor, not under the mutex.
    @Volatile private var retention: SqlCipherEphemeralMessageAccess? = null
    // Stays null when no encrypted database was supplied; then `containsEnvelopeLocked` never
    // consults receipts and `decryptAndCommitIncoming` records none.
    private val receipts by lazy { encryptedDatabase?.let(::IncomingContentReceiptStore) }
    // Null without an encrypted database, in which case read and delivery receipts are never
    // queued.
    private val chatReceipts by lazy { encryptedDatabase?.let { ChatReceiptStore(it, mayShareReceipt) } }
    // One mutex for reads and writes alike, so a search or media check also waits for any write in
    // progress.
    private val mutex = Mutex()
    private val _conversations = MutableStateFlow<List<ConversationSummary>>(emptyList())
    override val conversations: StateFlow<List<ConversationSummary>> = _conversations.asStateFlow()

    // Concurrent because `observeConversation` adds flows without holding the mutex; all value
    // updates happen under it.
    private val conversationFlows = ConcurrentHashMap<String, MutableStateFlow<ConversationSnapshot>>()
    // One lock per conversation, created on demand and never removed, used only by
    // `loadOlderMessages` to drop overlapping requests.
    private val historyLoadLocks = ConcurrentHashMap<String, Mutex>()
    // A plain map, so it is only read or written while the mutex is held.
    private val historyWindows = HashMap<String, HistoryWindow>()

    // Uses the object monitor rather than the suspending mutex because it is not a suspend
    // function.
    internal fun attachRetention(access: SqlCipherEphemeralMessageAccess) {
        synchronized(this) {
            // Retention storage can be attached once; re-attaching the same instance is allowed.
            check(retention == null || retention === access)
            // Assigning the same instance again leaves the state unchanged; a different instance
            // fails the check above with IllegalStateException.
            retention = access
        }
    }

    // Re-reads retention-dependent state for the given ids, for example after ephemeral rows
    // expire or are consumed.
    internal suspend fun refreshRetentionPresentation(conversationIds: Set<String>): Unit = writeLocked {
        // At most 500 ids per call; a larger set throws IllegalArgumentException before the lock
        // work begins.
        require(conversationIds.size <= 500)
        backend.transaction {
            conversationIds.forEach {
                // Only conversations that already have a published flow are rebuilt; others are
                // built on their next refresh.
                if (conversationFlows.containsKey(it)) refreshConversationLocked(it)
            }
            // Only the two unread counts of existing summaries are replaced; preview, timestamp
            // and ordering stay as they were until the next full summary refresh.
            _conversations.value = _conversations.value.map { summary ->
                if (summary.conversationId in conversationIds) {
                    // A conversation no longer in the backend keeps its old summary unchanged.
                    backend.conversation(summary.conversationId)?.let { conversation ->
                        summary.copy(
                            unreadCount = conversation.unreadCount,
                            notificationUnreadCount = backend.notificationUnreadCount(conversation.id),
                        )
                    } ?: summary
                } else {
                    summary
                }
            }
        }
    }

    // Ephemeral rows already on screen stop presenting their content and show as expired.
    internal suspend fun invalidateCachedEphemeralPresentation(): Unit = writeLocked {
        // Touches only the in-memory snapshots; stored rows, retention storage and the summary
        // list stay as they are.
        conversationFlows.values.forEach { flow ->
            val current = flow.value
            // Each ephemeral message loses its text and gets EXPIRED state, keeping its existing
            // retention mode and other metadata when present, or a TTL record with EXPIRED state
            // when it had none.
            flow.value = current.copy(
                messages = current.messages.map { message ->
                    if (message.type == ChatMessageType.EPHEMERAL) message.copy(
                        text = "", retention = message.retention?.copy(
                            state = MessageRetentionState.EXPIRED,
                        ) ?: MessageRetentionMetadata(MessageRetentionMode.TTL, null, MessageRetentionState.EXPIRED),
                    ) else message
                },
            )
        }
    }

    // Identity comparison, so an equal but distinct database object does not count.
    internal fun isBackedBy(database: RavenEncryptedDatabase): Boolean = encryptedDatabase === database

    // Callable without the lock. The first call for an id returns a snapshot with a null
    // conversation until some refresh publishes data for it, for example `initialize` or any write
    // on that conversation.
    override fun observeConversation(conversationId: String): StateFlow<ConversationSnapshot> {
        require(conversationId.isNotBlank()) { "Conversation id must not be blank" }
        // `getOrPut` on the concurrent map may create a flow that a concurrent refresh then fills;
        // both paths end up on the same stored flow.
        return conversationFlows.getOrPut(conversationId) { MutableStateFlow(ConversationSnapshot(conversation = null)) }.asStateFlow()
    }

    // Rebuilds every conversation snapshot and the summary list from the backend; before this
    // runs, observed flows show empty snapshots.
    override suspend fun initialize() = writeLocked { refreshAllLocked() }

    // Pages backwards through local history, skipping media and control payloads, and stops once
    // one match more than the limit has been found.  Every page body is zeroed after use.
    override suspend fun searchMessages(
        conversationId: String,
        query: String,
        limit: Int,
    ): ChatSearchResult {
        // Blank ids, queries over 128 characters or limits outside 1..100 throw
        // IllegalArgumentException; the query is checked before trimming.
        require(conversationId.isNotBlank() && query.length <= 128 && limit in 1..100)
        val normalized = query.trim()
        if (normalized.isEmpty()) return ChatSearchResult(emptyList())
        // The caller's context is captured before switching dispatcher, so `ensureActive` below
        // checks cancellation between pages and between messages.
        val operation = coroutineContext
        return readLocked {
            if (backend.conversation(conversationId) == null) return@readLocked ChatSearchResult(emptyList())
            val matches = ArrayList<LocalChatMessage>()
            var cursor: MessageHistoryCursor? = null
            // Looping while matches are at most the limit lets one extra match prove that more
            // results exist; for limit 10 the loop ends after the eleventh match.
            while (matches.size <= limit) {
                operation.ensureActive()
                // Pages of 100 rows are read backwards from the newest row; the code treats the
                // first row of each page as the oldest one.
                val page = backend.listMessagesBefore(conversationId, cursor, limit = HISTORY_PAGE_SIZE)
                if (page.isEmpty()) break
                try {
                    // Each page is walked newest first, so matches come out in descending history
                    // order.
                    for (message in page.asReversed()) {
                        operation.ensureActive()
                        if (message.type != ChatMessageType.TEXT) continue
                        val text = String(message.body, Charsets.UTF_8)
                        if (text.startsWith("raven-media-v1:") || text.startsWith("RAVEN_EPHEMERAL_CONTROL_V1:")) continue
                        if (text.contains(normalized, ignoreCase = true)) {
                            matches.add(message.toDomain())
                        }
                        if (matches.size > limit) break
                    }
                    // The oldest row of this page becomes the exclusive bound for the next, older
                    // page.
                    val nextCursor = historyCursor(page.first())
                    // An unchanged cursor would re-read the same page forever, so it fails
                    // instead.
                    check(nextCursor != cursor) { "Search cursor did not advance" }
                    cursor = nextCursor
                } finally {
                    // Runs for every page, including when a match break or a cancellation leaves
                    // it early.
                    page.forEach { it.body.fill(0) }
                }
            }
            // With limit 10 and 11 matches, the first 10 are returned and the more-results flag is
            // true.
            ChatSearchResult(matches.take(limit), matches.size > limit)
        }
    }

    // Opens a history window around the target message.  A missing target or one from another
    // conversation is a no-op.
    override suspend fun showMessageInHistory(conversationId: String, messageId: String): Boolean =
        writeLocked {
            backend.transaction {
                // Returns false without touching any window if the message id is unknown.
                val target = backend.message(messageId) ?: return@transaction false
                try {
                    // The target's body is still zeroed by the outer finally on this early return.
                    if (target.conversationId != conversationId || backend.conversation(conversationId) == null) return@transaction false
                    val targetCursor = historyCursor(target)
                    // Up to 25 rows older than the target are loaded (100 / 4).
                    val older = backend.listMessagesBefore(
                        conversationId = conversationId,
                        before = targetCursor,
                        limit = HISTORY_PAGE_SIZE / 4,
                    )
                    // Up to 24 rows newer than the target, so with the target itself the window
                    // holds at most 50 rows.
                    val newer = backend.listMessagesAfter(
                        conversationId = conversationId,
                        after = targetCursor,
                        limit = (HISTORY_PAGE_SIZE / 4) - 1,
                    )
                    try {
                        // With no older or newer rows, the window edge falls back to the target
                        // itself.
                        val oldest = older.firstOrNull()?.let(::historyCursor) ?: targetCursor
                        val newest = newer.lastOrNull()?.let(::historyCursor) ?: targetCursor
                        // The window is marked as browsing older, so `readHistoryLocked` reads
                        // exactly the range between the two cursors instead of the latest
                        // messages.
                        val loaded = readHistoryLocked(
                            conversationId,
                            HistoryWindow(oldest = oldest, newest = newest, browsingOlder = true),
                        )
                        publishHistoryLocked(conversationId, loaded)
                        true
                    } finally {
                        // Only these neighbour pages are used for cursors; their bodies are zeroed
                        // whether or not reading the window succeeded.
                        older.forEach { it.body.fill(0) }
                        newer.forEach { it.body.fill(0) }
                    }
                } finally {
                    target.body.fill(0)
                }
            }
        }

    // Runs without the main mutex until `changeHistoryWindow` takes it.
    override suspend fun loadOlderMessages(conversationId: String) {
        require(conversationId.isNotBlank()) { "Conversation id must not be blank" }
        // Lock objects are created per conversation id and kept in the map for later calls.
        val historyLock = historyLoadLocks.getOrPut(conversationId) { Mutex() }
        // A second request for the same conversation while one is running returns at once instead
        // of queueing another page load.
        if (!historyLock.tryLock()) return
        try {
            changeHistoryWindow(conversationId, loadOlder = true)
        } finally {
            historyLock.unlock()
        }
    }

    override suspend fun showLatestMessages(conversationId: String) {
        require(conversationId.isNotBlank()) { "Conversation id must not be blank" }
        changeHistoryWindow(conversationId, loadOlder = false)
    }

    // Either extends the window by one older page or resets it to the latest messages. The loading
    // flag is shown first, and on failure the snapshot carries an error code rather than the
    // exception.
    private suspend fun changeHistoryWindow(conversationId: String, loadOlder: Boolean) {
        // Captured before `writeLocked` so the check after loading tests the caller's
        // cancellation.
        val operationContext = coroutineContext
        writeLocked {
            // Nothing happens for a conversation that has never been observed or published.
            val flow = conversationFlows[conversationId] ?: return@writeLocked
            val current = flow.value
            // Loading older is skipped when the last snapshot reported no more history; resetting
            // to latest is still allowed.
            if (current.conversation == null || (loadOlder && !current.hasMoreHistory)) return@writeLocked
            // Kept unchanged so that the catch blocks can restore the window as it was before this
            // call.
            val previousWindow = historyWindows[conversationId] ?: HistoryWindow()
            // Saved before loading so a refresh in between would also show the loading state.
            historyWindows[conversationId] = previousWindow.copy(loading = true, error = null)
            flow.value = current.copy(isLoadingOlder = true, loadError = null)
            try {
                val loaded = backend.transaction {
                    val requested = if (loadOlder) {
                        // A window without an oldest cursor cannot be extended, so it is re-read
                        // as it stands.
                        val oldest = previousWindow.oldest ?: return@transaction readHistoryLocked(conversationId, previousWindow)
                        val page = backend.listMessagesBefore(conversationId, oldest, HISTORY_PAGE_SIZE)
                        // If no older rows exist, the oldest edge stays where it was; the newest
                        // edge is kept from the previous window.
                        val expandedOldest = page.firstOrNull()?.let(::historyCursor) ?: oldest
                        previousWindow.copy(oldest = expandedOldest, browsingOlder = true, loading = false, error = null)
                    } else {
                        // A default window reads the latest 500 messages and ends browsing of
                        // older history.
                        HistoryWindow()
                    }
                    readHistoryLocked(conversationId, requested)
                }
                // A load that finished after the caller was cancelled is not published; the
                // cancellation handler below restores the window instead.
                operationContext.ensureActive()
                publishHistoryLocked(conversationId, loaded)
            } catch (cancelled: CancellationException) {
                // Cancellation clears the loading flag and any error, then propagates.
                historyWindows[conversationId] = previousWindow.copy(loading = false, error = null)
                flow.value = current.copy(isLoadingOlder = false, loadError = null)
                throw cancelled
            } catch (_: Exception) {
                // Stored in the window too, so later refreshes of this conversation keep showing
                // the error until a later load replaces the window.
                val error = "HISTORY_LOAD_FAILED"
                historyWindows[conversationId] = previousWindow.copy(loading = false, error = error)
                flow.value = current.copy(isLoadingOlder = false, loadError = error)
            }
        }
    }

    // Returns the stored conversation when either its id or its peer already exists; the supplied
    // name and verification state are then not applied.
    override suspend fun ensureDirectConversation(
        conversationId: String,
        peerAccountId: String,
        peerDisplayName: String,
        verificationState: ChatVerificationState,
    ): LocalConversation = writeLocked {
        validateConversationIdentity(conversationId, peerAccountId, peerDisplayName)
        // Lookup by id first, then by peer, so a peer first seen under a sender-derived id is
        // found under that id.
        val existing = backend.conversation(conversationId) ?: backend.conversationByPeer(peerAccountId)
        // The returned object is the row read before the refresh.
        if (existing != null) {
            refreshConversationLocked(existing.id)
            refreshSummariesLocked()
            return@writeLocked existing.toDomain()
        }
        val timestamp = nowEpochMillis()
        backend.insertConversation(
            StoredConversation(
                id = conversationId,
                peerAccountId = peerAccountId,
                peerDisplayName = peerDisplayName.trim(),
                verificationState = verificationState,
                createdAtEpochMillis = timestamp,
                updatedAtEpochMillis = timestamp,
                unreadCount = 0,
            ),
        )
        // Reads the row back by id or peer; finding neither means the insert did not take effect.
        val stored = backend.conversation(conversationId) ?: backend.conversationByPeer(peerAccountId)
            ?: throw IllegalStateException("Encrypted conversation insert did not commit")
        refreshConversationLocked(stored.id)
        refreshSummariesLocked()
        stored.toDomain()
    }

    // A fresh random id each call, so two calls with the same text store two messages; retries
    // that should be idempotent pass their own id to the other overload.
    override suspend fun enqueueOutgoingText(
        conversationId: String,
        text: String,
    ): LocalChatMessage = enqueueOutgoingText(UUID.randomUUID().toString(), conversationId, text)

    // Stores a text as LOCAL_QUEUED for later sending. Text is trimmed, must be non-empty and at
    // most 65,536 UTF-8 bytes.
    override suspend fun enqueueOutgoingText(
        messageId: String,
        conversationId: String,
        text: String,
    ): LocalChatMessage = writeLocked {
        // Ids are limited to 1–128 characters.
        require(messageId.isNotBlank() && messageId.length <= 128) { "Invalid local message id" }
        val conversation = backend.conversation(conversationId)
            ?: throw IllegalArgumentException("Unknown conversation")
        val normalized = text.trim()
        require(normalized.isNotEmpty()) { "Message must not be blank" }
        // This encoded copy is used only for the size check.
        val bytes = normalized.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_TEXT_BYTES) { "Message exceeds local text limit" }
        val now = nowEpochMillis()
        val stored = StoredMessage(
            id = messageId,
            conversationId = conversation.id,
            senderAccountId = localAccountId,
            senderDeviceId = null,
            direction = ChatMessageDirection.OUTGOING,
            type = ChatMessageType.TEXT,
            body = normalized.toByteArray(Charsets.UTF_8),
            status = ChatMessageStatus.LOCAL_QUEUED,
            createdAtEpochMillis = now,
            updatedAtEpochMillis = now,
            deliveredAtEpochMillis = null,
            readAtEpochMillis = null,
        )
        // Checks and insert run in one backend transaction, and the plaintext copy is zeroed even
        // when one of them throws.
        try {
            backend.transaction {
                // Plaintext is only stored once the account-profile binding of the database is proven.
                encryptedDatabase?.let { assertSqlCipherOutgoingProfileBinding(it, localAccountId) }
                // Runs before any insert, so a body refused here leaves no row behind.
                backend.assertOrdinaryAttachmentAdmission(stored.body)
                val existing = backend.message(messageId)
                if (existing != null) {
                    // An identical retry is accepted.  Reusing an id for a different message
                    // is refused instead of overwriting the existing row.
                    require(
                        existing.conversationId == conversationId &&
                            existing.senderAccountId == localAccountId &&
                            existing.direction == ChatMessageDirection.OUTGOING &&
                            existing.type == ChatMessageType.TEXT &&
                            existing.body.contentEquals(stored.body)
                    ) { "Local message id is bound to another payload" }
                } else {
                    // An insert reported as not applied after the lookup found no row fails here
                    // instead of returning a message.
                    check(backend.insertMessage(stored)) { "Local message id collision" }
                    backend.updateConversationActivity(conversation.id, now, unreadDelta = 0)
                }
            }
        } finally {
            // Zero the in-memory plaintext copy once the transaction is done.
            stored.body.fill(0)
        }
        // Runs for new inserts and identical retries alike; conversation activity is only updated
        // for a new row.
        refreshConversationLocked(conversation.id)
        refreshSummariesLocked()
        (backend.message(stored.id)
            ?: throw IllegalStateException("Outgoing message disappeared after local commit")
        ).toDomain()
    }

    // Only TTL retention is accepted; text is trimmed and stored through retention storage.
    override suspend fun enqueueEphemeralText(
        messageId: String,
        conversationId: String,
        text: String,
        selection: MessageRetentionSelection,
    ): LocalChatMessage {
        // Any other retention mode throws IllegalArgumentException before encoding.
        require(selection.mode == MessageRetentionMode.TTL)
        // Byte-accurate controlled copy; the original UTF-16 String cannot be erased reliably.
        val payload = text.trim().encodeToByteArray(throwOnInvalidSequence = true)
        try {
            return enqueueEphemeral(messageId, conversationId, payload, EphemeralBodyKind.TEXT, selection, attachment = null)
        } finally {
            payload.fill(0)
        }
    }

    override suspend fun enqueueEphemeralAttachment(
        messageId: String,
        conversationId: String,
        attachment: SecureAttachment,
        selection: MessageRetentionSelection,
    ): LocalChatMessage {
        // The encoded attachment is the ephemeral body; it is zeroed after the enqueue whether it
        // succeeds or throws.
        val payload = EphemeralAttachmentCodec.encode(attachment)
        try {
            return enqueueEphemeral(
                messageId,
                conversationId,
                payload,
                EphemeralBodyKind.ATTACHMENT,
                selection,
                attachment,
            )
        } finally {
            payload.fill(0)
        }
    }

    // Retention storage owns the content and timing; the callback inserts only a placeholder chat
    // row with an empty body. Payloads must be 1–65,536 bytes, so whitespace-only text fails here
    // after trimming.
    private suspend fun enqueueEphemeral(
        messageId: String,
        conversationId: String,
        payload: ByteArray,
        kind: EphemeralBodyKind,
        selection: MessageRetentionSelection,
        attachment: SecureAttachment?,
    ): LocalChatMessage = writeLocked {
        require(payload.isNotEmpty() && payload.size <= MAX_TEXT_BYTES)
        // Ephemeral sending needs `attachRetention` to have been called first.
        val access = retention ?: throw IllegalStateException("Ephemeral storage unavailable")
        val conversation = backend.conversation(conversationId) ?: throw IllegalArgumentException("Unknown conversation")
        // The id read back below is the one returned by retention storage.
        val committedId = access.enqueue(
            requestedId = messageId,
            conversation = conversation,
            body = payload,
            kind = kind,
            selection = selection,
            attachment = attachment,
            ordinaryFileReferenced = { fileId -> backend.referencedAttachmentFileIds(setOf(fileId)).isNotEmpty() },
        ) { id, timestamp ->
            check(
                backend.insertMessage(
                    StoredMessage(
                        id = id,
                        conversationId = conversation.id,
                        senderAccountId = localAccountId,
                        senderDeviceId = null,
                        direction = ChatMessageDirection.OUTGOING,
                        type = ChatMessageType.EPHEMERAL,
                        body = ByteArray(0),
                        status = ChatMessageStatus.LOCAL_QUEUED,
                        createdAtEpochMillis = timestamp,
                        updatedAtEpochMillis = timestamp,
                        deliveredAtEpochMillis = null,
                        readAtEpochMillis = null,
                    ),
                ),
            )
            // The conversation moves to the enqueue timestamp without changing its unread count.
            backend.updateConversationActivity(conversation.id, timestamp, unreadDelta = 0)
        }
        refreshConversationLocked(conversation.id)
        refreshSummariesLocked()
        checkNotNull(backend.message(committedId)).toDomain()
    }

    // Looks up the outgoing ephemeral message tied to this attachment; null when retention has no
    // association or the chat row is gone.
    override suspend fun outgoingEphemeralAttachment(
        conversationId: String,
        attachment: SecureAttachment,
    ): LocalChatMessage? = readLocked {
        val access = retention ?: throw IllegalStateException("Ephemeral storage unavailable")
        access.attachmentAssociation(conversationId, attachment)
            ?.let { id -> backend.message(id)?.toDomain() }
    }

    // Holds the shared mutex for a single lookup and conversion.
    override suspend fun message(messageId: String): LocalChatMessage? =
        writeLocked { backend.message(messageId)?.toDomain() }

    // Finds an already stored outgoing message with exactly this text in the conversation.
    override suspend fun outgoingMessageWithText(conversationId: String, text: String): LocalChatMessage? = readLocked {
        require(conversationId.isNotBlank())
        val normalized = text.trim()
        // The encoded copy only enforces the same bounds as storing: non-empty after trimming and
        // at most 65,536 bytes; blank text throws IllegalArgumentException.
        val candidate = normalized.encodeToByteArray()
        try {
            require(candidate.isNotEmpty() && candidate.size <= MAX_TEXT_BYTES)
        } finally {
            candidate.fill(0)
        }
        // The lookup uses the trimmed text, so leading or trailing whitespace does not prevent a
        // match.
        backend.outgoingMessageWithText(conversationId, localAccountId, normalized)?.toDomain()
    }

    override suspend fun interruptedOutgoingMessageIds(): List<String> = readLocked { backend.interruptedOutgoingMessageIds() }

    // Returns the subset of candidate files still linked by ordinary messages or kept by retention
    // storage.
    override suspend fun referencedAttachmentFileIds(candidateFileIds: Set<String>): Set<String> = readLocked {
        val candidates = validatedMediaCacheCandidates(candidateFileIds)
        if (candidates.isEmpty()) return@readLocked emptySet()
        // Without retention storage, only ordinary attachment references count.
        backend.referencedAttachmentFileIds(candidates) + (retention?.retainedFiles(candidates) ?: emptySet())
    }

    // The mutex is held across the caller's deletion callback, so no other chat write can link
    // the file while it is being removed.
    override suspend fun deleteUnreferencedMediaCache(
        fileId: String,
        delete: () -> Boolean,
    ): MediaCacheDeletion = readLocked {
        // The candidate set is validated before the backend is queried.
        val candidate = validatedMediaCacheCandidates(setOf(fileId))
        backend.transaction {
            // Reference check and deletion happen in one backend transaction; the caller's
            // `delete` runs only when no reference exists, and its false result is reported as
            // RETAINED.
            when {
                (backend.referencedAttachmentFileIds(candidate) + (retention?.retainedFiles(candidate) ?: emptySet())).isNotEmpty() -> MediaCacheDeletion.REFERENCED
                delete() -> MediaCacheDeletion.DELETED
                else -> MediaCacheDeletion.RETAINED
            }
        }
    }

    // Applies a transport status change to an outgoing message and reads the row back.
    override suspend fun updateOutgoingStatus(
        messageId: String,
        status: ChatMessageStatus,
        eventAtEpochMillis: Long,
    ): LocalChatMessage = writeLocked {
        // Checks run in this order: the no-downgrade guard, the ephemeral retention guard, the
        // outgoing-only rule, then the transition table.
        val current = backend.message(messageId) ?: throw IllegalArgumentException("Unknown message")
        // A late transport update never downgrades an outgoing message that is already delivered or read.
        if (current.direction == ChatMessageDirection.OUTGOING &&
            (current.status == ChatMessageStatus.READ ||
                (current.status == ChatMessageStatus.DELIVERED && status != ChatMessageStatus.READ))
        ) return@writeLocked current.toDomain()
        // Expired or consumed ephemeral rows keep their status; the stored row is returned
        // unchanged.
        if (current.type == ChatMessageType.EPHEMERAL) {
            val retained = retention?.metadata(messageId)?.state
            if (retained == MessageRetentionState.EXPIRED || retained == MessageRetentionState.CONSUMED) {
                return@writeLocked current.toDomain()
            }
        }
        require(current.direction == ChatMessageDirection.OUTGOING) {
            "Only outgoing messages have transport status transitions"
        }
        // For example SENDING to SERVER_ACCEPTED passes, while LOCAL_QUEUED to SENDING throws
        // IllegalArgumentException.
        require(isAllowedTransition(current.status, status)) {
            "Illegal message status transition ${current.status} -> $status"
        }
        // A READ status also carries the event time as the delivery time.
        val deliveredAt = if (status == ChatMessageStatus.DELIVERED || status == ChatMessageStatus.READ) {
            eventAtEpochMillis
        } else {
            null
        }
        // Other statuses pass null for the read time.
        val readAt = if (status == ChatMessageStatus.READ) eventAtEpochMillis else null
        backend.updateMessageStatus(messageId, status, eventAtEpochMillis, deliveredAt, readAt)
        backend.updateConversationActivity(current.conversationId, eventAtEpochMillis, unreadDelta = 0)
        refreshConversationLocked(current.conversationId)
        refreshSummariesLocked()
        (backend.message(messageId)
            ?: throw IllegalStateException("Message disappeared after status transition")
        ).toDomain()
    }

    // Unknown conversations are ignored and nothing is published.
    override suspend fun markConversationRead(conversationId: String, readAtEpochMillis: Long) = writeLocked {
        // The existence check happens outside the transaction below.
        if (backend.conversation(conversationId) == null) return@writeLocked
        // The read receipt is queued and the unread count cleared in the same transaction.
        backend.transaction {
            chatReceipts?.queueRead(conversationId, readAtEpochMillis)
            backend.markConversationRead(conversationId, readAtEpochMillis)
        }
        refreshConversationLocked(conversationId)
        refreshSummariesLocked()
    }

    // Records a trust change for a peer's conversation together with a security-event row. Returns
    // false when the state is already the target and nothing is written.
    internal suspend fun commitVerificationTransition(
        peerAccountId: String,
        targetState: ChatVerificationState,
        securityEventId: String,
        eventText: String,
        eventAtEpochMillis: Long,
    ): Boolean = writeLocked {
        require(peerAccountId.isNotBlank() && peerAccountId.length <= 128) { "Peer account id must be 1-128 characters" }
        // Trust can only move to a non-UNVERIFIED state through this path.
        require(targetState != ChatVerificationState.UNVERIFIED) { "Verification mutation cannot silently reset trust to UNVERIFIED" }
        require(securityEventId.startsWith("security:") && securityEventId.length <= 256) { "Invalid verification security-event id" }
        require(eventAtEpochMillis > 0L) { "Verification event timestamp must be positive" }
        val eventBody = eventText.encodeToByteArray()
        require(eventBody.isNotEmpty() && eventBody.size <= MAX_TEXT_BYTES) { "Verification security event text is invalid" }
        val current = backend.conversationByPeer(peerAccountId) ?: throw IllegalArgumentException("Unknown peer conversation")
        // The encoded text is zeroed before the early return, since the event row is never built.
        if (current.verificationState == targetState) {
            eventBody.fill(0)
            return@writeLocked false
        }
        // The event is stored as already READ, so it never adds to the unread count.
        val event = StoredMessage(
            id = securityEventId,
            conversationId = current.id,
            senderAccountId = localAccountId,
            senderDeviceId = null,
            direction = ChatMessageDirection.SECURITY_EVENT,
            type = ChatMessageType.SECURITY_EVENT,
            body = eventBody,
            status = ChatMessageStatus.READ,
            createdAtEpochMillis = eventAtEpochMillis,
            updatedAtEpochMillis = eventAtEpochMillis,
            deliveredAtEpochMillis = eventAtEpochMillis,
            readAtEpochMillis = eventAtEpochMillis,
        )
        try {
            backend.transaction {
                // An existing row with this event id makes the check throw, and the state update
                // below is not reached.
                check(backend.insertMessage(event)) { "Generated verification security-event id collided" }
                backend.updateVerificationState(current.id, targetState, eventAtEpochMillis)
                backend.updateConversationActivity(current.id, eventAtEpochMillis, unreadDelta = 0)
            }
        } finally {
            eventBody.fill(0)
        }
        refreshConversationLocked(current.id)
        refreshSummariesLocked()
        true
    }

    // Presence check on the message id only, with no direction or sender checks.
    override suspend fun containsMessage(messageId: String): Boolean = readLocked {
        backend.containsMessage(messageId)
    }

    // Stores a decrypted incoming text outside the envelope path and reports COMMITTED,
    // ALREADY_PRESENT or FAILED.
    override suspend fun commitIncomingText(
        messageId: String,
        senderAccountId: String,
        senderDeviceId: Int,
        createdAtEpochMillis: Long,
        plaintext: ByteArray,
    ): LocalMessageCommitResult = writeLocked {
        // Runs outside the try, so invalid arguments surface as IllegalArgumentException rather
        // than FAILED.
        validateIncomingText(messageId, senderAccountId, senderDeviceId, plaintext)
        // Any other exception from the transaction becomes FAILED, while cancellation still
        // propagates.
        val result = try {
            backend.transaction {
                insertIncomingTextLocked(
                    messageId = messageId,
                    senderAccountId = senderAccountId,
                    senderDeviceId = senderDeviceId,
                    createdAtEpochMillis = createdAtEpochMillis,
                    plaintext = plaintext,
                )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            return@writeLocked LocalMessageCommitResult.FAILED
        }
        // Only a new row triggers republishing; ALREADY_PRESENT leaves the flows alone.
        if (result == LocalMessageCommitResult.COMMITTED) refreshIncomingConversationLocked(senderAccountId)
        result
    }

    // Runs the duplicate check under the shared mutex.
    internal suspend fun containsEnvelope(envelope: EncryptedDeviceEnvelope): Boolean = readLocked {
        containsEnvelopeLocked(envelope)
    }

    // Reports whether this envelope was already processed locally, and throws when the stored row
    // under its id cannot belong to it.
    private fun containsEnvelopeLocked(envelope: EncryptedDeviceEnvelope): Boolean = backend.transaction {
        // Once a receipt exists for this message id, the answer depends only on whether the
        // receipt store matches this exact envelope.
        if (receipts?.has(envelope.messageId) == true) return@transaction receipts?.contains(envelope) == true
        // Without a receipt entry, only a stored non-ephemeral v1 text from the same sender device
        // counts as already processed; any other stored row under this id is refused.
        val old = backend.message(envelope.messageId) ?: return@transaction false
        // All four conditions must hold: stored row not ephemeral, V1 protocol, incoming direction
        // and the same sender account and device.
        val matchesLegacyDeviceBinding = old.type != ChatMessageType.EPHEMERAL &&
            envelope.protocolVersion == "RAVEN_SIGNAL_PQXDH_V1" &&
            old.direction == ChatMessageDirection.INCOMING &&
            old.senderAccountId == envelope.sender.accountId.value &&
            old.senderDeviceId == envelope.sender.deviceId
        // A mismatch throws IllegalArgumentException; in `decryptAndCommitIncoming` this check
        // runs outside its try, so the exception reaches the caller.
        require(matchesLegacyDeviceBinding)
        true
    }

    // Decrypts one envelope through the inbox and, inside the inbox's commit callback, stores
    // whatever the plaintext carries. Any exception in the callback makes the whole call report
    // LocalCommitFailed.
    internal suspend fun decryptAndCommitIncoming(
        envelope: EncryptedDeviceEnvelope,
        inbox: TransactionalE2eeInbox,
        controls: IncomingContentControlReceiver? = null,
    ): IncomingMessageCommitResult = writeLocked {
        // An envelope that was already committed is reported as a duplicate before any decryption.
        if (containsEnvelopeLocked(envelope)) return@writeLocked IncomingMessageCommitResult.Committed(duplicateLocalCopy = true)
        // The callback runs only for envelopes the inbox decrypts and accepts.
        val result = try {
            inbox.decryptAndCommit(envelope) { plaintext ->
                if (envelope.protocolVersion == "RAVEN_SIGNAL_PQXDH_V2") {
                    // V2 plaintext must decode as an ephemeral frame; `use` closes the frame
                    // whether storing succeeds or not.
                    EphemeralMessageFrameCodec.decode(plaintext, envelope).use { frame ->
                        if (mayReceiveFromPeer(envelope.sender.accountId.value)) {
                            // Only an allowed sender's frame reaches this point, and then
                            // retention storage must be attached.
                            val access = retention ?: throw IllegalStateException("Ephemeral storage unavailable")
                            // The conversation is looked up lazily and, for a new peer, created
                            // with the frame's sent time; each stored row adds one unread.
                            access.receive(
                                envelope = envelope,
                                frame = frame,
                                conversation = {
                                    backend.conversationByPeer(envelope.sender.accountId.value)
                                        ?: createUnknownPeerConversationLocked(envelope.sender.accountId.value, frame.policy.sentAtEpochMillis)
                                },
                                insert = { stored ->
                                    check(backend.insertMessage(stored))
                                    backend.updateConversationActivity(stored.conversationId, stored.createdAtEpochMillis, unreadDelta = 1)
                                },
                            )
                        }
                    }
                } else if (ChatReceiptCodec.isReserved(plaintext)) {
                    // Receipts only change message state; a malformed receipt throws and rolls
                    // the whole inbound transaction back.
                    require(envelope.protocolVersion == "RAVEN_SIGNAL_PQXDH_V1")
                    // The receipt is applied in the current transaction and stores no message of
                    // its own.
                    applyPeerReceiptLocked(envelope.sender.accountId.value, ChatReceiptCodec.decode(plaintext))
                } else if (controls?.processInCurrentTransaction(envelope, plaintext) != true) {
                    // Control-shaped payloads that no receiver claimed are refused; everything
                    // else is stored as text.
                    require(
                        !EphemeralMessageFrameCodec.hasInnerV2Magic(plaintext) &&
                            !plaintext.copyOfRange(0, minOf(plaintext.size, 27)).decodeToString()
                                .startsWith("RAVEN_EPHEMERAL_CONTROL_V1:")
                    ) { "Unprocessed content control" }
                    // A blocked sender's text is still validated, so malformed content fails the
                    // same way, but no row is written.
                    if (mayReceiveFromPeer(envelope.sender.accountId.value)) {
                        // A duplicate id here returns ALREADY_PRESENT, which the check below turns
                        // into a failure.
                        val committed = insertIncomingTextLocked(
                            envelope.messageId, envelope.sender.accountId.value, envelope.sender.deviceId,
                            envelope.createdAtEpochMillis, plaintext,
                        )
                        // A text path that stores nothing new throws, and the call reports
                        // LocalCommitFailed.
                        check(committed == LocalMessageCommitResult.COMMITTED) { "Atomic incoming record did not commit" }
                    } else {
                        // A blocked sender's envelope still reaches the delivery-receipt step and
                        // `receipts.commit` below.
                        validateIncomingText(envelope.messageId, envelope.sender.accountId.value, envelope.sender.deviceId, plaintext)
                    }
                }
                // A delivery receipt is queued for the stored incoming row of this envelope only.
                val receivedMessage = backend.message(envelope.messageId)?.takeIf {
                    // The row must be incoming and from this sender; the envelope's own id is
                    // reused as the message id.
                    it.direction == ChatMessageDirection.INCOMING && it.senderAccountId == envelope.sender.accountId.value
                }
                // Receipts, controls and blocked senders leave no such row, so no delivery receipt
                // is queued for them.
                receivedMessage?.let {
                    // Uses the local clock as the delivery time, not the envelope's creation time.
                    chatReceipts?.queue(it.id, it.senderAccountId, ChatReceiptKind.DELIVERED, nowEpochMillis())
                }
                // Recorded last, so a failure above leaves no receipt behind.
                receipts?.commit(envelope)
            }
        } catch (cancelled: CancellationException) {
            // Cancellation propagates instead of being reported as a local failure.
            throw cancelled
        } catch (_: Exception) {
            // Decryption or storage errors thrown inside the inbox call are all reported with this
            // single result.
            return@writeLocked IncomingMessageCommitResult.LocalCommitFailed
        }
        // The inbox decides between committed and rejected; only the committed branch refreshes
        // the UI.
        when (result) {
            is TransactionalInboundResult.Committed -> {
                // Post-commit hook failures must not turn a committed message into a failure.
                if (controls != null) { try { controls.onCommitted() } catch (_: Exception) { } }
                // Receipts and controls also republish the sender's conversation here, as long as
                // a conversation exists for them.
                refreshIncomingConversationLocked(envelope.sender.accountId.value)
                // Reports a fresh commit, unlike the duplicate result returned at the start.
                IncomingMessageCommitResult.Committed(duplicateLocalCopy = false)
            }
            is TransactionalInboundResult.Rejected -> IncomingMessageCommitResult.SecurityRejected(result.decryption)
        }
    }

    // Moves an outgoing message to DELIVERED or READ on the peer's word. It skips
    // `isAllowedTransition`, so a READ receipt on a SENDING row goes straight to READ.
    private fun applyPeerReceiptLocked(sender: String, receipt: ChatMessageReceipt) {
        // Receipts for unknown ids are ignored.
        val message = backend.message(receipt.messageId) ?: return
        // Only outgoing non-security rows take peer receipts.
        if (message.direction != ChatMessageDirection.OUTGOING || message.type == ChatMessageType.SECURITY_EVENT) return
        // A receipt from anyone other than the conversation's peer is ignored.
        if (backend.conversation(message.conversationId)?.peerAccountId != sender) return
        // READ is final, and a second DELIVERED receipt changes nothing.
        if (message.status == ChatMessageStatus.READ || (message.status == ChatMessageStatus.DELIVERED && receipt.kind == ChatReceiptKind.DELIVERED)) return
        // The peer's time is capped by the local clock and raised to the send time: created 1000,
        // receipt 5000, now 3000 gives 3000; a receipt claiming 500 gives 1000.
        val at = maxOf(message.createdAtEpochMillis, minOf(receipt.eventAt, nowEpochMillis().coerceAtLeast(1L)))
        // Every receipt kind other than READ counts as delivery.
        val status = if (receipt.kind == ChatReceiptKind.READ) ChatMessageStatus.READ else ChatMessageStatus.DELIVERED
        // The update time never moves backwards.
        val updated = maxOf(message.updatedAtEpochMillis, at)
        // Existing delivery and read times are kept, and the clamped time fills only the missing
        // ones; a delivery receipt passes null as the read time.
        backend.updateMessageStatus(message.id, status, updated, message.deliveredAtEpochMillis ?: at, if (receipt.kind == ChatReceiptKind.READ) message.readAtEpochMillis ?: at else null)
    }

    // Applies a receipt outside the inbox path, in its own transaction.
    internal suspend fun applyPeerReceipt(sender: String, receipt: ChatMessageReceipt): Unit = writeLocked {
        backend.transaction {
            applyPeerReceiptLocked(sender, receipt)
        }
        // Republishes the sender's conversation even when the receipt was ignored.
        refreshIncomingConversationLocked(sender)
    }

    // Inserts one incoming text row in the caller's transaction and reports ALREADY_PRESENT when
    // the id exists. The caller keeps ownership of `plaintext`; only the internal copy is zeroed.
    private fun insertIncomingTextLocked(
        messageId: String,
        senderAccountId: String,
        senderDeviceId: Int,
        createdAtEpochMillis: Long,
        plaintext: ByteArray,
    ): LocalMessageCommitResult {
        // Checked again here because the inbox path calls this directly.
        validateIncomingText(messageId, senderAccountId, senderDeviceId, plaintext)
        // Checked before any conversation is created, so a duplicate never creates an empty
        // conversation.
        if (backend.containsMessage(messageId)) return LocalMessageCommitResult.ALREADY_PRESENT
        // A new sender gets a conversation with an id derived from their account id.
        val conversation = backend.conversationByPeer(senderAccountId) ?: createUnknownPeerConversationLocked(
            peerAccountId = senderAccountId,
            createdAtEpochMillis = createdAtEpochMillis,
        )
        // A private copy is handed to the stored row so it can be zeroed here without touching the
        // caller's array.
        val body = plaintext.copyOf()
        val message = StoredMessage(
            id = messageId,
            conversationId = conversation.id,
            senderAccountId = senderAccountId,
            senderDeviceId = senderDeviceId,
            direction = ChatMessageDirection.INCOMING,
            type = ChatMessageType.TEXT,
            body = body,
            status = ChatMessageStatus.DELIVERED,
            createdAtEpochMillis = createdAtEpochMillis,
            updatedAtEpochMillis = createdAtEpochMillis,
            deliveredAtEpochMillis = createdAtEpochMillis,
            readAtEpochMillis = null,
        )
        try {
            // An insert that reports nothing inserted is treated as a duplicate too.
            if (!backend.insertMessage(message)) return LocalMessageCommitResult.ALREADY_PRESENT
            backend.updateConversationActivity(conversation.id, createdAtEpochMillis, unreadDelta = 1)
            return LocalMessageCommitResult.COMMITTED
        } finally {
            // Zero the temporary plaintext copy.
            body.fill(0)
        }
    }

    // Shared bounds for every incoming text: non-blank ids, a positive device id and 1–65,536
    // bytes.
    private fun validateIncomingText(
        messageId: String,
        senderAccountId: String,
        senderDeviceId: Int,
        plaintext: ByteArray,
    ) {
        require(messageId.isNotBlank()) { "Incoming message id must not be blank" }
        require(senderAccountId.isNotBlank()) { "Incoming sender account id must not be blank" }
        // Device id zero or negative throws IllegalArgumentException.
        require(senderDeviceId > 0) { "Incoming sender device id must be positive" }
        require(plaintext.isNotEmpty()) { "Incoming plaintext must not be empty" }
        require(plaintext.size <= MAX_TEXT_BYTES) { "Incoming text exceeds local limit" }
    }

    // Does nothing when the sender has no conversation, for example after an ignored receipt.
    private fun refreshIncomingConversationLocked(senderAccountId: String) {
        backend.conversationByPeer(senderAccountId)?.let { conversation ->
            refreshConversationLocked(conversation.id)
            refreshSummariesLocked()
        }
    }

    // Creates the placeholder conversation for a first-time sender and returns it as stored.
    private fun createUnknownPeerConversationLocked(
        peerAccountId: String,
        createdAtEpochMillis: Long,
    ): StoredConversation {
        // The id is derived from the sender's account id, so a sender can never pick which local
        // conversation it writes into, and it supplies no display name.
        backend.insertConversation(
            StoredConversation(
                id = directConversationId(peerAccountId),
                peerAccountId = peerAccountId,
                peerDisplayName = "Unverified contact",
                verificationState = ChatVerificationState.UNVERIFIED,
                createdAtEpochMillis = createdAtEpochMillis,
                updatedAtEpochMillis = createdAtEpochMillis,
                unreadCount = 0,
            ),
        )
        // Read back by peer rather than by id, so the row found is the one bound to this account.
        return backend.conversationByPeer(peerAccountId)
            ?: throw IllegalStateException("Unable to create encrypted conversation for sender")
    }

    // Republishes every stored conversation and then the summary list; flows are created for
    // conversations not yet observed.
    private fun refreshAllLocked() {
        backend.listConversations().forEach { refreshConversationLocked(it.id) }
        refreshSummariesLocked()
    }

    // Re-reads using the conversation's current window, so a reader browsing older history stays
    // on that range.
    private fun refreshConversationLocked(conversationId: String) {
        val loaded = backend.transaction {
            readHistoryLocked(conversationId, historyWindows[conversationId] ?: HistoryWindow())
        }
        publishHistoryLocked(conversationId, loaded)
    }

    // Builds a snapshot from a window without publishing it. A browsing window with both edges
    // reads that range capped at 2,000 rows; anything else reads the latest 500.
    private fun readHistoryLocked(conversationId: String, window: HistoryWindow): LoadedHistory {
        val conversation = backend.conversation(conversationId)
        // A conversation that no longer exists yields an empty message list and null cursors.
        val messages = when {
            conversation == null -> emptyList()
            // Both cursors are needed; a browsing window without them falls back to the latest
            // messages.
            window.browsingOlder && window.oldest != null && window.newest != null ->
                backend.listMessagesInWindow(
                    conversationId = conversationId,
                    from = window.oldest,
                    through = window.newest,
                    limit = MAX_VISIBLE_MESSAGES,
                )
            else -> backend.listMessagesBefore(
                conversationId = conversationId,
                before = null,
                limit = INITIAL_VISIBLE_MESSAGES,
            )
        }
        val oldestCursor = messages.firstOrNull()?.let(::historyCursor)
        val newestCursor = messages.lastOrNull()?.let(::historyCursor)
        // Probes one row past each edge to set the more-history and newer-messages flags; with no
        // messages both are false.
        val hasOlder = oldestCursor?.let { cursor ->
            backend.listMessagesBefore(conversationId, cursor, limit = 1).isNotEmpty()
        } ?: false
        val hasNewer = newestCursor?.let { cursor ->
            backend.listMessagesAfter(conversationId, cursor, limit = 1).isNotEmpty()
        } ?: false
        // The window's edges are replaced by what was actually read, so a capped read narrows the
        // stored range.
        val updatedWindow = window.copy(oldest = oldestCursor, newest = newestCursor)
        return LoadedHistory(
            updatedWindow,
            ConversationSnapshot(
                conversation = conversation?.toDomain(),
                messages = messages.map { it.toDomain() },
                hasMoreHistory = hasOlder,
                hasNewerMessages = hasNewer,
                isBrowsingOlder = window.browsingOlder,
                isLoadingOlder = window.loading,
                loadError = window.error,
            ),
        )
    }

    // The window and snapshot are stored together, so later refreshes reuse this window.
    private fun publishHistoryLocked(conversationId: String, loaded: LoadedHistory) {
        historyWindows[conversationId] = loaded.window
        // Creates the flow if no observer has asked for it yet.
        conversationFlows.getOrPut(conversationId) { MutableStateFlow(ConversationSnapshot(conversation = null)) }.value = loaded.snapshot
    }

    // Rebuilds the whole summary list inside one backend transaction.
    private fun refreshSummariesLocked() {
        _conversations.value = backend.transaction {
            // The single row fetched per conversation supplies the preview and last-activity time.
            backend.listConversations().map { conversation ->
                val last = backend.listMessages(conversation.id, 1).lastOrNull()
                // A failing placeholder probe only leaves the flag unset.
                val eligible = try {
                    // Any exception other than cancellation sets the flag to false instead of
                    // failing the refresh.
                    backend.isUntouchedLegacyPlaceholder(conversation.id)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    false
                }
                // A conversation without messages shows a fixed preview and its own update time.
                ConversationSummary(
                    conversation.id,
                    conversation.peerAccountId,
                    conversation.peerDisplayName,
                    conversation.verificationState,
                    last?.preview() ?: "No messages yet",
                    last?.createdAtEpochMillis ?: conversation.updatedAtEpochMillis,
                    conversation.unreadCount,
                    eligible,
                    backend.notificationUnreadCount(conversation.id),
                )
            }.sortedWith(
                compareByDescending<ConversationSummary> { it.lastMessageAtEpochMillis }.thenBy { it.conversationId },
            )
        }
    }

    // Both helpers hold the same non-reentrant mutex, so code inside a block must not call either
    // helper again; the `...Locked` functions assume the lock is already held.
    private suspend fun <T> writeLocked(block: () -> T): T = withContext(ioDispatcher) { mutex.withLock { block() } }
    // Identical to `writeLocked`; reads and writes are serialized alike.
    private suspend fun <T> readLocked(block: () -> T): T = withContext(ioDispatcher) { mutex.withLock { block() } }

    // Copies all stored conversation fields into the domain type unchanged.
    private fun StoredConversation.toDomain(): LocalConversation = LocalConversation(
        id = id,
        peerAccountId = peerAccountId,
        peerDisplayName = peerDisplayName,
        verificationState = verificationState,
        createdAtEpochMillis = createdAtEpochMillis,
        updatedAtEpochMillis = updatedAtEpochMillis,
        unreadCount = unreadCount,
    )

    // Non-ephemeral rows get their body decoded as UTF-8 and no retention metadata.
    private fun StoredMessage.toDomain(): LocalChatMessage {
        // Ephemeral rows are presented through retention storage; anything it cannot present shows as expired.
        val live = if (type == ChatMessageType.EPHEMERAL) {
            // Missing retention storage yields null and thus the expired fallback.
            val presented = try {
                retention?.presentation(id)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                null
            }
            // The fallback keeps expired ephemeral rows visible with empty text and TTL mode.
            presented ?: (MessageRetentionMetadata(MessageRetentionMode.TTL, null, MessageRetentionState.EXPIRED) to "")
        } else null
        // Ephemeral text comes only from retention; the stored empty body is never decoded for
        // them.
        val safeBody = live?.second ?: String(body, Charsets.UTF_8)
        return LocalChatMessage(
        id = id,
        conversationId = conversationId,
        senderAccountId = senderAccountId,
        senderDeviceId = senderDeviceId,
        direction = direction,
        type = type,
        text = safeBody,
        status = status,
        createdAtEpochMillis = createdAtEpochMillis,
        updatedAtEpochMillis = updatedAtEpochMillis,
        deliveredAtEpochMillis = deliveredAtEpochMillis,
        readAtEpochMillis = readAtEpochMillis,
        retention = live?.first,
    )
    }

    // Summary preview text per row type; only text rows reveal content.
    private fun StoredMessage.preview(): String = when (type) {
        // Newlines become spaces and the result is cut to 96 characters after trimming.
        ChatMessageType.TEXT -> secureMessagePreview(String(body, Charsets.UTF_8)).replace('\n', ' ').trim().take(96)
        ChatMessageType.SECURITY_EVENT -> "Security event"
        ChatMessageType.EPHEMERAL -> "Disappearing message"
    }

    // Bounds for a new direct conversation; all three values must be non-blank.
    private fun validateConversationIdentity(
        conversationId: String,
        peerAccountId: String,
        peerDisplayName: String,
    ) {
        require(conversationId.isNotBlank()) { "Conversation id must not be blank" }
        require(peerAccountId.isNotBlank()) { "Peer account id must not be blank" }
        require(peerDisplayName.isNotBlank()) { "Peer display name must not be blank" }
        require(conversationId.length <= 256) { "Conversation id is too long" }
        require(peerAccountId.length <= 256) { "Peer account id is too long" }
        // The display name is limited in UTF-8 bytes, not characters: 128 two-byte characters
        // pass, 129 do not.
        require(peerDisplayName.toByteArray(Charsets.UTF_8).size <= 256) {
            "Peer display name is too long"
        }
    }

    // Builds the conversation id from the account id: peer "ab" encodes to "YWI" without padding,
    // giving "direct:YWI".
    private fun directConversationId(peerAccountId: String): String {
        val peer = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(peerAccountId.toByteArray(Charsets.UTF_8))
        return "direct:$peer"
    }

    // Outgoing status table used by `updateOutgoingStatus`.
    private fun isAllowedTransition(
        from: ChatMessageStatus,
        to: ChatMessageStatus,
    ): Boolean {
        // Repeating the current status is always allowed, including for terminal states.
        if (from == to) return true
        return when (from) {
            ChatMessageStatus.LOCAL_QUEUED -> to in setOf(
                ChatMessageStatus.ENCRYPTING,
                ChatMessageStatus.FAILED_RETRYABLE,
                ChatMessageStatus.FAILED_PERMANENT,
            )
            ChatMessageStatus.ENCRYPTING -> to in setOf(
                ChatMessageStatus.CIPHERTEXT_QUEUED,
                ChatMessageStatus.FAILED_RETRYABLE,
                ChatMessageStatus.FAILED_PERMANENT,
            )
            ChatMessageStatus.CIPHERTEXT_QUEUED -> to in setOf(
                ChatMessageStatus.SENDING,
                ChatMessageStatus.FAILED_RETRYABLE,
                ChatMessageStatus.FAILED_PERMANENT,
            )
            ChatMessageStatus.SENDING -> to in setOf(
                ChatMessageStatus.SERVER_ACCEPTED,
                ChatMessageStatus.FAILED_RETRYABLE,
                ChatMessageStatus.FAILED_PERMANENT,
            )
            // Once the server accepted, only delivery or a permanent failure may follow.
            ChatMessageStatus.SERVER_ACCEPTED -> to in setOf(
                ChatMessageStatus.DELIVERED,
                ChatMessageStatus.FAILED_PERMANENT,
            )
            // A delivered message can only become read.
            ChatMessageStatus.DELIVERED -> to == ChatMessageStatus.READ
            // READ is terminal apart from the same-state case above.
            ChatMessageStatus.READ -> false
            // A retryable failure may resume at any of the three sending stages or give up
            // permanently.
            ChatMessageStatus.FAILED_RETRYABLE -> to in setOf(
                ChatMessageStatus.ENCRYPTING,
                ChatMessageStatus.CIPHERTEXT_QUEUED,
                ChatMessageStatus.SENDING,
                ChatMessageStatus.FAILED_PERMANENT,
            )
            // Permanent failure is terminal apart from the same-state case.
            ChatMessageStatus.FAILED_PERMANENT -> false
        }
    }

    // Shared limits for paging, visible history and text size.
    private companion object {
        /**
         * Search page size, the step of one older-history load, and the base for the 25 + 24 split
         * around a shown message.
         */
        const val HISTORY_PAGE_SIZE: Int = 100
        /**
         * Row count of the default latest-messages view.
         */
        const val INITIAL_VISIBLE_MESSAGES: Int = 500
        /**
         * Cap on rows read for a browsing window.
         */
        const val MAX_VISIBLE_MESSAGES: Int = 2_000
        /**
         * Byte limit for outgoing, incoming, ephemeral and security-event bodies.
         */
        const val MAX_TEXT_BYTES: Int = 65_536
    }

    // Per-conversation paging state: the two cursors bound the browsed range, `browsingOlder`
    // chooses range reading over the latest view, and `loading` and `error` are copied into the
    // snapshot.
    private data class HistoryWindow(
        val oldest: MessageHistoryCursor? = null,
        val newest: MessageHistoryCursor? = null,
        val browsingOlder: Boolean = false,
        val loading: Boolean = false,
        val error: String? = null,
    )
    // Pairs the updated window with the snapshot built from it, so both are published together.
    private data class LoadedHistory(val window: HistoryWindow, val snapshot: ConversationSnapshot)
}
