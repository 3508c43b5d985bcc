/*
 * Keeps a one-row SQLite table that pins the backend endpoint, account and device this database
 * belongs to. It also probes other tables to tell whether the database already holds data not tied
 * to any pin. read and readPin parse the pin strictly, refusing wrong storage types, versions,
 * extra rows, or values that BackendProfileBinding.create would store in another form. Reads run
 * through checked, so unexpected failures surface as BackendProfileBindingUnknownException, while
 * BackendProfileBindingException passes through unchanged.
 */
package com.taltavex.core.network

import com.taltavex.core.database.RavenEncryptedDatabase

internal class SqlCipherBackendProfileBinding(
    private val database: RavenEncryptedDatabase,
) {
    /**
     * The CHECK on singleton_id allows only row id 1. An existing table with the same name is kept
     * as it is, so the reads still guard against extra rows.
     */
    init {
        database.execute(
            """
            CREATE TABLE IF NOT EXISTS raven_backend_profile (
                singleton_id INTEGER PRIMARY KEY CHECK(singleton_id = 1),
                endpoint_url TEXT NOT NULL,
                account_id TEXT NOT NULL,
                device_id INTEGER NOT NULL CHECK(device_id > 0),
                format_version INTEGER NOT NULL
            )
            """.trimIndent(),
        )
    }

    fun read(): BackendProfileBinding? = readPin(database)

    /**
     * This is a plain insert with singleton_id 1 and format version 1, so a second claim fails on
     * the primary key instead of replacing the pin. The session store calls it only when no pin
     * was read.
     */
    fun claim(profile: BackendProfileBinding) {
        database.execute(
            """
            INSERT INTO raven_backend_profile(singleton_id, endpoint_url, account_id, device_id, format_version)
            VALUES (1, ?, ?, ?, 1)
            """.trimIndent(),
            arrayOf(
                profile.endpointUrl,
                profile.accountId,
                profile.deviceId,
            ),
        )
    }

    /**
     * A missing table counts as empty. Any listed table with a row, or a null answer from
     * queryOne, reports unbound data.
     */
    fun hasSensitiveUnboundData(): Boolean = checked {
        // IS NOT treats NULL as a value, so a NULL field also differs from the seed row. For
        // example, unread_count 3, or an updated_at later than created_at, makes EXISTS return 1.
        listOf(
            "raven_messages",
            "raven_protocol_state",
            "raven_device_enrollment_state",
            "raven_device_enrollment_scope",
            "raven_message_traversal",
            "raven_backend_authorization",
            "raven_imported_history",
            "raven_imported_history_chunks",
            "raven_account_device_notices",
            "raven_source_device_links",
            "raven_message_retention",
            "raven_content_receipts",
            "raven_retention_clock",
        ).any { table -> tableExists(database, table) && hasRows(table) } ||
            (
                tableExists(database, "raven_conversations") &&
                    // Any conversation other than the seeded local test one counts as unbound data.
                    (
                        database.queryOne(
                            """
                            SELECT EXISTS(SELECT 1 FROM raven_conversations
                            WHERE conversation_id IS NOT 'raven-local-test-v1'
                               OR peer_account_id IS NOT 'raven.local.test-peer'
                               OR peer_display_name IS NOT 'RAVEN Local Test'
                               OR verification_state IS NOT 'UNVERIFIED'
                               OR unread_count IS NOT 0 OR created_at IS NULL OR created_at <= 0
                               OR updated_at IS NOT created_at LIMIT 1)
                            """.trimIndent(),
                        ) { cursor -> cursor.getInt(0) != 0 } ?: true
                    )
                )
    }

    /**
     * Returns null when the reservation table is absent or empty. A row needs singleton_id 1, a
     * registration_proof of length 32 and format 1, or the check fails and checked wraps the
     * error.
     */
    fun pendingReservation(): BackendProfileBinding? = checked {
        if (!tableExists(database, "raven_pending_public_registration")) return@checked null
        val rows = database.queryList(
            """
            SELECT singleton_id, endpoint_url, account_id, display_name, length(registration_proof), format_version
            FROM raven_pending_public_registration ORDER BY singleton_id LIMIT 2
            """.trimIndent(),
        ) { cursor ->
            check(cursor.getLong(0) == 1L && cursor.getLong(4) == 32L && cursor.getLong(5) == 1L)
            val endpoint = cursor.getString(1)
            val account = cursor.getString(2)
            val display = cursor.getString(3)
            // Account ids must be 3 to 64 lowercase letters, digits or underscores. A display name
            // such as " Ann" fails the trim test, and one over 128 UTF-8 bytes fails the size
            // test.
            check(
                account.matches(Regex("[a-z0-9_]{3,64}")) && display == display.trim() &&
                    display.encodeToByteArray().size in 1..128,
            )
            // Device id 1 is passed only to build the binding. The check that follows rejects any
            // endpoint or account that create would rewrite.
            BackendProfileBinding.create(endpoint, account, 1).also {
                check(endpoint == it.endpointUrl && account == it.accountId)
            }
        }
        check(rows.size <= 1)
        rows.singleOrNull()
    }

    // The table name is interpolated into the SQL, so only known tables are accepted.
    private fun hasRows(table: String): Boolean {
        check(table in setOf(
            "raven_messages", "raven_protocol_state", "raven_device_enrollment_state",
            "raven_device_enrollment_scope", "raven_message_traversal", "raven_backend_authorization",
            "raven_imported_history", "raven_imported_history_chunks", "raven_account_device_notices",
            "raven_source_device_links", "raven_message_retention", "raven_content_receipts",
            "raven_retention_clock",
        ))
        // A null result counts as rows present, so an unanswered probe never lets the database
        // pass as fresh.
        return database.queryOne("SELECT EXISTS(SELECT 1 FROM $table LIMIT 1)") { it.getInt(0) != 0 } ?: true
    }

    companion object {
        internal fun readPin(database: RavenEncryptedDatabase): BackendProfileBinding? = checked {
            check(tableExists(database, "raven_backend_profile"))
            // The last column is 1 only when every field has the expected SQLite storage class,
            // since columns can hold other types. LIMIT 2 is enough to detect a duplicate row,
            // which the size check then refuses.
            val rows = database.queryList(
                """
                SELECT singleton_id, endpoint_url, account_id, device_id, format_version,
                       (typeof(singleton_id) = 'integer' AND typeof(endpoint_url) = 'text'
                        AND typeof(account_id) = 'text' AND typeof(device_id) = 'integer'
                        AND typeof(format_version) = 'integer')
                FROM raven_backend_profile ORDER BY singleton_id LIMIT 2
                """.trimIndent(),
            ) { cursor ->
                check(cursor.getLong(0) == 1L && cursor.getLong(4) == 1L && cursor.getInt(5) == 1)
                // The device id is checked as a Long before getInt reads it, so a value like
                // 4294967297 is refused rather than narrowed.
                check(cursor.getLong(3) in 1L..Int.MAX_VALUE.toLong())
                BackendProfileBinding.create(
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getInt(3),
                ).also { check(cursor.getString(1) == it.endpointUrl && cursor.getString(2) == it.accountId) }
            }
            check(rows.size <= 1)
            rows.singleOrNull()
        }
        /**
         * The name is matched case-insensitively. A view or index with that name fails the check
         * instead of passing as a table, and a null from queryOne means the table is absent.
         */
        internal fun tableExists(database: RavenEncryptedDatabase, table: String): Boolean = database.queryOne(
            "SELECT type FROM sqlite_master WHERE name = ? COLLATE NOCASE",
            arrayOf(table),
        ) { cursor ->
            check(cursor.getString(0) == "table") { "Unexpected local profile storage type" }
            true
        } ?: false

        /**
         * Failed checks inside block throw IllegalStateException, which reaches the generic branch
         * and is wrapped.
         */
        private fun <T> checked(block: () -> T): T =
            try {
                block()
            } catch (error: BackendProfileBindingException) {
                throw error
            } catch (error: Exception) {
                throw BackendProfileBindingUnknownException(error)
            }
    }
}
