/*
 * Keeps a single traversal checkpoint in memory behind one lock. A caller claims it, then moves
 * the cursor only through compareAndSet with the checkpoint it last got back.
 */
package com.taltavex.core.network

class InMemoryIncomingCiphertextTraversalStore : IncomingCiphertextTraversalStore {
    private val lock = Any()
    private var checkpoint: IncomingCiphertextTraversalCheckpoint? = null

    override suspend fun claim(ownerId: String): IncomingCiphertextTraversalCheckpoint {
        synchronized(lock) {
            ownerId.requireIncomingTraversalOwner()
            val current = checkpoint
            // A repeat claim by the current owner returns the stored checkpoint and does not raise
            // the revision.
            if (current?.ownerId == ownerId) return current
            // A new owner keeps the cursor but gets a higher revision, so the previous owner's
            // copy no longer matches.
            return IncomingCiphertextTraversalCheckpoint(
                ownerId = ownerId,
                revision = (current?.revision ?: 0L).nextIncomingTraversalRevision(),
                cursor = current?.cursor,
            ).also { checkpoint = it }
        }
    }

    override suspend fun loadOwned(ownerId: String): IncomingCiphertextTraversalCheckpoint? {
        synchronized(lock) {
            ownerId.requireIncomingTraversalOwner()
            return checkpoint?.takeIf { it.ownerId == ownerId }
        }
    }

    override suspend fun compareAndSet(
        expected: IncomingCiphertextTraversalCheckpoint,
        cursor: String?,
    ): IncomingCiphertextTraversalCheckpoint? {
        synchronized(lock) {
            cursor?.requireIncomingCiphertextPageCursor()
            // Data class equality compares owner, revision and cursor, so any stale or foreign
            // copy gets null.
            if (checkpoint != expected) return null
            return expected.copy(revision = expected.revision.nextIncomingTraversalRevision(), cursor = cursor)
                .also { checkpoint = it }
        }
    }
}
