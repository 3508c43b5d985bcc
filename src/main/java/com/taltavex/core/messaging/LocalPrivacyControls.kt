/*
 * Keeps the local privacy policy in a StateFlow, loading it from the store at construction and on
 * reloadAfterPredecessor, and turns any load failure into a closed state with calls and sharing
 * off and storage marked unavailable. apply and observeIncomingCall change the policy through
 * persist, which saves before it publishes, so observers never see a policy the store rejected.
 * All three writers are synchronized. Readers take one snapshot of state.value and refuse
 * everything while storage is unavailable.
 */
package com.taltavex.core.messaging

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Durable, bounded local privacy coordinator.
 */
class LocalPrivacyControls(
    private val store: LocalPrivacyPolicyStore,
    private val elapsedMillis: () -> Long = { System.nanoTime() / 1_000_000L }
) {
    // A null load means nothing has been stored yet, so the frozen defaults are used. Any
    // exception yields the closed state, and apply then throws until a reload succeeds.
    private val mutableState: MutableStateFlow<LocalPrivacyState> = run {
        val loaded = try {
            PrivacyPolicyCodec.freeze(store.load() ?: LocalPrivacyPolicy())
                .let { LocalPrivacyState(it) }
        } catch (_: Exception) {
            // Fail closed without enabling sharing or calls.
            LocalPrivacyState(
                LocalPrivacyPolicy(
                    incomingCalls = IncomingCallAudience.NOBODY,
                    sharePresence = false,
                    shareReadReceipts = false
                ),
                storageAvailable = false
            )
        }
        MutableStateFlow(loaded)
    }
    val state: StateFlow<LocalPrivacyState> = mutableState.asStateFlow()
    // Start of the current fixed 60-second window in elapsedMillis units; it stays null until a
    // first new request is considered.
    private var requestWindowStart: Long? = null
    // Counts the new pending requests saved in the current window; recording stops at 16.
    private var requestsInWindow = 0

    /**
     * Apply a privacy change and persist it.
     */
    @Synchronized fun apply(action: LocalPrivacyAction) {
        // Never persist once storage has been reported unavailable.
        check(state.value.storageAvailable) { "PRIVACY_STORAGE_UNAVAILABLE" }
        val current = state.value.policy
        val updated = when (action) {
            is LocalPrivacyAction.SetIncomingCalls -> current.copy(incomingCalls = action.audience)
            is LocalPrivacyAction.SetReadReceipts -> current.copy(shareReadReceipts = action.enabled)
            is LocalPrivacyAction.SetPresence -> current.copy(sharePresence = action.enabled)
            is LocalPrivacyAction.ApproveCaller -> {
                requirePeer(action.peer)
                // A blocked peer has to be unblocked before it can be approved. Approving also
                // clears the peer's pending request.
                check(action.peer !in current.blockedPeers) { "PRIVACY_PEER_BLOCKED" }
                current.copy(
                    approvedCallers = current.approvedCallers + action.peer,
                    pendingCallRequests = current.pendingCallRequests - action.peer
                )
            }
            is LocalPrivacyAction.RevokeCaller -> {
                requirePeer(action.peer)
                current.copy(approvedCallers = current.approvedCallers - action.peer)
            }
            is LocalPrivacyAction.BlockPeer -> {
                requirePeer(action.peer)
                // Blocking drops both approval and any pending request, so unblocking later leaves
                // the peer unapproved. For example, if X is approved, blocked and then unblocked,
                // X gets REQUEST_APPROVAL again under any audience other than ANYONE or NOBODY.
                current.copy(
                    approvedCallers = current.approvedCallers - action.peer,
                    blockedPeers = current.blockedPeers + action.peer,
                    pendingCallRequests = current.pendingCallRequests - action.peer
                )
            }
            is LocalPrivacyAction.UnblockPeer -> {
                requirePeer(action.peer)
                current.copy(blockedPeers = current.blockedPeers - action.peer)
            }
            is LocalPrivacyAction.DismissRequest -> {
                requirePeer(action.peer)
                current.copy(pendingCallRequests = current.pendingCallRequests - action.peer)
            }
        }
        // If store.save throws, the exception reaches the caller and state keeps the previous
        // policy.
        persist(updated)
    }

    /**
     * Reload the policy from the store, failing closed if loading fails.
     */
    @Synchronized fun reloadAfterPredecessor() {
        // Replaces the whole state, so a successful load also clears an earlier closed state; the
        // request window counters are not reset.
        mutableState.value = try {
            LocalPrivacyState(PrivacyPolicyCodec.freeze(store.load() ?: LocalPrivacyPolicy()))
        } catch (_: Exception) {
            LocalPrivacyState(
                LocalPrivacyPolicy(
                    incomingCalls = IncomingCallAudience.NOBODY,
                    sharePresence = false,
                    shareReadReceipts = false
                ),
                storageAvailable = false
            )
        }
    }

    /** Read-only decision; repeated calls deliberately do not grow request state. */
    fun incomingDecision(peer: String): IncomingCallPrivacyDecision {
        requirePeer(peer)
        val snapshot = state.value
        val policy = snapshot.policy
        // Order matters: storage failure outranks everything, and a blocked peer gets BLOCKED even
        // when the audience is ANYONE. Any audience other than NOBODY and ANYONE admits only
        // approved callers.
        return when {
            !snapshot.storageAvailable -> IncomingCallPrivacyDecision.STORAGE_UNAVAILABLE
            peer in policy.blockedPeers -> IncomingCallPrivacyDecision.BLOCKED
            policy.incomingCalls == IncomingCallAudience.NOBODY -> IncomingCallPrivacyDecision.DISABLED
            policy.incomingCalls != IncomingCallAudience.ANYONE && peer !in policy.approvedCallers -> IncomingCallPrivacyDecision.REQUEST_APPROVAL
            else -> IncomingCallPrivacyDecision.ALLOW
        }
    }

    /**
     * Atomically observe an incoming call and retain one bounded request per
     * peer.  State is committed only after the store succeeds.
     */
    @Synchronized fun observeIncomingCall(peer: String): IncomingCallPrivacyDecision {
        val decision = incomingDecision(peer)
        // Only calls that would need approval can create a request; every other outcome is
        // returned unchanged.
        if (decision != IncomingCallPrivacyDecision.REQUEST_APPROVAL) return decision
        val current = state.value.policy
        // A peer that is already pending is neither stored again nor counted against the window.
        if (peer in current.pendingCallRequests) return decision
        val now = elapsedMillis()
        val windowStart = requestWindowStart
        // A clock value before the window start cannot be compared; treat it as a
        // new fixed window rather than allowing unbounded requests.
        if (windowStart == null || now < windowStart || now - windowStart >= 60_000L) {
            requestWindowStart = now
            requestsInWindow = 0
        }
        // After 16 new requests in one window, callers still get REQUEST_APPROVAL but are not
        // recorded. For example, the seventeenth distinct peer within a minute leaves state
        // unchanged.
        if (requestsInWindow >= 16) return decision
        return try {
            // The newest request goes first and the list is cut to 64 entries, so a 65th pending
            // peer pushes out the oldest one.
            persist(
                current.copy(
                    pendingCallRequests = (listOf(peer) + current.pendingCallRequests).take(64)
                )
            )
            // The count rises only after persist returns, so a failed save does not use up the
            // window.
            requestsInWindow += 1
            decision
        } catch (_: Exception) {
            // State stays as it was, and only this call reports STORAGE_UNAVAILABLE.
            IncomingCallPrivacyDecision.STORAGE_UNAVAILABLE
        }
    }

    /** Per-peer communication policy. */
    fun mayCommunicateWith(peer: String): Boolean {
        requirePeer(peer)
        val snapshot = state.value
        return snapshot.storageAvailable && peer !in snapshot.policy.blockedPeers
    }

    /** Delivery receipts need an unblocked peer; read receipts also need the opt-in. */
    fun mayShareReceipt(peer: String, read: Boolean): Boolean {
        requirePeer(peer)
        val snapshot = state.value
        return snapshot.storageAvailable &&
            peer !in snapshot.policy.blockedPeers &&
            (!read || snapshot.policy.shareReadReceipts)
    }

    /** Compute the presence announcement from the setting and candidates. */
    fun presencePublication(
        foreground: Boolean,
        candidates: Collection<String>
    ): PrivatePresencePublication {
        val snapshot = state.value
        if (!snapshot.storageAvailable || !snapshot.policy.sharePresence) {
            return PrivatePresencePublication(false, emptyList())
        }
        // Invalid or blocked candidates are dropped rather than rejected. Sorting before the cap
        // means the kept recipients are the lexicographically first 500 distinct peers, whatever
        // the input order.
        val recipients = candidates.asSequence()
            .filter { validPeer(it) && it !in snapshot.policy.blockedPeers }
            .distinct()
            .sorted()
            .take(500)
            .toList()
        return PrivatePresencePublication(foreground, recipients)
    }

    // Freezes first, so the comparison and the saved value both use the codec's form. An unchanged
    // policy skips the save entirely.
    private fun persist(value: LocalPrivacyPolicy) {
        val frozen = PrivacyPolicyCodec.freeze(value)
        if (frozen == state.value.policy) return
        store.save(frozen)
        mutableState.value = LocalPrivacyState(frozen)
    }
}

/**
 * Accepts 1 to 512 characters that are not all whitespace and contain no ISO control characters.
 */
private fun validPeer(peer: String): Boolean =
    peer.isNotBlank() && peer.length <= 512 && peer.none(Char::isISOControl)

internal fun requirePeer(peer: String) {
    require(validPeer(peer)) { "PRIVACY_INVALID_PEER" }
}
