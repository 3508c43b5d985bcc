package com.taltavex.core.calls

internal suspend fun AutomaticMediaKeyCallRuntime<*>.wrapPreparationLocked(
    source: CallPreparation<Unit>,
    binding: AutomaticMediaKeyCallRuntime.PreparationBinding,
    deadlineLease: IncomingCallInvitationLease,
    invitation: IncomingCallInvitationLease?,
    stale: (() -> Unit) -> AutoCloseable,
    committed: (() -> Unit) -> AutoCloseable,
    decorate: (AutoCloseable?, AutoCloseable?, AutoCloseable?) -> AutoCloseable?,
): LoadedCallPreparation<Unit> = try {
    val loaded = source.load()
    // Each hook binds only when it is invoked, not when the preparation is built.
    LoadedCallPreparation(
        requiresPlatform = loaded.requiresPlatform,
        deadline = { bindDeadline(binding, deadlineLease, loaded.deadline) },
        staleInvitation = {
            bindInvitation(
                invitation = invitation,
                source = loaded.staleInvitation,
                operation = binding,
                closePreparation = deadlineLease,
                staleVerifier = stale,
                committed = committed,
                decorate = decorate,
            )
        },
        lostBinding = { bindLost(binding, loaded.lostBinding) },
        release = { bindRelease(binding) },
    )
} catch (throwable: Throwable) {
    // If loading fails, the binding and source are cancelled. A cleanup error is attached as
    // suppressed, so the original failure is the one rethrown.
    try {
        cancelBinding(binding) { source.cancel() }
    } catch (cleanup: Throwable) {
        throwable.addSuppressed(cleanup)
    }
    throw throwable
}
