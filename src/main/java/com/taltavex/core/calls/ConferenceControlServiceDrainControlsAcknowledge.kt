package com.taltavex.core.calls

import com.taltavex.core.protocol.OutgoingCiphertextState

private class ConferenceControlServiceDrainControlsAcknowledge(
  private val service: ConferenceControlService,
  private val item: ConferenceRoomControl,
) {
  fun run() {
  service.store.backend.transaction {
    if (!service.admitSend(item, service.clock.read())) return@transaction
    // An empty ciphertext list counts as incomplete, so the queued control stays queued.
    val complete = service.outbox.ciphertextsForMessage(item.operationId.toString())
      .takeIf { it.isNotEmpty() }
      ?.all { it.state == OutgoingCiphertextState.SERVER_ACCEPTED }
      ?: false
    // The queue entry is removed and finalized only once every ciphertext is server-accepted.
    if (complete) {
      service.store.removeQueued(item.operationId)
      service.outbox.finalizeServerAccepted(item.operationId.toString())
    }
  }
  }
}
