package com.taltavex.core.calls

import kotlinx.coroutines.sync.withLock

private class AutomaticMediaKeyCallRuntimeWrapPreparationLocked11(
    private val runtime: AutomaticMediaKeyCallRuntime,
    private val binding: AutomaticMediaKeyCallRuntime.PreparationBinding,
    private val lease: IncomingCallInvitationLease?,
    private val preparation: LoadedCallPreparation
) : suspend () -> Boolean {

    /**
     * The whole check holds runtime.mutex, so activeToken and isCurrentLocked are read in one
     * consistent state.
     */
    override suspend fun invoke(): Boolean = runtime.mutex.withLock {
        val token = binding.token
        // The preparation is still current only if the binding is live, its lease has time left
        // and the preparation itself still reports being current.
        when {
            // Cancellation is checked first; a null token skips the active-token comparison.
            binding.cancelled || token != null && runtime.activeToken != token -> false
            lease != null && runtime.invitations!!.remainingMillis(lease) == null -> false
            // Locally prepared bindings with a token ask the runtime instead of the preparation.
            binding.locallyPrepared && token != null -> runtime.isCurrentLocked(token)
            else -> preparation.isCurrent()
        }
    }
}
