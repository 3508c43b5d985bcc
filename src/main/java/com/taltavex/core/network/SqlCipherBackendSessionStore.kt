/*
 * Stores the single backend session (endpoint, account, device id and bearer token) in SQLite and
 * keeps it consistent with the pinned backend profile. Each public operation runs inside
 * database.transaction and first builds a State. State holds the pin, the raw session row, the
 * profile BackendProfileBindingPolicy treats as claimed and, only when nothing is claimed, a
 * pending registration reservation. load and clear write the claimed profile as the pin when no
 * pin row exists, and save writes the claimed or requested profile. save and the registration
 * check refuse to run while a device link is pending.
 */
package com.taltavex.core.network

import com.taltavex.core.database.RavenEncryptedDatabase

class SqlCipherBackendSessionStore(
    private val database: RavenEncryptedDatabase,
) : BackendSessionStore {
    /**
     * This property is initialized before the init block below, so the pin table exists by the
     * time state() requires it.
     */
    private val profileBinding = SqlCipherBackendProfileBinding(database)

    init {
        database.execute(
            """
            CREATE TABLE IF NOT EXISTS raven_backend_session (
                singleton_id INTEGER PRIMARY KEY CHECK(singleton_id = 1),
                endpoint_url TEXT NOT NULL,
                account_id TEXT NOT NULL,
                device_id INTEGER NOT NULL,
                bearer_token BLOB NOT NULL,
                format_version INTEGER NOT NULL
            )
            """.trimIndent(),
        )
    }

    override fun load(): BackendSessionConfiguration? = database.transaction {
        state().also {
            if (it.pin == null && it.claimed != null) profileBinding.claim(it.claimed)
            // A claimed profile with no session row makes load throw instead of reporting no
            // session.
            if (it.session == null && it.claimed != null) throw BackendProfileCredentialsMissingException()
        }.session
    }

    override fun save(configuration: BackendSessionConfiguration) {
        val requested = BackendProfileBinding.from(configuration)
        // The copy belongs to this method, and the finally block zeroes it even if authorization
        // or the insert throws.
        val token = configuration.tokenBytesCopy()
        try {
            database.transaction {
                assertNoPendingDeviceLink(database)
                val state = state()
                BackendProfileBindingPolicy.authorizeSave(state.claimed, state.pending, requested)
                if (state.pin == null) {
                    // With no pin, an already claimed profile takes precedence over the requested
                    // one. authorizeSave decides beforehand which combinations may proceed.
                    profileBinding.claim(state.claimed ?: requested)
                }
                // Deleting first lets the insert reuse singleton_id 1, which the CHECK and the
                // primary key require.
                database.execute("DELETE FROM raven_backend_session WHERE singleton_id = 1")
                database.execute(
                    """
                    INSERT INTO raven_backend_session(
                        singleton_id, endpoint_url, account_id, device_id, bearer_token, format_version
                    ) VALUES (1, ?, ?, ?, ?, ?)
                    """.trimIndent(),
                    arrayOf(
                        configuration.endpoint.baseUrl,
                        configuration.accountId,
                        configuration.deviceId,
                        token,
                        FORMAT_VERSION,
                    ),
                )
            }
        } finally {
            // Wipe the token copy once it has been stored.
            token.fill(0)
        }
    }

    override fun clear() = database.transaction {
        val state = state()
        // Pinning before the delete keeps the account binding after the session row is gone.
        if (state.pin == null && state.claimed != null) profileBinding.claim(state.claimed)
        database.execute("DELETE FROM raven_backend_session WHERE singleton_id = 1")
    }

    override fun assertPublicRegistrationAllowed(profile: BackendProfileBinding) = database.transaction {
        assertNoPendingDeviceLink(database)
        val state = state()
        BackendProfileBindingPolicy.authorizeRegistration(state.claimed, state.pending, profile)
    }

    /**
     * The pin and session together determine claimed. Only an unclaimed database is scanned for
     * stray data and a pending reservation.
     */
    private fun state(): State {
        val pin = profileBinding.read()
        val session = try {
            readRawSession()
        } catch (error: BackendProfileBindingException) {
            throw error
        } catch (error: Exception) {
            throw BackendProfileBindingUnknownException(error)
        }
        val sessionBinding = session?.let(BackendProfileBinding::from)
        val claimed = BackendProfileBindingPolicy.claimed(pin, sessionBinding)
        if (claimed == null) {
            // hasSensitiveUnboundData is evaluated as an argument, so every unclaimed state read
            // scans the listed data tables.
            BackendProfileBindingPolicy.requireFreshIfUnclaimed(null, profileBinding.hasSensitiveUnboundData())
        }
        return State(
            pin,
            session,
            claimed,
            if (claimed == null) profileBinding.pendingReservation() else null,
        )
    }

    private fun readRawSession(): BackendSessionConfiguration? {
        check(SqlCipherBackendProfileBinding.tableExists(database, "raven_backend_session"))
        val rows = database.queryList(
            """
            SELECT singleton_id, endpoint_url, account_id, device_id, bearer_token, format_version,
                   (typeof(singleton_id) = 'integer' AND typeof(endpoint_url) = 'text'
                    AND typeof(account_id) = 'text' AND typeof(device_id) = 'integer'
                    AND typeof(bearer_token) = 'blob' AND typeof(format_version) = 'integer')
            FROM raven_backend_session ORDER BY singleton_id LIMIT 2
            """.trimIndent(),
        ) { cursor ->
            check(cursor.getLong(0) == 1L && cursor.getLong(5) == FORMAT_VERSION.toLong() && cursor.getInt(6) == 1) {
                "Unsupported backend-session format"
            }
            // These are the same guards as for the pin: storage classes through the extra column,
            // a format equal to FORMAT_VERSION, and a device id that fits an Int before getInt
            // reads it.
            check(cursor.getLong(3) in 1L..Int.MAX_VALUE.toLong()) { "Unsupported backend-session format" }
            val endpoint = cursor.getString(1)
            val account = cursor.getString(2)
            // The copy of the blob is zeroed in finally whether create succeeds or throws.
            val token = cursor.getBlob(4).copyOf()
            try {
                BackendSessionConfiguration.create(endpoint, account, cursor.getInt(3), token).also { configuration ->
                    check(endpoint == configuration.endpoint.baseUrl && account == configuration.accountId) {
                        "Noncanonical backend-session profile"
                    }
                    BackendProfileBinding.from(configuration)
                }
            } finally {
                token.fill(0)
            }
        }
        // Reading up to two rows exposes a duplicate session instead of quietly taking the first.
        check(rows.size <= 1) { "Ambiguous backend-session rows" }
        return rows.singleOrNull()
    }

    private class State(
        val pin: BackendProfileBinding?,
        val session: BackendSessionConfiguration?,
        val claimed: BackendProfileBinding?,
        val pending: BackendProfileBinding?,
    )

    private companion object {
        /**
         * This value is written into every saved session row and required when one is read back.
         */
        const val FORMAT_VERSION = 1
    }
}
