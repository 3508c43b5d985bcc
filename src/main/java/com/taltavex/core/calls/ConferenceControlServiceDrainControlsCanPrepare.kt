package com.taltavex.core.calls

private class ConferenceControlServiceDrainControlsCanPrepare(
  private val service: ConferenceControlService,
  private val item: ConferenceRoomControl,
) {
  /**
   * Same admission check as sending, evaluated in its own transaction.
   */
  fun run(): Boolean =
    service.store.backend.transaction {
      service.admitSend(item, service.clock.read())
    }
}
