/*
 * Persists source-side device link attempts in an encrypted SQL table and tags each row with a
 * digest of the session token captured at construction, so reads and writes only reach rows
 * written under that token. Each public call runs in one transaction that first rejects a changed
 * session, then loads and checks the tagged rows through rows(). save adds a compare-and-set check
 * before it inserts a new row at the next position or replaces an existing payload.
 */
package com.taltavex.core.network

import com.taltavex.core.database.RavenEncryptedDatabase
import java.security.MessageDigest

internal class SqlCipherSourceDeviceLinkStore(
    private val database: RavenEncryptedDatabase,
    private val capturedSession: BackendSessionConfiguration,
) : SourceDeviceLinkStore {
    private val sessions = SqlCipherBackendSessionStore(database)

    // Uppercase hex of SHA-256 over a domain prefix and the session token; matches SQLite's hex().
    private val credentialArgument: String

    /**
     * The token copy and the digest buffer are zeroed in finally blocks, even when hashing or
     * formatting throws.
     */
    init {
        val token = capturedSession.tokenBytesCopy()
        credentialArgument = try {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update("RAVEN_SOURCE_DEVICE_LINK_CREDENTIAL_V1\u0000".encodeToByteArray())
            val bytes = digest.digest(token)
            try {
                bytes.joinToString(separator = "") { byte -> "%02X".format(byte.toInt() and 0xFF) }
            } finally {
                bytes.fill(0)
            }
        } finally {
            token.fill(0)
        }
        database.execute(
            """
            CREATE TABLE IF NOT EXISTS raven_source_device_links(
              request_id TEXT PRIMARY KEY,endpoint_url TEXT NOT NULL,account_id TEXT NOT NULL,source_device_id INTEGER NOT NULL,
              credential_digest BLOB NOT NULL CHECK(length(credential_digest)=32),
              payload BLOB NOT NULL,position INTEGER NOT NULL UNIQUE,format_version INTEGER NOT NULL)
            """.trimIndent(),
        )
    }

    override fun current(): SourceDeviceLinkAttempt? =
        database.transaction {
            assertCurrent()
            // Rows come back ordered by position, so this is the attempt with the highest
            // position, or null when there are none.
            rows().lastOrNull()
        }

    override fun find(linkId: String): SourceDeviceLinkAttempt? =
        database.transaction {
            assertCurrent()
            rows().singleOrNull { it.scope?.linkId == linkId }
        }

    override fun save(expected: SourceDeviceLinkAttempt?, value: SourceDeviceLinkAttempt) {
        database.transaction {
            assertCurrent()
            val rows = rows()
            val old = rows.singleOrNull { it.requestId == value.requestId }
            // Compare-and-set: the stored row for this request id, or null when absent, must match
            // what the caller last read, otherwise the save fails.
            check(DeviceLinkStateCodec.equalSource(old, expected)) { "Source grant changed" }
            // Position comes from the maximum over the whole table, not just this session's rows;
            // an empty table yields 0, so the first row gets 1, and a maximum of 3 gives 4.
            val nextPosition = database.queryOne(
                "SELECT COALESCE(MAX(position),0),COUNT(*) FROM raven_source_device_links",
            ) { row ->
                    check(row.getLong(0) in 0L..256L)
                    check(row.getLong(1) in 0L..256L)
                    row.getLong(0) + 1L
            } ?: error("Source grant storage unavailable")
            // Only inserts are capped; updating an existing row is allowed even when the next
            // position would be 257.
            check(old != null || nextPosition <= 256L) { "Source grant limit reached" }
            if (old != null) {
                // An existing attempt keeps its directory revision and secret, and once it has a
                // scope, that scope cannot change.
                check(old.directoryRevision == value.directoryRevision && old.secret.canonicalBase64() == value.secret.canonicalBase64())
                if (old.scope != null) check(old.scope == value.scope)
            }
            // A scope may only name the captured session's account and device and the attempt's
            // own revision.
            value.scope?.let {
                check(
                    it.accountId == capturedSession.accountId &&
                        it.sourceDeviceId == capturedSession.deviceId &&
                        it.directoryRevision == value.directoryRevision,
                )
            }
            val encoded = DeviceLinkStateCodec.encodeSource(value)
            // Turns the 64 hex characters back into the 32 raw digest bytes stored in the BLOB
            // column.
            val credentialBytes = ByteArray(32) { index ->
                credentialArgument.substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
            try {
                if (old == null) {
                    database.execute(
                        "INSERT INTO raven_source_device_links(request_id,endpoint_url,account_id,source_device_id,credential_digest,payload,position,format_version)\nVALUES(?,?,?,?,?,?,?,1)",
                        arrayOf(
                            value.requestId,
                            capturedSession.endpoint.baseUrl,
                            capturedSession.accountId,
                            capturedSession.deviceId,
                            credentialBytes,
                            encoded,
                            nextPosition,
                        ),
                    )
                } else {
                    // The digest condition limits the update to a row written under this session's
                    // token.
                    database.execute(
                        "UPDATE raven_source_device_links SET payload=? WHERE request_id=? AND hex(credential_digest)=?",
                        arrayOf(encoded, value.requestId, credentialArgument),
                    )
                }
            } finally {
                encoded.fill(0)
                credentialBytes.fill(0)
            }
        }
    }

    private fun assertCurrent() {
        val configuration = sessions.load()
        check(configuration != null && configuration.sameSessionAs(capturedSession)) { "Source session changed" }
    }

    private fun rows(): List<SourceDeviceLinkAttempt> {
        // The last column is 1 only when every field has its expected storage type; LIMIT 257 lets
        // the size check below detect more than 256 rows.
        val rows = database.queryList(
            """
            SELECT request_id,endpoint_url,account_id,source_device_id,payload,position,format_version,
              (typeof(request_id)='text' AND typeof(endpoint_url)='text' AND typeof(account_id)='text' AND typeof(source_device_id)='integer'
              AND typeof(credential_digest)='blob' AND length(credential_digest)=32 AND typeof(payload)='blob' AND typeof(position)='integer' AND typeof(format_version)='integer')
            FROM raven_source_device_links WHERE hex(credential_digest)=? ORDER BY position LIMIT 257
            """.trimIndent(),
            arrayOf(credentialArgument),
        ) { row ->
            check(row.getInt(7) == 1 && row.getLong(6) == 1L && row.getLong(5) in 1L..256L)
            // Rows with this session's digest must also carry its endpoint, account and device.
            check(
                row.getString(1) == capturedSession.endpoint.baseUrl &&
                    row.getString(2) == capturedSession.accountId &&
                    row.getLong(3) == capturedSession.deviceId.toLong(),
            )
            val raw = row.getBlob(4).copyOf()
            try {
                // The decoded request id must agree with its key column.
                DeviceLinkStateCodec.decodeSource(raw).also { attempt -> check(attempt.requestId == row.getString(0)) }
            } finally {
                raw.fill(0)
            }
        }
        check(rows.size <= 256 && rows.map { it.requestId }.distinct().size == rows.size)
        val links = rows.mapNotNull { it.scope?.linkId }
        // No link id may appear on two scoped rows, which keeps the singleOrNull lookup in find
        // unambiguous.
        check(links.distinct().size == rows.count { it.scope != null })
        return rows
    }
}
