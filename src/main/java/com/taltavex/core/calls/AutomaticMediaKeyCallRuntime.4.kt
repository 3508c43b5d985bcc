package com.taltavex.core.calls

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
    private val mutex: Mutex = Mutex(),
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {
    private var activeToken: LiveToken? = null
    /**
     * Every ticket records this value as it stands when the ticket is built.
     */
    private var callGeneration = 0L

    /**
     * Takes the mutex so each ticket sees one consistent state of activeToken and callGeneration.
     * The Locked variant assumes the caller already holds the mutex.
     */
    internal suspend fun terminalPriorityTicket(): AdmittedCallTerminalTicket? = mutex.withLock {
        terminalPriorityTicketLocked()
    }

    // Builds a ticket only when the delegate's binding has eligible senders and either a commit
    // is pending or the current, locally admitted token belongs to the same call.
    private suspend fun terminalPriorityTicketLocked(): AdmittedCallTerminalTicket? {
        val binding = delegate.terminalControlBinding() ?: return null
        if (binding.eligibleSenders.isEmpty()) return null
        // A pending commit is enough for a ticket, with a null token. The active token is not
        // checked in that case.
        if (binding.pendingCommit) {
            return AdmittedCallTerminalTicket(
                binding = binding,
                callGeneration = callGeneration,
                token = null,
            )
        }
        val token = activeToken ?: return null
        if (!token.locallyAdmitted || binding.callId != token.callId || !isCurrentLocked(token)) {
            return null
        }
        return AdmittedCallTerminalTicket(
            binding = binding,
            callGeneration = callGeneration,
            token = token,
        )
    }

    private class LiveToken(
        val generation: Long,
        val label: String,
        val callId: CallId,
        val prepareAttempt: RuntimePrepareAttempt,
        var callJob: Job? = null,
        @Volatile var rotatedUntilMs: Long = generation,
        @Volatile var paused: Boolean = false,
        @Volatile var locallyAdmitted: Boolean = false,
    )

}
