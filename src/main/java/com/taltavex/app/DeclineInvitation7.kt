package com.taltavex.app

import com.taltavex.core.calls.ConferencePendingInvitation

/**
 * File-private, so its callers must be in DeclineInvitation7.kt.
 */
private suspend fun declineInvitation(
    runtime: RavenRuntime,
    invitation: ConferencePendingInvitation,
) {
    // Only the invitation's id reaches the runtime; other fields go unused.
    runtime.declineConference(invitation.invitationId)
}
