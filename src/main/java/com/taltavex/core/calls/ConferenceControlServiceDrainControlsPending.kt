package com.taltavex.core.calls

private class ConferenceControlServiceDrainControlsPending(
  private val service: ConferenceControlService,
) {
  /**
   * At most 32 queued controls per pass; the rest wait for a later pass.
   */
  fun run(): List<ConferenceRoomControl> = service.store.queued().take(32)
}
