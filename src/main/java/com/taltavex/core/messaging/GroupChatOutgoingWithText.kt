package com.taltavex.core.messaging

private class GroupChatOutgoingWithText(
    private val conversationId: String,
    private val service: GroupChatService,
    private val text: String,
) : suspend () -> LocalChatMessage? {
    override suspend operator fun invoke(): LocalChatMessage? {
        val groupId = conversationId.groupIdFromConversation()
        var before = service.store.count(groupId)
        // Walks pages of 100 backwards from the newest position; the newest match wins.
        while (before > 0L) {
            val messages = service.store.window(
                groupId = groupId,
                beforePosition = before,
                limit = 100,
            )
            messages.asReversed().firstOrNull { message ->
                message.outgoing && message.text == text
            }?.let { message ->
                return service.project(message)
            }
            // The next page ends before this page's first position; an empty page gives 0, ending
            // the loop.
            before = (messages.firstOrNull()?.position ?: 1L) - 1L
        }
        return null
    }
}
