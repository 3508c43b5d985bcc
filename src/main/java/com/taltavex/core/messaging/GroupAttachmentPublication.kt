/*
 * Records one group attachment message with its timing and per-device targets.
 */
package com.taltavex.core.messaging

data class GroupAttachmentPublication(
    val messageId: String,
    val groupId: String,
    val source: String,
    val createdAt: Long,
    val expiresAt: Long,
    val targets: List<GroupAttachmentTarget>,
) {
    /**
     * Prints only the target count.
     */
    override fun toString(): String = "GroupAttachmentPublication([REDACTED], targets=${targets.size})"
}
