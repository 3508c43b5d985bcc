/*
 * Persists one wrapped database key record under the app's no-backup files directory, using
 * AtomicFile so a crash leaves either the old or the new file. The record is a fixed binary
 * layout: magic, version, IV length, IV, ciphertext length and ciphertext. Read, write and delete
 * share one lock, so they never interleave within this instance. Each write is serialized in
 * memory, synced to disk, committed, then read back and compared byte for byte. Any read or write
 * failure surfaces as DatabaseKeyUnavailableException.
 */
package com.taltavex.core.database

import android.content.Context
import android.util.AtomicFile
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal class NoBackupWrappedDatabaseKeyStorage(
    context: Context,
) : WrappedDatabaseKeyStorage {
    /**
     * Android excludes noBackupFilesDir from automatic backup, so the wrapped key is not copied
     * off the device by backup.
     */
    private val directory = File(context.noBackupFilesDir, DIRECTORY_NAME)
    private val atomicFile = AtomicFile(File(directory, FILE_NAME))
    /**
     * These are plain monitor locks, so a blocked caller blocks its thread rather than suspending.
     */
    private val lock = Any()

    override suspend fun read(): WrappedDatabaseKey? = synchronized(lock) {
        if (!atomicFile.baseFile.exists()) {
            // AtomicFile writes to ".new" and keeps the prior file as ".bak", so these sibling
            // names reveal an interrupted or in-progress commit.
            val incomplete = File(atomicFile.baseFile.path + ".new")
            val backup = File(atomicFile.baseFile.path + ".bak")
            // With a backup present, AtomicFile restores it on openRead.
            if (!backup.exists()) {
                // A leftover ".new" with no base or backup means a write never finished; throwing
                // stops callers from treating this as "no key yet".
                if (incomplete.exists()) {
                    throw DatabaseKeyUnavailableException("RAVEN wrapped database key storage contains an incomplete write")
                }
                return@synchronized null
            }
        }
        try {
            DataInputStream(BufferedInputStream(atomicFile.openRead(), 8_192)).use { input ->
                require(input.readInt() == MAGIC) { "Invalid RAVEN wrapped-key file header" }
                val version = input.readInt()
                val ivLength = input.readInt()
                // Lengths are bounded before allocation, so a corrupt length such as 1,000,000 is
                // rejected instead of allocating a huge array.
                require(ivLength in MIN_IV_BYTES..MAX_IV_BYTES) { "Invalid wrapped-key IV length" }
                val iv = ByteArray(ivLength)
                input.readFully(iv)
                val ciphertextLength = input.readInt()
                require(ciphertextLength in MIN_CIPHERTEXT_BYTES..MAX_CIPHERTEXT_BYTES) {
                    "Invalid wrapped-key ciphertext length"
                }
                val ciphertext = ByteArray(ciphertextLength)
                input.readFully(ciphertext)
                // A valid record must end exactly after the ciphertext.
                require(input.read() == -1) { "Unexpected trailing wrapped-key data" }
                WrappedDatabaseKey(version, iv, ciphertext)
            }
        } catch (exception: Exception) {
            // Also catches the IllegalArgumentException from each require and any EOFException, so
            // every malformed file yields the same exception type.
            throw DatabaseKeyUnavailableException("RAVEN wrapped database key storage is corrupt or unreadable", exception)
        }
    }

    override suspend fun write(wrapped: WrappedDatabaseKey) = synchronized(lock) {
        // Writes use the same bounds as read, so a record accepted here can be parsed back.
        require(wrapped.iv.size in MIN_IV_BYTES..MAX_IV_BYTES)
        require(wrapped.ciphertext.size in MIN_CIPHERTEXT_BYTES..MAX_CIPHERTEXT_BYTES)
        // The isDirectory check covers another process creating the directory between the exists
        // and mkdirs calls.
        if (!directory.exists() && !directory.mkdirs() && !directory.isDirectory) {
            throw DatabaseKeyUnavailableException("Unable to create RAVEN no-backup key directory")
        }
        // The full record is built in memory first so verifyCommittedRecord can compare the exact
        // bytes on disk.
        val expectedRecord = ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { data ->
                data.writeInt(MAGIC)
                data.writeInt(wrapped.version)
                data.writeInt(wrapped.iv.size)
                data.write(wrapped.iv)
                data.writeInt(wrapped.ciphertext.size)
                data.write(wrapped.ciphertext)
            }
        }.toByteArray()
        var output: FileOutputStream? = null
        try {
            output = atomicFile.startWrite()
            output.write(expectedRecord)
            output.flush()
            // Forces the bytes to storage before finishWrite renames the file into place.
            output.fd.sync()
            atomicFile.finishWrite(output)
            verifyCommittedRecord(expectedRecord)
        } catch (exception: Exception) {
            output?.let { partial ->
                try {
                    atomicFile.failWrite(partial)
                } catch (cleanupError: Exception) {
                    exception.addSuppressed(cleanupError)
                }
            }
            throw DatabaseKeyUnavailableException("Unable to persist the wrapped RAVEN database key", exception)
        }
    }

    /**
     * Accepts the commit only if the base file has the expected length, no ".new" or ".bak"
     * remains, and its bytes equal the expected record with nothing after them.
     */
    private fun verifyCommittedRecord(expected: ByteArray) {
        val base = atomicFile.baseFile
        val incomplete = File(base.path + ".new")
        val backup = File(base.path + ".bak")
        if (!base.isFile || base.length() != expected.size.toLong() || incomplete.exists() || backup.exists()) {
            throw IOException("The wrapped database key write was not committed")
        }
        DataInputStream(atomicFile.openRead()).use { input: DataInputStream ->
            val persisted = ByteArray(expected.size)
            input.readFully(persisted)
            if (input.read() != -1 || !persisted.contentEquals(expected)) {
                throw IOException("The committed wrapped database key does not match the written record")
            }
        }
    }

    override suspend fun delete() = synchronized(lock) {
        // AtomicFile.delete removes the base file and its backup.
        atomicFile.delete()
        // File.delete only removes an empty directory, so foreign files leave the directory in
        // place.
        if (directory.exists()) directory.delete()
    }

    private companion object {
        const val MAGIC = 0x52564b31
        const val DIRECTORY_NAME = "raven-secure"
        const val FILE_NAME = "wrapped-db-key-v1.bin"
        const val MIN_IV_BYTES = 12
        const val MAX_IV_BYTES = 16
        const val MIN_CIPHERTEXT_BYTES = 32
        const val MAX_CIPHERTEXT_BYTES = 128
    }
}
