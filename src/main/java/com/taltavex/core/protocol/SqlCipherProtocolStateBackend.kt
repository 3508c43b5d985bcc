/*
 * Keeps opaque protocol state blobs in one table of the encrypted database, keyed by namespace
 * plus state key. The constructor creates the table if needed, so an instance is usable at once.
 * Single-key reads, writes and deletes validate both names first. Blobs are copied on the way in
 * and out, so caller arrays are never handed to the database layer. transaction delegates to the
 * database, so several calls share one transaction.
 */
package com.taltavex.core.protocol

import com.taltavex.core.database.RavenEncryptedDatabase

/** Stores protocol state in a table of the encrypted database. */
class SqlCipherProtocolStateBackend(private val database: RavenEncryptedDatabase) : ProtocolStateBackend {
    /**
     * Runs on every construction; IF NOT EXISTS makes it a no-op once the table is there.
     */
    init {
        database.execute(
            """
CREATE TABLE IF NOT EXISTS raven_protocol_state (
    namespace TEXT NOT NULL,
    state_key TEXT NOT NULL,
    state_value BLOB NOT NULL,
    format_version INTEGER NOT NULL,
    PRIMARY KEY(namespace, state_key)
)
""".trimIndent()
        )
    }

    /**
     * Compares by identity, so two backends over distinct database objects count as different
     * storage.
     */
    fun isBackedBy(database: RavenEncryptedDatabase): Boolean = this.database === database

    /**
     * Any other backend type yields null from the safe cast, so the result is false.
     */
    override fun usesSameStorageAs(other: ProtocolStateBackend): Boolean =
        (other as? SqlCipherProtocolStateBackend)?.database === database

    override fun get(namespace: String, key: String): ByteArray? {
        validate(namespace, key)
        // Yields null when no row matches; the blob is copied so the caller may change it freely.
        return database.queryOne(
            "SELECT state_value FROM raven_protocol_state WHERE namespace = ? AND state_key = ?",
            arrayOf(namespace, key)
        ) { cursor -> cursor.getBlob(0).copyOf() }
    }

    override fun put(namespace: String, key: String, value: ByteArray) {
        validate(namespace, key)
        // Empty values are refused, so a stored row never holds a zero-length blob.
        require(value.isNotEmpty()) { "Protocol state value must not be empty" }
        // The primary key makes this overwrite any existing row for the same namespace and key,
        // stamping the current format version.
        database.execute(
            """
INSERT OR REPLACE INTO raven_protocol_state(namespace, state_key, state_value, format_version)
VALUES (?, ?, ?, ?)
""".trimIndent(),
            arrayOf(namespace, key, value.copyOf(), FORMAT_VERSION)
        )
    }

    override fun delete(namespace: String, key: String) {
        validate(namespace, key)
        database.execute(
            "DELETE FROM raven_protocol_state WHERE namespace = ? AND state_key = ?",
            arrayOf(namespace, key)
        )
    }

    override fun deleteNamespace(namespace: String) {
        require(namespace.isNotBlank()) { "Protocol namespace must not be blank" }
        database.execute("DELETE FROM raven_protocol_state WHERE namespace = ?", arrayOf(namespace))
    }

    override fun entries(namespace: String): List<ProtocolStateEntry> {
        require(namespace.isNotBlank()) { "Protocol namespace must not be blank" }
        // Rows are sorted by state key, so the listing order is stable between calls.
        return database.queryList(
            "SELECT state_key, state_value FROM raven_protocol_state WHERE namespace = ? ORDER BY state_key",
            arrayOf(namespace)
        ) { cursor -> ProtocolStateEntry(cursor.getString(0), cursor.getBlob(1).copyOf()) }
    }

    /**
     * Wraps block in the database transaction so the state calls it makes share that transaction.
     */
    override fun <T> transaction(block: () -> T): T = database.transaction { block() }

    private fun validate(namespace: String, key: String) {
        require(namespace.isNotBlank()) { "Protocol namespace must not be blank" }
        require(key.isNotBlank()) { "Protocol state key must not be blank" }
        // A 64-character namespace passes, a 65-character one throws IllegalArgumentException;
        // keys allow up to 512.
        require(namespace.length <= 64) { "Protocol namespace is too long" }
        require(key.length <= 512) { "Protocol state key is too long" }
    }

    /**
     * Written into every row; reads here do not check it.
     */
    private companion object { const val FORMAT_VERSION = 1 }
}
