package com.taltavex.core.calls

import kotlinx.coroutines.sync.withLock

private suspend fun <T> AutomaticMediaKeyCallRuntime.wrapPreparationLocked(
    invitation: IncomingCallInvitationLease?,
    loaded: LoadedCallPreparation<T>,
    binding: AutomaticMediaKeyCallRuntime.PreparationBinding,
    stale: (CallState) -> T,
    deadlineLease: IncomingCallInvitationLease?,
    committed: (T) -> Boolean,
    decorate: suspend (PreparedCallOperation<T>, AutomaticMediaKeyCallRuntime.PreparationBinding) -> PreparedCallOperation<T>
): PreparedCallOperation<T> {
    try {
        // The invitation is no longer pending: drop the preparation and report the current state.
        if (invitation != null && invitations!!.isPending(invitation).not()) {
            loaded.cancel()
            return mutex.withLock {
                // Fails the call only when this binding's token is still the active one and was
                // locally admitted.
                binding.token
                    ?.takeIf { activeToken === it && it.locallyAdmitted }
                    ?.let { token -> failCurrentLocked(token) }
                cleanupTerminalLocked()
                PreparedCallOperation(stale(delegate.currentState()))
            }
        }
        return mutex.withLock {
            val currentToken = binding.token
            // A superseded token no longer owns the call, so it is not failed here; only the
            // loaded preparation is dropped.
            if (binding.cancelled ||
                (currentToken != null && activeToken !== currentToken)
            ) {
                loaded.cancel()
                return@withLock PreparedCallOperation(stale(delegate.currentState()))
            }
            // The invitation deadline has passed.
            if (deadlineLease != null && invitations!!.remainingMillis(deadlineLease) == null) {
                loaded.cancel()
                currentToken?.let { token ->
                    if (token.locallyAdmitted) failCurrentLocked(token)
                }
                cleanupTerminalLocked()
                return@withLock PreparedCallOperation(stale(delegate.currentState()))
            }
            val prepared = loaded.prepare()
            // Set before decorate runs, so decorate receives the binding with the commit result.
            binding.locallyPrepared = committed(prepared.localResult)
            decorate(prepared, binding).also { cleanupTerminalLocked() }
        }
    } catch (failure: Throwable) {
        // A cleanup failure is attached as suppressed, so the original failure is the one
        // rethrown.
        try {
            cancelBinding(binding) { loaded.cancel() }
        } catch (cleanup: Throwable) {
            failure.addSuppressed(cleanup)
        }
        throw failure
    }
}
