package com.taltavex.core.calls

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AutomaticMediaKeyCallRuntime internal constructor(
    private val delegate: MediaKeyAwareCallRuntime,
    private val invitations: PersistentCallInvitationStore?
) : OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {

    // Guards the call generation, the active token and the retirement lease.
    private val mutex = Mutex()
    private var retirementLease: CallRuntimeRetirementLease? = null
    private var activeToken: LiveToken? = null
    private var callGeneration: Long = 0L

    /**
     * Grants the lease only while the runtime is idle or terminated, with no active token,
     * pending preparation or pending terminal commit. Returning null means retirement may
     * not be performed here. The lease is bound to this runtime as its owner.
     */
    suspend fun acquireIdleRetirementLease(): CallRuntimeRetirementLease? = mutex.withLock {
        val state = stateOrReservationLocked()
        if (retirementLease != null ||
            activeToken != null ||
            delegate.pendingPreparationSnapshot() != null ||
            state.phase !in setOf(CallPhase.IDLE, CallPhase.TERMINATED) ||
            delegate.terminalControlBinding()?.pendingCommit == true
        ) return@withLock null
        CallRuntimeRetirementLease(owner = this).also { retirementLease = it }
    }

    suspend fun releaseIdleRetirementLease(lease: CallRuntimeRetirementLease) = mutex.withLock {
        // Identity checks on both the owner and the held lease mean a stale, repeated or foreign
        // lease is silently ignored and cannot clear a newer one.
        if (lease.owner === this && retirementLease === lease) retirementLease = null
    }

    suspend fun ownsIdleRetirementLease(lease: CallRuntimeRetirementLease): Boolean = mutex.withLock {
        lease.owner === this && retirementLease === lease
    }

    /**
     * Generation 0 never matches, so a control carrying the initial counter value is always
     * rejected.
     */
    private suspend fun controlMatchesLocked(callId: CallId, expectedGeneration: Long): Boolean =
        expectedGeneration > 0L &&
            callGeneration == expectedGeneration &&
            delegate.currentState().callId == callId

    internal suspend fun deadlineSnapshot(): CallPhaseRuntimeSnapshot = mutex.withLock {
        val state = stateOrReservationLocked()
        // Remaining invitation time is only reported while the incoming call is ringing.
        val lease = activeToken?.takeIf { state.phase == CallPhase.INCOMING_RINGING }?.invitation
        val remaining = lease?.let {
            // A missing store or a failing lookup reports 0 rather than throwing. Null means the
            // call is not ringing.
            runCatching { invitations?.remainingMillis(it) ?: 0L }.getOrDefault(0L)
        }
        CallPhaseRuntimeSnapshot(state, callGeneration, remaining)
    }

    /**
     * A ticket whose binding still has a pending commit is withheld and reported as null.
     */
    internal suspend fun admittedTerminalTicket(): AdmittedCallTerminalTicket? = mutex.withLock {
        terminalPriorityTicketLocked()
            ?.takeUnless { it.binding.pendingCommit }
    }
}
