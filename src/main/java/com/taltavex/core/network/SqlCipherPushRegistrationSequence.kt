/*
 * Issues strictly increasing push-registration revisions from a one-row table. next seeds the row
 * with 0 if it is missing, reads the stored value, then writes and returns the value plus one, all
 * in one transaction, so the first call returns 1.
 */
package com.taltavex.core.network

import com.taltavex.core.database.RavenEncryptedDatabase

class SqlCipherPushRegistrationSequence(
    private val database: RavenEncryptedDatabase,
) {
    init {
        database.execute(
            """
            CREATE TABLE IF NOT EXISTS raven_push_registration_sequence (
                singleton_id INTEGER PRIMARY KEY CHECK (singleton_id = 1),
                revision INTEGER NOT NULL CHECK (revision >= 0)
            )
            """.trimIndent()
        )
    }

    fun next(): Long = database.transaction {
        // OR IGNORE leaves an existing revision untouched, so seeding happens only on first use.
        database.execute("INSERT OR IGNORE INTO raven_push_registration_sequence(singleton_id, revision) VALUES (1, 0)")
        val current = checkNotNull(database.queryOne(
            "SELECT revision, typeof(revision) = 'integer' FROM raven_push_registration_sequence WHERE singleton_id = 1"
        ) { cursor ->
            check(cursor.getInt(1) == 1) { "Invalid push revision type" }
            cursor.getLong(0)
        })
        // Stops before the increment could overflow: a stored Long.MAX_VALUE - 1 yields MAX_VALUE,
        // and the following call fails here.
        check(current in 0L until Long.MAX_VALUE) { "Push registration sequence exhausted" }
        val next = current + 1
        database.execute("UPDATE raven_push_registration_sequence SET revision = ? WHERE singleton_id = 1", arrayOf(next))
        next
    }
}
