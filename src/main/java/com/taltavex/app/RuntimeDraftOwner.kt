/*
 * Holds a chat draft store for an optional profile key. It can move that store to another owner
 * with an equal key, which closes this owner but not the moved store. Every instance locks one
 * shared monitor.
 */
package com.taltavex.app

import com.taltavex.core.messaging.ChatDraftStore

internal class RuntimeDraftOwner(
    private val profile: RuntimeDraftProfileKey?,
) : AutoCloseable {
    private var closed = false

    @Volatile
    var store: ChatDraftStore = ChatDraftStore()
        private set

    fun handoffTo(replacement: RuntimeDraftOwner): Boolean = synchronized(monitor) {
        // Handoff is refused to itself, when either owner is closed, when there is no profile, or
        // across different profiles.
        if (replacement === this || closed || replacement.closed || profile == null ||
            profile != replacement.profile
        ) {
            false
        } else {
            replacement.store.close()
            replacement.store = store.handoff()
            closed = true
            true
        }
    }

    fun retainForRecovery(): RuntimeDraftOwner? = synchronized(monitor) {
        if (closed || profile == null) {
            null
        } else {
            // A fresh owner with the same non-null key always accepts this handoff.
            RuntimeDraftOwner(profile).also { check(handoffTo(it)) }
        }
    }

    override fun close() {
        synchronized(monitor) {
            if (!closed) {
                closed = true
                store.close()
            }
        }
    }

    companion object {
        // Shared by all owners so a handoff locks both sides at once.
        private val monitor = Any()
    }
}
