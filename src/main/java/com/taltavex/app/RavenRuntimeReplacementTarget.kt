package com.taltavex.app

internal suspend fun RavenRuntime.replacementTarget() {
    operations.run {
        // Initialize the repository before the draft reconciliation below queues messages through
        // it.
        chatRepository.initialize()
        recoverLocalOutgoing?.invoke()
        if (acceptedAuthorizationRetry) {
            resumeAuthorizationOutgoing?.invoke()
            // Cleared after resuming, so one accepted retry resumes authorization outgoing at most
            // once.
            acceptedAuthorizationRetry = false
        }
        // A draft counts as handled once it is queued as text or as an ephemeral attachment.
        mediaDraftOwner.reconcileBeforeReady(mediaCacheCleaner) { conversation, attachment ->
            chatRepository.outgoingMessageWithText(
                conversationId = conversation,
                text = attachment.encodeForE2ee(),
            ) != null || chatRepository.outgoingEphemeralAttachment(
                conversationId = conversation,
                draft = attachment,
            ) != null
        }
    }
}
