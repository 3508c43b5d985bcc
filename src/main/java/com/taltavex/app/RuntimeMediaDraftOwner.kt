package com.taltavex.app

import com.taltavex.core.messaging.MediaDraftCacheCleaner
import com.taltavex.core.messaging.MediaDraftCleanup
import com.taltavex.core.messaging.PendingMediaDraftStore
import com.taltavex.core.messaging.SecureAttachment
import kotlin.coroutines.cancellation.CancellationException

/**
 * Owns a profile's pending media-draft store and serializes its handoff, reconciliation,
 * cleanup and closure.
 */
internal class RuntimeMediaDraftOwner {
    private val profile: RuntimeDraftProfileKey?

    @Volatile
    var store: PendingMediaDraftStore
        /**
         * Only handoffTo reassigns it under the monitor; volatile because awaitCacheWork reads it
         * unlocked.
         */
        private set
    private var closing = false
    private var reconciling = false
    private var retired = false

    constructor(profile: RuntimeDraftProfileKey?) {
        this.profile = profile
        store = PendingMediaDraftStore()
    }

    /**
     * Moves this owner's drafts into [replacement], closing the replacement's previous store,
     * and retires this owner.
     *
     * Refused when either owner is busy or retired, or when the profiles differ.
     */
    fun handoffTo(replacement: RuntimeMediaDraftOwner): Boolean {
        val retiredStore: PendingMediaDraftStore
        // One monitor shared by every owner, so both owners' flags are checked and changed
        // atomically with no lock ordering between two locks.
        synchronized(monitor) {
            if (replacement === this || retired || closing || reconciling) return false
            if (replacement.retired || replacement.closing || replacement.reconciling) return false
            // An owner without a profile can never hand off, even to another owner without a
            // profile.
            if (profile == null || profile != replacement.profile) return false
            retiredStore = replacement.store
            retiredStore.retireUi()
            // This owner is now retired, so its own close() returns early and never closes the
            // store it handed over.
            replacement.store = store.handoff()
            retired = true
        }
        // Runs outside the shared monitor so closing the old store doesn't block other owners.
        retiredStore.close()
        return true
    }

    /**
     * Retires this owner but transfers its vault handle to a new owner for the same profile.
     *
     * Returns null when this owner is busy, retired or has no profile, or when the handoff is refused.
     */
    fun retainForRecovery(): RuntimeMediaDraftOwner? {
        val replacement = synchronized(monitor) {
            if (retired || closing || reconciling) return null
            val localProfile = profile ?: return null
            RuntimeMediaDraftOwner(localProfile)
        }
        return if (handoffTo(replacement)) {
            replacement
        } else {
            // The refused replacement still holds its own fresh store, which must be released.
            replacement.close()
            null
        }
    }

    /** Marks the owner as closing and retires the store's UI. */
    fun retireUi() {
        synchronized(monitor) {
            if (retired) return
            closing = true
            store.retireUi()
        }
    }

    /** Pending file ids to protect from maintenance, or null once the owner is closing. */
    fun maintenanceProtection(): Set<String>? =
        synchronized(monitor) { if (retired || closing) null else store.allPendingFileIds() }

    /** Suspends until the store reports that cache cleanup is needed. */
    suspend fun awaitCacheWork(): Boolean = store.awaitCacheCleanupNeeded()

    /** Reconciles the cache against this owner's removed files and acknowledges the cleaned ones. */
    suspend fun maintainCache(cleaner: MediaDraftCacheCleaner): MediaDraftCleanup =
        cleaner.reconcileOwned(
            protectedIds = ::maintenanceProtection,
            removedDraftIds = {
                synchronized(monitor) {
                    // Rechecked on every callback: once the owner starts closing, nothing is
                    // tracked and acknowledgements are dropped.
                    if (retired || closing) emptySet() else store.removedFileIds()
                }
            },
            acknowledgeRemoved = { confirmed ->
                synchronized(monitor) {
                    if (!retired && !closing) store.acknowledgeCleanup(confirmed)
                }
            },
        )

    /**
     * Purges the account's pending files and idempotently closes the vault.
     *
     * The vault is closed even when cleanup fails; the failure is rethrown.
     */
    suspend fun cleanupAfterDrain(cleaner: MediaDraftCacheCleaner) {
        val owned = synchronized(monitor) {
            // Only retirement stops this; an owner already closing through retireUi still gets its
            // files purged.
            if (retired) return
            closing = true
            store.retireUi()
            store
        }
        try {
            cleaner.cleanup(owned.allPendingFileIds())
        } catch (error: Throwable) {
            close()
            throw error
        }
        close()
    }

    /**
     * Runs startup reconciliation for this owner's store.
     *
     * Drafts that [exactOutgoingCommit] reports as committed are acknowledged; a failing check
     * counts as not committed. Removed files are then cleaned and acknowledged before the cleaner
     * reconciles the cache against all pending files.
     */
    suspend fun reconcileBeforeReady(
        cleaner: MediaDraftCacheCleaner,
        exactOutgoingCommit: suspend (String, SecureAttachment) -> Boolean = { _, _ -> false },
    ) {
        val owned = synchronized(monitor) {
            if (retired || closing || reconciling) return
            reconciling = true
            store
        }
        try {
            owned.selectedDrafts().forEach { draft ->
                val committed = try {
                    exactOutgoingCommit(draft.conversationId, draft.attachment)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    false
                }
                if (committed) owned.acknowledgeCommitted(draft)
            }
            val removed = cleaner.cleanup(owned.removedFileIds())
            // Referenced files are acknowledged too, so they stop being tracked as removed.
            owned.acknowledgeCleanup(removed.deleted + removed.referenced)
            cleaner.reconcileBeforeReady(owned::allPendingFileIds, 128, 32)
        } catch (error: Throwable) {
            // Cleared on both paths; while set, handoffs, recovery and another reconciliation are
            // refused.
            synchronized(monitor) { reconciling = false }
            throw error
        }
        synchronized(monitor) { reconciling = false }
    }

    /**
     * Idempotent; marking it retired makes later handoffs, cleanup and reconciliation return
     * early.
     */
    fun close() {
        val owned = synchronized(monitor) {
            if (retired) return
            closing = true
            retired = true
            store.retireUi()
            store
        }
        owned.close()
    }

    companion object {
        /** Shared by all owners so handoff, reconciliation and closure are serialized. */
        private val monitor = Any()
    }
}
