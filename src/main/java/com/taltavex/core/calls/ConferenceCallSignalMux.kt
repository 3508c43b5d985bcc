/*
 * Dispatches incoming call signals by call id to link handlers registered for conference peers,
 * sending unknown ids to a single primary handler. All maps and flags are guarded by one lock,
 * while handlers and membership checks run outside it. Registering a link saves an active route
 * record to the store, and closing its Registration replaces it with a retired record that expires
 * after a fixed lifetime. Records recovered from the store at construction go straight into the
 * retired map, so signals for those ids are dropped until they expire. bindPrimary may be called
 * only once, before close.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Routes incoming conference call signals to per-link handlers by call id, falling back to the primary handler.
 * Retired call ids are remembered until their retirement time so late signals for them are dropped.
 */
class ConferenceCallSignalMux(
    private val localAddress: MessagingDeviceAddress,
    private val store: ConferenceCallRouteStore,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) : DurableIncomingCallSignalHandler, AutoCloseable {
    private val lock = Any()
    private val entries = LinkedHashMap<CallId, Entry>()
    private val retired = LinkedHashMap<CallId, ConferenceCallRouteRecord>()
    private var primary: DurableIncomingCallSignalHandler? = null
    private var closed = false

    init {
        // Runs before any signal or registration, so recovered ids are already known as retired
        // when routing starts.
        store.recover(nowEpochMillis()).forEach { retired[it.callId] = it }
    }

    /**
     * Returns the mux itself as the handler, which forwards unknown call ids to the bound handler.
     */
    internal fun bindPrimary(handler: DurableIncomingCallSignalHandler): DurableIncomingCallSignalHandler = synchronized(lock) {
        check(!closed && primary == null) { "CONFERENCE_PRIMARY_ALREADY_BOUND" }
        primary = handler
        this
    }

    fun register(
        callId: CallId,
        peer: MessagingDeviceAddress,
        assembly: LiveWebRtcCallRuntimeAssembly,
        memberCurrent: () -> Boolean,
    ): Registration = registerHandler(callId, peer, assembly.signalHandler, memberCurrent)

    /** Registers [handler] for one link; at most three links may be active at once. */
    internal fun registerHandler(
        callId: CallId,
        peer: MessagingDeviceAddress,
        handler: DurableIncomingCallSignalHandler,
        memberCurrent: () -> Boolean,
    ): Registration {
        require(peer.accountId != localAddress.accountId)
        // Checked outside the lock; a membership callback that throws counts as stale.
        check(runCatching(memberCurrent).getOrDefault(false)) { "CONFERENCE_MEMBERSHIP_STALE" }
        val entry = Entry(peer, handler, memberCurrent)
        synchronized(lock) {
            check(!closed) { "CONFERENCE_MUX_CLOSED" }
            // Pruning first keeps expired retired ids from blocking reuse or counting toward
            // capacity.
            pruneLocked(); store.prune(nowEpochMillis())
            check(callId !in entries && callId !in retired) { "CONFERENCE_LINK_ALREADY_KNOWN" }
            // At most three live links, and live plus retired ids together stay under 8,192.
            check(entries.size < 3 && retired.size + entries.size < 8_192) { "CONFERENCE_ROUTE_CAPACITY" }
            // An active record never expires by time; the store is written before the map, so a
            // failed save leaves no live entry.
            val record = ConferenceCallRouteRecord(callId, peer, active = true, retireAtEpochMillis = Long.MAX_VALUE)
            store.save(record)
            entries[callId] = entry
        }
        return Registration(this, callId, entry)
    }

    override suspend fun handle(signal: DurableIncomingCallSignal): DurableCallSignalHandlingResult {
        // The envelope sender must match the frame sender, and the frame must be addressed to this
        // device.
        if (signal.sender != signal.frame.sender || signal.frame.recipient != localAddress) {
            return DurableCallSignalHandlingResult.TerminalDrop("CONFERENCE_SIGNAL_SCOPE_MISMATCH")
        }
        val target: Entry?
        val fallback: DurableIncomingCallSignalHandler?
        synchronized(lock) {
            if (closed) return DurableCallSignalHandlingResult.TerminalDrop("CONFERENCE_MUX_CLOSED")
            pruneLocked()
            // Live and retired ids never overlap, since each insertion path rejects ids present in
            // the other map.
            if (retired.containsKey(signal.frame.callId)) {
                return DurableCallSignalHandlingResult.TerminalDrop("CONFERENCE_LINK_RETIRED")
            }
            target = entries[signal.frame.callId]
            fallback = primary
        }
        // An id with no link goes to the primary; with none bound yet, the signal is reported as
        // retryable.
        val entry = target ?: return fallback?.handle(signal)
            ?: DurableCallSignalHandlingResult.RetryableFailure("CONFERENCE_PRIMARY_NOT_READY")
        if (entry.peer != signal.sender) {
            return DurableCallSignalHandlingResult.TerminalDrop("CONFERENCE_PEER_DEVICE_MISMATCH")
        }
        // Checked again outside the lock because the link may have been retired after the lookup.
        if (!isCurrent(signal.frame.callId, entry)) {
            return DurableCallSignalHandlingResult.TerminalDrop("CONFERENCE_LINK_RETIRED")
        }
        return entry.handler.handle(signal)
    }

    private fun isCurrent(callId: CallId, entry: Entry): Boolean {
        // Cheap checks run first without the lock; the lock then confirms this exact entry is
        // still the one mapped.
        if (!entry.active.get() || !runCatching(entry.memberCurrent).getOrDefault(false)) return false
        return synchronized(lock) { !closed && entries[callId] === entry && entry.active.get() }
    }

    /** Marks the original call id as retired so signals for it are dropped until the retirement time passes. */
    internal fun retireOriginal(callId: CallId, peer: MessagingDeviceAddress) = synchronized(lock) {
        check(callId !in entries) { "CONFERENCE_ORIGINAL_ROUTE_COLLISION" }
        // With now at 1,000,000 the record expires at 1,180,000; addExact throws on overflow
        // instead of wrapping.
        val record = ConferenceCallRouteRecord(callId, peer, active = false, Math.addExact(nowEpochMillis(), LIFETIME_MS))
        retired[callId] = record
        store.save(record)
    }
    private fun retire(callId: CallId, entry: Entry) = synchronized(lock) {
        // The identity check makes a repeated close, or a close of a replaced registration, do
        // nothing.
        if (entries[callId] === entry) {
            entry.active.set(false)
            entries.remove(callId)
            val record = ConferenceCallRouteRecord(callId, entry.peer, active = false, Math.addExact(nowEpochMillis(), LIFETIME_MS))
            retired[callId] = record
            store.save(record)
        }
    }

    /**
     * A record is removed once the current time reaches its retirement time, not only after it.
     */
    private fun pruneLocked() { val now = nowEpochMillis(); retired.entries.removeAll { it.value.retireAtEpochMillis <= now } }
    override fun close() = synchronized(lock) { if (!closed) { closed = true; entries.values.forEach { it.active.set(false) }; entries.clear(); primary = null } }

    /**
     * Holds the link for its owner; closing it retires the call id through the mux.
     */
    class Registration internal constructor(
        private val mux: ConferenceCallSignalMux,
        val callId: CallId,
        private val entry: Entry,
    ) : AutoCloseable {
        val peer: MessagingDeviceAddress get() = entry.peer
        fun isCurrent(): Boolean = mux.isCurrent(callId, entry)
        override fun close() { mux.retire(callId, entry) }
    }
    class Entry(
        val peer: MessagingDeviceAddress,
        val handler: DurableIncomingCallSignalHandler,
        val memberCurrent: () -> Boolean,
    ) { val active = AtomicBoolean(true) }

    /**
     * 180,000 ms is three minutes.
     */
    private companion object { const val LIFETIME_MS = 180_000L }
}
