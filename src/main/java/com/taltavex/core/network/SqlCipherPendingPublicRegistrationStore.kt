/*
 * Keeps at most one pending public-registration attempt, made up of an endpoint, an account id, a
 * display name and a 32-byte proof, in an encrypted single-row table. load rebuilds the attempt
 * through restore, passing the account_id column in as username. save inserts the row and clear
 * deletes it. Because save uses a plain INSERT, saving while a row exists breaks the primary key,
 * so a caller that replaces an attempt clears it first, with both calls grouped through
 * transaction. Proof bytes pass through temporary arrays that are zeroed afterwards.
 */
package com.taltavex.core.network

import com.taltavex.core.database.RavenEncryptedDatabase

class SqlCipherPendingPublicRegistrationStore(
    private val database: RavenEncryptedDatabase
) : PendingPublicRegistrationStore {
    init {
        database.execute(
            """
            CREATE TABLE IF NOT EXISTS raven_pending_public_registration (
                singleton_id INTEGER PRIMARY KEY CHECK(singleton_id = 1),
                endpoint_url TEXT NOT NULL,
                account_id TEXT NOT NULL,
                display_name TEXT NOT NULL,
                registration_proof BLOB NOT NULL CHECK(length(registration_proof) = 32),
                format_version INTEGER NOT NULL
            )
            """.trimIndent()
        )
    }

    override fun load(): PublicRegistrationAttempt? {
        return database.queryOne(
            "SELECT endpoint_url, account_id, display_name, registration_proof, format_version FROM raven_pending_public_registration WHERE singleton_id = 1"
        ) { cursor ->
            check(cursor.getInt(4) == 1) { "Unsupported pending-registration format" }
            val proof = cursor.getBlob(3).copyOf()
            try {
                PublicRegistrationAttempt.restore(
                    endpointUrl = cursor.getString(0),
                    username = cursor.getString(1),
                    displayName = cursor.getString(2),
                    proof = proof
                )
            } finally {
                // Zeroes the local copy even if restore throws.
                proof.fill(0)
            }
        }
    }

    override fun save(attempt: PublicRegistrationAttempt) {
        // Works on a copy so the finally block can wipe it without touching the attempt's own
        // bytes.
        val proof = attempt.proofBytesCopy()
        try {
            database.execute(
                """
                INSERT INTO raven_pending_public_registration(
                    singleton_id, endpoint_url, account_id, display_name, registration_proof, format_version
                ) VALUES (1, ?, ?, ?, ?, 1)
                """.trimIndent(),
                arrayOf(attempt.endpointUrl, attempt.accountId, attempt.displayName, proof)
            )
        } finally {
            proof.fill(0)
        }
    }

    override fun clear() {
        database.execute("DELETE FROM raven_pending_public_registration WHERE singleton_id = 1")
    }

    /**
     * Lets callers run load, save and clear as one atomic unit on the same database.
     */
    override fun <T> transaction(block: () -> T): T = database.transaction { block() }
}
