package com.taltavex.app

import java.util.UUID

private class AcceptGroupInvitationTask(
    private val runtime: RavenRuntime,
    private val invitationId: UUID,
) {
    suspend operator fun invoke() {
        // Throws IllegalStateException when chatFeatures is null rather than silently skipping
        // acceptance.
        checkNotNull(runtime.chatFeatures).groups.accept(invitationId)
    }
}
