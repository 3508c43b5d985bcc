package com.taltavex.core.messaging

internal suspend fun DirectChatSocialService.replyPreviewFor(
    reference: ChatReplyReference,
    conversationId: String,
): ChatReplyPreview? {
    requireActive()
    val target = lookup.message(reference.messageId) ?: return null
    // Returns null, not an error, for another conversation or disallowed peer.
    if (target.conversationId != conversationId || !allowed(target.peerAccountId)) return null
    return preview(reference, target)
}
