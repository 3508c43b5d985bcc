/*
 * Closes the encrypted database and suspends until its close call returns.
 */
package com.taltavex.app

import com.taltavex.core.database.RavenEncryptedDatabase

internal suspend fun closeDatabase(database: RavenEncryptedDatabase) {
    database.close()
}
