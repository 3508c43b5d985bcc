package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime, CallMediaKeyRuntime, RecoverableIncomingCallOfferRuntime {
    private var activeToken: LiveToken? = null
    private val mutex = Mutex()
    private var callGeneration: Long = 0L

    /**
     * Applies a remote reject or hangup that was admitted through [ticket], under the runtime's lock
     * and without cancellation. The event is rejected when the ticket no longer matches the current
     * binding, generation, call or live token, or when [sender] is not eligible.
     */
    suspend internal fun applyPriorityTerminal(
        ticket: AdmittedCallTerminalTicket,
        sender: MessagingDeviceAddress,
        callId: CallId,
        reject: Boolean,
    ): CallCoordinatorEventResult = withContext(NonCancellable) {
        mutex.withLock {
            val stale = "CALL_TERMINAL_PRIORITY_STALE"
            val binding = delegate.terminalControlBinding()
            // Identity is compared by reference, so a new binding with equal fields still counts
            // as stale. pendingCommit must match the ticket's snapshot.
            if (binding == null ||
                binding.identity !== ticket.binding.identity ||
                binding.pendingCommit != ticket.binding.pendingCommit ||
                callGeneration != ticket.generation ||
                ticket.callId != callId ||
                binding.callId != callId
            ) return@withLock CallCoordinatorEventResult.Rejected(stale, delegate.currentState())
            // The sender must appear in both the ticket's and the current binding's eligible set.
            if (sender !in ticket.eligibleSenders || sender !in binding.eligibleSenders) {
                return@withLock CallCoordinatorEventResult.Rejected("CALL_TERMINAL_PRIORITY_INELIGIBLE", delegate.currentState())
            }
            // While a commit is pending, the stored disposition is retried rather than a new
            // terminal applied. A null retry result becomes a stale rejection.
            if (binding.pendingCommit) {
                return@withLock delegate.retryPendingTerminalDisposition(sender, callId) ?: CallCoordinatorEventResult.Rejected(stale, delegate.currentState())
            }
            val token = activeToken
            // The ticket must point to this exact token instance, locally admitted and still
            // current.
            if (token == null || token !== ticket.identity || !token.locallyAdmitted || !isCurrentLocked(token)) {
                return@withLock CallCoordinatorEventResult.Rejected(stale, delegate.currentState())
            }
            val result = if (reject) delegate.onRemoteReject(sender, callId) else delegate.onRemoteHangup(sender, callId)
            // Cleanup runs only after the delegate has applied the terminal, still under the lock.
            cleanupTerminalLocked()
            result
        }
    }
}
