/*
 * Kinds of chat message: plain text, ephemeral, or security event.
 */
package com.taltavex.core.messaging

enum class ChatMessageType {
    TEXT,
    EPHEMERAL,
    SECURITY_EVENT
}
