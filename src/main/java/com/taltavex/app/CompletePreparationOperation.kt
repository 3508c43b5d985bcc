package com.taltavex.app

import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.CallPreparation
import kotlinx.coroutines.withContext

// Loads the preparation and wraps its platform steps, each re-checking runtime state before it runs.
internal class CompletePreparationOperation<T>(
    private val preparation: CallPreparation<T>,
    private val owner: RavenCallRuntimeOwner,
    private val requestedMode: CallMediaMode?,
) {
    suspend operator fun invoke(): LoadedPlatformOperation<T> {
        val loaded = preparation.load()
        return LoadedPlatformOperation(
            loaded.requiresPlatform,
            owner.completePreparationCheck(loaded),
            {
                // These checks run when the step runs, not at load time, because the runtime can
                // close or need authorization between steps.
                if (owner.closed.get()) throw IllegalStateException("CALL_RUNTIME_CLOSED")
                if (owner.authorization.isAuthRequired) throw IllegalStateException("AUTH_REQUIRED")
                // Falls back to the runtime's current media mode when none was requested.
                val mode = requestedMode
                    ?: owner.assembly.runtime.currentState().mediaMode
                // With no mode or a stale preparation, platform preparation is skipped silently
                // rather than failing.
                if (mode != null && loaded.isCurrent()) {
                    owner.preparePlatform(mode, loaded)
                }
            },
            {
                if (owner.closed.get()) throw IllegalStateException("CALL_RUNTIME_CLOSED")
                if (owner.authorization.isAuthRequired) throw IllegalStateException("AUTH_REQUIRED")
                // The priority lease only applies when it is held for this preparation.
                val priority = owner.platformMediaPriority
                    .takeIf { owner.platformMediaPriorityOwner === loaded }
                val prepared = if (priority != null) {
                    withContext(priority.contextElement()) { loaded.prepare() }
                } else loaded.prepare()
                // Completion is returned as a deferred block for the caller to run. It reuses the
                // priority captured at prepare time instead of checking ownership again.
                suspend {
                    if (priority != null) {
                        withContext(priority.contextElement()) { prepared.complete() }
                    } else prepared.complete()
                }
            },
            { loaded.cancel() },
        )
    }
}
