/*
 * Immutable conference control snapshot: optional room and role, incoming and outgoing invitation
 * lists, optional error code, and a ready revision starting at -1.
 */
package com.taltavex.core.calls

data class ConferenceControlState(
    val room: ConferenceRoomSnapshot? = null,
    val role: ConferenceRoomRole? = null,
    val anchorAcknowledged: Boolean = false,
    val invitations: List<ConferencePendingInvitation> = emptyList(),
    val outgoingInvitations: List<ConferenceOutgoingInvitation> = emptyList(),
    val errorCode: String? = null,
    val recoveredInterrupted: Boolean = false,
    val readyRevision: Long = -1L
) {
    /**
     * Prints only whether a room exists, the invitation count and the error code, so room, role
     * and invitation details never appear in the text.
     */
    override fun toString(): String =
        "ConferenceControlState(room=${room != null}, invitations=${invitations.size}, error=$errorCode)"
}
