/*
 * Persists conversations and messages for the chat layer in two SQL tables reached through
 * RavenEncryptedDatabase, creating the schema when the backend is constructed. Reads map cursor
 * rows back into StoredConversation and StoredMessage through private mappers whose column indexes
 * must match the SELECT lists. Enums are stored by name and rejected as corruption when an unknown
 * name is read back. Message history is paged by the (created_at, message_id) pair, which the
 * conversation/time index covers. Multi-step writes such as insertMessage and markConversationRead
 * run inside database.transaction so their checks and updates are seen together.
 */
package com.taltavex.core.messaging

import android.database.Cursor
import com.taltavex.core.database.RavenEncryptedDatabase
import java.util.concurrent.CancellationException

internal class SqlCipherChatStoreBackend(
    private val database: RavenEncryptedDatabase,
) : ChatStoreBackend {
    /**
     * Every statement uses IF NOT EXISTS, so construction is idempotent, but a table that already
     * exists keeps its old columns and is not altered here.
     */
    init {
        database.execute(
            """
CREATE TABLE IF NOT EXISTS raven_conversations (
    conversation_id TEXT PRIMARY KEY NOT NULL,
    peer_account_id TEXT NOT NULL UNIQUE,
    peer_display_name TEXT NOT NULL,
    verification_state TEXT NOT NULL,
    created_at INTEGER NOT NULL,
    updated_at INTEGER NOT NULL,
    unread_count INTEGER NOT NULL DEFAULT 0
)
            """.trimIndent(),
        )
        database.execute(
            """
CREATE TABLE IF NOT EXISTS raven_messages (
    message_id TEXT PRIMARY KEY NOT NULL,
    conversation_id TEXT NOT NULL,
    sender_account_id TEXT NOT NULL,
    sender_device_id INTEGER,
    direction TEXT NOT NULL,
    message_type TEXT NOT NULL,
    body BLOB NOT NULL,
    status TEXT NOT NULL,
    created_at INTEGER NOT NULL,
    updated_at INTEGER NOT NULL,
    delivered_at INTEGER,
    read_at INTEGER
)
            """.trimIndent(),
        )
        // Covers the per-conversation history queries, which filter on conversation_id and order
        // or page by created_at then message_id.
        database.execute(
            "CREATE INDEX IF NOT EXISTS raven_messages_conversation_time " +
                "ON raven_messages(conversation_id, created_at, message_id)",
        )
        // Covers interruptedOutgoingMessageIds, which filters on direction and status and orders
        // by created_at and message_id.
        database.execute(
            "CREATE INDEX IF NOT EXISTS raven_messages_outgoing_status " +
                "ON raven_messages(direction, status, created_at, message_id)",
        )
    }

    /**
     * Returns true only for the fixed legacy id whose row still holds the exact seeded values with
     * the expected storage types, has no messages, and whose protocol state (if any) has no
     * transport entries. The typeof checks stop SQLite type coercion from letting, say, a text '0'
     * pass as unread_count 0. Any query failure yields false, so an unreadable store is never
     * treated as untouched.
     */
    override fun isUntouchedLegacyPlaceholder(conversationId: String): Boolean {
        if (conversationId != LEGACY_PLACEHOLDER_ID) return false
        return try {
            val exactEmptyMetadata = database.queryOne(
                """
SELECT EXISTS(SELECT 1 FROM raven_conversations
WHERE conversation_id = ? COLLATE BINARY AND typeof(conversation_id) = 'text'
  AND typeof(peer_account_id) = 'text' AND peer_account_id = 'raven.local.test-peer' COLLATE BINARY
  AND typeof(peer_display_name) = 'text' AND peer_display_name = 'RAVEN Local Test' COLLATE BINARY
  AND typeof(verification_state) = 'text' AND verification_state = 'UNVERIFIED' COLLATE BINARY
  AND typeof(unread_count) = 'integer' AND unread_count = 0
  AND typeof(created_at) = 'integer' AND created_at > 0
  AND typeof(updated_at) = 'integer' AND updated_at = created_at
  AND NOT EXISTS(SELECT 1 FROM raven_messages WHERE conversation_id = ?))
                """.trimIndent(),
                arrayOf(conversationId, conversationId),
            ) { cursor -> cursor.getInt(0) == 1 } == true
            // The sqlite_master lookup is case-insensitive, so an object under any casing of that
            // name is found. A missing table counts as untouched, a real table must pass the row
            // checks, and any other object type, such as a view, gives false.
            exactEmptyMetadata && when (
                database.queryOne(
                    "SELECT type FROM sqlite_master WHERE name = ? COLLATE NOCASE",
                    arrayOf("raven_protocol_state"),
                ) { cursor -> cursor.getString(0) }
            ) {
                null -> true
                "table" -> database.queryOne(
                    """
SELECT NOT EXISTS(SELECT 1 FROM raven_protocol_state
WHERE typeof(namespace) != 'text' OR length(namespace) NOT BETWEEN 1 AND 64
   OR typeof(state_key) != 'text' OR length(state_key) NOT BETWEEN 1 AND 512
   OR typeof(state_value) != 'blob' OR length(state_value) = 0
   OR typeof(format_version) != 'integer' OR format_version != 1
   OR lower(namespace) = 'transport' OR lower(namespace) LIKE 'transport.%')
                    """.trimIndent(),
                ) { cursor -> cursor.getInt(0) == 1 } == true
                else -> false
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown before the catch-all so coroutine cancellation is not
            // turned into a false result.
            throw cancelled
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The `?:` defaults used elsewhere on queryOne show it can return null, which this passes on
     * as the result.
     */
    override fun conversation(id: String): StoredConversation? = database.queryOne(
        """
SELECT conversation_id, peer_account_id, peer_display_name, verification_state,
       created_at, updated_at, unread_count
FROM raven_conversations
WHERE conversation_id = ?
        """.trimIndent(),
        arrayOf(id),
    ) { it.mapConversation() }

    override fun conversationByPeer(peerAccountId: String): StoredConversation? = database.queryOne(
        """
SELECT conversation_id, peer_account_id, peer_display_name, verification_state,
       created_at, updated_at, unread_count
FROM raven_conversations
WHERE peer_account_id = ?
        """.trimIndent(),
        arrayOf(peerAccountId),
    ) { it.mapConversation() }

    /**
     * Most recently updated first; conversation_id breaks ties so rows with equal timestamps keep
     * a stable order.
     */
    override fun listConversations(): List<StoredConversation> = database.queryList(
        """
SELECT conversation_id, peer_account_id, peer_display_name, verification_state,
       created_at, updated_at, unread_count
FROM raven_conversations
ORDER BY updated_at DESC, conversation_id ASC
        """.trimIndent(),
    ) { it.mapConversation() }

    /**
     * A duplicate conversation_id or peer_account_id (both unique) is silently skipped, leaving
     * the existing row unchanged.
     */
    override fun insertConversation(conversation: StoredConversation) {
        database.execute(
            """
INSERT OR IGNORE INTO raven_conversations(
    conversation_id, peer_account_id, peer_display_name, verification_state,
    created_at, updated_at, unread_count
) VALUES (?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
            arrayOf(
                conversation.id,
                conversation.peerAccountId,
                conversation.peerDisplayName,
                conversation.verificationState.name,
                conversation.createdAtEpochMillis,
                conversation.updatedAtEpochMillis,
                conversation.unreadCount,
            ),
        )
    }

    override fun updateConversationActivity(
        conversationId: String,
        updatedAtEpochMillis: Long,
        unreadDelta: Int,
    ) {
        // MAX(0, …) keeps the counter non-negative: unread 2 with delta -5 becomes 0, not -3. An
        // unknown id matches no row and changes nothing.
        database.execute(
            """
UPDATE raven_conversations
SET updated_at = ?, unread_count = MAX(0, unread_count + ?)
WHERE conversation_id = ?
            """.trimIndent(),
            arrayOf(updatedAtEpochMillis, unreadDelta, conversationId),
        )
    }

    override fun updateVerificationState(
        conversationId: String,
        state: ChatVerificationState,
        updatedAtEpochMillis: Long,
    ) {
        database.execute(
            """
UPDATE raven_conversations
SET verification_state = ?, updated_at = ?
WHERE conversation_id = ?
            """.trimIndent(),
            arrayOf(state.name, updatedAtEpochMillis, conversationId),
        )
    }

    override fun containsMessage(messageId: String): Boolean = database.queryOne(
        "SELECT 1 FROM raven_messages WHERE message_id = ? LIMIT 1",
        arrayOf(messageId),
    ) { true } ?: false

    override fun message(messageId: String): StoredMessage? = database.queryOne(
        "$MESSAGE_SELECT WHERE message_id = ?",
        arrayOf(messageId),
    ) { it.mapMessage() }

    /**
     * The text is cast to BLOB so it compares byte-for-byte with the stored body; when several
     * messages match, the newest is returned, ties going to the binary-greatest message_id.
     */
    override fun outgoingMessageWithText(
        conversationId: String,
        senderAccountId: String,
        text: String,
    ): StoredMessage? = database.queryOne(
        "$MESSAGE_SELECT WHERE conversation_id = ? AND sender_account_id = ? AND direction = ? AND message_type = ? AND body = CAST(? AS BLOB) ORDER BY created_at DESC, message_id COLLATE BINARY DESC LIMIT 1",
        arrayOf(conversationId, senderAccountId, ChatMessageDirection.OUTGOING.name, ChatMessageType.TEXT.name, text),
    ) { it.mapMessage() }

    /**
     * Returns the subset of candidate file ids that some stored body references as a media
     * descriptor, after filtering through validatedMediaCacheCandidates. Sorting fixes the order
     * of the bound arguments.
     */
    override fun referencedAttachmentFileIds(candidateFileIds: Set<String>): Set<String> {
        val candidates = validatedMediaCacheCandidates(candidateFileIds).sorted()
        if (candidates.isEmpty()) return emptySet()
        // Byte length of the "raven-media-v1:" descriptor prefix
        val prefixLength = 15
        // substr is 1-based, so the 32-byte file id starts right after the prefix: 15 + 1 = 16.
        val start = prefixLength + 1
        val candidateSql = candidates.joinToString(",") { "CAST(? AS BLOB)" }
        // The first substr checks the descriptor prefix; the second extracts the 32 bytes that
        // follow and tests them against the candidates. DISTINCT means at most one row per
        // candidate, so binding the candidate count as LIMIT only caps the result at that number.
        return database.queryList(
            "SELECT DISTINCT substr(body, $start, 32) FROM raven_messages " +
                "WHERE substr(body, 1, ?) = CAST(? AS BLOB) AND substr(body, $start, 32) IN ($candidateSql) LIMIT ?",
            (listOf(prefixLength.toString(), "raven-media-v1:") + candidates + candidates.size.toString())
                .toTypedArray(),
        ) { cursor ->
            val bytes = cursor.getBlob(0)
            // Strict decoding throws on invalid UTF-8, and check throws IllegalStateException if a
            // returned id is not one of the candidates.
            try {
                bytes.decodeToString(throwOnInvalidSequence = true).also { check(it in candidates) }
            } finally {
                // The raw blob is zeroed whether decoding succeeds or throws.
                bytes.fill(0)
            }
        }.toSet()
    }

    /**
     * Counts incoming, non-ephemeral messages with no read_at, independently of the stored
     * unread_count; a count above Int.MAX_VALUE is clamped rather than wrapped.
     */
    override fun notificationUnreadCount(conversationId: String): Int = database.queryOne(
        "SELECT COUNT(*) FROM raven_messages WHERE conversation_id=? AND direction='INCOMING' AND message_type!='EPHEMERAL' AND read_at IS NULL",
        arrayOf(conversationId),
    ) { cursor -> cursor.getLong(0).coerceAtMost(Int.MAX_VALUE.toLong()).toInt() } ?: 0

    /**
     * Lists outgoing, non-ephemeral messages left in one of the four pre-delivery statuses, oldest
     * first.
     */
    override fun interruptedOutgoingMessageIds(): List<String> {
        return database.queryList(
            """
SELECT message_id FROM raven_messages
WHERE direction = ? AND message_type != 'EPHEMERAL' AND status IN (?, ?, ?, ?)
ORDER BY created_at, message_id
            """.trimIndent(),
            arrayOf(
                ChatMessageDirection.OUTGOING.name,
                ChatMessageStatus.LOCAL_QUEUED.name,
                ChatMessageStatus.ENCRYPTING.name,
                ChatMessageStatus.CIPHERTEXT_QUEUED.name,
                ChatMessageStatus.SENDING.name,
            ),
        ) { cursor -> cursor.getString(0) }
    }

    override fun listMessages(conversationId: String, limit: Int): List<StoredMessage> =
        listMessagesBefore(conversationId = conversationId, before = null, limit = limit)

    /**
     * Returns up to limit messages strictly older than the cursor (or the newest ones when before
     * is null), in ascending order.
     */
    override fun listMessagesBefore(
        conversationId: String,
        before: MessageHistoryCursor?,
        limit: Int,
    ): List<StoredMessage> {
        // limit is interpolated into the SQL text rather than bound, and this check restricts it
        // to an integer from 1 to 2000.
        require(limit in 1..2_000) { "Message query limit must be 1-2000" }
        // Strictly before in (created_at, message_id) order. The timestamp is bound as text; the
        // column's INTEGER affinity makes SQLite compare it as a number.
        val cursorFilter = if (before == null) {
            ""
        } else {
            " AND (created_at < ? OR (created_at = ? AND message_id < ?))"
        }
        val arguments = if (before == null) {
            arrayOf(conversationId)
        } else {
            arrayOf(
                conversationId,
                before.createdAtEpochMillis.toString(),
                before.createdAtEpochMillis.toString(),
                before.messageId,
            )
        }
        // Descending order lets LIMIT pick the newest rows before the cursor.
        val page = database.queryList(
            "$MESSAGE_SELECT WHERE conversation_id = ?$cursorFilter " +
                "ORDER BY created_at DESC, message_id COLLATE BINARY DESC LIMIT $limit",
            arguments,
        ) { it.mapMessage() }
        // Flips the page back to oldest-first: with messages at times 1, 2, 3, 4 and limit 2, the
        // query yields 4, 3 and the result is 3, 4.
        return page.asReversed()
    }

    /**
     * Returns up to limit messages strictly after the cursor, oldest first, so repeated calls with
     * the last returned message as cursor walk forward without repeats.
     */
    override fun listMessagesAfter(
        conversationId: String,
        after: MessageHistoryCursor,
        limit: Int,
    ): List<StoredMessage> {
        require(limit in 1..2_000) { "Message query limit must be 1-2000" }
        return database.queryList(
            "$MESSAGE_SELECT WHERE conversation_id = ? AND (created_at > ? OR (created_at = ? AND message_id > ?)) " +
                "ORDER BY created_at ASC, message_id COLLATE BINARY ASC LIMIT $limit",
            arrayOf(
                conversationId,
                after.createdAtEpochMillis.toString(),
                after.createdAtEpochMillis.toString(),
                after.messageId,
            ),
        ) { it.mapMessage() }
    }

    /**
     * Both ends are inclusive by (created_at, message_id); a from cursor later than through
     * matches nothing, and at most limit rows from the oldest end are returned.
     */
    override fun listMessagesInWindow(
        conversationId: String,
        from: MessageHistoryCursor,
        through: MessageHistoryCursor,
        limit: Int,
    ): List<StoredMessage> {
        require(limit in 1..2_000) { "Message query limit must be 1-2000" }
        return database.queryList(
            "$MESSAGE_SELECT WHERE conversation_id = ? AND (created_at > ? OR (created_at = ? AND message_id >= ?)) AND (created_at < ? OR (created_at = ? AND message_id <= ?)) ORDER BY created_at ASC, message_id COLLATE BINARY ASC LIMIT $limit",
            arrayOf(conversationId, from.createdAtEpochMillis.toString(), from.createdAtEpochMillis.toString(), from.messageId, through.createdAtEpochMillis.toString(), through.createdAtEpochMillis.toString(), through.messageId),
        ) { it.mapMessage() }
    }

    /**
     * Bodies that do not start with the media prefix are accepted unchanged. A prefixed body must
     * carry 32 lowercase hex characters after it, and trailing bytes are not checked. The call
     * throws if that file id appears in the retention table.
     */
    override fun assertOrdinaryAttachmentAdmission(body: ByteArray) {
        val magic = "raven-media-v1:".encodeToByteArray()
        if (body.size < magic.size || !magic.indices.all { body[it] == magic[it] }) return
        require(body.size >= magic.size + 32) { "Malformed media descriptor" }
        val fileId = body.copyOfRange(magic.size, magic.size + 32).decodeToString(throwOnInvalidSequence = true)
        require(Regex("[0-9a-f]{32}").matches(fileId)) { "Malformed media descriptor" }
        // With no retention table the descriptor is admitted; an object of another type under that
        // name is rejected below.
        val retentionTable = database.queryOne(
            "SELECT type FROM sqlite_master WHERE name='raven_message_retention' COLLATE NOCASE",
        ) { cursor -> cursor.getString(0) } ?: return
        require(retentionTable == "table") { "Retention storage unavailable" }
        require(
            database.queryOne(
                "SELECT 1 FROM raven_message_retention WHERE file_id=? LIMIT 1",
                arrayOf(fileId),
            ) { true } != true,
        ) { "Prepared ephemeral file cannot be downgraded to ordinary media" }
    }

    /**
     * Returns false when the id already exists, otherwise true only if the row is present after
     * the insert. Running inside one transaction keeps the admission check, duplicate check and
     * insert together.
     */
    override fun insertMessage(message: StoredMessage): Boolean = database.transaction {
        // Only TEXT messages go through attachment admission; other types skip it.
        if (message.type == ChatMessageType.TEXT) assertOrdinaryAttachmentAdmission(message.body)
        if (containsMessage(message.id)) return@transaction false
        database.execute(
            """
INSERT OR IGNORE INTO raven_messages(
    message_id, conversation_id, sender_account_id, sender_device_id,
    direction, message_type, body, status, created_at, updated_at,
    delivered_at, read_at
) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
            arrayOf(
                message.id,
                message.conversationId,
                message.senderAccountId,
                message.senderDeviceId,
                message.direction.name,
                message.type.name,
                message.body.copyOf(),
                message.status.name,
                message.createdAtEpochMillis,
                message.updatedAtEpochMillis,
                message.deliveredAtEpochMillis,
                message.readAtEpochMillis,
            ),
        )
        // INSERT OR IGNORE also skips rows that violate a NOT NULL column, so this re-check
        // reports whether the row actually landed.
        containsMessage(message.id)
    }

    override fun updateMessageStatus(
        messageId: String,
        status: ChatMessageStatus,
        updatedAtEpochMillis: Long,
        deliveredAtEpochMillis: Long?,
        readAtEpochMillis: Long?,
    ) {
        // COALESCE keeps an existing delivered_at or read_at when null is passed, so this method
        // can set those timestamps but never clear them.
        database.execute(
            """
UPDATE raven_messages
SET status = ?, updated_at = ?,
    delivered_at = COALESCE(?, delivered_at),
    read_at = COALESCE(?, read_at)
WHERE message_id = ?
            """.trimIndent(),
            arrayOf(
                status.name,
                updatedAtEpochMillis,
                deliveredAtEpochMillis,
                readAtEpochMillis,
                messageId,
            ),
        )
    }

    /**
     * Zeroes the stored counter and marks every incoming message that is not yet READ as read, in
     * one transaction. Message type is not filtered, so ephemeral incoming messages are marked
     * too.
     */
    override fun markConversationRead(conversationId: String, readAtEpochMillis: Long) {
        database.transaction {
            database.execute(
                "UPDATE raven_conversations SET unread_count = 0 WHERE conversation_id = ?",
                arrayOf(conversationId),
            )
            database.execute(
                """
UPDATE raven_messages
SET status = ?, updated_at = ?, read_at = ?
WHERE conversation_id = ? AND direction = ? AND status != ?
                """.trimIndent(),
                arrayOf(
                    ChatMessageStatus.READ.name,
                    readAtEpochMillis,
                    readAtEpochMillis,
                    conversationId,
                    ChatMessageDirection.INCOMING.name,
                    ChatMessageStatus.READ.name,
                ),
            )
        }
    }

    /**
     * Lets callers group several backend calls in one database transaction.
     */
    override fun <T> transaction(block: () -> T): T = database.transaction { block() }

    /**
     * Column indexes follow the conversation SELECT lists above; a negative stored unread_count is
     * read back as 0.
     */
    private fun Cursor.mapConversation(): StoredConversation = StoredConversation(
        id = getString(0),
        peerAccountId = getString(1),
        peerDisplayName = getString(2),
        verificationState = enumValueOrCorrupt<ChatVerificationState>(getString(3), "verification state"),
        createdAtEpochMillis = getLong(4),
        updatedAtEpochMillis = getLong(5),
        unreadCount = getInt(6).coerceAtLeast(0),
    )

    /**
     * Column indexes follow MESSAGE_SELECT. Nullable columns are tested with isNull first, since
     * getInt or getLong would otherwise return 0 for NULL.
     */
    private fun Cursor.mapMessage(): StoredMessage = StoredMessage(
        id = getString(0),
        conversationId = getString(1),
        senderAccountId = getString(2),
        senderDeviceId = if (isNull(3)) null else getInt(3),
        direction = enumValueOrCorrupt<ChatMessageDirection>(getString(4), "message direction"),
        type = enumValueOrCorrupt<ChatMessageType>(getString(5), "message type"),
        body = getBlob(6).copyOf(),
        status = enumValueOrCorrupt<ChatMessageStatus>(getString(7), "message status"),
        createdAtEpochMillis = getLong(8),
        updatedAtEpochMillis = getLong(9),
        deliveredAtEpochMillis = if (isNull(10)) null else getLong(10),
        readAtEpochMillis = if (isNull(11)) null else getLong(11),
    )

    /**
     * Matches by exact name, and an unknown value raises LocalChatStoreCorruptionException naming
     * the field instead of an IllegalArgumentException.
     */
    private inline fun <reified T : Enum<T>> enumValueOrCorrupt(value: String, field: String): T =
        enumValues<T>().firstOrNull { it.name == value }
            ?: throw LocalChatStoreCorruptionException("Invalid $field in encrypted chat store")

    private companion object {
        const val LEGACY_PLACEHOLDER_ID = "raven-local-test-v1"
        // Queries append WHERE and ORDER clauses directly after this text, and the column order
        // must match mapMessage.
        const val MESSAGE_SELECT = """
            SELECT message_id, conversation_id, sender_account_id, sender_device_id,
                   direction, message_type, body, status, created_at, updated_at,
                   delivered_at, read_at
            FROM raven_messages
        """
    }
}
