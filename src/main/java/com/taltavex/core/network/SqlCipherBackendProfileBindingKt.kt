/*
 * Gates outgoing traffic on the stored profile pin. When the pin table exists, its row (or null)
 * and the local account id go to authorizeOutgoing, and unexpected failures are wrapped as
 * BackendProfileBindingUnknownException.
 */
@file:JvmName("SqlCipherBackendProfileBindingKt")

package com.taltavex.core.network

import com.taltavex.core.database.RavenEncryptedDatabase

internal fun assertSqlCipherOutgoingProfileBinding(
    database: RavenEncryptedDatabase,
    localAccountId: String,
) {
    try {
        if (!SqlCipherBackendProfileBinding.tableExists(database, "raven_backend_profile")) return
        BackendProfileBindingPolicy.authorizeOutgoing(SqlCipherBackendProfileBinding.readPin(database), localAccountId)
    } catch (error: BackendProfileBindingException) {
        throw error
    } catch (error: Exception) {
        throw BackendProfileBindingUnknownException(error)
    }
}
