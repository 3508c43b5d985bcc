/*
 * Wraps and unwraps the database key, reports the wrapping's security level and deletes the
 * wrapping key.
 */
package com.taltavex.core.database

interface DatabaseKeyProtector {
    suspend fun securityLevel(): DatabaseWrappingSecurityLevel
    suspend fun wrap(key: SecretDatabaseKey): WrappedDatabaseKey
    suspend fun unwrap(wrapped: WrappedDatabaseKey): SecretDatabaseKey
    suspend fun deleteWrappingKey()
}
