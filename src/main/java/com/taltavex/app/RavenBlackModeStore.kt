/*
 * Stores the BLACK MODE flag as one of two fixed byte texts in an AtomicFile, under one lock
 * shared by every instance. load returns false only when no file exists at all. It throws
 * IOException for an unusable directory, a leftover write, or unknown content. save writes and
 * syncs the bytes, commits them, then reads them back to confirm the value.
 */
package com.taltavex.app

import android.util.AtomicFile
import com.taltavex.core.security.BlackModePersistence
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal class RavenBlackModeStore internal constructor(
    file: File,
    private val finishCommit: (AtomicFile, FileOutputStream) -> Unit = { policy, stream ->
        policy.finishWrite(stream)
    },
) : BlackModePersistence {
    private val policy = AtomicFile(file)

    override fun load(): Boolean = synchronized(storageMonitor) {
        val current = policy.baseFile
        val directory = current.parentFile
        if (directory == null || !directory.isDirectory || !directory.canRead()) {
            throw IOException("BLACK MODE preference directory is unavailable")
        }
        val backup = File(current.path + ".bak")
        val pending = File(current.path + ".new")
        // Nothing was ever saved, so the flag reads as disabled.
        if (!current.exists() && !backup.exists() && !pending.exists()) return false
        // A leftover ".new" file means a write never completed.
        if (pending.exists()) {
            throw IOException("BLACK MODE preference has an incomplete write")
        }
        val value = policy.openRead().use { stream ->
            val buffer = ByteArray(MAX_BYTES + 1)
            var size = 0
            while (size < buffer.size) {
                val read = stream.read(buffer, size, buffer.size - size)
                if (read == -1) break
                // Treating a zero-length read as an error keeps the loop from spinning forever.
                if (read == 0) throw IOException("BLACK MODE preference could not be read")
                size += read
            }
            if (size > MAX_BYTES) {
                throw IOException("BLACK MODE preference is invalid")
            }
            buffer.copyOf(size)
        }
        when {
            value contentEquals ENABLED -> true
            value contentEquals DISABLED -> false
            else -> throw IOException("BLACK MODE preference is invalid")
        }
    }

    override fun save(enabled: Boolean) {
        synchronized(storageMonitor) {
            var stream: FileOutputStream? = null
            try {
                val encoded = if (enabled) ENABLED else DISABLED
                stream = policy.startWrite()
                stream.write(encoded)
                stream.fd.sync()
                finishCommit(policy, stream)
                // After commit the stream is cleared, so the catch block never calls failWrite on
                // a committed file.
                stream = null
                // Rereading checks the stored bytes. A mismatch is caught below and wrapped like
                // any other failure.
                if (load() != enabled) {
                    throw IOException("BLACK MODE preference was not saved")
                }
            } catch (error: Exception) {
                stream?.let { runCatching { policy.failWrite(it) } }
                throw IOException("BLACK MODE preference was not saved", error)
            }
        }
    }

    private companion object {
        /**
         * The lock lives in the companion, so stores for different files still serialize against
         * each other.
         */
        val storageMonitor = Any()
        val ENABLED = "RAVEN_BLACK_MODE_V1\nENABLED\n".encodeToByteArray()
        val DISABLED = "RAVEN_BLACK_MODE_V1\nDISABLED\n".encodeToByteArray()
        val MAX_BYTES = maxOf(ENABLED.size, DISABLED.size)
    }
}
