/*
 * Loads the database key by unwrapping the stored wrapped copy, or makes a random key and wraps
 * and stores it when none exists. One mutex serializes loading, creation and destruction.
 */
package com.taltavex.core.database

import java.security.SecureRandom
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DatabaseKeyManager(
    private val protector: DatabaseKeyProtector,
    private val storage: WrappedDatabaseKeyStorage,
    private val secureRandom: SecureRandom = SecureRandom(),
) {
    private val mutex = Mutex()

    suspend fun loadOrCreate(allowCreate: Boolean = true): SecretDatabaseKey = mutex.withLock {
        val existing = storage.read()
        if (existing != null) return@withLock protector.unwrap(existing)
        if (!allowCreate) throw DatabaseKeyUnavailableException("The wrapped RAVEN database key is missing for retained encrypted data")
        SecretDatabaseKey.random(secureRandom).use { key ->
            val wrapped = protector.wrap(key)
            // Storing the wrapped key before returning means later calls unwrap this key instead
            // of creating another.
            storage.write(wrapped)
            // The caller gets a separate key built from copied bytes, not the key owned by the use
            // block.
            key.useCopy { SecretDatabaseKey.fromBytes(it) }
        }
    }

    suspend fun wrappingSecurityLevel(): DatabaseWrappingSecurityLevel = protector.securityLevel()

    suspend fun destroy() = mutex.withLock {
        storage.delete()
        protector.deleteWrappingKey()
    }
}
