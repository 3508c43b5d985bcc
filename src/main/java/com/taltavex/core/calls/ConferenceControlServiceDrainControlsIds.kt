package com.taltavex.core.calls

private class ConferenceControlServiceDrainControlsIds(
  private val service: ConferenceControlService,
  private val item: ConferenceRoomControl,
) {
  /**
   * Queue ids of every ciphertext stored for this control's operation.
   */
  fun run(): List<String> =
    service.outbox.ciphertextsForMessage(item.operationId.toString()).map { it.queueId }
}
