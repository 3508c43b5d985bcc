package com.taltavex.core.database

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Per-store open lock, keyed by storage identity.
 * The lock is reference-counted so an ordinary close does not discard a mutex that another open may be waiting to own.
 */
object DatabaseOpenCoordinator {
    private val monitor = Any()
    private val entries = LinkedHashMap<String, Entry>()

    suspend fun <T> withOpenLock(storageIdentity: String, operation: suspend () -> T): T {
        require(storageIdentity.isNotBlank())
        val entry = synchronized(monitor) {
            // The count rises before waiting on the mutex, so the holder's exit cannot remove an
            // entry a waiter is queued on.
            entries.getOrPut(storageIdentity) { Entry() }.apply { references += 1 }
        }
        try {
            return entry.mutex.withLock { operation() }
        } finally {
            synchronized(monitor) {
                check(entries[storageIdentity] === entry && entry.references > 0)
                entry.references -= 1
                // The entry is dropped once nobody holds or awaits it, so the map only keeps
                // stores in use.
                if (entry.references == 0) entries.remove(storageIdentity)
            }
        }
    }

    private class Entry(
        val mutex: Mutex = Mutex(),
        var references: Int = 0,
    )
}
