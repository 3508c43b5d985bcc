/*
 * Declines an incoming group invitation by passing its invitation id to the runtime.
 */
package com.taltavex.app

import com.taltavex.core.messaging.GroupChatInvitation

internal suspend fun declineInvitationAction(runtime: RavenRuntime, incoming: GroupChatInvitation) {
    runtime.declineGroupInvitation(incoming.invitationId)
}
