package com.taltavex.app

import java.util.UUID

/**
 * Throws IllegalStateException when chatFeatures is null, before any decline is attempted.
 */
internal suspend fun RavenRuntime.declineGroupInvitation(invitationId: UUID) {
    checkNotNull(chatFeatures).groups.decline(invitationId)
}
