/*
 * Frame kinds encoded by ordinal; order is part of the format.
 */
package com.taltavex.core.messaging

enum class GroupChatFrameKind {
    INVITE,
    CONSENT,
    DECLINE,
    ROSTER,
    LEAVE,
    REMOVED,
    CLOSED,
    POST,
    REACTION,
    RECEIPT,
}
