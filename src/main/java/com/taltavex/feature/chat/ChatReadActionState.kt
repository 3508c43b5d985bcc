/*
 * Immutable snapshot of which actions are running now and which last failed.
 */
package com.taltavex.feature.chat

data class ChatReadActionState(
    val running: Set<ChatReadAction> = emptySet(),
    val failures: List<ChatReadAction> = emptyList()
)
