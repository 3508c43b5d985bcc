package com.taltavex.core.messaging

import com.taltavex.core.protocol.OutgoingCiphertextState

private class GroupChatDrainFinalize(
    private val service: GroupChatService,
    private val frame: GroupChatFrame,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        service.store.backend.transaction {
            // Nothing is finalized or failed unless the frame is still admitted at this moment.
            if (
                service.admitSend(
                    frame = frame,
                    nowEpochMillis = service.now(),
                )
            ) {
                val ciphertexts = service.outbox.ciphertextsForMessage(frame.operationId.toString())
                // all() is true on an empty list, so isNotEmpty stops finalizing an operation with
                // no ciphertexts.
                if (
                    ciphertexts.isNotEmpty() &&
                    ciphertexts.all { record ->
                        record.state == OutgoingCiphertextState.SERVER_ACCEPTED
                    }
                ) {
                    service.outbox.finalizeServerAccepted(frame.operationId.toString())
                    // The intent is removed only once every ciphertext reached SERVER_ACCEPTED.
                    service.store.removeIntent(frame.operationId)
                    if (frame.kind == GroupChatFrameKind.POST) {
                        // A POST frame without a message id throws here and aborts the
                        // transaction.
                        val messageId = requireNotNull(frame.messageId)
                        // A message that is no longer stored is skipped without error.
                        service.store.message(messageId)?.let { message ->
                            service.store.save(
                                service.progress(
                                    message.copy(
                                        accepted = message.accepted + frame.recipient,
                                    ),
                                ),
                            )
                        }
                    }
                } else if (
                    ciphertexts.any { record ->
                        record.state == OutgoingCiphertextState.FAILED_PERMANENT
                    }
                ) {
                    service.cancelIntent(frame)
                    if (frame.kind == GroupChatFrameKind.POST) {
                        val messageId = requireNotNull(frame.messageId)
                        // Messages already acknowledged keep their status; only the rest become
                        // FAILED_PERMANENT.
                        service.store.message(messageId)
                            ?.takeUnless { it.status in GroupChatService.ACKNOWLEDGED }
                            ?.let {
                                service.store.save(
                                    it.copy(status = ChatMessageStatus.FAILED_PERMANENT),
                                )
                            }
                    }
                }
            }
        }
        // Runs after the transaction on every call, even when nothing changed.
        service.publish()
    }
}
