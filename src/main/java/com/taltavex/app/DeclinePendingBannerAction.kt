/*
 * Declines the invitation shown in the pending banner, through the same runtime call that
 * declineInvitationAction uses.
 */
package com.taltavex.app

import com.taltavex.core.messaging.GroupChatInvitation

internal suspend fun declinePendingBannerAction(runtime: RavenRuntime, pendingBanner: GroupChatInvitation) {
    runtime.declineGroupInvitation(pendingBanner.invitationId)
}
