/*
 * Models one group chat and rejects inconsistent state at construction, so every instance that
 * exists has passed the checks below.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress

data class GroupChatSnapshot(
    val groupId: String,
    val title: String,
    val host: MessagingDeviceAddress,
    val revision: Long,
    val members: List<GroupChatMember>,
    val active: Boolean = true,
) {
    init {
        groupUuid(groupId); require(title.isNotBlank() && title.length <= 64 && title.none(Char::isISOControl))
        require(revision >= 0L && members.size in 1..16 && members.any { it.address == host })
        require(members.map(GroupChatMember::address).distinct().size == members.size)
        // Allows only one device per account, so two devices of the same account fail even though
        // their addresses differ.
        require(members.map { it.address.accountId }.distinct().size == members.size)
        // Callers must pass members already sorted by account value, then device id, because
        // unsorted input throws instead of being reordered.
        require(members.all { it.joinedRevision <= revision } &&
            members == members.sortedWith(
                compareBy<GroupChatMember> { it.address.accountId.value }.thenBy { it.address.deviceId },
            ),)
    }

    val conversationId: String
        get() = groupConversationId(groupId)

    fun member(address: MessagingDeviceAddress) = members.firstOrNull { it.address == address }

    /**
     * Keeps the group id, title and host out of logs.
     */
    override fun toString() =
        "GroupChatSnapshot([REDACTED], revision=$revision, members=${members.size}, active=$active)"
}
