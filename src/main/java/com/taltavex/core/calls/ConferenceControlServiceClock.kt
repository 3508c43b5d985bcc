package com.taltavex.core.calls

/**
 * Epoch milliseconds from the wall clock, which may jump backwards.
 */
private object ConferenceControlServiceClock : () -> Long {
  override fun invoke(): Long = System.currentTimeMillis()
}
