/*
 * Keeps at most one account-device notice record, bound to the backend profile captured at
 * construction, in a SQLCipher database. Each public call runs on the IO dispatcher inside one
 * transaction. It first confirms that the stored profile row and session still match the captured
 * ones, then reads the record. observe and acknowledge freeze the snapshot and check it against
 * the bound account and device. They then compute the next record from the stored one, replace the
 * row and recheck cancellation before the transaction ends. Any other exception is reported as
 * DEVICE_NOTICE_STORAGE_UNAVAILABLE.
 */
package com.taltavex.core.network

import com.taltavex.core.database.RavenEncryptedDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** SQLCipher-backed account-device notice store. */
class SqlCipherAccountDeviceNoticeStore(
    private val database: RavenEncryptedDatabase,
    private val capturedSession: BackendSessionConfiguration,
) : AccountDeviceNoticeStore {
    override val scope = BackendProfileBinding.from(capturedSession)

    /**
     * load never creates the table, so on a fresh database read finds no table and returns null.
     */
    override suspend fun load() = io { database.transaction { assertCurrent(); read() } }

    override suspend fun observe(snapshot: AccountDevicesSnapshot) = io {
        val frozen = checked(snapshot)
        // The context is taken before the transaction so the check after the write refers to the
        // calling coroutine.
        val context = currentCoroutineContext()
        database.transaction {
            assertCurrent()
            // Only observe creates the table; acknowledge reads it as is.
            createSchema()
            nextAccountDeviceNoticeRecord(read(), frozen).also {
                // If the caller was cancelled, ensureActive throws inside the transaction block
                // after the write, so the call does not return normally.
                write(it); context.ensureActive()
            }
        }
    }

    override suspend fun acknowledge(snapshot: AccountDevicesSnapshot) = io {
        val frozen = checked(snapshot)
        val context = currentCoroutineContext()
        database.transaction {
            assertCurrent()
            acknowledgeAccountDeviceNoticeRecord(read(), frozen).also {
                write(it); context.ensureActive()
            }
        }
    }

    private fun checked(snapshot: AccountDevicesSnapshot): AccountDevicesSnapshot {
        val frozen = freezeAccountDeviceNoticeSnapshot(snapshot)
        // A snapshot for another account or device than the bound profile is rejected before any
        // database access.
        if (frozen.accountId != scope.accountId || frozen.currentDeviceId != scope.deviceId) {
            throw AccountDeviceNoticeException("DEVICE_NOTICE_PROFILE_MISMATCH")
        }; return frozen
    }

    /**
     * Column 4 holds the combined type check of the other columns. format_version must be 1. A
     * missing profile row makes queryOne return null, which counts as a mismatch.
     */
    private fun assertCurrent() = when (
        database.queryOne(
            "SELECT endpoint_url,account_id,device_id,format_version,\n" +
                "  (typeof(endpoint_url)='text' AND typeof(account_id)='text' AND typeof(device_id)='integer' AND typeof(format_version)='integer')\n" +
                "FROM raven_backend_profile WHERE singleton_id=1"
        ) { cursor ->
            cursor.getInt(4) == 1 &&
                cursor.getInt(3) == 1 &&
                cursor.getString(0) == scope.endpointUrl &&
                cursor.getString(1) == scope.accountId &&
                cursor.getLong(2) == scope.deviceId.toLong()
        } ?: false
    ) {
        true -> Unit
        else -> fail("DEVICE_NOTICE_PROFILE_MISMATCH")
    }.also {
        // The profile must match, and the stored session must also be the same as the one captured
        // at construction.
        val current = SqlCipherBackendSessionStore(database).load()
        if (current == null || !current.sameSessionAs(capturedSession)) {
            fail("DEVICE_NOTICE_SESSION_CHANGED")
        }
    }

    private fun createSchema() = database.execute(
        "CREATE TABLE IF NOT EXISTS raven_account_device_notices(\n" +
            "    singleton_id INTEGER PRIMARY KEY CHECK(singleton_id=1), endpoint_url TEXT NOT NULL,\n" +
            "    account_id TEXT NOT NULL, observer_device_id INTEGER NOT NULL,\n" +
            "    state BLOB NOT NULL, format_version INTEGER NOT NULL\n)"
    )

    private fun read(): AccountDeviceNoticeRecord? {
        // The name lookup ignores case. Only a missing object returns null; an index or view with
        // that name fails on the next line.
        val type = database.queryOne(
            "SELECT type FROM sqlite_master WHERE name='raven_account_device_notices' COLLATE NOCASE"
        ) { it.getString(0) } ?: return null
        if (type != "table") fail("DEVICE_NOTICE_STORAGE_INVALID")
        // LIMIT 2 is enough to detect a second row. Each row must pass the type check, have id 1,
        // match the profile with format 1, and hold a state of 1 to 16384 bytes.
        val rows = database.queryList(
            "SELECT singleton_id,endpoint_url,account_id,observer_device_id,length(state),state,format_version,\n" +
                "  (typeof(singleton_id)='integer' AND typeof(endpoint_url)='text' AND typeof(account_id)='text'\n" +
                "   AND typeof(observer_device_id)='integer' AND typeof(state)='blob' AND typeof(format_version)='integer')\n" +
                "FROM raven_account_device_notices ORDER BY singleton_id LIMIT 2"
        ) { cursor ->
            if (cursor.getInt(7) !=
                1 || cursor.getLong(0) != 1L || cursor.getLong(3) != scope.deviceId.toLong() ||
                cursor.getString(1) != scope.endpointUrl || cursor.getString(2) != scope.accountId ||
                cursor.getLong(6) != 1L ||
                cursor.getLong(4) <
                1L || cursor.getLong(4) >= 16 * 1024 + 1
            ) fail("DEVICE_NOTICE_STORAGE_INVALID")
            cursor.getBlob(5).let { blob ->
                try {
                    AccountDeviceNoticeCodec.decode(
                        blob,
                        scope
                    )
                } finally {
                    // The blob copy is zeroed whether decoding succeeds or throws.
                    blob.fill(0)
                }
            }
        }
        // Zero rows gives null and two rows fail, so a stored record is always the single row with
        // id 1.
        if (rows.size > 1) fail("DEVICE_NOTICE_STORAGE_INVALID"); return rows.singleOrNull()
    }

    private fun write(record: AccountDeviceNoticeRecord) {
        val bytes = AccountDeviceNoticeCodec.encode(record, scope)
        try {
            // Delete then insert replaces the single row. Both statements run inside the caller's
            // transaction.
            database.execute("DELETE FROM raven_account_device_notices WHERE singleton_id=1")
            database.execute(
                "INSERT INTO raven_account_device_notices(singleton_id,endpoint_url,account_id,observer_device_id,state,format_version) " +
                    "VALUES(1,?,?,?,?,1)",
                arrayOf(scope.endpointUrl, scope.accountId, scope.deviceId, bytes)
            )
        } finally {
            // The encoded bytes are zeroed even if a statement fails.
            bytes.fill(0)
        }
    }

    private suspend fun <T> io(block: suspend () -> T) = withContext(Dispatchers.IO) {
        try {
            // Cancellation is checked after switching to IO and before any database work begins.
            currentCoroutineContext().ensureActive(); block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: AccountDeviceNoticeException) {
            throw error
        } catch (error: Exception) {
            fail("DEVICE_NOTICE_STORAGE_UNAVAILABLE")
        }
    }

    /**
     * Every storage and profile failure surfaces as an AccountDeviceNoticeException that carries
     * only a code string.
     */
    private fun fail(code: String): Nothing = throw AccountDeviceNoticeException(code)
}
