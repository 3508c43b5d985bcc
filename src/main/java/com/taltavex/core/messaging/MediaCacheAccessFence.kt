/*
 * Serializes access to cached media files by ID: each ID in use gets a shared Entry with a
 * coroutine Mutex and a user count, created on first use and dropped when the last user leaves.
 * Reads and writes share that mutex, so each file has one holder at a time. Publication pins,
 * counted under the same monitor, block only tryWrite and withCleanupWrite.
 */
package com.taltavex.core.messaging

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.Closeable

class MediaCacheAccessFence(
        private val maxEntries: Int = 512,
        private val maxPublicationPins: Int = 64
) {
    private val monitor = Any()
    private val entries = mutableMapOf<String, Entry>()
    /**
     * A key is present only while at least one pin's token remains, because empty sets are
     * removed.
     */
    private val pinned = mutableMapOf<String, MutableSet<Any>>()
    /**
     * Open pins across all files; with the default cap of 64, a 65th pin throws
     * MediaCacheBusyException.
     */
    private var publicationPins = 0

    init {
        require(maxEntries in 1..512)
        require(maxPublicationPins in 1..64)
    }

    fun pinPublication(fileId: String): PublicationPin =
            synchronized(monitor) {
                require(ID.matches(fileId))
                if (publicationPins >= maxPublicationPins) throw MediaCacheBusyException()
                // A fresh token lets one ID hold several pins, each closed separately.
                val token = Any()
                pinned.getOrPut(fileId, ::mutableSetOf).add(token)
                publicationPins += 1
                PublicationPin {
                    synchronized(monitor) {
                        val tokens = checkNotNull(pinned[fileId])
                        check(tokens.remove(token))
                        publicationPins -= 1
                        if (tokens.isEmpty()) pinned.remove(fileId)
                    }
                }
            }

    internal fun isPublicationPinned(fileId: String): Boolean =
            synchronized(monitor) { pinned[fileId]?.isNotEmpty() == true }

    suspend fun <T> tryWrite(
            fileId: String,
            write: suspend () -> T
    ): WriteAttempt<T> {
        val entry = retain(fileId) ?: return WriteAttempt.Busy
        val owner = Any()
        var locked = false
        try {
            // Never waits: any current holder, reader or writer, yields Busy.
            locked = entry.mutex.tryLock(owner)
            if (!locked) return WriteAttempt.Busy
            // A file pinned for publication must not be rewritten.
            if (synchronized(monitor) { pinned[fileId]?.isNotEmpty() == true }) {
                return WriteAttempt.Busy
            }
            return WriteAttempt.Completed(write())
        } finally {
            // Unlock only if acquired, but release still runs, returning the count that retain
            // added.
            if (locked) entry.mutex.unlock(owner)
            release(fileId, entry)
        }
    }

    fun tryAcquireReadLease(fileId: String): ReadLease? {
        val entry = retain(fileId) ?: return null
        val owner = Any()
        if (!entry.mutex.tryLock(owner)) {
            release(fileId, entry)
            return null
        }
        // The mutex stays held until close, so an unclosed lease keeps the ID locked and tracked.
        return ReadLease {
            entry.mutex.unlock(owner)
            release(fileId, entry)
        }
    }

    suspend fun tryRead(fileId: String, read: suspend () -> Boolean): Boolean {
        val entry = retain(fileId) ?: return false
        val owner = Any()
        var locked = false
        try {
            locked = entry.mutex.tryLock(owner)
            if (!locked) return false
            return read()
        } finally {
            if (locked) entry.mutex.unlock(owner)
            release(fileId, entry)
        }
    }

    suspend fun <T> withWrite(
            fileId: String,
            write: suspend () -> T
    ): T {
        val entry = retain(fileId) ?: throw MediaCacheBusyException()
        try {
            // Suspends until the mutex is free, and a full entry table throws instead of returning
            // Busy.
            entry.mutex.withLock { return write() }
        } finally {
            release(fileId, entry)
        }
    }

    // Like withWrite, but refuses to run while the file is pinned for publication.
    suspend fun <T> withCleanupWrite(
            fileId: String,
            write: suspend () -> T
    ): T = withWrite(fileId) {
        if (synchronized(monitor) { pinned[fileId]?.isNotEmpty() == true }) {
            throw MediaCacheBusyException()
        }
        write()
    }

    // Returns null when the table of tracked entries is full.
    private fun retain(fileId: String): Entry? = synchronized(monitor) {
        // A malformed ID throws IllegalArgumentException before any state changes.
        require(ID.matches(fileId)) { "Invalid media cache file ID" }
        val entry = entries[fileId] ?: run {
            // Only new IDs count against the cap: with 512 IDs in use, a 513th distinct ID gets
            // null while tracked ones still succeed.
            if (entries.size >= maxEntries) return null
            Entry().also { entries[fileId] = it }
        }
        entry.users += 1
        entry
    }

    private fun release(fileId: String, entry: Entry) = synchronized(monitor) {
        // A release without a matching retain, or a double release, fails here.
        check(entries[fileId] === entry && entry.users > 0)
        entry.users -= 1
        if (entry.users == 0) entries.remove(fileId)
    }

    private class Entry {
        val mutex = Mutex()
        var users = 0
    }

    class ReadLease(private val release: () -> Unit) : Closeable {
        private var closed = false

        /**
         * The closed flag makes close idempotent, so release runs at most once, even when called
         * concurrently.
         */
        @Synchronized
        override fun close() {
            if (!closed) {
                closed = true
                release()
            }
        }
    }

    class PublicationPin(private val release: () -> Unit) : AutoCloseable {
        private var closed = false

        @Synchronized
        override fun close() {
            if (!closed) {
                closed = true
                release()
            }
        }
    }

    /**
     * Busy covers a full entry table, a held mutex and a publication pin alike.
     */
    sealed interface WriteAttempt<out T> {
        data class Completed<out T>(val value: T) : WriteAttempt<T>
        data object Busy : WriteAttempt<Nothing>
    }

    private companion object {
        /**
         * IDs must be exactly 32 lowercase hexadecimal characters.
         */
        val ID = Regex("[0-9a-f]{32}")
    }
}
