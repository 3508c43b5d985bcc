/*
 * Tracks one media draft per conversation through the phases IDLE, PREPARING, SELECTED and
 * SENDING, with every mutation made under a lock on one Shared object that store instances can
 * pass on through handoff. Callers open a UiHandle per conversation, and that handle starts
 * preparation or sending. The Preparation or Sending token it returns is stored as the slot's
 * claim, and completion callbacks act only while that token still holds the claim. Removed
 * attachments sit in a trash map of fileId to byte size until acknowledgeCleanup, and a conflated
 * channel wakes whatever waits to clean the cache. Every change republishes
 * retainedConversationIds, and close wipes all state and closes the channel.
 */
package com.taltavex.core.messaging

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PendingMediaDraftStore private constructor(
    private val shared: Shared,
) {
    /**
     * maxFiles limits both the number of slots and the files reserved by drafts and trash.
     * maxCiphertextBytes is a byte budget shared by held attachments and trashed files, and the
     * default is 268,435,456 bytes.
     */
    constructor(maxFiles: Int = 64, maxCiphertextBytes: Long = 256L * 1024L * 1024L) : this(
        Shared(maxFiles, maxCiphertextBytes),
    ) {
        require(maxFiles > 0 && maxCiphertextBytes >= 0L)
    }

    /**
     * These two flags belong to this instance, not to Shared. After handoff, the old instance has
     * both flags set so that it stops serving UI, and its close does nothing.
     */
    private var uiRetired = false
    private var ownsState = true

    enum class Phase {
        IDLE,
        PREPARING,
        SELECTED,
        SENDING,
    }

    data class State(
        val attachment: SecureAttachment? = null,
        val phase: Phase = Phase.IDLE,
        val progress: Float = 0f,
        val failed: Boolean = false,
    ) {
        val busy: Boolean
            get() = phase == Phase.PREPARING || phase == Phase.SENDING
    }

    internal class Slot(
        val conversationId: String,
    ) {
        val state = MutableStateFlow(State())
        /**
         * The number of UiHandles that are open and not closed on this slot. While it is above
         * zero, the slot is not evicted.
         */
        var observers = 0

        // Preparation or Sending token that currently owns this slot.
        var claim: Any? = null
    }

    private class Shared(
        val maxFiles: Int,
        val budget: Long,
    ) {
        val slots = mutableMapOf<String, Slot>()
        /**
         * Maps the fileId of each removed attachment to its ciphertext size. These bytes still
         * count against the budget and the file limit until acknowledgeCleanup drops them.
         */
        val trash = mutableMapOf<String, Long>()
        /**
         * CONFLATED means several signals sent before a receive merge into a single wake-up.
         */
        val cleanupNeeded = Channel<Unit>(Channel.CONFLATED)
        val retained = MutableStateFlow<Set<String>>(emptySet())
        val observedRetained = retained.asStateFlow()
        var closed = false
    }

    private fun publishRetainedConversations() {
        // A slot is reported while anything still needs it: an observer, a claim, an attachment, a
        // phase other than IDLE, or a failure flag.
        shared.retained.value = shared.slots.values
            .asSequence()
            .filter { slot ->
                val state = slot.state.value
                slot.observers > 0 ||
                    slot.claim != null ||
                    state.attachment != null ||
                    state.phase != Phase.IDLE ||
                    state.failed
            }
            .map(Slot::conversationId)
            .toSet()
    }

    val retainedConversationIds: StateFlow<Set<String>>
        get() = shared.observedRetained

    /**
     * Returns a handle with a null slot when this instance no longer accepts UI, or when a new
     * slot would exceed maxFiles. Such a handle shows a fixed failed state and can do nothing.
     * With 64 slots and maxFiles 64, an existing conversation still opens, but a new one does not.
     */
    fun openUi(conversationId: String): UiHandle = synchronized(shared) {
        require(conversationId.isNotBlank())
        if (!acceptsUi()) return UiHandle(this, null)
        val existing = shared.slots[conversationId]
        if (existing == null && shared.slots.size >= shared.maxFiles) {
            return UiHandle(this, null)
        }
        val slot = existing ?: Slot(conversationId).also { shared.slots[conversationId] = it }
        slot.observers += 1
        publishRetainedConversations()
        return UiHandle(this, slot)
    }

    private fun acceptsUi(): Boolean = !uiRetired && ownsState && !shared.closed

    private fun active(handle: UiHandle): Slot? {
        val value = handle.slot ?: return null
        return value.takeIf {
            // The identity check rejects a handle whose slot was evicted and then replaced by a
            // fresh Slot for the same conversation.
            !handle.closed && acceptsUi() && shared.slots[value.conversationId] === value
        }
    }

    private fun selectionFailed(handle: UiHandle) = synchronized(shared) {
        active(handle)?.let { slot ->
            if (slot.state.value.phase == Phase.IDLE) {
                slot.state.value = State(failed = true)
            }
            publishRetainedConversations()
        }
    }

    private fun beginPreparation(handle: UiHandle): Preparation? = synchronized(shared) {
        val slot = active(handle) ?: return null
        if (slot.state.value.phase != Phase.IDLE) return null
        // Counts trashed files, held attachments and preparations still running. With maxFiles 2,
        // one trash entry plus one selected draft elsewhere gives 2, so this preparation fails at
        // once.
        val reserved =
            shared.trash.size + shared.slots.values.count { it.state.value.attachment != null || it.claim is Preparation }
        if (reserved >= shared.maxFiles) {
            slot.state.value = State(failed = true)
            publishRetainedConversations()
            return null
        }
        return Preparation(shared, slot).also {
            slot.claim = it
            slot.state.value = State(phase = Phase.PREPARING)
            publishRetainedConversations()
        }
    }

    /**
     * Returns false when the token is stale or the store is closed. The claim is released before
     * any checks, so on rejection the slot is left failed and idle. Example: with a budget of 100,
     * 70 bytes used and a 40-byte attachment, 110 > 100 is rejected. A fileId already held by
     * another slot or still in trash is also rejected.
     */
    fun Preparation.prepared(attachment: SecureAttachment): Boolean {
        val shared = this@PendingMediaDraftStore.shared
        return synchronized(shared) {
            require(this.shared === shared)
            val slot = slot
            if (shared.closed || slot.claim !== this) return false
            slot.claim = null
            val used = shared.trash.values.sum() + shared.slots.values.sumOf {
                it.state.value.attachment?.ciphertextBytes ?: 0L
            }
            val duplicate = shared.slots.values.any {
                it !== slot && it.state.value.attachment?.fileId == attachment.fileId
            }
            if (used + attachment.ciphertextBytes > shared.budget ||
                duplicate ||
                shared.trash.containsKey(attachment.fileId)
            ) {
                slot.state.value = State(failed = true)
                evictIfUnused(slot)
                publishRetainedConversations()
                return false
            }
            slot.state.value = State(attachment = attachment, phase = Phase.SELECTED)
            publishRetainedConversations()
            true
        }
    }

    /**
     * With failed = false, the slot goes back to a plain idle state with no error shown. Either
     * way, it is evicted if nothing else holds it.
     */
    fun Preparation.preparationFailed(failed: Boolean) {
        val shared = this@PendingMediaDraftStore.shared
        synchronized(shared) {
            require(this.shared === shared)
            val slot = slot
            if (shared.closed || slot.claim !== this) return
            slot.claim = null
            slot.state.value = State(failed = failed)
            evictIfUnused(slot)
            publishRetainedConversations()
        }
    }

    /**
     * Only a SELECTED slot with an attachment can start sending. It keeps its attachment, and
     * progress resets to 0.
     */
    private fun beginSending(handle: UiHandle): Sending? = synchronized(shared) {
        val slot = active(handle) ?: return null
        val state = slot.state.value
        val attachment = state.attachment
        if (attachment == null || state.phase != Phase.SELECTED) return null
        return Sending(shared, slot, attachment).also {
            slot.claim = it
            slot.state.value = state.copy(phase = Phase.SENDING, progress = 0f, failed = false)
            publishRetainedConversations()
        }
    }

    fun Sending.progress(value: Float) {
        val shared = this@PendingMediaDraftStore.shared
        synchronized(shared) {
            require(this.shared === shared)
            if (shared.closed || slot.claim !== this) return
            // NaN or infinite values become 0, and others are clamped, so 1.5 becomes 1.
            val safe = if (value.isFinite()) value.coerceIn(0f, 1f) else 0f
            slot.state.value = slot.state.value.copy(progress = safe)
            publishRetainedConversations()
        }
    }

    /**
     * When the store is closed, the key is destroyed here because close skips attachments whose
     * slot is claimed by a Sending. A committed send clears the slot and destroys the key. An
     * uncommitted one returns the same attachment to SELECTED so it can be sent again.
     */
    fun Sending.sendingFinished(committed: Boolean, failed: Boolean) {
        val shared = this@PendingMediaDraftStore.shared
        synchronized(shared) {
            require(this.shared === shared)
            val slot = slot
            if (shared.closed) {
                attachment.destroyPrivateKey()
                return
            }
            // The stale-token check runs after the closed case, so a closed store still destroys
            // the key.
            if (slot.claim !== this) return
            slot.claim = null
            slot.state.value =
                if (committed) {
                    State(failed = failed)
                } else {
                    State(attachment = attachment, phase = Phase.SELECTED, failed = failed)
                }
            if (committed) attachment.destroyPrivateKey()
            evictIfUnused(slot)
            publishRetainedConversations()
        }
    }

    /**
     * Only a SELECTED draft with no claim can be removed. Its size moves to trash so the budget
     * still counts it. The cleanup signal is sent outside the lock.
     */
    private fun removeSelected(handle: UiHandle): Boolean {
        var moved = false
        synchronized(shared) {
            val slot = active(handle) ?: return false
            val state = slot.state.value
            val attachment = state.attachment ?: return false
            if (state.phase != Phase.SELECTED || slot.claim != null) return false
            shared.trash[attachment.fileId] = attachment.ciphertextBytes
            attachment.destroyPrivateKey()
            slot.state.value = State()
            publishRetainedConversations()
            moved = true
        }
        if (moved) signalCacheCleanupNeeded()
        return moved
    }

    /**
     * Calling this more than once does nothing after the first call, so the observer count drops
     * only once per handle.
     */
    private fun closeUi(handle: UiHandle): Unit = synchronized(shared) {
        if (handle.closed) return
        handle.closed = true
        handle.slot?.let {
            it.observers -= 1
            evictIfUnused(it)
        }
        publishRetainedConversations()
    }

    private fun evictIfUnused(slot: Slot) {
        // A failed flag alone does not keep a slot. Once a failed slot has no observers and no
        // claim, it is removed.
        if (slot.observers == 0 && slot.claim == null && slot.state.value.attachment == null) {
            shared.slots.remove(slot.conversationId)
        }
    }

    class Selected internal constructor(
        val conversationId: String,
        val attachment: SecureAttachment,
    )

    /**
     * A snapshot of drafts that are ready but not in flight. Slots in SENDING are left out.
     */
    fun selectedDrafts(): List<Selected> = synchronized(shared) {
        shared.slots.values.mapNotNull { slot ->
            val attachment = slot.state.value.attachment
            if (attachment == null || slot.state.value.phase != Phase.SELECTED) {
                null
            } else {
                Selected(slot.conversationId, attachment)
            }
        }
    }

    /**
     * Acts only if the slot still holds the very same attachment instance and nothing claims it. A
     * later draft in the same conversation is therefore not cleared by an old Selected.
     */
    fun acknowledgeCommitted(selected: Selected): Unit = synchronized(shared) {
        val slot = shared.slots[selected.conversationId] ?: return
        if (!shared.closed &&
            slot.claim == null &&
            slot.state.value.phase == Phase.SELECTED &&
            slot.state.value.attachment === selected.attachment
        ) {
            selected.attachment.destroyPrivateKey()
            slot.state.value = State()
            evictIfUnused(slot)
            publishRetainedConversations()
        }
    }

    fun removedFileIds(): Set<String> = synchronized(shared) { shared.trash.keys.toSet() }

    fun acknowledgeCleanup(resolvedIds: Set<String>) = synchronized(shared) {
        // Ids that are not in trash are ignored.
        resolvedIds.forEach(shared.trash::remove)
    }

    fun signalCacheCleanupNeeded() {
        // trySend never suspends. After close, it fails without throwing.
        shared.cleanupNeeded.trySend(Unit)
    }

    /**
     * Returns true for each merged signal. It returns false once close has closed the channel.
     */
    suspend fun awaitCacheCleanupNeeded(): Boolean =
        shared.cleanupNeeded.receiveCatching().isSuccess

    fun allPendingFileIds(): Set<String> = synchronized(shared) {
        shared.trash.keys + shared.slots.values.mapNotNull { it.state.value.attachment?.fileId }
    }

    fun retireUi() = synchronized(shared) { uiRetired = true }

    /**
     * The new instance shares the same Shared object and becomes its owner. This instance then
     * neither serves UI nor clears state on close.
     */
    fun handoff(): PendingMediaDraftStore = synchronized(shared) {
        check(acceptsUi()) { "Pending media owner is retired" }
        uiRetired = true
        ownsState = false
        PendingMediaDraftStore(shared)
    }

    fun ownsPendingState(): Boolean = synchronized(shared) {
        ownsState && !shared.closed
    }

    /**
     * Keys of slots claimed by a Sending are left for sendingFinished to destroy. Every other held
     * key is destroyed here.
     */
    fun close() {
        val closedNow = synchronized(shared) {
            uiRetired = true
            if (!ownsState || shared.closed) {
                return@synchronized false
            }
            shared.closed = true
            shared.slots.values.forEach { slot ->
                if (slot.claim !is Sending) {
                    slot.state.value.attachment?.destroyPrivateKey()
                }
                slot.claim = null
                slot.state.value = State()
            }
            shared.slots.clear()
            shared.trash.clear()
            publishRetainedConversations()
            true
        }
        if (closedNow) {
            // Closing outside the lock wakes awaitCacheCleanupNeeded, which then returns false.
            shared.cleanupNeeded.close()
        }
    }

    /**
     * shared is compared by identity with the store's own Shared object, so that a token from
     * another store's state is refused by require.
     */
    class Preparation internal constructor(
        internal val shared: Any,
        internal val slot: Slot,
    )

    class Sending internal constructor(
        internal val shared: Any,
        internal val slot: Slot,
        val attachment: SecureAttachment,
    )

    class UiHandle internal constructor(
        private val owner: PendingMediaDraftStore,
        internal val slot: Slot?,
    ) : AutoCloseable {
        internal var closed = false
        /**
         * A handle with a null slot gets its own constant failed flow. Its conversationId throws.
         */
        private val publicState = slot?.state?.asStateFlow()
            ?: MutableStateFlow(State(failed = true)).asStateFlow()
        val state: StateFlow<State>
            get() = publicState
        val conversationId: String
            get() = requireNotNull(slot).conversationId
        val available: Boolean
            get() = synchronized(owner.shared) { owner.active(this) != null }
        fun beginPreparation() = owner.beginPreparation(this)
        fun beginSending() = owner.beginSending(this)
        fun removeSelected() = owner.removeSelected(this)
        fun selectionFailed() = owner.selectionFailed(this)
        /**
         * Handles from a handoff successor count as belonging to this store, since both share one
         * Shared object.
         */
        internal fun belongsTo(store: PendingMediaDraftStore) = owner.shared === store.shared
        internal fun prepared(claim: Preparation, attachment: SecureAttachment) =
            owner.run { claim.prepared(attachment) }
        internal fun preparationFailed(claim: Preparation, failed: Boolean) =
            owner.run { claim.preparationFailed(failed) }
        internal fun sendingFinished(claim: Sending, committed: Boolean, failed: Boolean) =
            owner.run { claim.sendingFinished(committed, failed) }
        internal fun progress(claim: Sending, value: Float) = owner.run { claim.progress(value) }
        override fun close() = owner.closeUi(this)
    }
}
