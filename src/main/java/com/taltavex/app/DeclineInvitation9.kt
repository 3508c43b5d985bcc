package com.taltavex.app

import com.taltavex.core.calls.ConferencePendingInvitation

/**
 * File-private, so it can share the name used in DeclineInvitation7.kt.
 */
private suspend fun declineInvitation(
    runtime: RavenRuntime,
    invitation: ConferencePendingInvitation,
) {
    runtime.declineConference(invitation.invitationId)
}
