package com.taltavex.app

import com.taltavex.core.calls.ConferencePendingInvitation

/**
 * File-private, so its callers must be in AcceptInvitation8.kt.
 */
private suspend fun acceptInvitation(
    runtime: RavenRuntime,
    invitation: ConferencePendingInvitation,
) {
    // Only the invitation's id reaches the runtime; other fields go unused.
    runtime.acceptConference(invitation.invitationId)
}
