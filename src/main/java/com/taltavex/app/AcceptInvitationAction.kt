/*
 * Accepts an incoming group invitation by passing its invitation id to the runtime.
 */
package com.taltavex.app

import com.taltavex.core.messaging.GroupChatInvitation

internal suspend fun acceptInvitationAction(runtime: RavenRuntime, incoming: GroupChatInvitation) {
    runtime.acceptGroupInvitation(incoming.invitationId)
}
