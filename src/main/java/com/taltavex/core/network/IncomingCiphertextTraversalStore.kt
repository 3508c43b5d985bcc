/*
 * Keeps one traversal checkpoint per owner, and compareAndSet advances the cursor only against an
 * expected checkpoint, which may return null.
 */
package com.taltavex.core.network

interface IncomingCiphertextTraversalStore {
    suspend fun loadOwned(ownerId: String): IncomingCiphertextTraversalCheckpoint?
    suspend fun claim(ownerId: String): IncomingCiphertextTraversalCheckpoint
    suspend fun compareAndSet(
        expected: IncomingCiphertextTraversalCheckpoint,
        cursor: String?,
    ): IncomingCiphertextTraversalCheckpoint?
}
