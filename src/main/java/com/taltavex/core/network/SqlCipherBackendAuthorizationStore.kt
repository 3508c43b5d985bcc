/*
 * Keeps one authorization row in the encrypted database. The row binds the current backend
 * session's profile and a SHA-256 digest of its credential to a random epoch and a paused flag.
 * load gives out a lease for the stored epoch; if the stored digest differs from this credential,
 * it mints a new epoch and pauses the binding. A paused binding is cleared through
 * beginExplicitProbe followed by acceptExplicitProbe, which compare-and-sets the epoch and then
 * advances the probe's in-memory epoch. Each public call runs on Dispatchers.IO in one database
 * transaction that validates the schema first, all inside checked.
 */
package com.taltavex.core.network

import com.taltavex.core.database.RavenEncryptedDatabase

import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SQLCipher-durable local authorization state bound to the session's credential.
 *
 * Only a SHA-256 digest of the bearer token is kept; the copied token bytes are
 * zeroed right after hashing.
 */
class SqlCipherBackendAuthorizationStore internal constructor(
    private val database: RavenEncryptedDatabase,
    private val capturedSession: BackendSessionConfiguration,
) {
    /**
     * Derived once from the captured session; each row read is compared to it in requireProfile,
     * and a mismatch throws rather than returning false.
     */
    private val profile = BackendProfileBinding.from(capturedSession)
    /**
     * Computed once at construction. The token copy is zeroed in finally, so it is cleared even if
     * hashing throws. The result is 32 bytes, which matches the column's CHECK on length.
     */
    private val credentialDigest = run {
        val token = capturedSession.tokenBytesCopy()
        try {
            MessageDigest.getInstance("SHA-256").digest(token)
        } finally {
            token.fill(0)
        }
    }

    /**
     * Resolves the lease for this credential, creating or rebinding the durable row as needed. It
     * throws the stale exception if the persisted session is no longer this one.
     */
    suspend fun load(): BackendAuthorizationLease = withContext(Dispatchers.IO) {
        checked {
            database.transaction {
                // Runs before every read so a missing table is created and an unexpected layout
                // fails before any row is trusted.
                schema()
                requireCurrentSession()
                val row = readRow()
                try {
                    when {
                        // First use on an empty table stores this credential unpaused under a
                        // fresh epoch.
                        row == null -> {
                            val fresh = BackendAuthorizationEpoch.fresh()
                            insert(fresh, required = false)
                            lease(fresh, required = false)
                        }
                        else -> {
                            requireProfile(row)
                            // The same credential reuses the stored epoch and paused flag, so
                            // leases from earlier loads stay valid.
                            if (MessageDigest.isEqual(row.digest, credentialDigest)) {
                                lease(row.epoch, row.required)
                            } else {
                                // A different credential gets a fresh epoch and a paused binding.
                                // Leases holding the old epoch then fail matches and become stale.
                                val fresh = BackendAuthorizationEpoch.fresh()
                                replace(row.epoch, fresh, required = true)
                                lease(fresh, required = true)
                            }
                        }
                    }
                } finally {
                    // Zeroes the row's digest copy on every path, including when requireProfile or
                    // replace throws.
                    row?.close()
                }
            }
        }
    }

    /**
     * Opens a probe only for a lease that still matches a paused row. A missing row or lease
     * mismatch throws the stale exception. The failed check below is an IllegalStateException, so
     * checked rethrows it wrapped as BackendProfileBindingUnknownException.
     */
    suspend fun beginExplicitProbe(lease: BackendAuthorizationLease): BackendAuthorizationProbe =
        withContext(Dispatchers.IO) {
            checked {
                database.transaction {
                    schema()
                    requireCurrentSession()
                    val row = readRow()
                    if (row == null) throw BackendAuthorizationLeaseStaleException()
                    try {
                        checkLease(row, lease)
                        check(row.required) {
                            "An explicit authorization probe requires a paused binding"
                        }
                        // The probe gets its own epoch reference, starting at the stored epoch,
                        // and an unpaused session. Probe requests can therefore be sent while the
                        // durable row stays paused.
                        val probeEpoch = AtomicReference(row.epoch)
                        val probeSession = session(probeEpoch, required = false)
                        BackendAuthorizationProbe(this@SqlCipherBackendAuthorizationStore, lease, probeEpoch, probeSession)
                    } finally {
                        row.close()
                    }
                }
            }
        }

    /**
     * Moves the probe's epoch forward in memory only after the durable compare-and-set.
     * If storage fails after that, the probe's authorization is invalidated. Returns
     * null when the stored state no longer matches the lease and probe.
     */
    suspend fun acceptExplicitProbe(
        lease: BackendAuthorizationLease,
        probe: BackendAuthorizationProbe,
    ): BackendAuthorizationLease? = withContext(Dispatchers.IO) {
        // Compares by identity and sits outside checked, so a foreign probe surfaces as a plain
        // IllegalStateException.
        check(
            probe.owner === this@SqlCipherBackendAuthorizationStore &&
                probe.source === lease
        ) { "Foreign authorization probe" }
        // Becomes true only after the in-memory epoch has moved. A later failure, such as a
        // failing transaction, then invalidates the probe's authorization instead of leaving
        // memory ahead of storage.
        var publishedInMemory = false
        try {
            checked {
                database.transaction {
                    schema()
                    // Unlike load, a changed session yields null here rather than the stale
                    // exception.
                    if (!currentSessionMatches()) return@transaction null
                    val row = readRow()
                    if (row == null) throw BackendAuthorizationLeaseStaleException()
                    try {
                        if (!matches(row, lease) || !row.required) return@transaction null
                        // The probe's epoch must still equal the stored one. The probe reference
                        // starts at the stored epoch and is set only after a successful
                        // compare-and-set.
                        if (!row.epoch.matches(probe.epoch.get())) return@transaction null
                        val fresh = BackendAuthorizationEpoch.fresh()
                        // The durable compare-and-set happens first; the in-memory epoch is set
                        // only inside advanceAfterVerifiedProbe, and only if that call succeeds.
                        replace(row.epoch, fresh, required = false)
                        if (!probe.authorization.advanceAfterVerifiedProbe { probe.epoch.set(fresh) }) {
                            // checked rethrows this unchanged out of the transaction block, and
                            // the catch below turns it into null.
                            throw ProbeNotVerified()
                        }
                        publishedInMemory = true
                        // The new lease shares the probe's epoch reference and authorization
                        // object, so it carries the freshly advanced epoch.
                        BackendAuthorizationLease(
                            this@SqlCipherBackendAuthorizationStore,
                            capturedSession,
                            probe.epoch,
                            probe.authorization,
                        )
                    } finally {
                        row.close()
                    }
                }
            }
        } catch (notVerified: ProbeNotVerified) {
            null
        } catch (failure: Throwable) {
            // A failure before publication leaves the probe untouched and just propagates.
            if (publishedInMemory) probe.authorization.invalidateAfterStorageFailure()
            throw failure
        }
    }

    /** Whether the durable row still matches the lease's session, credential, epoch and paused state. */
    internal suspend fun isCurrentCredential(lease: BackendAuthorizationLease): Boolean =
        withContext(Dispatchers.IO) {
            checked {
                database.transaction {
                    schema()
                    if (!currentSessionMatches()) return@transaction false
                    val row = readRow()
                    if (row == null) throw BackendAuthorizationLeaseStaleException()
                    try {
                        // Also requires the stored paused flag to equal the lease's view, so a
                        // lease created unpaused reads as not current once the row is paused.
                        matches(row, lease) && row.required == lease.isAuthRequired
                    } finally {
                        row.close()
                    }
                }
            }
        }

    private fun lease(
        epoch: BackendAuthorizationEpoch,
        required: Boolean,
    ): BackendAuthorizationLease {
        // Each lease owns its own epoch reference, so advancing one lease never moves another.
        val epochReference = AtomicReference(epoch)
        return BackendAuthorizationLease(
            this,
            capturedSession,
            epochReference,
            session(epochReference, required),
        )
    }

    private fun session(
        epochReference: AtomicReference<BackendAuthorizationEpoch>,
        required: Boolean,
    ): BackendAuthorizationSession = BackendAuthorizationSession.durable(
        required,
        {
            // Snapshots the epoch when the recorder is built. A later advance of the reference
            // does not retarget this recorder, so it refuses rows rebound after that point.
            val captured = epochReference.get()
            object : BackendAuthorizationRequestRecorder {
                // Pauses the binding in place by compare-and-set from the stored epoch to itself,
                // keeping the epoch. It returns false, without writing, if the session, digest or
                // captured epoch no longer match.
                override suspend fun recordRequired(): Boolean = withContext(Dispatchers.IO) {
                    checked {
                        database.transaction {
                            schema()
                            if (!currentSessionMatches()) return@transaction false
                            val row = readRow()
                            if (row == null) throw BackendAuthorizationLeaseStaleException()
                            try {
                                requireProfile(row)
                                if (
                                    !MessageDigest.isEqual(row.digest, credentialDigest) ||
                                    !row.epoch.matches(captured)
                                ) {
                                    return@transaction false
                                }
                                replace(row.epoch, row.epoch, required = true)
                            } finally {
                                row.close()
                            }
                            true
                        }
                    }
                }

                // Runs block inside the transaction only while the row is paused and still bound
                // to this credential and captured epoch; the block's own result is returned.
                override suspend fun runIfCurrent(block: () -> Boolean): Boolean =
                    withContext(Dispatchers.IO) {
                        checked {
                            database.transaction {
                                schema()
                                if (!currentSessionMatches()) return@transaction false
                                val row = readRow()
                                if (row == null) throw BackendAuthorizationLeaseStaleException()
                                try {
                                    requireProfile(row)
                                    if (
                                        !row.required ||
                                        !MessageDigest.isEqual(row.digest, credentialDigest) ||
                                        !row.epoch.matches(captured)
                                    ) {
                                        return@transaction false
                                    }
                                    block()
                                } finally {
                                    row.close()
                                }
                            }
                        }
                    }
            }
        },
        capturedSession::authorizesRequest,
    )

    private fun checkLease(row: Row, lease: BackendAuthorizationLease) {
        if (!matches(row, lease)) throw BackendAuthorizationLeaseStaleException()
    }

    /**
     * Requires the captured session, the credential digest and the lease's current epoch to agree
     * with the row.
     */
    private fun matches(row: Row, lease: BackendAuthorizationLease): Boolean {
        requireProfile(row)
        return capturedSession.sameSessionAs(lease.capturedSession) &&
            MessageDigest.isEqual(row.digest, credentialDigest) &&
            row.epoch.matches(lease.epoch.get())
    }

    private fun currentSessionMatches(): Boolean {
        // Re-reads the persisted session on each call, inside the caller's transaction, so a
        // session replaced elsewhere is seen immediately.
        val current = SqlCipherBackendSessionStore(database).load()
        return current != null && current.sameSessionAs(capturedSession)
    }

    private fun requireCurrentSession() {
        if (!currentSessionMatches()) throw BackendAuthorizationLeaseStaleException()
    }

    private fun requireProfile(row: Row) {
        if (row.profile != profile) throw BackendProfileBindingUnknownException()
    }

    /**
     * Creates the table if it is missing, then checks the actual layout. It does not trust the
     * CREATE, because an existing table with other columns would be kept as is.
     */
    private fun schema() {
        database.execute(
            """
            CREATE TABLE IF NOT EXISTS $AUTHORIZATION_TABLE (
                singleton_id INTEGER PRIMARY KEY CHECK(singleton_id = 1),
                endpoint_url TEXT NOT NULL,
                account_id TEXT NOT NULL,
                device_id INTEGER NOT NULL CHECK(device_id > 0),
                credential_digest BLOB NOT NULL CHECK(length(credential_digest) = 32),
                authority_epoch BLOB NOT NULL CHECK(length(authority_epoch) = 32),
                auth_required INTEGER NOT NULL CHECK(auth_required IN (0, 1)),
                format_version INTEGER NOT NULL CHECK(format_version = 1)
            )
            """.trimIndent(),
        )
        val existing = SqlCipherBackendProfileBinding.tableExists(database, AUTHORIZATION_TABLE)
        check(existing)
        // Takes name, type, notnull and pk from table_info. For example, singleton_id must read
        // INTEGER, 0, 1 and every other column must read its type, 1, 0. An extra, missing or
        // reordered column fails the check.
        val actual = database.queryList("PRAGMA table_info($AUTHORIZATION_TABLE)") { cursor ->
            listOf(
                cursor.getString(1),
                cursor.getString(2),
                cursor.getInt(3).toString(),
                cursor.getInt(5).toString(),
            )
        }
        check(
            actual == listOf(
                listOf("singleton_id", "INTEGER", "0", "1"),
                listOf("endpoint_url", "TEXT", "1", "0"),
                listOf("account_id", "TEXT", "1", "0"),
                listOf("device_id", "INTEGER", "1", "0"),
                listOf("credential_digest", "BLOB", "1", "0"),
                listOf("authority_epoch", "BLOB", "1", "0"),
                listOf("auth_required", "INTEGER", "1", "0"),
                listOf("format_version", "INTEGER", "1", "0"),
            ),
        ) { "Unsupported local authorization schema" }
    }

    private fun readRow(): Row? {
        // LIMIT 2 is enough to tell zero, one or many rows apart without reading every row.
        val rowIds = database.queryList(
            "SELECT singleton_id FROM $AUTHORIZATION_TABLE ORDER BY singleton_id LIMIT 2",
        ) { cursor -> cursor.getLong(0) }
        check(rowIds.size <= 1) { "Ambiguous local authorization rows" }
        if (rowIds.isEmpty()) return null
        // Column 8 is 1 only when every stored value has the expected SQLite storage class. This
        // matters because declared column types do not by themselves stop values of another class.
        return database.queryOne(
            """
            SELECT singleton_id, endpoint_url, account_id, device_id, credential_digest,
                   authority_epoch, auth_required, format_version,
                   (typeof(singleton_id) = 'integer' AND typeof(endpoint_url) = 'text'
                    AND typeof(account_id) = 'text' AND typeof(device_id) = 'integer'
                    AND typeof(credential_digest) = 'blob' AND typeof(authority_epoch) = 'blob'
                    AND typeof(auth_required) = 'integer' AND typeof(format_version) = 'integer')
            FROM $AUTHORIZATION_TABLE ORDER BY singleton_id LIMIT 2
            """.trimIndent(),
        ) { cursor ->
            check(
                cursor.getLong(0) == 1L &&
                    cursor.getLong(3) in 1L..Int.MAX_VALUE.toLong() &&
                    cursor.getLong(6) in 0L..1L &&
                    cursor.getLong(7) == FORMAT_VERSION &&
                    cursor.getInt(8) == 1,
            ) { "Unsupported local authorization row" }
            // The check on column 3 keeps device_id within 1..Int.MAX_VALUE, so getInt(3) below
            // cannot truncate.
            val endpointUrl = cursor.getString(1)
            val accountId = cursor.getString(2)
            val rowProfile = BackendProfileBinding.create(
                endpointUrl,
                accountId,
                cursor.getInt(3),
            )
            // Requires the stored endpoint and account to equal what create returns for them,
            // rejecting rows saved in any other form.
            check(rowProfile.endpointUrl == endpointUrl && rowProfile.accountId == accountId) {
                "Noncanonical local authorization profile"
            }
            // Works on copies that are zeroed in finally. The Row receives its own digest copy,
            // which its close method later clears.
            val digest = cursor.getBlob(4).copyOf()
            val epoch = cursor.getBlob(5).copyOf()
            try {
                check(digest.size == DIGEST_BYTES && epoch.size == DIGEST_BYTES) {
                    "Unsupported local authorization binding"
                }
                Row(
                    profile = rowProfile,
                    digest = digest.copyOf(),
                    epoch = BackendAuthorizationEpoch.restore(epoch),
                    required = cursor.getInt(6) == AUTH_REQUIRED,
                )
            } finally {
                digest.fill(0)
                epoch.fill(0)
            }
        }
    }

    /**
     * Writes the single row with singleton_id 1 and format version 1 fixed in the SQL; only the
     * profile, digest, epoch and flag are bound.
     */
    private fun insert(
        epoch: BackendAuthorizationEpoch,
        required: Boolean,
    ) {
        epoch.forStorage { stored ->
            database.execute(
                """
                INSERT INTO $AUTHORIZATION_TABLE(singleton_id, endpoint_url, account_id, device_id,
                    credential_digest, authority_epoch, auth_required, format_version) VALUES (1, ?, ?, ?, ?, ?, ?, 1)
                """.trimIndent(),
                arrayOf(
                    profile.endpointUrl,
                    profile.accountId,
                    profile.deviceId,
                    credentialDigest,
                    stored,
                    if (required) AUTH_REQUIRED else AUTH_NOT_REQUIRED,
                ),
            )
        }
    }

    /** Compare-and-set on the stored epoch; fails unless exactly one row was updated. */
    private fun replace(
        expected: BackendAuthorizationEpoch,
        next: BackendAuthorizationEpoch,
        required: Boolean,
    ) {
        // Updates the row only where the profile and the expected epoch still match, always
        // rewriting the digest to this credential. If another writer changed the epoch, changes()
        // reports 0 and the check fails. Inside checked, that failure is rethrown as
        // BackendProfileBindingUnknownException.
        expected.forStorage { previous ->
            next.forStorage { following ->
                database.execute(
                    """
                    UPDATE $AUTHORIZATION_TABLE SET credential_digest = ?, authority_epoch = ?, auth_required = ?
                    WHERE singleton_id = 1 AND endpoint_url = ? AND account_id = ? AND device_id = ? AND authority_epoch = ?
                    """.trimIndent(),
                    arrayOf(
                        credentialDigest,
                        following,
                        if (required) AUTH_REQUIRED else AUTH_NOT_REQUIRED,
                        profile.endpointUrl,
                        profile.accountId,
                        profile.deviceId,
                        previous,
                    ),
                )
                val changed = database.queryOne("SELECT changes()") { cursor -> cursor.getLong(0) }
                check(changed == 1L) { "Local authorization compare-and-set failed" }
            }
        }
    }

    /**
     * Lets cancellation, ProbeNotVerified, the stale exception and binding exceptions pass through
     * unchanged, and wraps any other Exception. Throwables that are not Exceptions are not caught.
     */
    private inline fun <T> checked(block: () -> T): T = try {
        block()
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: ProbeNotVerified) {
        throw failure
    } catch (failure: BackendAuthorizationLeaseStaleException) {
        throw failure
    } catch (failure: BackendProfileBindingException) {
        throw failure
    } catch (failure: Exception) {
        throw BackendProfileBindingUnknownException(failure)
    }

    /**
     * Owns its digest array; callers must call close, which zeroes it. toString never prints the
     * fields.
     */
    internal class Row(
        val profile: BackendProfileBinding,
        val digest: ByteArray,
        val epoch: BackendAuthorizationEpoch,
        val required: Boolean,
    ) {
        fun close() {
            digest.fill(0)
        }

        override fun toString(): String = "BackendAuthorizationRow([REDACTED])"
    }

    /**
     * Private signal used only to turn a refused probe advance into a null result.
     */
    private class ProbeNotVerified : RuntimeException()

    private companion object {
        const val AUTHORIZATION_TABLE = "raven_backend_authorization"
        /**
         * Size of a SHA-256 digest; it also matches the CHECK on the stored epoch length.
         */
        const val DIGEST_BYTES = 32
        const val AUTH_NOT_REQUIRED = 0
        const val AUTH_REQUIRED = 1
        const val FORMAT_VERSION = 1L
    }
}
