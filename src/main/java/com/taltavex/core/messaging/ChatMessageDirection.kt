/*
 * Tells whether a chat entry was received, sent, or is a security event.
 */
package com.taltavex.core.messaging

enum class ChatMessageDirection { INCOMING, OUTGOING, SECURITY_EVENT }
