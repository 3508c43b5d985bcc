/*
 * Blocks session saves and registration while a device link is pending. Any row in
 * raven_pending_device_link, or a null EXISTS result, throws, and a missing table passes.
 */
@file:JvmName("SqlCipherDeviceLinkStoreKt")

package com.taltavex.core.network

import com.taltavex.core.database.RavenEncryptedDatabase

internal fun assertNoPendingDeviceLink(database: RavenEncryptedDatabase) {
    if (
        SqlCipherBackendProfileBinding.tableExists(database, "raven_pending_device_link") &&
        database.queryOne("SELECT EXISTS(SELECT 1 FROM raven_pending_device_link LIMIT 1)") {
            it.getInt(0) != 0
        } != false
    ) {
        throw IllegalStateException("A device link is pending")
    }
}
