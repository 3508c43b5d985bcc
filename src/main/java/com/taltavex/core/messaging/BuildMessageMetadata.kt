package com.taltavex.core.messaging

internal suspend fun DirectChatSocialService.buildMessageMetadata(messages: List<LocalChatMessage>): Map<String, ChatMessageSocialMetadata> {
    requireActive()
    // Inputs over 2,000 messages are rejected with IllegalArgumentException.
    require(messages.size <= 2_000)
    val ordinaryMessages = messages.filter {
        it.type == ChatMessageType.TEXT &&
            it.retention == null &&
            it.direction != ChatMessageDirection.SECURITY_EVENT
    }
    // Annotated ids are loaded once per conversation; if its first message fails these checks, no
    // message in that conversation gets metadata.
    val annotatedByConversation = ordinaryMessages
        .groupBy { it.conversationId }
        .mapNotNull { entry ->
            val peer = lookup.message(entry.value.first().id)
            if (peer == null || peer.conversationId != entry.key || !allowed(peer.peerAccountId)) {
                return@mapNotNull null
            }
            entry.key to store.annotatedMessageIds(peer.peerAccountId)
        }
        .toMap()
    // Messages failing the filters are left out of the map, not given empty metadata.
    return buildMap {
        messages.forEach { message ->
            if (
                message.type != ChatMessageType.TEXT ||
                message.retention != null ||
                message.direction == ChatMessageDirection.SECURITY_EVENT ||
                message.id !in annotatedByConversation[message.conversationId].orEmpty()
            ) {
                return@forEach
            }
            // Checked again per message, since above only each conversation's first message was
            // checked.
            val peerMessage = lookup.message(message.id)
                ?.takeIf {
                    it.ordinary() &&
                        it.conversationId == message.conversationId &&
                        allowed(it.peerAccountId)
                }
                ?: return@forEach
            // A reply with another author, or one pointing outside this conversation, becomes
            // null, but the entry is still added.
            val reply = store.reply(
                peerAccountId = peerMessage.peerAccountId,
                canonicalMessageId = peerMessage.id,
            )?.takeIf { it.author == peerMessage.senderAccountId }?.let { reply ->
                lookup.message(reply.reference.messageId)
                    ?.takeIf {
                        it.conversationId == peerMessage.conversationId &&
                            it.peerAccountId == peerMessage.peerAccountId
                    }
                    ?.let { referenced -> preview(reply.reference, referenced) }
            }
            // Only the latest reaction of each account counts; entries without an emoji are dropped.
            val reactions = store.reactions(
                peerAccountId = peerMessage.peerAccountId,
                canonicalMessageId = peerMessage.id,
            )
                .filter {
                    // Ties on time go by device, then reaction id; a newer entry without an emoji
                    // cancels that account's earlier one.
                    it.actor.accountId == localAddress.accountId || it.actor.accountId == peerMessage.peerAccountId
                }
                .groupBy { it.actor.accountId }
                .values
                .map { entries ->
                    entries.maxWith(
                        compareBy<StoredReaction> { it.occurredAtEpochMillis }
                            .thenBy { it.actor.deviceId }
                            .thenBy { it.reactionId }
                    )
                }
                .filter { it.emoji != null }
            // Ordered as in ChatReactionEmoji.values; each count is at most 2, one per account.
            val summary = ChatReactionEmoji.values.mapNotNull { emoji ->
                val matching = reactions.filter { it.emoji == emoji }
                if (matching.isEmpty()) null else ChatReactionSummary(
                    emoji = emoji,
                    count = matching.size,
                    includesLocalUser = matching.any { it.actor.accountId == localAddress.accountId },
                )
            }
            this[message.id] = ChatMessageSocialMetadata(reply, summary)
        }
    }
}
