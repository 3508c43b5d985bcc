/*
 * Wraps SqlCipherDeviceEnrollmentStateStore so that enrollment state is read or written only for
 * one expected backend binding. Each load and save runs in a database transaction. It first checks
 * the database's pinned profile, then reads the owner row of a one-row scope table, then asks
 * DeviceEnrollmentScopePolicy to authorize that owner against the stored state. The first
 * non-empty save records the expected binding as the owner.
 */
package com.taltavex.core.network

import com.taltavex.core.database.RavenEncryptedDatabase

class ScopedDeviceEnrollmentStateStore(
    private val database: RavenEncryptedDatabase,
    private val expected: BackendProfileBinding,
) : DeviceEnrollmentStateStore {
    private val delegate = SqlCipherDeviceEnrollmentStateStore(database)

    /**
     * The CHECK on singleton_id=1 lets the scope table hold at most one row, and device_id must be
     * positive.
     */
    init {
        database.execute(
            """
            CREATE TABLE IF NOT EXISTS raven_device_enrollment_scope (
                singleton_id INTEGER PRIMARY KEY CHECK(singleton_id=1),
                endpoint_url TEXT NOT NULL,
                account_id TEXT NOT NULL,
                device_id INTEGER NOT NULL CHECK(device_id>0),
                format_version INTEGER NOT NULL
            )
            """.trimIndent(),
        )
    }

    override fun load(): DeviceEnrollmentLocalState = database.transaction {
        checkProfile()
        // Authorization runs after the delegate reads the state, so a state held by another owner
        // throws instead of being returned.
        delegate.load().also { state ->
            DeviceEnrollmentScopePolicy.authorize(owner(), expected, state)
        }
    }

    override fun save(state: DeviceEnrollmentLocalState) = database.transaction {
        checkProfile()
        val owner = owner()
        // The state already stored is authorized before it is overwritten, so a store owned by
        // another binding throws before anything is written.
        DeviceEnrollmentScopePolicy.authorize(owner, expected, delegate.load())
        // An Active state must carry the expected device id as a string and a non-null server
        // receipt, or this throws IllegalArgumentException.
        require(state !is DeviceEnrollmentLocalState.Active || state.deviceId.value == expected.deviceId.toString() && state.serverReceipt != null)
        // The owner row is written only once, on the first non-empty save, with format_version 1;
        // saving Empty while there is no owner leaves the scope table empty.
        if (owner == null && state !is DeviceEnrollmentLocalState.Empty) {
            database.execute(
                """
                INSERT INTO raven_device_enrollment_scope(singleton_id,endpoint_url,account_id,device_id,format_version)
                VALUES(1,?,?,?,1)
                """.trimIndent(),
                arrayOf(expected.endpointUrl, expected.accountId, expected.deviceId),
            )
        }
        delegate.save(state)
    }

    /**
     * Clearing goes through save, so it needs the same profile and owner checks, and it keeps the
     * scope row.
     */
    override fun clear() = save(DeviceEnrollmentLocalState.Empty)

    private fun checkProfile() {
        // Throws DeviceEnrollmentScopeException when the pinned profile is missing or differs from
        // the expected binding.
        if (SqlCipherBackendProfileBinding.readPin(database) != expected) throw DeviceEnrollmentScopeException()
    }

    private fun owner(): BackendProfileBinding? {
        // LIMIT 2 fetches a second row if one exists, so the size check below can reject it rather
        // than silently picking one.
        val rows = database.queryList(
            """
            SELECT singleton_id,endpoint_url,account_id,device_id,format_version,
                   (typeof(singleton_id)='integer' AND typeof(endpoint_url)='text'
                    AND typeof(account_id)='text' AND typeof(device_id)='integer' AND typeof(format_version)='integer')
            FROM raven_device_enrollment_scope ORDER BY singleton_id LIMIT 2
            """.trimIndent(),
        ) { cursor ->
            // The last column is the column-type check; the device id must fit a positive Int.
            check(cursor.getLong(0) == 1L &&
                cursor.getLong(4) == 1L &&
                cursor.getInt(5) == 1 &&
                cursor.getLong(3) in 1L..Int.MAX_VALUE.toLong()
            )
            val endpoint = cursor.getString(1)
            val account = cursor.getString(2)
            val binding = BackendProfileBinding.create(endpoint!!, account!!, cursor.getInt(3))
            // The stored strings must come back unchanged from BackendProfileBinding.create, or
            // the check throws IllegalStateException.
            check(binding.endpointUrl == endpoint && binding.accountId == account)
            binding
        }
        check(rows.size <= 1)
        return rows.singleOrNull()
    }
}
