/*
 * Wraps a frame with flags that default to neither accepted nor cancelled.
 */
package com.taltavex.core.messaging

data class GroupChatIntent(
    val frame: GroupChatFrame,
    val accepted: Boolean = false,
    val cancelled: Boolean = false,
)
