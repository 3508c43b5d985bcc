/*
 * Gathers group snapshots, invitations and an optional error code into one state value.
 */
package com.taltavex.core.messaging

data class GroupChatState(
    val groups: List<GroupChatSnapshot> = emptyList(),
    val invitations: List<GroupChatInvitation> = emptyList(),
    val outgoingInvitations: List<GroupChatOutgoingInvitation> = emptyList(),
    val errorCode: String? = null,
) {
    /**
     * Logs only counts and the error code, not group contents.
     */
    override fun toString() =
        "GroupChatState(groups=${groups.size}, invitations=${invitations.size}, error=$errorCode)"
}
