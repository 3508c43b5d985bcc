package com.taltavex.core.calls

private class ConferenceControlServiceSerializedMutation<T>(
  private val requireActive: Boolean,
  private val service: ConferenceControlService,
  private val block: () -> T,
) {
  fun run(): T {
  if (requireActive) service.assertActive() else check(!service.closed)
  // Publish and the commit callback run only if the transaction returns without throwing.
  return service.store.backend.transaction(block).also {
    service.publish()
    service.onCommitted()
  }
  }
}
