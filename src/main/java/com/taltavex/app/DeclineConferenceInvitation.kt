package com.taltavex.app

import com.taltavex.core.calls.ConferencePendingInvitation

/**
 * Home's conference invitations (RavenConferenceHome) call it.
 */
internal suspend fun declineInvitation(
    runtime: RavenRuntime,
    invitation: ConferencePendingInvitation,
) {
    // Only the invitation's id reaches the runtime; other fields go unused.
    runtime.declineConference(invitation.invitationId)
}
