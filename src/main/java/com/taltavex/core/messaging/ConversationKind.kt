/*
 * Tells whether a conversation is direct or a group.
 */
package com.taltavex.core.messaging

enum class ConversationKind { DIRECT, GROUP }
