/*
 * Suspending persistence for one wrapped key, whose read may return null.
 */
package com.taltavex.core.database

interface WrappedDatabaseKeyStorage {
    suspend fun read(): WrappedDatabaseKey?
    suspend fun write(wrapped: WrappedDatabaseKey)
    suspend fun delete()
}
