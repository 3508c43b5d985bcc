/*
 * Exports the current backend session's local message history as a sealed archive, imports such
 * archives into chunked local tables, and reads or re-seals archives already stored. Every public
 * call runs inside io on the IO dispatcher. Every database transaction opens with
 * assertCurrentSession, which ties the work to the session captured at construction. Export reads
 * conversations and retained messages in one transaction, gathers media outside it, then re-checks
 * the session in a second transaction before sealing. Stored payloads are split into 256 KiB
 * chunks under a SHA-256 digest, which readStored verifies with the source scope on each read.
 * Plaintext, digests and chunk buffers are zero-filled in finally blocks.
 */
package com.taltavex.core.messaging

import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.network.BackendSessionConfiguration
import com.taltavex.core.network.SqlCipherBackendSessionStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Binds all reads and writes to capturedSession; an archive whose endpoint or account differs from
 * it is rejected, and a change in the stored profile or session fails the call.
 */
class SqlCipherHistoryTransferStore(
    private val database: RavenEncryptedDatabase,
    private val capturedSession: BackendSessionConfiguration,
) {
    /**
     * Builds a snapshot in one transaction, attaches verified media ciphertext, encodes it
     * canonically and seals it with key. With the default policy, any media that is unreadable or
     * over budget fails the export instead of being marked as missing.
     */
    suspend fun exportEncrypted(
        key: HistoryTransferKey,
        mediaSource: HistoryTransferMediaSource,
        policy: HistoryTransferMissingMediaPolicy = HistoryTransferMissingMediaPolicy.REQUIRE_CACHED_MEDIA,
    ): HistoryTransferExport = io {
        // Captured here so the non-suspending transaction lambdas can still check for
        // cancellation.
        val context = coroutineContext
        var excluded = 0
        // Conversations, the excluded count and every message page are read in this one
        // transaction, so they describe the same state of the database.
        val snapshot = database.transaction {
            assertCurrentSession()
            // Column 5 is a validity flag computed in SQL. Asking for MAX_CONVERSATIONS + 1 rows
            // lets the size check below spot an overflow without loading the whole table.
            val conversations = database.queryList(
                "SELECT conversation_id, peer_account_id, peer_display_name, created_at, updated_at," +
                    "\n  (typeof(conversation_id)='text' AND length(CAST(conversation_id AS BLOB)) BETWEEN 1 AND 512" +
                    "\n   AND typeof(peer_account_id)='text' AND length(CAST(peer_account_id AS BLOB)) BETWEEN 1 AND 512" +
                    "\n   AND typeof(peer_display_name)='text' AND length(CAST(peer_display_name AS BLOB)) BETWEEN 1 AND 1024" +
                    "\n   AND typeof(created_at)='integer' AND created_at>0 AND typeof(updated_at)='integer' AND updated_at>0)" +
                    "\nFROM raven_conversations ORDER BY conversation_id COLLATE BINARY LIMIT ?",
                arrayOf((HistoryTransferCodec.MAX_CONVERSATIONS + 1).toString()),
            ) {
                // A row that fails any type or length check aborts the export; it is not skipped.
                if (it.getInt(5) != 1) fail("TRANSFER_FORMAT_INVALID")
                HistoryTransferConversation(it.getString(0), it.getString(1), it.getString(2), it.getLong(3), it.getLong(4))
            }
            if (conversations.size > HistoryTransferCodec.MAX_CONVERSATIONS) fail("TRANSFER_CONVERSATION_LIMIT")
            // The retention table is optional. If the name exists, matched case-insensitively, it
            // must be a real table, otherwise the storage is treated as invalid.
            val retentionType = database.queryOne(
                "SELECT type FROM sqlite_master WHERE name='raven_message_retention' COLLATE NOCASE",
            ) { it.getString(0) }
            if (retentionType != null && retentionType != "table") fail("TRANSFER_STORAGE_INVALID")
            // Selects the rows left out of the archive: EPHEMERAL messages, plus any message_id
            // listed in the retention table when that table exists.
            val retained = if (retentionType == null) "message_type='EPHEMERAL'" else {
                "message_type='EPHEMERAL' OR message_id IN (SELECT message_id FROM raven_message_retention)"
            }
            // The excluded count is reported only in the summary. It must fit in an Int, and the
            // fallback to 0 covers a query that returns no row.
            excluded = (database.queryOne("SELECT COUNT(*) FROM raven_messages WHERE $retained") { it.getLong(0) } ?: 0L).also {
                if (it > Int.MAX_VALUE.toLong()) fail("TRANSFER_MESSAGE_LIMIT")
            }.toInt()
            // The export reads exactly the complement of the excluded set.
            val where = "NOT ($retained)"
            val messages = mutableListOf<HistoryTransferMessage>()
            // Keyset pagination position: (created_at, message_id) of the last row of the previous page.
            var cursor: Pair<Long, String>? = null
            // A running body size across all pages, so the 16 MiB cap applies to the whole export
            // and not to each page.
            var totalBody = 0L
            // Keyset paging over (created_at, message_id) in the same order as ORDER BY, so rows
            // that share a timestamp are neither skipped nor repeated.
            while (true) {
                context.ensureActive()
                // For example, if the last row of a page was (1000, "b"), the next page starts
                // with (1000, "c") or with anything where created_at is greater than 1000.
                val predicate = cursor?.let {
                    "WHERE $where AND (created_at > ? OR (created_at = ? AND message_id > ? COLLATE BINARY))"
                } ?: "WHERE $where"
                // created_at is bound twice because the predicate has two placeholders for it.
                val args = cursor?.let { arrayOf(it.first.toString(), it.first.toString(), it.second) } ?: emptyArray()
                val page = database.queryList(
                    """
                    SELECT message_id, conversation_id, sender_account_id, sender_device_id, direction,
                           message_type, created_at, updated_at, length(body), body,
                           (typeof(message_id)='text' AND length(CAST(message_id AS BLOB)) BETWEEN 1 AND 512
                            AND typeof(conversation_id)='text' AND length(CAST(conversation_id AS BLOB)) BETWEEN 1 AND 512
                            AND typeof(sender_account_id)='text' AND length(CAST(sender_account_id AS BLOB)) BETWEEN 1 AND 512
                            AND (sender_device_id IS NULL OR (typeof(sender_device_id)='integer' AND sender_device_id BETWEEN 1 AND 2147483647))
                            AND typeof(direction)='text' AND length(direction) BETWEEN 1 AND 32
                            AND typeof(message_type)='text' AND length(message_type) BETWEEN 1 AND 32
                            AND typeof(created_at)='integer' AND created_at>0 AND typeof(updated_at)='integer' AND updated_at>0 AND typeof(body)='blob')
                    FROM raven_messages $predicate ORDER BY created_at ASC, message_id COLLATE BINARY ASC LIMIT 128
                    """.trimIndent(),
                    args,
                ) {
                    // Column 10 is the SQL validity flag. It also requires body to be stored as a
                    // blob, not as text.
                    if (it.getInt(10) != 1) fail("TRANSFER_FORMAT_INVALID")
                    val length = it.getLong(8)
                    // Each body must be between 1 and 65,536 bytes, so an empty body fails.
                    if (length !in 1L..64L * 1024) fail("TRANSFER_MESSAGE_LIMIT")
                    totalBody += length
                    // Counted before the blob is read, so the cap stops the export before it holds
                    // more than 16,777,216 body bytes in total.
                    if (totalBody > 16_777_216L) fail("TRANSFER_SIZE_LIMIT")
                    val bytes = it.getBlob(9)
                    // Strict UTF-8 decoding throws on malformed bytes, and io reports that as
                    // TRANSFER_LOCAL_FAILURE.
                    val text = try {
                        if (bytes.size.toLong() != length) fail("TRANSFER_FORMAT_INVALID")
                        bytes.decodeToString(throwOnInvalidSequence = true)
                    } finally {
                        // The raw blob is cleared even when the length check or the decoding
                        // fails.
                        bytes.fill(0)
                    }
                    // valueOf throws on an unknown direction or type name, and io turns that into
                    // TRANSFER_LOCAL_FAILURE.
                    HistoryTransferMessage(it.getString(0), it.getString(1), it.getString(2),
                        if (it.isNull(3)) null else it.getInt(3), ChatMessageDirection.valueOf(it.getString(4)),
                        ChatMessageType.valueOf(it.getString(5)), text, it.getLong(6), it.getLong(7))
                }
                // Checked before appending, so messages never grows past MAX_MESSAGES.
                if (messages.size + page.size > HistoryTransferCodec.MAX_MESSAGES) fail("TRANSFER_MESSAGE_LIMIT")
                messages += page
                // A short page is the last one. A full final page costs one more query, which
                // returns nothing.
                if (page.size < 128) break
                cursor = page.last().createdAtEpochMillis to page.last().id
            }
            // The id is a UUID with its dashes removed, giving 32 lowercase hex characters, which
            // is the form readArchive and exportArchiveEncrypted accept. Media is attached later,
            // outside the transaction.
            HistoryTransferArchive(
                archiveId = UUID.randomUUID().toString().replace("-", ""), source = ownScope(),
                createdAtEpochMillis = System.currentTimeMillis(), conversations = conversations,
                messages = messages, media = emptyList(),
            )
        }
        // Removes duplicate descriptors by fileId and keeps first-seen order, so each file is read
        // and counted once.
        val descriptors = LinkedHashMap<String, SecureAttachment>()
        snapshot.messages.forEach { message ->
            if (message.text.startsWith("raven-media-v1:")) {
                val descriptor = SecureAttachment.parse(message.text) ?: fail("TRANSFER_MEDIA_INVALID")
                val previous = descriptors.putIfAbsent(descriptor.fileId, descriptor)
                // Two messages that name the same fileId but encode different descriptors are
                // treated as a conflict.
                if (previous != null && (previous.encodeForE2ee() != descriptor.encodeForE2ee())) fail("TRANSFER_MEDIA_INVALID")
            }
        }
        var mediaBytes = 0L
        val media = descriptors.values.map { descriptor ->
            context.ensureActive()
            // Compared against the remaining budget. For example, with 10 MiB already included, a
            // 7 MiB file exceeds the 6 MiB left, so it is marked oversized and the source is never
            // read.
            val oversized = descriptor.ciphertextBytes > 16_777_216L - mediaBytes
            // A null result from the source means the ciphertext is not available locally.
            val chunks = if (oversized) null else mediaSource.readCiphertextChunks(descriptor)
            if (chunks == null) {
                // The policy decides whether missing or oversized media fails the export or
                // becomes a placeholder entry.
                if (policy == HistoryTransferMissingMediaPolicy.REQUIRE_CACHED_MEDIA) {
                    fail(if (oversized) "TRANSFER_SIZE_LIMIT" else "TRANSFER_MEDIA_UNAVAILABLE")
                }
                // A placeholder carries no chunks and records why it was left out; it does not
                // count against the media budget.
                return@map HistoryTransferMedia(
                    descriptor.fileId,
                    if (oversized) HistoryTransferMediaAvailability.EXCEEDS_ARCHIVE_LIMIT
                    else HistoryTransferMediaAvailability.NOT_AVAILABLE,
                    emptyList(),
                )
            }
            // The source must return exactly the number of chunks the descriptor declares.
            if (chunks.size != descriptor.chunkCount) fail("TRANSFER_MEDIA_INVALID")
            // Each chunk must decrypt; the plaintext is discarded right away.
            chunks.forEachIndexed { index, bytes -> descriptor.decrypt(index, bytes).fill(0) }
            // Only included media uses up the budget.
            mediaBytes += descriptor.ciphertextBytes
            HistoryTransferMedia(descriptor.fileId, HistoryTransferMediaAvailability.INCLUDED, chunks)
        }
        // Rebuilt with the media list while keeping the snapshot's id, source, timestamp and
        // contents.
        val archive = HistoryTransferArchive(snapshot.archiveId, snapshot.source,
            snapshot.createdAtEpochMillis, snapshot.conversations, snapshot.messages, media)
        // The canonical plaintext is zeroed in the finally block after sealing, or after a
        // failure.
        val canonical = HistoryTransferCodec.encode(archive)
        try {
            context.ensureActive()
            // A second short transaction confirms that the session did not change while media was
            // gathered, before anything is sealed.
            database.transaction {
                assertCurrentSession()
                context.ensureActive()
            }
            HistoryTransferExport(
                encryptedBytes = HistoryTransferCrypto.seal(canonical, key),
                summary = archive.summary(excludedEphemeralMessageCount = excluded),
            )
        } finally {
            canonical.fill(0)
        }
    }

    /**
     * Decrypts and decodes the archive, checks that it belongs to this endpoint and account, then
     * stores it in chunks in one transaction. Importing the same content again returns
     * alreadyImported instead of writing anything.
     */
    suspend fun importEncrypted(encrypted: ByteArray, key: HistoryTransferKey): HistoryTransferImportReceipt = io {
        coroutineContext.ensureActive()
        val plaintext = HistoryTransferCrypto.open(encrypted, key)
        try {
            val archive = HistoryTransferCodec.decode(plaintext)
            // The source device is not compared, so an archive made on another device of the same
            // account is accepted.
            if (archive.source.endpointUrl != capturedSession.endpoint.baseUrl || archive.source.accountId != capturedSession.accountId) {
                fail("TRANSFER_ACCOUNT_MISMATCH")
            }
            // A digest of the whole decrypted payload tells an identical re-import apart from a
            // different archive that reuses the same id.
            val digest = MessageDigest.getInstance("SHA-256").digest(plaintext)
            val context = coroutineContext
            try {
                // createSchema runs inside the transaction, so the tables exist before the lookup
                // below.
                database.transaction {
                    assertCurrentSession()
                    createSchema()
                    // The stored digest must be a 32-byte blob; anything else is treated as
                    // corrupted storage.
                    val existing = database.queryOne(
                        "SELECT length(content_digest),typeof(content_digest),content_digest FROM raven_imported_history WHERE archive_id = ?",
                        arrayOf(archive.archiveId),
                    ) {
                        if (it.getLong(0) != 32L || it.getString(1) != "blob") fail("TRANSFER_STORAGE_INVALID")
                        it.getBlob(2)
                    }
                    // A matching digest still goes through readStored, so a corrupted stored copy
                    // fails here rather than being reported as already imported.
                    if (existing != null) {
                        try {
                            if (!MessageDigest.isEqual(existing, digest)) fail("TRANSFER_ARCHIVE_CONFLICT")
                        } finally {
                            existing.fill(0)
                        }
                        readStored(archive.archiveId)
                        context.ensureActive()
                        return@transaction HistoryTransferImportReceipt(archive.summary(), alreadyImported = true)
                    }
                    // At most MAX_ARCHIVES (32) archives can be imported. New ones are refused at
                    // the limit; nothing old is evicted.
                    val count = database.queryOne("SELECT COUNT(*) FROM raven_imported_history") { it.getLong(0) } ?: 0L
                    if (count >= MAX_ARCHIVES) fail("TRANSFER_ARCHIVE_LIMIT")
                    // The digest is stored so readStored can verify the rebuilt payload later.
                    // format_version is fixed at 1, which readStored requires.
                    database.execute(
                        "INSERT INTO raven_imported_history(archive_id,source_endpoint,source_account,source_device,created_at,payload_length,content_digest,format_version)\n" +
                            "VALUES(?,?,?,?,?,?,?,1)",
                        arrayOf(
                            archive.archiveId, archive.source.endpointUrl, archive.source.accountId, archive.source.sourceDeviceId,
                            archive.createdAtEpochMillis, plaintext.size, digest,
                        ),
                    )
                    // The payload is stored in fixed-size chunks.
                    val chunks = (plaintext.size + STORAGE_CHUNK_BYTES - 1) / STORAGE_CHUNK_BYTES
                    // Ceiling division: a 614,400-byte payload gives (614400 + 262143) / 262144 =
                    // 3 chunks of 256 KiB, 256 KiB and 88 KiB. The CHECK on chunk_index allows 64
                    // chunks, which is 16 MiB.
                    for (index in 0 until chunks) {
                        context.ensureActive()
                        val start = index * STORAGE_CHUNK_BYTES
                        val end = minOf(start + STORAGE_CHUNK_BYTES, plaintext.size)
                        // Each chunk is a separate copy, so it can be zeroed once the insert is
                        // done.
                        val chunk = plaintext.copyOfRange(start, end)
                        try {
                            database.execute(
                                "INSERT INTO raven_imported_history_chunks(archive_id,chunk_index,payload) VALUES(?,?,?)",
                                arrayOf(archive.archiveId, index, chunk),
                            )
                        } finally {
                            chunk.fill(0)
                        }
                    }
                    context.ensureActive()
                    // Returned from the transaction lambda, which makes it the result of the
                    // transaction.
                    HistoryTransferImportReceipt(archive.summary(), alreadyImported = false)
                }
            } finally {
                digest.fill(0)
            }
        } finally {
            plaintext.fill(0)
        }
    }

    /**
     * Lists imported archives newest first, ordered by created_at and then archive_id. Each one is
     * fully rebuilt and verified, so a single corrupted archive fails the whole listing.
     */
    suspend fun archives(): List<HistoryTransferArchiveSummary> = io {
        val context = coroutineContext
        database.transaction {
            assertCurrentSession()
            // Unlike import, listing never creates the schema; if the table is absent, the list is
            // empty.
            if (!tableExists()) return@transaction emptyList()
            // Reading MAX_ARCHIVES + 1 ids lets the size check detect a table holding more rows
            // than import allows.
            database.queryList(
                "SELECT archive_id FROM raven_imported_history ORDER BY created_at DESC,archive_id COLLATE BINARY LIMIT ?",
                arrayOf((MAX_ARCHIVES + 1).toString()),
            ) { it.getString(0) }.also { if (it.size > MAX_ARCHIVES) fail("TRANSFER_ARCHIVE_LIMIT") }
                .map { id -> context.ensureActive(); readStored(id).summary() }
        }
    }

    /**
     * Returns a stored archive after the same chunk, digest and scope checks that listing uses.
     */
    suspend fun readArchive(archiveId: String): HistoryTransferArchive = io {
        // The whole id must be 32 lowercase hex characters, the shape that exportEncrypted
        // generates.
        if (!Regex("[0-9a-f]{32}").matches(archiveId)) fail("TRANSFER_ARCHIVE_INVALID")
        val context = coroutineContext
        database.transaction {
            assertCurrentSession()
            context.ensureActive()
            readStored(archiveId).also { context.ensureActive() }
        }
    }

    /**
     * Re-seals a stored archive with key. Its summary carries no excluded-message count, because
     * the store does not keep one.
     */
    suspend fun exportArchiveEncrypted(archiveId: String, key: HistoryTransferKey): HistoryTransferExport = io {
        if (!Regex("[0-9a-f]{32}").matches(archiveId)) fail("TRANSFER_ARCHIVE_INVALID")
        val context = coroutineContext
        val archive = database.transaction {
            assertCurrentSession()
            context.ensureActive()
            readStored(archiveId)
        }
        // Encoded outside the transaction, then zeroed in finally, in the same way as
        // exportEncrypted.
        val canonical = HistoryTransferCodec.encode(archive)
        try {
            context.ensureActive()
            database.transaction {
                assertCurrentSession()
                context.ensureActive()
            }
            HistoryTransferExport(HistoryTransferCrypto.seal(canonical, key), archive.summary())
        } finally {
            canonical.fill(0)
        }
    }

    /**
     * The scope stamped on new archives and compared against every import and stored read.
     */
    private fun ownScope(): HistoryTransferScope =
        HistoryTransferScope(capturedSession.endpoint.baseUrl, capturedSession.accountId, capturedSession.deviceId)

    /**
     * Fails unless the singleton profile row has the expected column types, has format_version 1
     * and matches the captured endpoint, account and device, and unless the loaded session is the
     * same session as the captured one.
     */
    private fun assertCurrentSession() {
        val matches = database.queryOne(
            "SELECT endpoint_url,account_id,device_id,format_version,\n" +
                "  (typeof(endpoint_url)='text' AND typeof(account_id)='text' AND typeof(device_id)='integer' AND typeof(format_version)='integer')\n" +
                "FROM raven_backend_profile WHERE singleton_id=1",
        ) {
            it.getInt(4) == 1 && it.getInt(3) == 1 && it.getString(0) == capturedSession.endpoint.baseUrl &&
                it.getString(1) == capturedSession.accountId && it.getLong(2) == capturedSession.deviceId.toLong()
        } ?: false
        if (!matches) fail("TRANSFER_PROFILE_MISMATCH")
        val loaded = SqlCipherBackendSessionStore(database).load()
        if (loaded?.sameSessionAs(capturedSession) != true) fail("TRANSFER_SESSION_CHANGED")
    }

    /**
     * Idempotent because of IF NOT EXISTS. It is called only from import.
     */
    private fun createSchema() {
        database.execute(
            """
            CREATE TABLE IF NOT EXISTS raven_imported_history(
                archive_id TEXT PRIMARY KEY NOT NULL, source_endpoint TEXT NOT NULL, source_account TEXT NOT NULL,
                source_device INTEGER NOT NULL, created_at INTEGER NOT NULL, payload_length INTEGER NOT NULL,
                content_digest BLOB NOT NULL, format_version INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        database.execute(
            """
            CREATE TABLE IF NOT EXISTS raven_imported_history_chunks(
                archive_id TEXT NOT NULL, chunk_index INTEGER NOT NULL CHECK(chunk_index BETWEEN 0 AND 63),
                payload BLOB NOT NULL, PRIMARY KEY(archive_id,chunk_index)
            )
            """.trimIndent(),
        )
    }

    /**
     * True only when the name exists as a table. A missing name gives false, and any other object
     * type fails with TRANSFER_STORAGE_INVALID.
     */
    private fun tableExists(): Boolean =
        database.queryOne(
            "SELECT type FROM sqlite_master WHERE name='raven_imported_history' COLLATE NOCASE",
        ) { it.getString(0) }?.also { if (it != "table") fail("TRANSFER_STORAGE_INVALID") } != null

    /**
     * Rebuilds a stored payload from its chunks, checks it against the stored digest, decodes it
     * and cross-checks it with both the row and the captured session. Any mismatch is reported as
     * TRANSFER_STORAGE_INVALID.
     */
    private fun readStored(id: String): HistoryTransferArchive {
        val row = database.queryOne(
            "SELECT source_endpoint,source_account,source_device,created_at,payload_length,length(content_digest),content_digest,format_version,\n" +
                "  (typeof(source_endpoint)='text' AND typeof(source_account)='text' AND typeof(source_device)='integer'\n" +
                "   AND typeof(created_at)='integer' AND typeof(payload_length)='integer' AND typeof(content_digest)='blob' AND typeof(format_version)='integer')\n" +
                "FROM raven_imported_history WHERE archive_id=?",
            arrayOf(id),
        ) {
            val declaredLength = it.getLong(4)
            // The bound on declaredLength keeps the getInt below from overflowing and keeps the
            // chunk count within the 64 that the table allows.
            if (declaredLength !in 1L..16_777_216L || it.getInt(7) != 1 || it.getInt(8) != 1 || it.getLong(5) != 32L) {
                fail("TRANSFER_STORAGE_INVALID")
            }
            val payload = ByteArray(it.getInt(4))
            val digest = it.getBlob(6)
            try {
                val declaredChunks = (payload.size + STORAGE_CHUNK_BYTES - 1) / STORAGE_CHUNK_BYTES
                // An exact count also rejects stray extra chunk rows, not just missing ones.
                val count = database.queryOne("SELECT COUNT(*) FROM raven_imported_history_chunks WHERE archive_id=?", arrayOf(id)) { it.getLong(0) }
                if (count != declaredChunks.toLong()) fail("TRANSFER_STORAGE_INVALID")
                for (chunk in 0 until declaredChunks) {
                    val start = chunk * STORAGE_CHUNK_BYTES
                    // Every chunk is full-size except the last. For example, a 614,400-byte
                    // payload expects 262,144, then 262,144, then 90,112 bytes.
                    val expected = minOf(STORAGE_CHUNK_BYTES, payload.size - start)
                    val part = database.queryOne(
                        "SELECT chunk_index,length(payload),typeof(payload),payload FROM raven_imported_history_chunks\nWHERE archive_id=? AND chunk_index=?",
                        arrayOf(id, chunk.toString()),
                    ) {
                        if (it.getLong(0) != chunk.toLong() || it.getLong(1) != expected.toLong() || it.getString(2) != "blob") {
                            fail("TRANSFER_STORAGE_INVALID")
                        }
                        it.getBlob(3)
                    } ?: fail("TRANSFER_STORAGE_INVALID")
                    try {
                        if (part.size != expected) fail("TRANSFER_STORAGE_INVALID")
                        part.copyInto(payload, start)
                    } finally {
                        part.fill(0)
                    }
                }
                // The digest covers the reassembled bytes, so a reordered or altered chunk makes
                // it differ.
                val actual = MessageDigest.getInstance("SHA-256").digest(payload)
                try {
                    if (digest.size != 32 || !MessageDigest.isEqual(actual, digest)) fail("TRANSFER_STORAGE_INVALID")
                } finally {
                    actual.fill(0)
                }
                val archive = HistoryTransferCodec.decode(payload)
                // The decoded content must agree with the requested id, with the current session,
                // and with the metadata columns stored beside it.
                if (archive.archiveId != id || archive.source.endpointUrl != capturedSession.endpoint.baseUrl ||
                    archive.source.accountId != capturedSession.accountId ||
                    archive.source.endpointUrl != it.getString(0) || archive.source.accountId != it.getString(1) ||
                    archive.source.sourceDeviceId.toLong() != it.getLong(2) || archive.createdAtEpochMillis != it.getLong(3)
                ) fail("TRANSFER_STORAGE_INVALID")
                archive
            } finally {
                payload.fill(0)
                digest.fill(0)
            }
        }
        // Reached only when no row matches; every other problem has already failed inside the row
        // lambda.
        if (row == null) fail("TRANSFER_ARCHIVE_NOT_FOUND")
        return row
    }

    /**
     * Cancellation and HistoryTransferException pass through unchanged; any other Exception
     * becomes TRANSFER_LOCAL_FAILURE, and its message and cause are dropped.
     */
    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) {
        try {
            block()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: HistoryTransferException) {
            throw exception
        } catch (exception: Exception) {
            fail("TRANSFER_LOCAL_FAILURE")
        }
    }

    /**
     * Returns Nothing, so calls to it can stand in expressions such as the elvis operand above.
     */
    private fun fail(code: String): Nothing = throw HistoryTransferException(code)

    companion object {
        // 256 KiB, which is 262,144 bytes. Export, import and readStored all share this size.
        private const val STORAGE_CHUNK_BYTES = 256 * 1024
        // Public so that callers can see the import limit.
        const val MAX_ARCHIVES = 32
    }
}
