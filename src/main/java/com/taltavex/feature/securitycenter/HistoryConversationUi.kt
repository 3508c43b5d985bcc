/*
 * Describes one conversation for display by its identifier, name and message count.
 */
package com.taltavex.feature.securitycenter

data class HistoryConversationUi(
    val id: String,
    val name: String,
    val messageCount: Int,
)
