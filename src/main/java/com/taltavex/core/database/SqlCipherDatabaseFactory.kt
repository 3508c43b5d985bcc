/*
 * Opens the encrypted SQLCipher database while holding the open lock from DatabaseOpenCoordinator.
 * Each open loads the native runtime and makes sure the database directory exists. It then asks
 * the key manager for a key, allowing a new key only when no database files are left on disk. The
 * passphrase copy from that key opens the file, and the key is closed whether or not the open
 * succeeds. Every failure is rethrown as EncryptedDatabaseOpenException, tagged with the stage
 * that failed.
 */
package com.taltavex.core.database

import android.content.Context
import net.zetetic.database.sqlcipher.SQLiteConnection
import net.zetetic.database.sqlcipher.SQLiteDatabase
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook
import java.io.File

/**
 * Opens the RAVEN encrypted SQLCipher database with a key from [DatabaseKeyManager].
 */
class SqlCipherDatabaseFactory(
    context: Context,
    private val keyManager: DatabaseKeyManager,
    databaseName: String = DATABASE_NAME,
) {
    private val databaseFile = context.getDatabasePath(databaseName)
    private val keyStorageDirectory = context.noBackupFilesDir

    suspend fun open(): RavenEncryptedDatabase {
        // The lock is keyed by the canonical path of the no-backup directory, not by the database
        // file path.
        return DatabaseOpenCoordinator.withOpenLock(keyStorageDirectory.canonicalPath) {
            openWithKeyOwnership()
        }
    }

    private suspend fun openWithKeyOwnership(): RavenEncryptedDatabase {
        SqlCipherRuntime.initialize()
        ensureDatabaseDirectory()
        // A new key may only be created while no database files are left behind.
        val canCreateKey = !hasRetainedDatabaseFiles()
        // For example, if only "raven-secure.db-wal" is left on disk, canCreateKey is false.
        val key = keyManager.loadOrCreate(canCreateKey)
        try {
            val database = try {
                key.useCopy { passphrase ->
                    SQLiteDatabase.openOrCreateDatabase(
                        databaseFile,
                        passphrase,
                        null,
                        null,
                        SQLCIPHER_HOOK,
                    )
                }
            } catch (error: Exception) {
                // Any exception from the open is wrapped with the OPEN stage, and the original
                // error is kept as the cause.
                throw EncryptedDatabaseOpenException(
                    stage = EncryptedDatabaseOpenStage.OPEN,
                    message = "Unable to open the RAVEN encrypted database",
                    cause = error,
                )
            }
            return RavenEncryptedDatabase(database)
        } finally {
            // The finally block closes the key on both the return path and the throw path.
            key.close()
        }
    }

    /**
     * The empty suffix checks the main database file, and the other suffixes check the journal,
     * WAL and shared-memory files next to it.
     */
    private fun hasRetainedDatabaseFiles(): Boolean = sequenceOf("", "-journal", "-wal", "-shm").any { suffix ->
        File(databaseFile.path + suffix).exists()
    }

    private fun ensureDatabaseDirectory() {
        val directory = databaseFile.parentFile
            ?: throw EncryptedDatabaseOpenException(
                stage = EncryptedDatabaseOpenStage.DIRECTORY,
                message = "RAVEN encrypted database path has no parent directory",
            )
        try {
            // The last isDirectory check lets this pass when mkdirs fails because the directory
            // appeared after the exists check.
            if (!directory.exists() && !directory.mkdirs() && !directory.isDirectory) {
                throw EncryptedDatabaseOpenException(
                    stage = EncryptedDatabaseOpenStage.DIRECTORY,
                    message = "Unable to create the RAVEN encrypted database directory",
                )
            }
        } catch (error: EncryptedDatabaseOpenException) {
            // This rethrows the exception unchanged, so it is not wrapped again by the generic
            // handler below.
            throw error
        } catch (error: Exception) {
            throw EncryptedDatabaseOpenException(
                stage = EncryptedDatabaseOpenStage.DIRECTORY,
                message = "Unable to prepare the RAVEN encrypted database directory",
                cause = error,
            )
        }
    }

    private companion object {
        @Deprecated("DATABASE_NAME is deprecated")
        const val DATABASE_NAME = "raven-secure.db"

        /**
         * preKey runs on a connection before the key is applied and turns on
         * cipher_memory_security.
         */
        val SQLCIPHER_HOOK = object : SQLiteDatabaseHook {
            override fun preKey(connection: SQLiteConnection) {
                connection.execute(
                    "PRAGMA cipher_memory_security = ON;",
                    null,
                    null,
                )
            }

            override fun postKey(connection: SQLiteConnection) = Unit
        }
    }
}
