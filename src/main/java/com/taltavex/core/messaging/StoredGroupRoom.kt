/*
 * Persisted form of one group chat snapshot plus its creation time and invitation bookkeeping.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID

/**
 * Defaults give no local invitation, no join invitations and a revision floor of zero.
 */
internal data class StoredGroupRoom(
    val snapshot: GroupChatSnapshot,
    val createdAt: Long,
    val localInvitation: UUID? = null,
    val joinInvitations: Map<MessagingDeviceAddress, UUID> = emptyMap(),
    val revisionFloor: Long = 0,
)
