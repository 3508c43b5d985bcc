package com.taltavex.core.calls

private class ConferenceControlServiceDrainControlsAdmit(
  private val service: ConferenceControlService,
  private val item: ConferenceRoomControl,
) {
  /**
   * The admission check and its clock read share one store transaction.
   */
  fun run(): Boolean =
    service.store.backend.transaction {
      service.admitSend(item, service.clock.read())
    }
}
