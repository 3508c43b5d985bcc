/*
 * Keeps a single encrypted-database row that records which owner holds incoming-ciphertext paging,
 * a revision number and the page cursor. Each public method runs on the IO dispatcher inside one
 * database transaction. Each transaction first checks that the pinned backend profile equals the
 * expected one. claim creates or takes over the row, loadOwned returns it only to its current
 * owner, and compareAndSet moves the cursor only while the stored row still equals the caller's
 * copy. Every write re-reads the row and throws if the result differs from what was meant to be
 * written.
 */
package com.taltavex.core.network

import com.taltavex.core.database.RavenEncryptedDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * expectedProfile is checked against the stored pin, supplies the endpoint, account and device
 * columns of a new row, and is passed to decode for every row read.
 */
class SqlCipherIncomingCiphertextTraversalStore(
    private val database: RavenEncryptedDatabase,
    private val expectedProfile: BackendProfileBinding
) : IncomingCiphertextTraversalStore {
    override suspend fun claim(ownerId: String): IncomingCiphertextTraversalCheckpoint =
        withContext(Dispatchers.IO) {
            ownerId.requireIncomingTraversalOwner()
            database.transaction {
                checkProfile()
                // This is read before ensureSchema on purpose: a table that already exists but has
                // no row means a retained checkpoint was lost, and claim then throws instead of
                // silently restarting at a fresh revision.
                val existed = SqlCipherBackendProfileBinding.tableExists(
                    database,
                    "raven_message_traversal"
                )
                ensureSchema()
                val previous = read()
                check(!existed || previous != null) {
                    "Retained message traversal checkpoint is missing"
                }
                // A repeated claim by the current owner returns the stored checkpoint unchanged,
                // with no new revision. A different owner takes over and keeps the cursor, so
                // paging resumes where the previous owner stopped. For example, stored (a, 4, c)
                // claimed by b becomes (b, the revision after 4, c).
                if (previous != null && previous.ownerId == ownerId) previous else {
                    val next = IncomingCiphertextTraversalCheckpoint(
                        ownerId,
                        (previous?.revision ?: 0L).nextIncomingTraversalRevision(),
                        previous?.cursor
                    )
                    // A first claim derives its revision from 0 and has a null cursor; the insert
                    // stores format version 1.
                    if (previous == null) database.execute(
                        "INSERT INTO raven_message_traversal(singleton_id,endpoint_url,account_id,device_id,owner_id,revision,page_cursor,format_version)\nVALUES(1,?,?,?,?,?,?,1)",
                        arrayOf<Any?>(
                            expectedProfile.endpointUrl,
                            expectedProfile.accountId,
                            expectedProfile.deviceId,
                            next.ownerId,
                            next.revision,
                            next.cursor
                        )
                    ) else update(previous, next)
                    check(read() == next) { "Message traversal claim did not commit" }
                    next
                }
            }
        }

    override suspend fun loadOwned(ownerId: String): IncomingCiphertextTraversalCheckpoint? =
        withContext(Dispatchers.IO) {
            ownerId.requireIncomingTraversalOwner()
            database.transaction {
                checkProfile()
                // A missing table means nothing was ever claimed, so this returns null without
                // creating the schema, and loadOwned never writes.
                if (!SqlCipherBackendProfileBinding.tableExists(database, "raven_message_traversal")) {
                    null
                } else {
                    read()?.takeIf { it.ownerId == ownerId }
                }
            }
        }

    /**
     * Returns null when the stored row differs from expected in any field, owner and revision
     * included, so a displaced or stale holder cannot move the cursor.
     */
    override suspend fun compareAndSet(
        expected: IncomingCiphertextTraversalCheckpoint,
        cursor: String?
    ): IncomingCiphertextTraversalCheckpoint? = withContext(Dispatchers.IO) {
        // A null cursor skips validation and clears the stored cursor.
        cursor?.requireIncomingCiphertextPageCursor()
        database.transaction {
            checkProfile()
            if (read() != expected) null else {
                val next = expected.copy(
                    revision = expected.revision.nextIncomingTraversalRevision(),
                    cursor = cursor
                )
                update(expected, next)
                check(read() == next) { "Message traversal checkpoint did not commit" }
                next
            }
        }
    }

    private fun update(
        previous: IncomingCiphertextTraversalCheckpoint,
        next: IncomingCiphertextTraversalCheckpoint
    ) {
        // The WHERE clause matches the previous owner and revision. If the row has changed,
        // nothing is updated, and the read check that follows each call then throws.
        database.execute(
            "UPDATE raven_message_traversal SET owner_id=?,revision=?,page_cursor=?\nWHERE singleton_id=1 AND owner_id=? AND revision=?",
            arrayOf<Any?>(
                next.ownerId,
                next.revision,
                next.cursor,
                previous.ownerId,
                previous.revision
            )
        )
    }

    /**
     * Compares the whole pinned profile with expectedProfile, so a mismatch in any of its fields
     * makes the calling transaction fail.
     */
    private fun checkProfile() = check(
        SqlCipherBackendProfileBinding.readPin(database) == expectedProfile
    ) { "Message traversal requires the exact installed backend profile" }

    /**
     * The CHECK on singleton_id allows only id 1, which limits the table to one row.
     */
    private fun ensureSchema() = database.execute(
        "CREATE TABLE IF NOT EXISTS raven_message_traversal(\n" +
            "    singleton_id INTEGER PRIMARY KEY CHECK(singleton_id=1),\n" +
            "    endpoint_url TEXT NOT NULL,\n" +
            "    account_id TEXT NOT NULL,\n" +
            "    device_id INTEGER NOT NULL CHECK(device_id>0),\n" +
            "    owner_id TEXT NOT NULL,\n" +
            "    revision INTEGER NOT NULL CHECK(revision>0),\n" +
            "    page_cursor TEXT,\n" +
            "    format_version INTEGER NOT NULL\n" +
            ")"
    )

    // The last selected column tells whether every stored value has its expected type.
    private fun read(): IncomingCiphertextTraversalCheckpoint? = database.queryList(
        "SELECT singleton_id,endpoint_url,account_id,device_id,owner_id,revision,page_cursor,format_version,\n" +
            "       (typeof(singleton_id)='integer' AND typeof(endpoint_url)='text'\n" +
            "        AND typeof(account_id)='text' AND typeof(device_id)='integer'\n" +
            "        AND typeof(owner_id)='text' AND typeof(revision)='integer'\n" +
            "        AND typeof(page_cursor) IN ('text','null') AND typeof(format_version)='integer')\n" +
            "FROM raven_message_traversal ORDER BY singleton_id LIMIT 2",
        mapper = { cursor ->
            IncomingCiphertextTraversalRecord(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getLong(3),
                cursor.getString(4),
                cursor.getLong(5),
                cursor.takeUnless { it.isNull(6) }?.getString(6),
                cursor.getLong(7),
                cursor.getInt(8) == 1
            ).decode(expectedProfile)
        }
    ).also { check(it.size <= 1) { "Ambiguous message traversal checkpoints" } }.singleOrNull()
}
