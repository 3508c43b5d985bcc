/*
 * Builds and parses group conversation ids as a fixed prefix plus a canonical UUID, rejecting any
 * other form.
 */
package com.taltavex.core.messaging

import java.util.UUID

/**
 * Application-visible group chats must target one exact UUID.
 */
fun isGroupConversation(conversationId: String): Boolean = conversationId.startsWith(GROUP_CONVERSATION_PREFIX)

fun groupConversationId(groupId: String): String = GROUP_CONVERSATION_PREFIX + groupUuid(groupId)

fun groupIdFromConversation(conversationId: String): String {
    // Ids lacking the prefix throw IllegalArgumentException.
    require(conversationId.startsWith(GROUP_CONVERSATION_PREFIX))
    return groupUuid(conversationId.removePrefix(GROUP_CONVERSATION_PREFIX))
}

/** Rejects every non-canonical UUID representation. */
fun groupUuid(value: String): String {
    val parsed = UUID.fromString(value)
    // Round-trip check: uppercase or non-padded input parses but differs from toString, so it
    // throws.
    require(parsed.toString() == value)
    return parsed.toString()
}

private const val GROUP_CONVERSATION_PREFIX = "raven-group:"
