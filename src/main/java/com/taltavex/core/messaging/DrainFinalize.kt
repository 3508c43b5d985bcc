package com.taltavex.core.messaging

import com.taltavex.core.protocol.OutgoingCiphertextState

private class DrainFinalize(
    private val service: DirectChatSocialService,
    private val item: PendingSocialOperation,
) {

    fun invoke() {
        service.store.backend.transaction {
            // Not admitted: nothing is removed or finalized in this transaction.
            if (!service.admit(item)) return@transaction
            // Finalize only once every ciphertext of the operation was accepted by the server.
            val ciphertexts = service.outbox.ciphertextsForMessage(item.id.toString())
            // An empty list never counts as accepted, so such an operation stays pending.
            val accepted = ciphertexts.isNotEmpty() &&
                ciphertexts.all {
                    it.state == OutgoingCiphertextState.SERVER_ACCEPTED
                }
            if (accepted) {
                // Removal and finalization commit together or not at all.
                service.store.removePending(item.id)
                service.outbox.finalizeServerAccepted(item.id.toString())
            }
        }
    }
}
